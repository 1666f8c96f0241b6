/*
 * Fragment whose view is the statusbar layout, inflated with attach set to false so the fragment
 * manager, not inflate, adds it to the container.
 */
package com.evvetor.monsterkingdom;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class StatusBarFragment extends Fragment {
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate( R.layout.statusbar, container, false );
		
		return v;
	}
	
}
