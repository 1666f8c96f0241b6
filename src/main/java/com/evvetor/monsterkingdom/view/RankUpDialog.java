/*
 * Dialog announcing a rank-up. It reads the Trainer argument under TRAINER, looks up that
 * trainer's rating rank for the current activity, and fills the rank_up layout through
 * RankInfoDialog.showRank under the title "Rank up!".
 */
package com.evvetor.monsterkingdom.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Trainer;

public class RankUpDialog extends ZDialog {

	public static final String TAG = "RankUpDialog";
	public static final String TRAINER = "trainer";

	public RankUpDialog() {
		// This sets ZDialog's displayImmediately field to false, which RankInfoDialog leaves
		// unchanged.
		displayImmediately = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.rank_up, container, false);

		Trainer trainer = (Trainer) getArguments().getSerializable(TRAINER);
		RankInfoDialog.showRank(view, trainer.getRatingRank(getActivity()), "Rank up!");

		return view;
	}
}
