/*
 * Wraps a PetView that fills the container, and shows hunger as a bubble image at its top right.
 * Setting hungry adds the bubble. Clearing it plays eating feedback: a "+xp" label rises and
 * fades, the bubble spins and fades, and the pet shows its "atk" frame for 600 ms. The label and
 * bubble are found by tag, and any earlier one is removed before a new one is added.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvetor.animation.ZAnimationSet;
import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.util.ZLog;

public class PlayPenPetView extends RelativeLayout {
	public final String TAG = "PlayPenPetView";
	public PetView petView;
	private boolean hungry = false;
	public boolean isOnScreen = false;

	private Pet pet;
	
	public PlayPenPetView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PlayPenPetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PlayPenPetView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * When the collector finalizes this view and a pet was set, logs that pet's name at error
	 * level.
	 */
	public void finalize() {
		if ( pet != null ) {
			ZLog.e(this, pet.name + " finalized");
		}
	}
	
	/**
	 * Clipping is off so the label, bubble and animations can draw beyond this view's bounds.
	 */
	protected void init() {
		petView = new PetView(getContext());
		petView.petImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		petView.petImage.setAdjustViewBounds(false);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		petView.setLayoutParams(lp);
		addView(petView);
		
		this.setClipChildren(false);
		this.setClipToPadding(false);
	}
	
	public void setPet(Pet pet) {
		this.pet = pet;
		petView.setPet(pet);
		// The label and bubble align to the right of this id, so setPet must run before either is
		// added.
		petView.setId(pet.id);
		petView.setShowsLevelUp(true);
		
		invalidate();
	}
	
	public void animateBounce() {
		petView.animateBounce();
	}
	
	public boolean isFlipped() {
		return petView.isFlipped();
	}
	
	public void flip() {
		petView.setFlipped(!petView.isFlipped());
		invalidate();
	}
	
	public boolean isHungry() {
		return hungry;
	}
	
	/**
	 * Acts only on a change of state; setting the same value just stores it. The old value is read
	 * before it is overwritten at the end.
	 */
	public void setHungry(boolean isHungry) {
		if ( hungry && !isHungry ) {
			// Reset to normal - animate eating
			
			View previousXpLabel = findViewWithTag("xpLabel");
			if ( previousXpLabel != null )
				removeView(previousXpLabel);
			TextView xpLabel = new TextView(getContext());
			xpLabel.setTag("xpLabel");
			xpLabel.setText("+xp");
			xpLabel.setTextColor(Color.GREEN);
			xpLabel.setBackgroundColor(Color.TRANSPARENT);

			xpLabel.setTypeface(BaseActivity.markerFelt);
			xpLabel.setTextSize(40);			
			
			// Align it with the right edge of the petview at the top
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(ALIGN_RIGHT, petView.getId());
			lp.addRule(ALIGN_PARENT_TOP, 1);
			xpLabel.setLayoutParams(lp);
			addView(xpLabel);
			
			// Animate it to fade and move up
			AlphaAnimation aa = new AlphaAnimation(1, 0);
			// Moves the label up by twice its own height while it fades.
			TranslateAnimation ta = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, 
														   TranslateAnimation.RELATIVE_TO_SELF, 0,
														   TranslateAnimation.RELATIVE_TO_SELF, 0, 
														   TranslateAnimation.RELATIVE_TO_SELF, -2);
			ZAnimationSet animations = new ZAnimationSet(false);
			animations.addAnimation(aa);
			animations.addAnimation(ta);
			animations.setDuration(1000);
			// The label waits 600 ms, the same time the pet spends in its eating frame, before it
			// rises. fillAfter keeps it invisible until the next feeding removes it.
			animations.setStartOffset(600);
			animations.setFillAfter(true);
			xpLabel.startAnimation(animations);
				
			// Rotate and fade the hunger bubble
			aa = new AlphaAnimation(1, 0);
			RotateAnimation ra = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			animations = new ZAnimationSet(false);
			animations.addAnimation(aa);
			animations.addAnimation(ra);
			animations.setDuration(500);
			animations.setFillAfter(true);
			// The bubble is present here because it is added whenever hunger turns on. It stays in
			// the hierarchy, faded, until hunger turns on again.
			findViewWithTag("hungryBubble").startAnimation(animations);
			
			// Switch the pet to attack mode to show that it is eating.
			petView.setFrameName("atk");
			
			// Use it for 600ms then switch back
			Handler h = new Handler(){
				// The Handler runs on the current thread's looper and returns the pet to its
				// normal frame after 600 ms.
				public void handleMessage (Message msg){
					petView.setFrameName(PetView.NORMAL);
				}
			};

			h.sendMessageDelayed(new Message(), 600);
		} else if ( !hungry && isHungry ) {
			ImageView hungryBubble = (ImageView)findViewWithTag("hungryBubble");
			if ( hungryBubble != null )
				removeView(hungryBubble);
			
			ImageView image = new ImageView(getContext());
			image.setTag("hungryBubble");
			image.setImageResource(R.drawable.hungry_bubble);
			
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(ALIGN_RIGHT, petView.getId());
			lp.addRule(ALIGN_PARENT_TOP, 1);
			image.setLayoutParams(lp);
			addView(image);
		}
		
		hungry = isHungry;
	}
}
