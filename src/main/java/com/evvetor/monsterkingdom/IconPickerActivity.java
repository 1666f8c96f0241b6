/*
 * Shows a grid of trainer icons once the user trainer is ready. It asks the game interface for the
 * unlocked icon ids, marks every locally known TrainerIcon as unlocked or locked, and fills table
 * rows with square cells. Tapping an unlocked icon sends it to the server and closes the screen on
 * success; tapping a locked one shows its unlock description.
 */
package com.evvetor.monsterkingdom;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.TrainerIcon;
import com.evvetor.util.ZUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class IconPickerActivity extends BaseActivity {
	/**
	 * Sets both the icons per row and each cell's size.
	 */
	int numCols = 8;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.icon_picker);
	}
	
	@Override
	protected void onUserTrainerReady() throws RemoteException {
		super.onUserTrainerReady();
		
		// get list of available icons (those that are unlocked)
		showLoading();
		gameInterface.getTrainerIcons(new UIGIResult() {
			@Override
			protected void successOnUiThread(Bundle data) {
				hideLoading();
				List<Integer> iconIds = data.getIntegerArrayList("available_icons");
				
				// Held in a set so each icon's unlocked check is a single lookup.
				HashSet<Integer> availableIcons = new HashSet<Integer>(iconIds);
				availableIcons.addAll(iconIds);
				
				TableLayout table = (TableLayout)findViewById(R.id.iconTable);
				
				// determine size of a single cell
				int sizePerCell = getWindowManager().getDefaultDisplay().getWidth() / numCols;
				TableRow.LayoutParams allIconsSize = new TableRow.LayoutParams(sizePerCell, sizePerCell); 
				
				List<TrainerIcon> allIcons = Model.allContent(IconPickerActivity.this, TrainerIcon.class);

				for (final TrainerIcon icon : allIcons) {
					icon.unlocked = availableIcons.contains(icon.id);
				}
				
				// create matrix of icons
				int n = allIcons.size();
				// For example, 17 icons give (17+7)/8 = 3 rows; the last row holds one cell
				// because the inner loop stops when the iterator runs out.
				int rows = (n+numCols-1)/numCols; // ceiling division
				Iterator<TrainerIcon> iconIterator = allIcons.iterator();
				for (int i = 0; i < rows; ++i) {
					TableRow row = new TableRow(IconPickerActivity.this);
					for (int j = 0; j < numCols && iconIterator.hasNext(); ++j) {
						final TrainerIcon icon = iconIterator.next();
						
						FrameLayout iconLayout = new FrameLayout(IconPickerActivity.this);

						// basic icon always displayed
						ImageView iconImg = new ImageView(IconPickerActivity.this);
						// The drawable is looked up by the name "icon_" plus the icon's id.
						iconImg.setImageDrawable(ZUtils.getDrawableByName(IconPickerActivity.this, "icon_" + icon.id));
						iconImg.setLayoutParams(new FrameLayout.LayoutParams(
												FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
						iconLayout.addView(iconImg);

						iconLayout.setLayoutParams(allIconsSize);
						iconLayout.setPadding(4,4,4,4);
						
						// unlocked icons can be picked; locked ones get a lock overlay and show how to unlock them
						if (icon.unlocked) {
							iconLayout.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									try {
										gameInterface.setTrainerIcon(icon.id, new UIGIResult() {
											@Override protected void successOnUiThread(Bundle data) {
												// The screen closes only after the server confirms
												// the change; on RemoteException the trace is
												// printed and the screen stays open.
												finish();
											}
										});
									} catch (RemoteException e) { e.printStackTrace(); }
								}
							});
							
						} else {
							// semi-transparent lock overlay
							ImageView overlay = new ImageView(IconPickerActivity.this);
							// Black at about half opacity, dimming the icon under the lock image.
							overlay.setBackgroundColor(0x7f000000);
							overlay.setImageResource(R.drawable.lock);
							overlay.setLayoutParams(new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
							
							iconLayout.addView(overlay);
							iconLayout.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									showAlert(icon.unlock_description);
								}
							});
						}
						
						row.addView(iconLayout);
					}
					table.addView(row);
				}
			}
			
		});
	}
}
