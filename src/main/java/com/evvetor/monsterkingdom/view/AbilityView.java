/*
 * Shows one pet ability as a card, with the image and level on the left, the name, mana cost and
 * description in a middle column, an upgrade button with a glow in a right column, and a lock
 * overlay across the whole card. Setting the AbilityPet, or toggling disableUpgrades, runs
 * update(), which fills the text and chooses visibility and animations from the model. onMeasure
 * and onLayout then place each child by fixed fractions of the padded content area, ignoring the
 * inflated layout's params. Taps on the upgrade button check the pet's level and the user
 * trainer's money before opening the upgrade dialog, and taps on a locked card show an alert.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Ability;
import com.evvetor.monsterkingdom.models.AbilityPet;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.util.ZUtils;
import com.evvetor.views.AutoResizeTextView;

public class AbilityView extends FrameLayout {

	/**
	 * Model shown by the card; it must be set through setAbilityPet before update() or either
	 * click listener runs, since all of them dereference it.
	 */
	protected AbilityPet abilityPet;
	
	ImageView imageView;
	AutoResizeTextView level, moveName, manaCost, moveDescription, upgradeText;
	ImageButton upgradeButton;
	ImageView glow;
	ViewGroup lockOverlay;
	
	/**
	 * Padding in dp on every side; init converts it to pixels, so 10 dp on a 2x density screen
	 * gives 20 px.
	 */
	int mContentPadding = 10;
	
	public AbilityView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AbilityView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AbilityView(Context context) {
		super(context);
		init();
	}

	public AbilityPet getAbilityPet() {
		return abilityPet;
	}

	/**
	 * Stores the model and redraws right away, so callers never need to call update() themselves.
	 */
	public void setAbilityPet(AbilityPet ability_pet) {
		this.abilityPet = ability_pet;
		update();
	}

	/**
	 * Inflates the layout into this view and looks up every child once; the later methods rely on
	 * these fields being non-null.
	 */
	protected void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.ability, this, true);
		setBackgroundResource(R.drawable.ability_box);
		int padding = ZUtils.dpToPx(mContentPadding, getResources());
		setPadding(padding, padding, padding, padding);
		// Turning off clipping lets children, such as the glow, draw past the padding and the
		// child bounds.
		setClipToPadding(false);
		setClipChildren(false);
		
		imageView = (ImageView) findViewById(R.id.abilityImage);
		level = (AutoResizeTextView) findViewById(R.id.textMoveLevel);
		moveName = (AutoResizeTextView) findViewById(R.id.textMoveName);
		manaCost = (AutoResizeTextView) findViewById(R.id.textManaCost);
		moveDescription = (AutoResizeTextView) findViewById(R.id.textMoveDescription);
		upgradeButton = (ImageButton) findViewById(R.id.upgradeButton);
		glow = (ImageView) findViewById(R.id.glow);
		upgradeText = (AutoResizeTextView) findViewById(R.id.upgradeText);
		lockOverlay = (ViewGroup) findViewById(R.id.lockOverlay);
		
		upgradeButton.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				// upgradeable() decides between the cost check and the level-requirement message.
				if (abilityPet.upgradeable()) {
					// cost of the next level
					abilityPet.level = abilityPet.level + 1;
					// The level was raised by one on the line above, so this returns the price of
					// the next level; the line below puts the level back.
					int cost = abilityPet.getUpgradeCost(getContext());
					abilityPet.level = abilityPet.level - 1;
					// The dialog opens only when the trainer's money covers the next level's cost;
					// otherwise a message explains why.
					if (cost <= GameService.getUserTrainer().money) {
						PetAbilityUpgradeDialog upgradeView = new PetAbilityUpgradeDialog();
						Bundle args = new Bundle();
						args.putSerializable("abilityPet", abilityPet);
						upgradeView.setArguments(args);
						BaseActivity.currentActivity.showPopup(upgradeView, "abilityUpgradeDialog");
					} else {
						BaseActivity.currentActivity.stopTheShow("You don't have enough money to upgrade this ability.");
					}
				} else {
					// Fills in the pet's name and the ability's required level, for example "Your
					// X must be at least level 5 ...".
					String text = String.format("Your %s must be at least level %d before training this ability", abilityPet.getPet().name, abilityPet.required_level);
					BaseActivity.currentActivity.stopTheShow(text);
				}
			}
		});
		
		//setting to clickable so we don't have to use xml to do it
		AbilityView.this.setOnClickListener(new AbilityView.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only locked abilities react to a tap on the card body; on an unlocked card the
				// tap does nothing.
				if (abilityPet.locked) {
					BaseActivity.currentActivity.showAlert("Level your monster to the next evolution to unlock this ability!");
				}
			}
		});
		moveName.setTypeface(BaseActivity.typewriter);
		manaCost.setTypeface(BaseActivity.typewriter);
		moveDescription.setTypeface(BaseActivity.typewriter);
	}

	/**
	 * Update the view's display code
	 */
	protected void update() {
		// Recomputes every visible field from abilityPet, so it can run any number of times;
		// visibility is reset to VISIBLE first so one model's hidden state does not carry over to
		// the next.
		final Ability ability = abilityPet.getAbility(getContext());
		Drawable image = ability.image(getContext());
		if (image != null) {
			imageView.setImageDrawable(image);
		}
		moveName.setText(ability.name);
		level.setText(String.format("level %d", abilityPet.level));
		moveDescription.setText(abilityPet.getDescription(getContext()));
		manaCost.setVisibility(VISIBLE);
		level.setVisibility(VISIBLE);
		// Passive abilities show "passive"; otherwise a mana cost of 0 hides both the cost and the
		// level, and any other cost is printed as "mana cost: N".
		if (ability.passive) {
			manaCost.setText("passive");
		} else if (abilityPet.getManaCost(getContext()) == 0){
			manaCost.setVisibility(INVISIBLE);
			level.setVisibility(GONE);
		} else {
			manaCost.setText(String.format("mana cost: %d", abilityPet.getManaCost(getContext())));
		}
		// can_upgrade is stored as the button's clickable flag, and the glow test below reads that
		// flag back.
		upgradeButton.setClickable(abilityPet.can_upgrade);
		// Upgrade widgets are removed when upgrades are disabled or the model's id is 0; GONE also
		// makes onMeasure and onLayout skip them.
		if (disableUpgrades || abilityPet.id == 0) {
			upgradeButton.setVisibility(GONE);
			upgradeText.setVisibility(GONE);
			glow.setVisibility(GONE);
		} else {
			upgradeButton.setVisibility(VISIBLE);
			upgradeText.setVisibility(VISIBLE);
		}
		//if we're going to upgrade, pulse the glow; otherwise dim the upgrade button
		if (upgradeButton.getVisibility() == VISIBLE && upgradeButton.isClickable() && isUpgradeable()) {
			// Clearing the animations first removes the 0.6 dim that an earlier update may have
			// left with fillAfter.
			glow.setVisibility(VISIBLE);
			upgradeButton.clearAnimation();
			upgradeText.clearAnimation();
			
			// The glow pulses linearly from 0.2 to 0.8 alpha over 500 ms and back, repeating until
			// clearAnimation.
			final AlphaAnimation fadeAnimation = new AlphaAnimation(0.2f, 0.8f);
			fadeAnimation.setDuration(500);
			fadeAnimation.setRepeatCount(Animation.INFINITE);
			fadeAnimation.setInterpolator(new LinearInterpolator());
		    fadeAnimation.setRepeatMode(Animation.REVERSE);
			glow.startAnimation(fadeAnimation);
		} else {
			// A 1 ms animation that ends at 0.6 alpha and, with fillAfter, holds it; this is how
			// the button and label stay dimmed.
			final AlphaAnimation hideAnimation = new AlphaAnimation(0.61f, 0.6f);
			hideAnimation.setDuration(1);
			hideAnimation.setFillAfter(true);
			
			upgradeButton.startAnimation(hideAnimation);
			upgradeText.startAnimation(hideAnimation);
			glow.setVisibility(GONE);
			glow.clearAnimation();
		}
		
		
		// An ability tied to an item shows the item's name in place of the ability name and hides
		// the level.
		if (abilityPet.item_id > 0) {
			level.setVisibility(GONE);
			moveName.setText(abilityPet.getItem(getContext()).name);
		}
		
		//show an overlay while the ability is locked
		if (abilityPet.locked) {
			lockOverlay.setVisibility(View.VISIBLE);
						
		} else {
			lockOverlay.setVisibility(View.GONE);
		}
	
	}
	
	/**
	 * When true, update() hides the upgrade widgets whatever the model says.
	 */
	public boolean disableUpgrades;
	/**
	 * Calls update(), so abilityPet must already be set.
	 */
	public void setDisableUpgrades(boolean disableUpgrades) {
		this.disableUpgrades = disableUpgrades;
		update();
	}
	
	/**
	 * is the ability pet upgradeable
	 * @return
	 */
	public boolean isUpgradeable() {
		// True when the pet has reached the ability's required level and the model allows
		// upgrading; a required level of 5 passes for a pet at level 5 or above.
		return abilityPet.required_level <= abilityPet.getPet().level && abilityPet.can_upgrade;
	}
	
	/**
	 * turn upgrades on/off
	 */
	public void showUpgrades(boolean show) {
		// Sets the upgrade widgets' visibility directly, without touching their animations; the
		// next update() recomputes it.
		if (show) {
			glow.setVisibility(VISIBLE);
			upgradeButton.setVisibility(VISIBLE);
			upgradeText.setVisibility(VISIBLE);
		} else {
			glow.setVisibility(GONE);
			upgradeButton.setVisibility(GONE);
			upgradeText.setVisibility(GONE);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Sizes come from this view's own bounds, so the children are placed relative to 0,0 and
		// not to the parent.
		int contentWidth = (right - left);
		int contentHeight = (bottom - top);
		
		int realContentLeft = getPaddingLeft();
		int realContentRight = contentWidth - getPaddingRight();
		int realContentTop = getPaddingTop();
		int realContentBottom = contentHeight - getPaddingBottom();

		// The image sits in the top-left corner at its measured square size.
		imageView.layout(realContentLeft, realContentTop, realContentLeft
				+ imageView.getMeasuredWidth(), realContentTop + 
				imageView.getMeasuredHeight());
		
		// The level label fills the space under the image down to the bottom padding.
		level.layout(realContentLeft, realContentTop + imageView.getMeasuredHeight(), realContentLeft + level.getMeasuredWidth(),
				realContentBottom);
		
		// Name, mana cost and description stack in the middle column, each starting at the image's
		// right edge and as wide as moveName, so a content width of 600 gives a column from 100 to
		// 500.
		moveName.layout(realContentLeft + imageView.getMeasuredWidth(), realContentTop, realContentLeft + imageView.getMeasuredWidth() + moveName.getMeasuredWidth(), realContentTop + moveName.getMeasuredHeight());
		manaCost.layout(realContentLeft + imageView.getMeasuredWidth(), realContentTop + moveName.getMeasuredHeight(), realContentLeft + imageView.getMeasuredWidth() + moveName.getMeasuredWidth(), realContentTop + moveName.getMeasuredHeight() + manaCost.getMeasuredHeight());
		moveDescription.layout(realContentLeft + imageView.getMeasuredWidth(), realContentTop + moveName.getMeasuredHeight() + manaCost.getMeasuredHeight(), realContentLeft + imageView.getMeasuredWidth() + moveName.getMeasuredWidth(), realContentBottom);
		
		// The right column starts after the image and middle column, at 5/6 of the content width.
		int upgradeX = realContentLeft + imageView.getMeasuredWidth() + moveName.getMeasuredWidth();
		int margin = ZUtils.dpToPx(6, getResources());
		// Visibility here matches the check in onMeasure, so upgrade children are laid out only
		// when they were measured.
		if (upgradeButton.getVisibility() != GONE) {
			// The button is inset by 6 dp on every side inside the glow's box, and the label fills
			// the space below.
			upgradeButton.layout(upgradeX + margin, realContentTop + margin, realContentRight - margin, realContentTop + upgradeButton.getMeasuredHeight() - margin);
			glow.layout(upgradeX, realContentTop, realContentRight, realContentTop + upgradeButton.getMeasuredHeight());
			upgradeText.layout(upgradeX, realContentTop + upgradeButton.getMeasuredHeight(), realContentRight, realContentBottom);
		}
		// The lock overlay covers the whole view, padding included.
		lockOverlay.layout(0, 0, right - left, bottom - top);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize with 0 takes whatever size the parent offers; under UNSPECIFIED the card
		// measures as 0 by 0.
		setMeasuredDimension(resolveSize(0, widthMeasureSpec),
				resolveSize(0, heightMeasureSpec));

		// must be called before any of the children below have their measure
		// methods called
		int realContentWidth = getMeasuredWidth() - getPaddingLeft()
				- getPaddingRight();
		// The padding has to be subtracted from the measured size set above, which is why
		// setMeasuredDimension comes first.
		int realContentHeight = getMeasuredHeight() - getPaddingTop()
				- getPaddingBottom();
		// One sixth of the content width, used for the image and the upgrade column.
		int subViewSpecWidth = MeasureSpec.makeMeasureSpec(
				realContentWidth / 6, MeasureSpec.EXACTLY);
		// The height also comes from the content width, so these children are square; a 600 px
		// wide content area gives 100 x 100.
		int subViewSpecHeight = MeasureSpec.makeMeasureSpec(
				realContentWidth / 6, MeasureSpec.EXACTLY);
		
		// Every child gets an EXACTLY spec, so its own layout params have no effect on its size.
		imageView.measure(subViewSpecWidth, subViewSpecHeight);
		level.measure(subViewSpecWidth, MeasureSpec.makeMeasureSpec(realContentHeight / 5, MeasureSpec.EXACTLY));
		// The middle column is 4/6 of the width, and its heights are 3/10, 2/10 and 5/10 of the
		// content height, adding up to the full height.
		moveName.measure(MeasureSpec.makeMeasureSpec(realContentWidth * 4 / 6, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(realContentHeight * 3 / 10, MeasureSpec.EXACTLY));
		manaCost.measure(MeasureSpec.makeMeasureSpec(realContentWidth * 4 / 6, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(realContentHeight * 2 / 10, MeasureSpec.EXACTLY));
		moveDescription.measure(MeasureSpec.makeMeasureSpec(realContentWidth * 4 / 6, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(realContentHeight * 5 / 10, MeasureSpec.EXACTLY));
		// Upgrade widgets hidden by update() are not measured, and onLayout uses the same check.
		if (upgradeButton.getVisibility() != GONE) {
			upgradeButton.measure(subViewSpecWidth, subViewSpecHeight);
			glow.measure(subViewSpecWidth, subViewSpecHeight);
			upgradeText.measure(subViewSpecWidth, MeasureSpec.makeMeasureSpec(realContentHeight / 5, MeasureSpec.EXACTLY));
		}
		// The overlay is measured at the full view size, padding included, to match its layout at
		// 0,0.
		lockOverlay.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), 
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}
}
