/*
 * Shows the craftable items, those whose combination flag is set, in a horizontal gallery.
 * onCreate builds that list and records where the item named by the starting_item_id extra sits.
 * Once the user trainer is ready, components are loaded, and only then is the adapter attached and
 * that position selected. Each gallery cell is half the screen wide and can ask the adapter to
 * redraw every cell.
 */
package com.evvetor.monsterkingdom;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.evvetor.monsterkingdom.models.Item;
import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.view.CraftingItemView;

import java.util.ArrayList;
import java.util.List;

public class CraftingActivity extends BaseActivity {

	List<Item> craftables;
	/**
	 * An index into craftables, not an item id; it stays 0 when no craftable item matches.
	 */
	int startingLocation = 0;
	 
	 @Override
	    public void onCreate(final Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.craftingscreen);
	       
	        craftables = new ArrayList<Item>();
	        
	        Integer startingItemId = getIntent().getIntExtra("starting_item_id", 0);
	        for(Item i : Model.allContent(this, Item.class)){
	        	if(i.combination){
	        		craftables.add(i);
	        		
	        		if(startingItemId != null && startingItemId == i.id){
	        			// The index is taken right after adding. For example, items A (craftable),
	        			// B (not craftable) and C (craftable, id 7) with starting id 7 give
	        			// craftables [A, C] and position 1.
	        			this.startingLocation = craftables.size() - 1;
	        		}
	        	}
	        }

	        
	        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	        
	        Gallery gallery = (Gallery) findViewById(R.id.gallery1);

	        // The gap between cells is a tenth of the screen width, and an unselected alpha of 1
	        // keeps the side items fully opaque.
	        gallery.setSpacing(display.getWidth()/10);
	        gallery.setUnselectedAlpha(1.0f);

	    }

	@Override
	public void onUserTrainerReady() throws RemoteException {
		super.onUserTrainerReady();
		  final Gallery gallery = (Gallery) findViewById(R.id.gallery1);
	        
	        showLoading();
			gameInterface.loadComponents(new UIGIResult(){

				@Override
				protected void successOnUiThread(Bundle result) {		
					hideLoading();
					gallery.setAdapter(new Adapter());
					// Selecting here, after the adapter is set, opens the gallery on the requested
					// item.
					gallery.setSelection(CraftingActivity.this.startingLocation);
				}});
	}

	@Override
	protected void setBackgroundImage() {
		super.setBackgroundImage();
		getBackground().setImageResource(R.drawable.shop_background);
	}
	
	 private class Adapter extends BaseAdapter {
	        // how many items are in the data set represented by this Adapter
	        public int getCount() {
	            return craftables.size();
	        }

	        // return the item that is at 'position'
	        public Object getItem(int position) {
	            return craftables.get(position);
	        }

	        // get the id of the item at 'position'
	        public long getItemId(int position) {
	            return craftables.get(position).id;
	        }

	        // return a View that displays the data at this position
	        // in this data set
	        public View getView(int position, View convertView, ViewGroup parent) {
	            CraftingItemView giv;
                        
	            // A recycled view is reused only if it is a CraftingItemView; anything else gets a
	            // fresh one.
	            if (convertView == null || !(convertView instanceof CraftingItemView)) {
	                giv = new CraftingItemView(parent.getContext());
	            }
	            else {
	                giv = (CraftingItemView)convertView;
	            }
	            
	            
	            // The callback lets the item view rebind every cell through notifyDataSetChanged.
	            giv.withItem(craftables.get(position), CraftingActivity.this, new Runnable(){

					@Override
					public void run() {

						Adapter.this.notifyDataSetChanged();
					}});
	            
	            Display display = ((WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	            
	            // Each cell is half the display wide. For example, a 1280 px display gives 640 px
	            // cells with 128 px spacing between them.
	            Gallery.LayoutParams lp = new Gallery.LayoutParams(display.getWidth()/2, Gallery.LayoutParams.MATCH_PARENT);
	            giv.setLayoutParams(lp);
	            
	            return giv;
	        }
	    }
}
