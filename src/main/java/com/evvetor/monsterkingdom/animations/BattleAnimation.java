/*
 * BattleAnimation reads an animation's settings from a data map in the constructor, through
 * configure: sound, duration, repeat, interpolator, pivot and start offset. prepare then works out
 * the horizontal direction from where the two pet views sit in the window, picks the target key,
 * and calls setupAnimations, which is empty here, as are presetDefaults and addTargets. The object
 * is its own AnimationListener: it counts the animations that have started. When that count falls
 * below one it may remove the target view, restore the attacker's normal frame, and notify the
 * delegate. Both player and enemy views must be set before prepare, which reads them.
 */
package com.evvetor.monsterkingdom.animations;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.evvetor.monsterkingdom.BattleActivity;
import com.evvetor.monsterkingdom.media.MKMediaPlayer;
import com.evvetor.monsterkingdom.view.PetView;
import com.evvetor.util.ZUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class BattleAnimation implements Animation.AnimationListener {
	
	public static final String TAG = "BattleAnimation";
	
	protected BattleActivity activity;
	protected HashMap<String, Object> animationData;
	/**
	 * Views keyed by target name; targetString, resolved in prepare, selects the one that gets the
	 * frame image or is removed.
	 */
	protected HashMap<String, View> targets;
	protected String targetString;
	protected int animationDuration;
	/**
	 * Raised in onAnimationStart and lowered in onAnimationEnd, so finished fires only once every
	 * animation that started has ended.
	 */
	protected int animationCount;
	List<ImageView> addedTargets;
	protected String element;
	protected String effect;
	protected String effectType;
	protected String type;
	protected float pivotX;
	protected float pivotY;
	protected int pivotSpaceX;	
	protected int pivotSpaceY;
	protected boolean killAfter;
	protected boolean attack;	
	protected int direction = 1; // 1 means going to the right, -1 is for left
	protected boolean isBuff = false;
	protected boolean showingBuffs = false;
	protected boolean isReversed = false;
	protected boolean dodged = false;
	protected boolean missed = false;
	protected boolean stayDamaged = false;	
	protected int repeatCount;
	protected int animationStartOffset;
	protected int repeatMode;
	protected String sound;
	protected BattleActivity.PlayerView playerView;
	protected BattleActivity.PlayerView enemyView;
	protected HashMap<String, AnimationSet> animations = new HashMap<String, AnimationSet>();
	protected BattleAnimationDelegate delegate;
	protected Interpolator interpolator;
	/**
	 * Source for the ranged values drawn by getRandomDoubleFromString.
	 */
	protected Random random = new Random();
	protected boolean skipDefaultListener = false;
	
	public BattleAnimation(BattleActivity battleActivity, HashMap<String, Object> data, HashMap<String, View> targs) {
		// REVERSE is set before configure runs, so a map-form "repeat" can only switch it to
		// RESTART.
		repeatMode = Animation.REVERSE;
		activity = battleActivity;
		animationData = data;
		targets = targs; 
		// Settings are read right away, so the data map must be complete when the object is built.
		configure();	
	}
	
	protected void presetDefaults() {
		
	}
	
	protected void configure() {
		// Preset some values before reading user configuration
		presetDefaults();
				
		// Each value is cast directly, so a value of the wrong type throws ClassCastException.
		element = (String) animationData.get("element");
		if (element == null) {
			element = "default";
		}
		
		sound = (String) animationData.get("sound");
								
		type = (String) animationData.get("type");
		if (type == null) {
			type = "default";
		}
		
		if (animationData.containsKey("duration")) {
			// Duration may be a number or a range string, e.g. "200 & 400" yields a value in [200,
			// 400). If the key is absent, the field keeps whatever presetDefaults set, or else 0.
			animationDuration = (int) getPossiblyRandomDouble(animationData, "duration") ;
		}
		
		effect = (String) animationData.get("effect");
		
		effectType = (String) animationData.get("effect_type");
		if (effectType == null){
			effectType = "default";
		}
		
		if (animationData.containsKey("buff")) {
			// Unboxing a Boolean means a key present with a null value throws.
			isBuff = (Boolean) animationData.get("buff");
		}
		
		if (animationData.containsKey("reverse")) {
			isReversed = (Boolean) animationData.get("reverse");
		}
		
		if (animationData.containsKey("attack")) {
			attack = (Boolean) animationData.get("attack");
		}
		
		if (animationData.containsKey("killafter")) {
			killAfter = (Boolean) animationData.get("killafter");
		}
		
		if (animationData.containsKey("pivot")) {
			Point pivotPoint = loadPoint(animationData, "pivot");
			pivotSpaceX = pivotPoint.spaceX;
			pivotSpaceY = pivotPoint.spaceY;
			pivotX = pivotPoint.x;
			pivotY = pivotPoint.y;
		} else {
			// With no pivot given, the pivot defaults to the centre of the view itself.
			pivotSpaceX = pivotSpaceY = Animation.RELATIVE_TO_SELF;
			pivotX = pivotY = 0.5f;
		}		
		
		// repeat is either a map with mode and count or a plain count
		if (animationData.containsKey("repeat")) {
			Object repeatData = animationData.get("repeat");
			// Map form, e.g. {mode: "restart", count: 3}, needs "mode" to be present; any mode
			// other than "restart" keeps REVERSE.
			if (repeatData instanceof HashMap) {
				HashMap<String, Object> hMap = (HashMap<String, Object>)repeatData;
				String rMode = (String)hMap.get("mode");
				if (rMode.equalsIgnoreCase("restart")) {
					repeatMode = Animation.RESTART;
				}							
				repeatCount = ((Number)hMap.get("count")).intValue();											
			} else {
				repeatCount = ((Number)repeatData).intValue();
			}
		}
		
		// An unrecognised name leaves interpolator null, so configureAnimation keeps the
		// animation's own default.
		if (animationData.containsKey("interpolate")) {
			String interStr = (String) animationData.get("interpolate");
			if (interStr.equalsIgnoreCase("accelerate")) {
				interpolator = new AccelerateInterpolator();
			} else if (interStr.equalsIgnoreCase("decelerate")) {
				interpolator = new DecelerateInterpolator();
			} else if (interStr.equalsIgnoreCase("acceleratedecelerate")) {
				interpolator = new AccelerateDecelerateInterpolator();
			} else if (interStr.equalsIgnoreCase("anticipate")) {
				interpolator = new AnticipateInterpolator();
			} else if (interStr.equalsIgnoreCase("overshoot")) {
				// "overshoot" maps to an anticipate-overshoot curve with tension 1.15, not a plain
				// overshoot.
				interpolator = new AnticipateOvershootInterpolator(1.15f);
			}
		}
		
		if (animationData.containsKey("offset")) {
			animationStartOffset = (int)getPossiblyRandomDouble(animationData, "offset");
		}
	}
	
	public void addTargets() {
	}
	
	public void prepare() {
		int[] screenPlayerLoc = new int[2];
		int[] screenTargetLoc = new int[2];
		playerView.petView.getLocationInWindow(screenPlayerLoc);
		enemyView.petView.getLocationInWindow(screenTargetLoc);		
		direction = 1;
		// Example: player at x=100, enemy at x=20 gives -1 (moving left); with isReversed set this
		// flips back to 1.
		if (screenTargetLoc[0] < screenPlayerLoc[0]) {
			direction *= -1;
		}
		if (isReversed) {
			direction *= -1;
		}
				
		targetString = (String) animationData.get("target");
		if (targetString == null) {
			targetString = "default";
		}
				
		setupAnimations();
	}
	
	protected void configureAnimation( Animation animation ) {
		animation.setDuration( animationDuration );
		animation.setStartOffset( animationStartOffset );
		// repeatCount counts total plays, so 3 becomes setRepeatCount(2). Values of 0 or 1 play
		// the animation once.
		if ( repeatCount > 1 ) {			
			animation.setRepeatMode(repeatMode);
			animation.setRepeatCount(repeatCount - 1);
		}
		if ( interpolator != null ) {
			animation.setInterpolator(interpolator);
		}
	}
	
	protected void setupAnimations() {
		
	}
	
	protected void finished() {
		if (delegate != null) {
			delegate.battleAnimationFinished(this);
		}
	}
	
	public void setReverse( boolean rev ) {
		
		if (isReversed != rev) {
			// The pivot is mirrored only when the flag actually changes. Parent-relative pivots
			// are negated, and all other spaces use 1 - x, so 0.25 becomes 0.75.
			if (pivotSpaceX == Animation.RELATIVE_TO_PARENT) {
				pivotX = -pivotX;
			} else {
				pivotX = 1.0f - pivotX;
			}
		}
		
		isReversed = rev;
		
	}
	
	protected int getAnimationSpace( String spaceName ) {
		
		// Any name other than "self" or "parent" falls back to ABSOLUTE. A null name throws.
		int space = Animation.ABSOLUTE;
		
		if (spaceName.equalsIgnoreCase("self")) {
			space = Animation.RELATIVE_TO_SELF;
		} else if (spaceName.equalsIgnoreCase("parent")) {
			space = Animation.RELATIVE_TO_PARENT;
		}
		
		return space;
		
	}
	
	protected double getPossiblyRandomDouble(List<Object> data, int index) {
		
		double retVal = 0.0;
		
		Object o = data.get(index);
		// A Number is used as-is; anything else must be a range string.
		if (o instanceof Number) {
			retVal = ((Number)o).doubleValue();
		} else {
			String valString = (String)o;
			retVal = getRandomDoubleFromString(valString);
		}
		
		return retVal;
		
	}
		
	protected double getPossiblyRandomDouble(HashMap<String, Object> data, String key) {
		
		double retVal = 0.0;
		
		Object o = data.get(key);
		if (o instanceof Number) {
			retVal = ((Number)o).doubleValue();
		} else {
			String valString = (String)o;
			retVal = getRandomDoubleFromString(valString);
		}
		
		return retVal;
		
	}
	
	protected double getRandomDoubleFromString(String valString) {
		
		double lowerBound;
		double upperBound;
		
		// "near" gives a value in [-0.5, 0.5). Otherwise the text must read "low & high", e.g. "10
		// & 20" gives [10, 20); a string without " & " throws.
		if (valString.equalsIgnoreCase("near")) {
			lowerBound = -0.5;
			upperBound = 0.5;
		} else {
			String[] valSplit = valString.split(" & ");
			lowerBound = Double.parseDouble(valSplit[0]);
			upperBound = Double.parseDouble(valSplit[1]);
		}
		
		double randomized = lowerBound + random.nextDouble()*(upperBound-lowerBound);
		
		return randomized;
		
	}
	
	protected Point loadPoint(HashMap<String, Object> data, String key) {
		
		// If the value is neither a Map nor a List, the Point keeps its zero fields, which means
		// ABSOLUTE space at (0, 0).
		Point pivotPoint = new Point();
		
		Object pivotData = data.get(key);
		if (pivotData instanceof Map) {		
			Map<String, Object> pivotMap = (Map<String, Object>)pivotData;
			String spaceName = (String)pivotMap.get("space");
			// One space applies to both axes; coords needs at least two entries, each a number or
			// a range string.
			pivotPoint.spaceX = pivotPoint.spaceY = getAnimationSpace(spaceName);
			List<Object> coords = (List<Object>)pivotMap.get("coords");
			double xFloat = getPossiblyRandomDouble(coords, 0);
			double yFloat = getPossiblyRandomDouble(coords, 1);
			pivotPoint.x = (float)xFloat;
			pivotPoint.y = (float)yFloat;
		} else if (pivotData instanceof List) {
			// The list form is always relative to the view itself.
			pivotPoint.spaceX = pivotPoint.spaceY = Animation.RELATIVE_TO_SELF;
			List<Object> coords = (List<Object>)pivotData;
			double xFloat = getPossiblyRandomDouble(coords, 0);
			double yFloat = getPossiblyRandomDouble(coords, 1);
			pivotPoint.x = (float)xFloat;
			pivotPoint.y = (float)yFloat;
		}
				
		return pivotPoint;
	}
	
	/**
	 * Slides a pet by 0.7 of its own width in the given direction. The duration is scaled by
	 * BattleActivity.speedScale, e.g. 300 ms at scale 0.5 gives 150 ms.
	 */
	public static TranslateAnimation recoil(PetView pv, int direction, int duration) {
		
		double timeScale = BattleActivity.speedScale;
		
		int dur = (int)(timeScale*(double)duration);
		TranslateAnimation recoilAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.7f*direction, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		recoilAnimation.setDuration(dur);
		recoilAnimation.setInterpolator(new DecelerateInterpolator());
		
		return recoilAnimation;		
	}
	
	/**
	 * Uses this instance's direction and animationDuration rather than any passed value, so
	 * prepare should have run first to set direction.
	 */
	public TranslateAnimation recover( PetView pv ) {
		
		double timeScale = BattleActivity.speedScale;
		
		// invert the direction for recover animation
		TranslateAnimation recoverAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.7f*direction, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		recoverAnimation.setDuration((int)(timeScale*(double)animationDuration));
		
		return recoverAnimation;
		
	}

	public BattleAnimationDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(BattleAnimationDelegate delegate) {
		this.delegate = delegate;
	}

	public BattleActivity.PlayerView getPlayerView() {
		return playerView;
	}

	public void setPlayerView(BattleActivity.PlayerView playerView) {
		this.playerView = playerView;
	}

	public BattleActivity.PlayerView getEnemyView() {
		return enemyView;
	}

	public void setEnemyView(BattleActivity.PlayerView enemyView) {
		this.enemyView = enemyView;
	}
	
	public boolean isDodged() {
		return dodged;
	}

	public void setDodged(boolean dodged) {
		this.dodged = dodged;
	}

	public boolean isMissed() {
		return missed;
	}

	public void setMissed(boolean missed) {
		this.missed = missed;
	}
	
	public boolean isStayDamaged() {
		return stayDamaged;
	}

	public void setStayDamaged(boolean stayDamaged) {
		this.stayDamaged = stayDamaged;
	}

	/**
	 * Receives a single call from finished once all of this object's started animations have
	 * ended.
	 */
	public static interface BattleAnimationDelegate {
		public void battleAnimationFinished(BattleAnimation ba);		
	}
	
	/**
	 * Holds a pivot's coordinate space for each axis (Animation.ABSOLUTE, RELATIVE_TO_SELF or
	 * RELATIVE_TO_PARENT) and its x, y values in that space.
	 */
	public static class Point {
		
		public int spaceX;
		public int spaceY;
		public float x;
		public float y;
		
	}

	@Override
	public void onAnimationEnd(Animation anim) {
		animationCount--;
		// Ending animations before the last one only lower the count.
		if (animationCount < 1) {
			// remove current target
			if (killAfter) {
				final View targ = targets.get(targetString);
				final ViewGroup parent = (ViewGroup) targ.getParent();
				if (parent != null) {
					// Removal is posted to the parent so it runs after this listener callback
					// returns, not while the animation is still being dispatched. A target with no
					// parent is left alone.
					parent.post(new Runnable() {
						@Override
						public void run() {
						    parent.removeView(targ);
						}
					});
				}
			}
			if (attack) {
				// Undoes the "atk" frame set in onAnimationStart.
				playerView.petView.setFrameName(PetView.NORMAL);
				playerView.petView.invalidate();
			}
			finished();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// Every animation using this listener passes through here, so the sound plays once for
		// each animation started, not once per BattleAnimation.
		animationCount++;
		
		if (sound != null) {
			MKMediaPlayer.getInstance().playSound(activity, sound);
		}
		
		if (animationData.containsKey("frame")) {
			// The target must be an ImageView for the frame swap to work. It is flipped when the
			// animation runs reversed.
			ImageView targ = (ImageView) targets.get(targetString);
			Drawable animDraw = ZUtils.getDrawableByName(activity, (String) animationData.get("frame"));
			targ.setImageDrawable(animDraw);
			if (isReversed) {
				ZUtils.flipImageView(targ);
			}
		}
		
		// While buffs are being shown, the attacker keeps its current frame.
		if (attack && !showingBuffs) {
			playerView.petView.setFrameName("atk");
			playerView.petView.invalidate();
		}		
	}
	
	public boolean isShowingBuffs() {
		return showingBuffs;
	}

	public void setShowingBuffs(boolean showingBuffs) {
		this.showingBuffs = showingBuffs;
	}

}
