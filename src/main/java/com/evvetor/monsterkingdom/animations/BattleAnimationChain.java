/*
 * Builds and plays battle animations described by nested maps. animationChainForAbility reads the
 * "type" key. Serial and parallel nodes recurse into their "children" and merge the resulting
 * chains, and every other type becomes a single BattleAnimation subclass. run() creates the image
 * targets listed in targetsList, prepares each animation, groups all sub-animations by the name of
 * the view they act on, and starts one combined set per view. Each animation reports back through
 * battleAnimationFinished. When that count reaches the number of animations, added views are
 * hidden and removed and the delegate is told the chain is done.
 */
package com.evvetor.monsterkingdom.animations;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.evvetor.animation.ZAnimationSet;
import com.evvetor.monsterkingdom.BattleActivity;
import com.evvetor.monsterkingdom.BattleActivity.PlayerView;
import com.evvetor.util.ZUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BattleAnimationChain implements Runnable, BattleAnimation.BattleAnimationDelegate
{
	public static final String TAG = BattleAnimationChain.class.getSimpleName();
	
	protected BattleActivity activity;
	
	public PlayerView playerView;
	public PlayerView enemyView;

	public BattleAnimationChain(BattleActivity _activity, BattleAnimationChainDelegate _delegate,
			PlayerView _playerView, PlayerView _enemyView)
	{
		activity = _activity;
		delegate = _delegate;
		
		playerView = _playerView;
		enemyView = _enemyView;
	}
	
	/**
	 * Animations in this chain. merge appends children's animations here, and its size is the
	 * count that battleAnimationFinished waits for.
	 */
	public List<BattleAnimation> battleAnimations = new LinkedList<BattleAnimation>();
	/**
	 * Rebuilt on every run: one ZAnimationSet per target name, holding the sub-animations of all
	 * animations that act on that view, so each view is started once.
	 */
	HashMap<String, ZAnimationSet> collapsedAnimations = new HashMap<String, ZAnimationSet>();
	/**
	 * Descriptions of images to create, read through the "filename", "layout", "parent" and "name"
	 * keys; addTargets turns each into an ImageView.
	 */
	List<HashMap<String,String>> targetsList = new LinkedList<HashMap<String,String>>();
	
	/**
	 * Name-to-view map handed by reference to every animation in run(), so views created by
	 * addTargets are visible to them; cleared by removeTargets.
	 */
	HashMap<String, View> targets = new HashMap<String, View>();
	/**
	 * ImageViews this chain created, which removeTargets detaches from their parents once the
	 * chain ends.
	 */
	List<ImageView> addedTargets = new LinkedList<ImageView>();
	
	/**
	 * Reset to 0 at the start of run() and compared with battleAnimations.size(); skipped
	 * animations count too.
	 */
	public int finishedAnimationCount = 0;
	
	public interface BattleAnimationChainDelegate
	{
		public void animationChainDidFinish();
	}
	public BattleAnimationChainDelegate delegate;
	
	public void run()
	{
		addTargets();
		
		finishedAnimationCount = 0;
		
		// Dodge and miss state are read once from the current battle and passed to every animation
		// in the chain.
		final boolean evaded = activity.battle.currentBattle().evaded;
		final boolean missed = activity.battle.currentBattle().missed;
		
		// Clearing first keeps sets from an earlier run from being started again or receiving
		// duplicate sub-animations.
		collapsedAnimations.clear();
		for (BattleAnimation battleAnimation : battleAnimations)
		{
			// showing buffs only: skip animations that are not buffs
			if (showBuffsOnly && !battleAnimation.isBuff)
			{
				// A skipped animation still counts as finished, otherwise the total never reaches
				// battleAnimations.size(). If every animation is skipped, the chain completes
				// inside this loop and nothing is started.
				battleAnimationFinished(battleAnimation);
				continue;
			}
			// showing buffs only: skip animations of other effects
			else if (showBuffsOnly && battleAnimation.effect != null && !battleAnimation.effect.equals(this.effectIdentifier))
			{
				battleAnimationFinished(battleAnimation);
				continue;
			}
			
			// Reaching here means buffs-only mode is off, or the animation is a buff whose effect
			// is null or equals effectIdentifier.
			battleAnimation.setPlayerView(playerView);
			battleAnimation.setEnemyView(enemyView);
			
			battleAnimation.setDodged(evaded);
			battleAnimation.setMissed(missed);
			
			battleAnimation.setShowingBuffs(showBuffsOnly);
			if (this.stayDamaged)
				battleAnimation.setStayDamaged(stayDamaged);
			
			battleAnimation.setDelegate(this);
			
			// The chain's own maps are passed by reference, so targets built by the chain are
			// available to the animation and anything it adds lands in the chain's maps.
			battleAnimation.targets = targets;
			battleAnimation.addedTargets = addedTargets;
			battleAnimation.addTargets();
			
			// The loop below reads battleAnimation.animations after prepare, keyed by target name.
			battleAnimation.prepare();
			
			for (Map.Entry<String, AnimationSet> entry : battleAnimation.animations.entrySet())
			{
				String targetName = entry.getKey();
				
				if (collapsedAnimations.get(targetName) == null)
				{
					ZAnimationSet s = new ZAnimationSet(true);
					collapsedAnimations.put(targetName, s);
				}
				
				List<Animation> subAnimations = entry.getValue().getAnimations();
				for (Animation subAnimation : subAnimations)
				{
					// Each sub-animation is delayed by its owning animation's offset, so serial
					// timing survives merging into one set; e.g. an offset of 300 starts it 300 ms
					// after the set starts.
					subAnimation.setStartOffset(battleAnimation.animationStartOffset);
					// Unless the animation opts out, it becomes the listener of each of its own
					// sub-animations and receives their start and end callbacks.
					if (!battleAnimation.skipDefaultListener)
						subAnimation.setAnimationListener(battleAnimation);
					collapsedAnimations.get(targetName).addAnimation(subAnimation);
				}
			}
		}
		
		// Do all animations at once
		for (Map.Entry<String, ZAnimationSet> entry : collapsedAnimations.entrySet())
		{
			final View v = getTarget(entry.getKey());
			final ZAnimationSet animationSet = entry.getValue();	
			
			// Starting is posted to the view's message queue, so the sets begin on the UI thread
			// after run() returns.
			v.post(new Runnable()
			{
				public void run()
				{
					v.setVisibility(View.VISIBLE);
					// fillAfter keeps each view at its final transform after the set ends.
					// battleAnimationFinished clears this only on views this chain created.
					animationSet.setFillAfter(true);
					v.startAnimation(animationSet);
				}
			});
		}
	}
	
	/**
	 * Built-in views of the player view, looked up against the enemy view, take priority.
	 * Otherwise the name is looked up among the chain's own targets, giving null if it is absent.
	 */
	protected View getTarget(String targetString)
	{
		if (playerView.getBuiltInTargets(enemyView).containsKey(targetString))
			return playerView.getBuiltInTargets(enemyView).get(targetString);
		else
			return targets.get(targetString);
	}

	/**
	 * Called by run() for skipped animations and, as the delegate set in run(), for played ones.
	 */
	public void battleAnimationFinished(BattleAnimation battleAnimation)
	{
		finishedAnimationCount += 1; 
		// Only the call that brings the count exactly to the chain size does the cleanup; e.g.
		// with 3 animations the third call tears down.
		if (finishedAnimationCount == battleAnimations.size())
		{
			for (String targetString : collapsedAnimations.keySet())
			{
				View v = getTarget(targetString);
				// Built-in views of either side are left animated and visible. Only views outside
				// both built-in maps are cleared and hidden.
				if (!playerView.getBuiltInTargets(enemyView).containsKey(targetString) && !enemyView.getBuiltInTargets(playerView).containsKey(targetString))
				{
					v.clearAnimation();
					v.setVisibility(View.INVISIBLE);
				}
			}
				
			// removeTargets also empties targets, so after this point getTarget no longer finds
			// the added views.
			removeTargets();
			
			if (delegate != null)
				delegate.animationChainDidFinish();
			
			return;
		}
	}
	
	/**
	 * Appends the other chain's image descriptions, named views and animations to this one. Its
	 * delegate and flags are not copied.
	 */
	public void merge(BattleAnimationChain other)
	{
		// Merge targets so I know about them
		if (other.targetsList != null)
			targetsList.addAll(other.targetsList);
		if (other.targets != null)
			targets.putAll(other.targets);
		this.battleAnimations.addAll(other.battleAnimations);
	}

	public void setPlayerView(PlayerView _playerView)
	{
		playerView = _playerView;		
	}

	public void setEnemyView(PlayerView _enemyView)
	{
		enemyView = _enemyView;		
	}

	public String effectIdentifier;
	public boolean showBuffsOnly = false;
	public boolean stayDamaged = false;
	
	public String getEffectIdentifier()
	{
		return effectIdentifier;
	}

	public void setEffectIdentifier(String _effectIdentifier)
	{
		effectIdentifier = _effectIdentifier;		
	}
	
	public void setShowBuffsOnly(boolean _showBuffsOnly)
	{
		showBuffsOnly = _showBuffsOnly;		
	}
	
	public void setStayDamaged(boolean petShouldStayDamaged)
	{
		stayDamaged = petShouldStayDamaged;		
	}

	/**
	 * Fills targets with the views the animations look up, so it runs at the start of run(),
	 * before any prepare. The first entry of targetsList is also stored as "default".
	 */
	protected void addTargets()
	{
		boolean first = true;
		
		// The first target becomes the default
		for (HashMap<String, String> target : targetsList)
		{
			ImageView targetImage = makeTarget(target.get("filename"));
			
			RelativeLayout.LayoutParams sp;
			
			boolean background = false;
			// Background images are cropped to fill; both branches use full-parent layout params
			// centred in the parent.
			if (target.containsKey("layout") && target.get("layout").equalsIgnoreCase("background"))
			{
				background = true;
				sp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				targetImage.setScaleType(ScaleType.CENTER_CROP);
			}
			else
			{
				sp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			}
			sp.addRule(RelativeLayout.CENTER_IN_PARENT);
			targetImage.setLayoutParams(sp);
			
			String parentKey = target.get("parent");
			// The "parent" key names a built-in view, which is cast to ViewGroup to hold the new
			// image.
			ViewGroup parent = (ViewGroup)playerView.getBuiltInTargets(enemyView).get(parentKey);
			// The image stays invisible until run() posts its animation set, which makes it
			// visible.
			targetImage.setVisibility(View.INVISIBLE);
			
			parent.addView(targetImage);
			// if the image is a background, be above the background and move the pets up
			if (target.get("parent").equals("screen") && background)
			{
				// A background added to "screen" lands on top, so both players' layouts are raised
				// above it. Any other image is raised above its siblings.
				playerView.layout.bringToFront();
				enemyView.layout.bringToFront();
			}
			else
			{
				targetImage.bringToFront();
			}
			
			
			// An entry without "name" can be reached only as "default", and only if it is the
			// first entry.
			if (target.containsKey("name"))
				targets.put(target.get("name"), targetImage);
			if (first)
			{
				targets.put("default", targetImage);
				first = false;
			}
			
			addedTargets.add(targetImage);
		}
	}
	
	/**
	 * Removal is posted to each parent so it runs on the UI thread later. Images that already have
	 * no parent are skipped. Both collections are cleared at once, before the posted removals run.
	 */
	protected void removeTargets()
	{
		for (ImageView image : addedTargets)
		{
			final ImageView finalImage = image;
			final ViewGroup parent = (ViewGroup)image.getParent();
			if (parent != null)
				parent.post(new Runnable()
				{
					public void run()
					{
						parent.removeView(finalImage);
					}
				});
		}
		addedTargets.clear();
		targets.clear();
	}

	/**
	 * Values match the upper-cased "type" string of the animation data; an unknown type makes
	 * valueOf throw IllegalArgumentException.
	 */
	protected static enum AnimationType
	{
		// Parent Types
		PARALLEL, SERIAL,
		// Child Types
		TRANSLATE, ROTATE, SCALE, ALPHA, IMPACT, RIMPACT, ATTACK, PROJECTILE, RPROJECTILE, EMITTER, WAIT, GLOW 
	}
	
	/**
	 * Children are built into separate chains, then each child's animations are shifted by the
	 * summed length of the children before it.
	 */
	protected static BattleAnimationChain makeSerialAnimation(BattleActivity _activity, BattleAnimationChainDelegate _delegate,
			HashMap<String, Object> animationData, List<HashMap<String,String>> _targetList, HashMap<String, View> _targets,
			PlayerView _playerView, PlayerView _enemyView)
	{
		BattleAnimationChain animationChain = new BattleAnimationChain(_activity, _delegate, _playerView, _enemyView);
		// Merge in incoming targets
		if (_targetList != null)
			animationChain.targetsList.addAll(_targetList);
		
		boolean needBuff = false;
		boolean isBuff = false;
		
		if (animationData.containsKey("buff"))
		{
			needBuff = true;
			// A "buff" flag on this node is written into every child map, changing the caller's
			// data, so nested nodes inherit it.
			isBuff = (Boolean)animationData.get("buff");
		}

		// Do child animations serially
		List<BattleAnimationChain> childAnimations = new ArrayList<BattleAnimationChain>();
		
		List<HashMap<String,Object>> children = (List<HashMap<String,Object>>)animationData.get("children");
		for (HashMap<String,Object> child : children)
		{
			if (needBuff)
				child.put("buff", isBuff);
			// Children get no target list, so only this node's targetsList creates images; the
			// named views are passed down.
			BattleAnimationChain animation = animationChainForAbility(_activity, _delegate, child, null, _targets, _playerView, _enemyView);
			childAnimations.add(animation);
		}
		
		// Serialize sub-animation chains
		int serialOffset = 0;
		for (BattleAnimationChain childAnimation : childAnimations)
		{
			int longestAnimation = 0;
			for (BattleAnimation subChildAnimation : childAnimation.battleAnimations)
			{
				// A child's length is the latest end among its animations, measured before
				// shifting; e.g. children lasting 300 and 500 ms get offsets 0 and 300, and a
				// third child would start at 800.
				longestAnimation = Math.max(longestAnimation, subChildAnimation.animationStartOffset + subChildAnimation.animationDuration);
				subChildAnimation.animationStartOffset += serialOffset;
			}
			serialOffset += longestAnimation;
			animationChain.merge(childAnimation);
		}
		
		return animationChain;
	}
	
	/**
	 * Like makeSerialAnimation but without shifting, so all children keep their own start offsets
	 * and play together.
	 */
	protected static BattleAnimationChain makeParallelAnimation(BattleActivity _activity, BattleAnimationChainDelegate _delegate,
			HashMap<String, Object> animationData, List<HashMap<String,String>> _targetList, HashMap<String, View> _targets,
			PlayerView _playerView, PlayerView _enemyView)
	{
		BattleAnimationChain animationChain = new BattleAnimationChain(_activity, _delegate, _playerView, _enemyView);
		
		// Merge in incoming targets
		if (_targetList != null)
			animationChain.targetsList.addAll(_targetList);
		
		boolean needBuff = false;
		boolean isBuff = false;
		
		if (animationData.containsKey("buff"))
		{
			needBuff = true;
			isBuff = (Boolean)animationData.get("buff");
		}
		
		// Do child animations in parallel
		List<BattleAnimationChain> childAnimations = new ArrayList<BattleAnimationChain>();
		
		List<HashMap<String,Object>> children = (List<HashMap<String,Object>>)animationData.get("children");
		for (HashMap<String,Object> child : children)
		{
			if (needBuff)
				child.put("buff", isBuff);
			BattleAnimationChain animation = animationChainForAbility(_activity, _delegate, child, null, _targets, _playerView, _enemyView);
			childAnimations.add(animation);
		}
		
		// Put all animations in one chain
		for (BattleAnimationChain childAnimation : childAnimations)
		{
			animationChain.merge(childAnimation);
		}
		
		return animationChain;
	}
		
	/**
	 * Reads "type" and either recurses through serial or parallel nodes or builds a chain holding
	 * exactly one animation.
	 */
	public static BattleAnimationChain animationChainForAbility(BattleActivity _activity, BattleAnimationChainDelegate delegate, HashMap<String, Object> animationData,
			List<HashMap<String,String>> _targetList, HashMap<String, View> _targets,
			PlayerView _playerView, PlayerView _enemyView)
	{
		BattleAnimationChain animationChain;
		
		// Parse animation data
		
		AnimationType animationType = AnimationType.valueOf(((String)animationData.get("type")).toUpperCase());
		if (animationType == AnimationType.SERIAL)
		{
			animationChain = makeSerialAnimation(_activity, delegate, animationData, _targetList, _targets, _playerView, _enemyView);
		}
		else if (animationType == AnimationType.PARALLEL)
		{
			animationChain = makeParallelAnimation(_activity, delegate, animationData, _targetList, _targets, _playerView, _enemyView);
		}
		else
		{
			// build a detailed animation
			animationChain = new BattleAnimationChain(_activity, delegate, _playerView, _enemyView);

			if (_targetList != null)
				animationChain.targetsList.addAll(_targetList);
			// Overrides such as the emitter's "default" copy go into the chain's own map, and that
			// map is what the animation receives.
			if (_targets != null)
				animationChain.targets.putAll(_targets);
			
			BattleAnimation b = null;
			
			switch (animationType)
			{
				case ALPHA:
					b = new ZAlphaAnimation(_activity, animationData, animationChain.targets);
					break;
				case ATTACK:
					b = new ZAttackAnimation(_activity, animationData, animationChain.targets);
					break;
				case TRANSLATE:
					b = new ZTranslateAnimation(_activity, animationData, animationChain.targets);
					break;
				case EMITTER:
					b = new ZEmitterAnimation(_activity, animationData, animationChain.targets);
					break;
				case IMPACT:
					b = new ZImpactAnimation(_activity, animationData, animationChain.targets);
					// IMPACT and RIMPACT share a class and differ only in the reverse flag; the
					// same holds for PROJECTILE and RPROJECTILE.
					b.setReverse(false);
					break;
				case RIMPACT:
					b = new ZImpactAnimation(_activity, animationData, animationChain.targets);
					b.setReverse(true);
					break;
				case PROJECTILE:
					b = new ZProjectileAnimation(_activity, animationData, animationChain.targets);
					b.setReverse(false);
					break;
				case RPROJECTILE:
					b = new ZProjectileAnimation(_activity, animationData, animationChain.targets);
					b.setReverse(true);
					break;
				case SCALE:
					b = new ZScaleAnimation(_activity, animationData, animationChain.targets);
					break;
				case WAIT:
					b = new ZWaitAnimation(_activity, animationData, animationChain.targets);
					break;
				case GLOW:
					b = new ZGlowAnimation(_activity, animationData, animationChain.targets);
					break;
				case ROTATE:
					b = new ZRotateAnimation(_activity, animationData, animationChain.targets);
					break;
			}
			
			// Every non-parent type has a case above, so b is set for each type that reaches the
			// switch.
			animationChain.battleAnimations.add(b);
		}
		
		return animationChain;
	}
	
	/**
	 * Loads the drawable by name and mirrors it when the enemy pet is left of the player pet in
	 * window coordinates; e.g. player at x 600 and enemy at x 100 gives a flipped image.
	 */
	protected ImageView makeTarget(String filename)
	{
		// instantiate
		ImageView targetImage = new ImageView(activity);
		Drawable targetDrawable = ZUtils.getDrawableByName(activity, filename);
		targetImage.setImageDrawable(targetDrawable);
		
		// Flip based on screen position
		int playerX;
		int enemyX;
		int playerLocation[] = new int[2];
		int enemyLocation[] = new int[2];
		playerView.petView.getLocationInWindow(playerLocation);
		enemyView.petView.getLocationInWindow(enemyLocation);
		
		playerX = playerLocation[0];
		enemyX = enemyLocation[0];
		
		if (enemyX < playerX)
			ZUtils.flipImageView(targetImage);
		
		return targetImage;
	}
}
