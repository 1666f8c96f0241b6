/*
 * Touch handler for a battle buff icon that shows a details box only while the finger is down. On
 * press it fills the icon's center container with the ability image, the effect's description at
 * its current level and, for short effects, the turns left; on release or cancel it empties and
 * hides the box again.
 */
package com.evvetor.monsterkingdom;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvetor.util.ZUtils;

class BattleActivityBuffIconClosure implements View.OnTouchListener {

        final BattleActivity.BuffIcon buffIcon;

       	BattleActivityBuffIconClosure(BattleActivity.BuffIcon buffIcon) {
			this.buffIcon = buffIcon;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
				
				// The box is looked up on every touch event, so each case works on the container
				// currently inside the icon.
				LinearLayout infoBox = (LinearLayout) buffIcon.centerContainer.findViewById(R.id.centerLinLayout);
				
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						
						// Emptied first so a repeated press does not stack old content under the
						// new.
						infoBox.removeAllViews();
						buffIcon.centerContainer.setVisibility(View.VISIBLE);
						
						ImageView infoBoxImg = new ImageView(buffIcon.getContext());
						TextView infoBoxTxt = new TextView(buffIcon.getContext());
						LinearLayout infoBoxTxtBox = new LinearLayout(buffIcon.getContext());
						infoBoxTxtBox.setOrientation(LinearLayout.VERTICAL);
						TextView infoBoxTxtDuration = new TextView(buffIcon.getContext());
						
						
						// The text column is a fixed 160 px wide and as tall as its wrapped text.
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(160,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins(10, 10, 10, 10);
						infoBoxTxtBox.setLayoutParams(lp);
												
						
						infoBoxImg.setImageDrawable(ZUtils.getDrawableByName(buffIcon.getContext(), String.format("ability_%d",buffIcon.currentEffect.effect.abilityId)));
						infoBoxTxt.setText(buffIcon.currentEffect.effect.getDescriptionAtLevel(buffIcon.currentEffect.level));
						infoBoxTxt.setTextColor(0xffffffff);
						infoBoxTxt.setTypeface(BattleActivity.markerFelt);
						
						infoBoxTxtDuration.setText("turns left: "+buffIcon.currentEffect.duration);
						infoBoxTxtDuration.setTextColor(0xffffffff);
						infoBoxTxtDuration.setTypeface(BattleActivity.typewriter);
						
						
						
						infoBoxTxtBox.addView(infoBoxTxt);
						// Turns left appear only at 20 or fewer, e.g. 5 is shown while 99 is left
						// out.
						if(buffIcon.currentEffect.duration <= 20)
						{
							infoBoxTxtBox.addView(infoBoxTxtDuration);
						}
						infoBox.addView(infoBoxImg);
						infoBox.addView(infoBoxTxtBox);
						// Consuming the down event is what lets the later up or cancel event reach
						// this listener.
						return true;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						
						infoBox.removeAllViews();
						buffIcon.centerContainer.setVisibility(View.INVISIBLE);
						return true;
					default:
						// Other actions, such as moves, are not consumed.
						return false;
				}
		}

}
