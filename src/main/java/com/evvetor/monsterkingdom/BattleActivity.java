/*
 * Runs one pet battle screen: it asks the game service for the battle setup, builds a
 * MultiPetBattle engine from the player's active team and the enemy pets, and replays the events
 * the engine produces as animations. The engine hands over event batches through
 * battleDidCompleteEvents; they queue in battleEvents, and playEvents takes one per call on the UI
 * thread, with each animation's end callback calling playEvents again until the queue is empty.
 * Then playEventsFinished reads the engine's current stage and either shows the ability sliders,
 * runs the enemy AI, shows a pet picker, picks the enemy's next pet or reports the result. Two
 * PlayerView objects hold the views and stat bars for the left side (the player) and the right
 * side (the enemy). Fleeing or finishing sends a report to the game service and closes the
 * activity with the server's reply as its result.
 */
package com.evvetor.monsterkingdom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.evvetor.animation.ZAnimationListener;
import com.evvetor.animation.ZAnimationSet;
import com.evvetor.monsterkingdom.animations.BattleAnimation;
import com.evvetor.monsterkingdom.animations.BattleAnimationChain;
import com.evvetor.monsterkingdom.media.MKMediaPlayer;
import com.evvetor.monsterkingdom.models.Ability;
import com.evvetor.monsterkingdom.models.AbilityPet;
import com.evvetor.monsterkingdom.models.GameConstants;
import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.models.Zone;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.monsterkingdom.view.AbilitySlider;
import com.evvetor.monsterkingdom.view.BattlePetPicker;
import com.evvetor.monsterkingdom.view.PetProfileDialog;
import com.evvetor.monsterkingdom.view.PetView;
import com.evvetor.monsterkingdom.view.TrainerIcon;
import com.evvetor.pokebattleengine.Battle;
import com.evvetor.pokebattleengine.BattleAbility;
import com.evvetor.pokebattleengine.BattleEffect;
import com.evvetor.pokebattleengine.BattleEvent;
import com.evvetor.pokebattleengine.BattlePet;
import com.evvetor.pokebattleengine.MultiPetBattle;
import com.evvetor.pokebattleengine.MultiPetBattleDelegate;
import com.evvetor.util.ZLog;
import com.evvetor.util.ZUtils;
import com.evvetor.views.AutoResizeTextView;
import com.evvetor.views.ButtonWithAutohighlight;
import com.evvetor.views.RoundedProgressBar;
import com.evvetor.views.SpringboardButtons;
import com.evvetor.views.ZClockTimerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class BattleActivity extends BaseActivity implements MultiPetBattleDelegate, BattlePetPicker.BattlePetPickerDelegate {
	
    public static final String TAG = "BattleActivity";
    
    /**
     * Keys shared by intent extras, the reported result bundle and saved state; MY_PET through
     * THEIR_ACTUAL_PET, ME, THEM and SCREEN also name the views in the animation target map built
     * by PlayerView.getBuiltInTargets.
     */
    public static final String DATA = "data";
    public static final String BATTLE_ID = "battle_id";
    public static final String BACKGROUND = "background";
    public static final String RANDOM_SEED = "seed";
    public static final String MY_PET = "my pet";
    public static final String THEIR_PET = "their pet";
    public static final String MY_ACTUAL_PET = "my actual pet";
    public static final String THEIR_ACTUAL_PET = "their actual pet";
	public static final String BATTLE_LOGS = "battle_logs";
	public static final String PET_ORDER = "pet_order";
	public static final String ENEMY_ORDER = "enemy_order";
    public static final String RESULTS = "results";
	public static final String SIGNATURE = "signature";
    public static final String TASK_ID = "task_id";
    public static final String SCREEN = "screen";
    public static final String ME = "me";
    public static final String THEM = "them";
    public static final String ENEMY_TRAINER = "enemy_trainer";
    public static final String BATTLE_TYPE = "battle_type";
    public static final String BATTLE_ENGINE_VERSION = "bev";
    
    /**
     * Read from the BATTLE_TYPE intent extra in loadBattle and kept in battleType.
     */
    public static enum BattleType {
    	BattleTypeNormal,
    	BattleTypeTask
    };
    
    /**
     * Hooks with empty default bodies, so a subclass overrides only the ones it needs.
     */
    public static class BattleActivityListener {
    	public void onCreate(BattleActivity activity) {}
    	
    	public void onComplete(BattleActivity activity) {}
    }
    
    /**
     * Must be set before onCreate runs to receive the onCreate callback, which fires once the
     * player views are wired.
     */
    protected BattleActivityListener 	listener;
    /**
     * When true, playEventsFinished lets the engine's AI choose the player's action, and
     * updateAbilities builds no sliders.
     */
    protected boolean 					isAuto = false;
    /**
     * Passed to startWithDelegate; it starts as true in loadBattle and is replaced by the server's
     * "player_turn" value when the reply has one.
     */
    protected boolean 					startTurn;
    protected int 						taskId;
    protected BattleType 				battleType;
	protected boolean  					swappedPet = false;
	protected int 						battleId;  	
	protected Trainer					enemyTrainer;
	protected List<Pet> 				pets;
	protected List<Pet> 				enemies;
	/**
	 * FIFO queue: battleDidCompleteEvents appends to the end and playEvents removes from the
	 * front.
	 */
	protected List<BattleEvent> 		battleEvents = new LinkedList<BattleEvent>();
	/**
	 * True from the first event taken until the queue runs dry; while set, swaps and picker
	 * choices are ignored and new event batches do not start a second playback.
	 */
	protected boolean 					eventsPlaying;
	protected Random 					rand = new Random();
	public MultiPetBattle 				battle;
	/**
	 * Keyed "side-abilityId", with side 0 for the player's pets and 1 for the enemy's, so ability
	 * 12 of an enemy pet is "1-12"; passive abilities map to null.
	 */
	protected HashMap<String, BattleAnimationChain> abilityAnimationsMap = new HashMap<String, BattleAnimationChain>();
	/**
	 * Set before the enemy AI acts when the player's pet is stunned, and consumed (reset to false)
	 * by the next ability animation played.
	 */
	protected boolean 					petShouldStayDamaged;
	protected boolean 					didWin;
	protected boolean 					didShowTutorial;
	/**
	 * Comes from the server; 0 means none was sent, and createBattle then draws a random one.
	 */
	protected long 						randomSeed;
	protected ZClockTimerView 			timerView; 
	protected AutoResizeTextView 			msgLabel;
	protected AutoResizeTextView 			timeoutLabel;
	protected ViewGroup 				abilitiesLayout;
	protected ButtonWithAutohighlight 	autoFight;
	protected BattlePetPicker 			petPicker;  
	protected ImageButton 				myTeamButton;
	/**
	 * Passed to both BattlePetPicker factories when a picker is built.
	 */
	public int 							petPickerTimeout;     
	
	
	// MARK:- Ability Flow
	

	
	protected boolean _waitingForPlayerAction;
	
	protected void waitingForPlayerAction(boolean yn) {
		_waitingForPlayerAction = yn;
	}
	
	/**
	 * isLeft true means the player's side, so the other player is the right-hand one.
	 */
	protected PlayerView otherPlayer(boolean isLeft) {
		return isLeft ? _rightPlayer : _leftPlayer;
	}

	protected PlayerView currentPlayer(boolean isLeft) {
		return isLeft ? _leftPlayer : _rightPlayer;
	}
	
	public interface BattleActivityDelegate {
		public void didFleeBattle(BattleActivity activity);
		public void didCompleteBattle(BattleActivity activity, MultiPetBattle multiPetBattle, HashMap results);
		public void didFail(BattleActivity activity, String error);
		public ImageView battleBackgroundImage();
		public void processBattleReport(HashMap results);
	};
	
	/**
	 * Changes the view's existing layout params in place, so the view must already have them, as
	 * views inflated from the layout do.
	 */
	protected static void setHeight(View v, int h) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.height = h;
		v.setLayoutParams(lp);
		v.requestLayout();
	}
	
	protected static void setWidth(View v, int w) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.width = w;
		v.setLayoutParams(lp);
		v.requestLayout();
	}
	
	/**
	 * Flips auto mode and swaps the button image. When auto turns on while the screen waits for
	 * the player in the player-turn stage, the engine is asked to act for the pet; if it refuses,
	 * the recursive call flips auto back off, and because isAuto is then false that inner call
	 * stops after one level.
	 */
	public void toggleAuto() {
		// Before the battle is loaded the button does nothing, and its image stays as it was.
		if (battle == null)
			return;

		Battle currBattle = battle.currentBattle();
		if (currBattle == null)
			return;

		isAuto = !isAuto;
		autoFight.setImageResource(isAuto ? R.drawable.button_autofight : R.drawable.button_autofight_dim);
		autoFight.postInvalidate();
		// All four conditions must hold, so turning auto off, or turning it on during the enemy's
		// turn or mid-playback, only changes the flag; playEventsFinished picks it up at the next
		// player turn.
		if (currBattle.petTurn && !currBattle.didEnd() && isAuto && _waitingForPlayerAction && 
			(battle.currentStage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerTurn)) 
		{
			if (battle.performPetAITurn()) {
				waitingForPlayerAction(false);
				hideAbilities();
			} else {
				toggleAuto();
			}
		}
	}
	
	protected void hideAbilities() {
		hideAbilities(null);
	}
	
	/**
	 * Pops out every slider except skip, so the slider of the ability just used can stay out. Each
	 * child is cast to AbilitySlider, which holds because updateAbilities adds only sliders to
	 * this layout.
	 */
	protected void hideAbilities(View skip) {
		LinearLayout abilities = (LinearLayout)findViewById(R.id.linearAbilities);
		
		for (int i = 0; i < abilities.getChildCount(); ++i) {
			AbilitySlider slider = (AbilitySlider)abilities.getChildAt(i);
			if (skip != slider)
				slider.popOut();
		}
	}
	
	/**
	 * Brought to front so the sliders draw above the pet views after they pop in.
	 */
	protected void showAbilities() {
		LinearLayout abilities = (LinearLayout)findViewById(R.id.linearAbilities);
		abilities.setVisibility(View.VISIBLE);
		for (int i = 0; i < abilities.getChildCount(); ++i) {
			AbilitySlider slider = (AbilitySlider)abilities.getChildAt(i);
			slider.popIn();
		}
		abilities.bringToFront();
	}

	
	
	/**
	 * The left player is always the user's side and the right always the enemy's; their view
	 * fields are filled in onCreate.
	 */
	protected final PlayerView _leftPlayer = new PlayerView();
	protected final PlayerView _rightPlayer = new PlayerView();
	
	
	
	// MARK:- View Life Cycle--------------------------------------------
	
	

	protected OnClickListener fleeListener = new OnClickListener() {
		@Override public void onClick(View v) {
			BattleActivity.this.flee();
		}
	};

	/**
	 * Negative top and bottom margins of 10 dp make the springboard buttons overlap; at density
	 * 2.0 that is -20 px each side. A new params object is made for each button.
	 */
	@SuppressWarnings("deprecation")
	RelativeLayout.LayoutParams menulp() {
		RelativeLayout.LayoutParams menulp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		int mm = Math.round(-10*getResources().getDisplayMetrics().density);
		menulp.setMargins(0, mm, 0, mm);
		return menulp;
	}
	
    /** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.battle);
        
        timerView = (ZClockTimerView)findViewById(R.id.timerView);
        msgLabel = (AutoResizeTextView)findViewById(R.id.msgLabel);
        timeoutLabel = (AutoResizeTextView)findViewById(R.id.timeoutLabel);
        abilitiesLayout = (ViewGroup)findViewById(R.id.linearAbilities);
        
        // These four stat labels use the markerFelt typeface.
        int[] fontables = {
        	R.id.textMyLife, R.id.textMyMana, R.id.textTheirLife, R.id.textTheirMana,
        	
        };
        for (int i : fontables) {
        	((TextView)findViewById(i)).setTypeface(markerFelt);
        }
        
        PlayerView leftPlayer = _leftPlayer;
        PlayerView rightPlayer = _rightPlayer;
        
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Each stat bar is a fifteenth of the display height and each icon two bars square; on a
        // 1080 px tall display that gives 72 px bars and 144 px icons.
        int barheight = display.getHeight()/15;
        
        leftPlayer.healthBar.bar = (RoundedProgressBar)findViewById(R.id.myLifeBar);
        leftPlayer.healthBar.text = (TextView)findViewById(R.id.textMyLife);
        leftPlayer.manaBar.bar = (RoundedProgressBar)findViewById(R.id.myManaBar);
        leftPlayer.manaBar.text = (TextView)findViewById(R.id.textMyMana);
        leftPlayer.petView = (PetView)findViewById(R.id.myPet);
        leftPlayer.layout = (ViewGroup)findViewById(R.id.myLayout);
        leftPlayer.petLayout = (ViewGroup)findViewById(R.id.myPetsLayout);
        leftPlayer.petView.petImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setHeight(findViewById(R.id.myLifeLayout), barheight);
        setHeight(findViewById(R.id.myManaLayout), barheight);
        setWidth(findViewById(R.id.myIconLayout), barheight * 2);
        setHeight(findViewById(R.id.myIconLayout), barheight * 2);
        TrainerIcon.setIcon((ImageView)findViewById(R.id.myIcon), GameService.getUserTrainer().icon_id);
        
        rightPlayer.healthBar.bar = (RoundedProgressBar)findViewById(R.id.theirLifeBar);
        rightPlayer.healthBar.text = (TextView)findViewById(R.id.textTheirLife);
        rightPlayer.manaBar.bar = (RoundedProgressBar)findViewById(R.id.theirManaBar);
        rightPlayer.manaBar.text = (TextView)findViewById(R.id.textTheirMana);
        rightPlayer.petView = (PetView)findViewById(R.id.theirPet);
        rightPlayer.layout = (ViewGroup)findViewById(R.id.theirLayout);
        rightPlayer.petLayout = (ViewGroup)findViewById(R.id.theirPetsLayout);
        rightPlayer.petView.petImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setHeight(findViewById(R.id.theirLifeLayout), barheight);
        setHeight(findViewById(R.id.theirManaLayout), barheight);
        setWidth(findViewById(R.id.theirIcon), barheight * 2);
        setHeight(findViewById(R.id.theirIcon), barheight * 2);
        
        // Both pet views start hidden; the jump-in for a BattleEventPetPicked event makes them
        // visible.
        _leftPlayer.petView.setVisibility(View.INVISIBLE);
        _rightPlayer.petView.setVisibility(View.INVISIBLE);
        
        if (listener != null)
        	listener.onCreate(this);
        
        autoFight = (ButtonWithAutohighlight)findViewById(R.id.autoFight);
        autoFight.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) { toggleAuto(); } 
		});
        
        // The springboard opens downward, and its buttons are menu, flee, inspect self and inspect
        // enemy, in the order added.
        SpringboardButtons springboard = (SpringboardButtons)findViewById(R.id.menuButton);
        springboard.direction = SpringboardButtons.Direction.Downward;
        
        ButtonWithAutohighlight menuButton = new ButtonWithAutohighlight(BattleActivity.this);
        menuButton.setImageResource(R.drawable.button_battlemenu);
        springboard.addButton(menuButton);
        menuButton.setLayoutParams(menulp());
        
        ButtonWithAutohighlight fleeButton = new ButtonWithAutohighlight(BattleActivity.this);
        fleeButton.setImageResource(R.drawable.button_battlemenu_flee);
        fleeButton.setOnClickListener(fleeListener);
        fleeButton.setLayoutParams(menulp());
        springboard.addButton(fleeButton);
        
        // Looks up myInfo at click time because it is only set once a pet is picked; before that
        // the click does nothing. The enemy handler below works the same way with theirInfo.
        OnClickListener mypetinfo = new OnClickListener() {
        	@Override public void onClick(View v) {
        		if (myInfo != null)
        			myInfo.onClick(v);
        	}
        };
        
        OnClickListener theirpetinfo = new OnClickListener() {
        	@Override public void onClick(View v) {
        		if (theirInfo != null)
        			theirInfo.onClick(v);
        	}
        };
        
        ButtonWithAutohighlight selfButton = new ButtonWithAutohighlight(this);
        selfButton.setImageResource(R.drawable.button_battlemenu_inspectself);
        selfButton.setOnClickListener(mypetinfo);
        selfButton.setLayoutParams(menulp());
        springboard.addButton(selfButton);
        
        ButtonWithAutohighlight enemyButton = new ButtonWithAutohighlight(this);
        enemyButton.setImageResource(R.drawable.button_battlemenu_inspectenemy);
        enemyButton.setOnClickListener(theirpetinfo);
        enemyButton.setLayoutParams(menulp());
        springboard.addButton(enemyButton);
        
        findViewById(R.id.myPetsLayout).setOnClickListener(mypetinfo);
        findViewById(R.id.theirPetsLayout).setOnClickListener(theirpetinfo);
        
        // Opens a swap picker only when none is open, the stage is a player pick or player turn,
        // it is the player's turn and no events are playing; the button is made unclickable at
        // once so a second tap cannot open another picker.
        myTeamButton = (ImageButton)findViewById(R.id.myTeamButton);
        myTeamButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				ZLog.e(this, String.format("Swap: %s", petPicker));
				if (petPicker != null)
					return;

				boolean playerStage = battle.currentStage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerPetPick ||
					battle.currentStage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerTurn;
				boolean playerTurn = battle.currentBattle().petTurn;
				if (playerStage && playerTurn && !eventsPlaying) {
					myTeamButton.setClickable(false);
					petPicker = BattlePetPicker.swapperFromBattle(BattleActivity.this, petPickerTimeout);
					showPetPicker();
				}
			}
		});
        
        // Both buff bars get the same center container, which they pass to each BuffIcon they
        // create.
        BuffBars myBuffBars = (BuffBars)findViewById(R.id.myBuffsLayout);
        BuffBars theirBuffBars = (BuffBars)findViewById(R.id.theirBuffsLayout);
        myBuffBars.setCenterContainer((ViewGroup)findViewById(R.id.centerContainer));
        theirBuffBars.setCenterContainer((ViewGroup)findViewById(R.id.centerContainer));
        
        
        // Ability definitions are loaded only when the engine's static list is still empty, so
        // later battles reuse them.
        if (BattleAbility.allAbilities().size() == 0)
        	Ability.loadBattleAbilities(this);
    }
    
    
    /**
     * Shows the swap button, dimmed and unclickable when battle.availablePets is empty, then
     * removes any picker and re-enables touches.
     */
    protected void showSwapUI() {
    	myTeamButton.setVisibility(View.VISIBLE);
		if (battle.availablePets.size() > 0) {
			myTeamButton.setClickable(true);
			myTeamButton.setImageResource(R.drawable.petswap);
		} else {
			myTeamButton.setClickable(false);
			myTeamButton.setImageResource(R.drawable.petswap_dim);
		}

    	removePetPicker();
    	enableTouches();
	}
    
    /**
     * Also removes any open picker, so ending the player's turn closes a swap picker left open.
     */
    protected void hideSwapUI() {
		myTeamButton.setClickable(false);
    	myTeamButton.setVisibility(View.INVISIBLE);
    	removePetPicker();
	}
    
    
	
	// MARK:- Battle Pet Picker Delegate

	@Override
	public void pickerPickedPet(BattlePetPicker picker, Pet pet) {
		BattlePet pickedPet = null;
		for (BattlePet battlePet : battle.pets) {
			if (battlePet.petId == pet.id) {
				pickedPet = battlePet; 
			}
		}
		
		boolean playerStage = battle.currentStage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerPetPick ||
			battle.currentStage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerTurn;
		boolean playerTurn = battle.currentBattle().petTurn;
		if (playerStage && playerTurn && !eventsPlaying) {
			if (battle.currentPet != null) {
				if (battle.currentPet.petId != pickedPet.petId) {
					battle.swapPlayerPet(pickedPet);
				}
			} else {
				battle.pickPlayerPet(pickedPet);
			}
		}
		showSwapUI();
	}
	
	

	// MARK:- Setup

	public void setListener(BattleActivityListener listener) {
		this.listener = listener;
	}
	
	/**
	 * The Pet each side's view currently shows; both are null until the first BattleEventPetPicked
	 * event.
	 */
	protected Pet enemy() {
		return _rightPlayer.petView.pet;
	}
	
	protected Pet pet() {
		return _leftPlayer.petView.pet;
	}
	
	/**
	 * At speedScale 1.0 the slide lasts 500 ms; it starts one parent width off to the left, or to
	 * the right for a flipped view, and ends in place. The hop runs 250 ms up a quarter of the
	 * view's height and 250 ms back in reverse, and fill before and after hold the start and end
	 * positions.
	 */
	public ZAnimationSet jumpIn(PetView petView) {
		double duration =  1000.0*speedScale/2.0f;
		ZAnimationSet set = new ZAnimationSet(true);
		set.setFillBefore(true);
		set.setFillEnabled(true);
		set.setFillAfter(true);
		TranslateAnimation out = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, petView.isFlipped() ? 1 : -1, 
													   TranslateAnimation.RELATIVE_TO_PARENT, 0,
													   TranslateAnimation.RELATIVE_TO_SELF, 0,
													   TranslateAnimation.RELATIVE_TO_SELF, 0);
		out.setDuration((int)duration);
		out.setInterpolator(new DecelerateInterpolator(20));
		set.addAnimation(out);
		TranslateAnimation down = new TranslateAnimation(	TranslateAnimation.RELATIVE_TO_SELF, 0,
														 	TranslateAnimation.RELATIVE_TO_SELF, 0,
														 	TranslateAnimation.RELATIVE_TO_SELF, 0,
														 	TranslateAnimation.RELATIVE_TO_SELF, -.25f);
		down.setDuration((int)duration/2);
		down.setRepeatCount(1);
		down.setRepeatMode(Animation.REVERSE);
		down.setInterpolator(new AccelerateInterpolator(20));							 	
		set.addAnimation(down);
		return set;
	}
	
	/**
	 * Mirrors jumpIn: a 500 ms slide at speedScale 1.0 from in place to one parent width off on
	 * the view's own side, with the same 250 ms up-and-back hop.
	 */
	public ZAnimationSet jumpOut(PetView petView) {
		double duration =  1000.0*speedScale/2;
		ZAnimationSet set = new ZAnimationSet(true);
		set.setFillBefore(true);
		set.setFillEnabled(true);
		set.setFillAfter(true);
		TranslateAnimation out = new TranslateAnimation(	TranslateAnimation.RELATIVE_TO_PARENT, 0,
						   								 	TranslateAnimation.RELATIVE_TO_PARENT, petView.isFlipped() ? 1 : -1,
						   								 	TranslateAnimation.RELATIVE_TO_SELF, 0,
						   								 	TranslateAnimation.RELATIVE_TO_SELF, 0);
		out.setDuration((int)duration);
		out.setInterpolator(new DecelerateInterpolator(20));
		set.addAnimation(out);
		TranslateAnimation up = new TranslateAnimation(	TranslateAnimation.RELATIVE_TO_SELF, 0,
													 	TranslateAnimation.RELATIVE_TO_SELF, 0,
													 	TranslateAnimation.RELATIVE_TO_SELF, 0,
													 	TranslateAnimation.RELATIVE_TO_SELF, -.25f);
		up.setDuration((int)duration/2);
		up.setRepeatCount(1);
		up.setRepeatMode(Animation.REVERSE);
		up.setInterpolator(new AccelerateInterpolator(20));							 	
		set.addAnimation(up);
		return set;
	}
	
	/**
	 * At speedScale 1.0 the view rises 800 ms from 30% to 10% of the parent's height, grows to 1.4
	 * times its size about its center, and fades from 520 ms for 400 ms.
	 */
	public Animation floatAbove() {
		int duration = (int)(800.0*speedScale);
		ZAnimationSet set = new ZAnimationSet(true);
		
		TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
														TranslateAnimation.RELATIVE_TO_SELF, 0,
														TranslateAnimation.RELATIVE_TO_PARENT, .3f,
														TranslateAnimation.RELATIVE_TO_PARENT, .1f);
		anim.setDuration(duration);
		set.addAnimation(anim);
		
		int delay = (int)(duration*.65);
		final AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
		fade.setDuration(duration/2);
		fade.setStartOffset(delay);
		set.addAnimation(fade);

		Animation grow = new ScaleAnimation(1.0f, 1.4f,1.0f, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		grow.setDuration(duration);
		set.addAnimation(grow);
		return set;
	}
	
	/**
	 * Starts the PetView's own bounce animation as the resting state between actions.
	 */
	public void idle(PetView petView) {
		Animation bounce = petView.bounce();
		petView.startAnimation(bounce);
	}
	
	// MARK:- Battle Activity Methods

	OnClickListener myInfo;
	OnClickListener theirInfo;
	/**
	 * Opens a read-only profile for p, with upgrades, selling and equipping turned off; the tag
	 * includes the pet id.
	 */
	protected View.OnClickListener showPetInfoListener(final Pet p) {
		return new View.OnClickListener() {
			@Override public void onClick(View v) {
		        PetProfileDialog dialog = new PetProfileDialog();
		        Bundle args = new Bundle();
		        args.putSerializable("pet", p);
		        args.putBoolean("upgradesEnabled", false);
		        args.putBoolean("canSell", false);
		        args.putBoolean("canEquip", false);
		        dialog.setArguments(args);
		        showPopup(dialog, "PetProfileDialog" + p.id);
			}
		};
	}
	
	/**
	 * Does nothing once the battle has completed. Otherwise it turns auto off, reports the flee
	 * and, on success, finishes with the server's reply; a RemoteException is only printed and no
	 * result is set.
	 */
	protected void flee() {
		if (battle != null && battle.currentStage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStageCompleted)
			return;

		isAuto = false;
		
		showLoading();
		try {
			gameInterface.reportFleeBattle(battleId, new UIGIResult(){ protected void successOnUiThread(Bundle data) {
				hideLoading();
				finishForResult(Activity.RESULT_OK, data);
			}});
		} catch (RemoteException e) {
			e.printStackTrace();
		} 
	}
	
	@Override
	public void onBackPressed() {
		fleeListener.onClick(null);
	}
	
	/**
	 * Adds the task id and enemy trainer id to data itself before wrapping it in the result
	 * intent, so enemyTrainer must be set by then.
	 */
	protected void finishForResult(int resultCode, Bundle data) {
		Intent i = new MonsterKingdomIntent();
		data.putInt(TASK_ID, taskId);
		data.putInt("trainer_id", enemyTrainer.id);
		i.putExtra(DATA, data);
		setResult(resultCode, i);
		finish();
	}

	/**
	 * Static, so every battle screen shares this multiplier for the jump and float durations.
	 */
	public static double speedScale = 1.0f;
	
	@Override
	public void onResume() {
		super.onResume();
		
		MKMediaPlayer.getInstance().playMusic(this, R.raw.battle);
		
		if (battle != null && battle.currentEnemy != null && battle.currentPet != null) {
			enemy().current_life = battle.currentEnemy.currentLife;
			enemy().current_mana = battle.currentEnemy.currentMana;
			pet().current_life = battle.currentPet.currentLife;
			pet().current_mana = battle.currentPet.currentMana;
			updateStatDisplay();
		}
		setBattleBackground();
		
		if (queuedData != null) {
			Bundle temp = queuedData;
			queuedData = null;
			finishForResult(Activity.RESULT_OK, temp);
		}
	}
	
	@Override
	protected void onUserTrainerReady() throws RemoteException {
		super.onUserTrainerReady();
		
		Intent intent = getIntent();

		if (enemyTrainer == null)
			enemyTrainer = Model.load(Trainer.class, intent.getIntExtra(ENEMY_TRAINER, 0));
		if (enemyTrainer != null)
			TrainerIcon.setIcon((ImageView)findViewById(R.id.theirIcon), enemyTrainer.icon_id);
		
		if (battle == null) {
			showLoading();
			loadBattle();
		}
	}
		
	/**
	 * Asks the service for the battle against enemyTrainer, adding the task id when the intent has
	 * one. On success it collects the player's active team and the enemy pets by id, stores the
	 * battle id, seed, optional background and first-turn flag, and calls createBattle.
	 */
	protected void loadBattle() {
		Intent intent = getIntent();
		battleType = (BattleType)intent.getSerializableExtra(BATTLE_TYPE);
		startTurn = true;

		Bundle params = new Bundle();
		params.putString("defender_id", String.valueOf(enemyTrainer.id));
		if (intent.hasExtra(BattleActivity.TASK_ID)) {
			taskId = intent.getIntExtra(BattleActivity.TASK_ID, 0);
			params.putString(BattleActivity.TASK_ID, String.valueOf(taskId));
		}
		
		try {
			gameInterface.loadBattle(params, new UIGIResult(){
				@SuppressWarnings("unchecked")
				@Override protected void successOnUiThread(Bundle data) {
					// A new list is built from the active team, so the battle's pet list is its
					// own list.
					pets = new LinkedList<Pet>(GameService.getUserTrainer().getActiveTeam());
					List<Integer> enemyPetIds = data.getIntegerArrayList("enemy_pet_ids");
					enemies = new LinkedList<Pet>();
			        for (Integer pId : enemyPetIds) {
			        	Pet p = Model.load(Pet.class, pId);
			        	enemies.add(p);
			        }
			        battleId = data.getInt(BattleActivity.BATTLE_ID, 0);
			        randomSeed = data.getLong(BattleActivity.RANDOM_SEED, 0);
			        
			        // The background image name is resolved to a drawable id by name within this
			        // package.
			        if (data.containsKey("image"))
			        	getBackground().setImageResource(getResources().getIdentifier(data.getString("image"),"drawable", getPackageName()));
		        	 
			        if (data.containsKey("player_turn"))
			        	startTurn = data.getBoolean("player_turn", false);
        
			        createBattle();
				}
			});
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Uses the BACKGROUND extra when there is one. Otherwise it picks a random Zone and stores its
	 * image name back into the intent, so later resumes find the extra and do not roll again.
	 */
	@SuppressWarnings("unchecked")
	protected void setBattleBackground() {
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra(BACKGROUND)) {
			String imageName = intent.getStringExtra(BACKGROUND);
			getBackground().setImageDrawable(ZUtils.getDrawableByName(this, imageName));
		} else {
			List<Zone> zones = Model.allContent(this, Zone.class);
	        Zone randomZone = zones.get(rand.nextInt(zones.size()));
	        intent.putExtra(BACKGROUND, randomZone.getImageName());
	        getBackground().setImageDrawable(ZUtils.getDrawableByName(this, randomZone.image));
		}
	}
	
	/**
	 * Restores every Pet on both sides to full life and mana, converts each to a BattlePet whose
	 * userInfo points back to the Pet, and starts the engine with the seed. A battle needs at
	 * least one pet per side; otherwise the screen alerts and closes.
	 */
	protected void createBattle() {
		showLoading();

		ArrayList<BattlePet> battlePets = new ArrayList<BattlePet>(pets.size()); 
		ArrayList<BattlePet> enemyPets = new ArrayList<BattlePet>(enemies.size());
		
		// Starts a timed "Battle" event that multiPetBattleDidEnd ends.
		FlurryAgent.logEvent("Battle", true);
		
        for (Pet p : pets) {
        	p.current_life = p.total_life;
        	p.current_mana = p.total_mana;
        	BattlePet battlePet = p.getBattlePet();
        	battlePet.userInfo = p;
        	battlePets.add(battlePet);
        }
        
        for (Pet e : enemies) {
        	e.current_life = e.total_life;
        	e.current_mana = e.total_mana;
        	BattlePet battlePet = e.getBattlePet();
        	battlePet.userInfo = e;
        	enemyPets.add(battlePet);
        }
		
        if (randomSeed == 0) {
            Random random = new Random();
            randomSeed = random.nextLong();
        	log("Random seed not set, defaulting to " + randomSeed);
        }
        
        if (battlePets.size() > 0 && enemyPets.size() > 0) { 
        	// The static sudden-death turn count is set before the engine is created.
        	Battle.suddenDeathTurns = GameConstants.getInstance(this).sudden_death_turns;
        	battle = new MultiPetBattle();
        	
        	battle.initWithBattlePets(battlePets, enemyPets);
            battle.setRandomSeed(randomSeed);
            battle.startWithDelegate(this, startTurn);
			// The remaining setup runs in LoadAnimationsTask's onPostExecute on the UI thread,
			// after the engine has started.
			new LoadAnimationsTask().execute();
        } else {
        	log("Battle not configured properly, quitting: " + battle);
        	showAlert("Battle not configured properly!");
        	finish();
        }
	}


	/**
	 * Does nothing in the background; its onPostExecute builds the ability animation chains, hides
	 * loading and calls playEventsFinished to handle the engine's first stage.
	 */
	protected class LoadAnimationsTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			loadAbilities();
			hideLoading();
			playEventsFinished();
		}
	}
	
	
	/**
	 * Holds one side's layouts, pet view and life and mana bars. It is an inner class so it can
	 * reach the activity's views, typeface and float animation.
	 */
	public class PlayerView {
		public ViewGroup layout;
		public ViewGroup petLayout;
		public PetView petView;

		/**
		 * Bar max starts at 100 and is replaced by the pet's totals in update.
		 */
		public Bar healthBar = new Bar("life", 100);
		public Bar manaBar = new Bar("mana", 100);
		
		public class Bar {
			public int max;
			public int current;
			public RoundedProgressBar bar;
			public TextView text;
			String name;
			
			public Bar(String name, int max) {
				this.name = name;
				this.max = max;
			}
			
			public void setCurrent(int current) {
				setCurrent(current, null);
			}
			
			/**
			 * The fill is current divided by max; for 45 of 120 it is 0.375, and the label reads
			 * "45 / 120 life".
			 */
			public void setCurrent(int current, Runnable runAfterUpdate) {
				this.current = current;
				bar.setPercentage((float)this.current/max);
				text.setText(this.current + " / " + max + " " + name);
				if (runAfterUpdate != null)
					runAfterUpdate.run();
			}
			
			public int getCurrent() {
				return current;
			}
		}

		public void update() {
			update(null);
		}

		/**
		 * Does nothing, and does not run andThen, while the side has no pet. Max is set before
		 * current so the fill uses the new total.
		 */
		public void update(Runnable andThen) {
			if (petView.pet == null)
				return;
	
			healthBar.max = petView.pet.total_life;
			manaBar.max = petView.pet.total_mana;
			healthBar.setCurrent(petView.pet.current_life);
			manaBar.setCurrent(petView.pet.current_mana);
			if (andThen != null)
				andThen.run();
		}

		protected HashMap<String, View> builtins = null;
		/**
		 * Built once and cached, so otherPlayer only matters on the first call; it maps the target
		 * names to this side's views, the other side's views and the root layout.
		 */
		public HashMap<String, View> getBuiltInTargets(PlayerView otherPlayer) {
			if (builtins == null) {
				builtins = new HashMap<String, View>();
				builtins.put(MY_PET, petLayout);
				builtins.put(THEIR_PET, otherPlayer.petLayout);
				builtins.put(MY_ACTUAL_PET, petView);
				builtins.put(THEIR_ACTUAL_PET, otherPlayer.petView);
				builtins.put(ME, layout);
				builtins.put(THEM, otherPlayer.layout);
				builtins.put(SCREEN, findViewById(R.id.layout));
			}
			return builtins;
		}

		public void floatText(final String text, final int color) {
			floatText(text, color, null);
		}
		
		/**
		 * Makes a 30 sp shadowed label in the given color and floats it above the pet.
		 */
		public void floatText(final String text, final int color, Runnable onEnd) {
			TextView v = new TextView(BattleActivity.this);
			v.setText(text);
			v.setTypeface(markerFelt);
			v.setShadowLayer(2, 2, 2, Color.BLACK);
			v.setTextColor(color);
			v.setTextSize(30);
			floatView(v, onEnd);
		}
		
		public void floatView(final View v) {
			floatView(v, null);
		}
		
		/**
		 * Places v above the pet view and keeps it invisible until the animation starts, so it
		 * never shows at rest. At the end its removal is posted so it happens after the animation
		 * callback returns, and onEnd runs right away, before the removal.
		 */
		public void floatView(final View v, final Runnable onEnd) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ABOVE, petView.getId());
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			v.setVisibility(View.INVISIBLE);
			v.setLayoutParams(lp);

			layout.addView(v);
			final Animation floatAbove = floatAbove();
			floatAbove.setAnimationListener(new ZAnimationListener() {
				@Override public void onAnimationStart(Animation arg0) { v.setVisibility(View.VISIBLE); }
				@Override public void onAnimationEnd(Animation arg0) {
					layout.post(new Runnable() { @Override public void run() {
						layout.removeView(v);				
					} });
					if (onEnd != null)
						onEnd.run();
				}
			});
			
			// Started from a post so the animation begins after v has been attached to layout.
			v.post(new Runnable() { @Override public void run() {
				v.startAnimation(floatAbove);
			}});
		}
		
	}
	
	// MARK:- Abilities 

	protected void loadAbilities() {
		for (Pet pet : pets) {
			for (Ability ability : pet.getAbilities(this)) {
				BattleAnimationChain animationChain = battleAnimationChainForAbility(ability, _leftPlayer, _rightPlayer);
				abilityAnimationsMap.put(String.format("%d-%d", 0, ability.id), animationChain);
			}
		}
		for (Pet enemy : enemies) {
			for (Ability ability : enemy.getAbilities(this)) {
				BattleAnimationChain animationChain = battleAnimationChainForAbility(ability, _rightPlayer, _leftPlayer);
				abilityAnimationsMap.put(String.format("%d-%d", 1, ability.id), animationChain);
			}
		}
	}

	/**
	 * Returns null for passive abilities. For others the chain's end callback puts both pets back
	 * to idle and plays the next event, which keeps the event queue moving.
	 */
	private BattleAnimationChain battleAnimationChainForAbility(Ability ability, final PlayerView playerView, final PlayerView enemyView) {
		BattleAnimationChain animationChain = null;
		if (!ability.passive) {
			playerView.layout.bringToFront();
			BattleAnimationChain.BattleAnimationChainDelegate delegate = new BattleAnimationChain.BattleAnimationChainDelegate(){
				@Override
				public void animationChainDidFinish() {
					idle(playerView.petView);
					idle(enemyView.petView);
					playEvents();
				}};
			animationChain = BattleAnimationChain.animationChainForAbility(this, delegate, ability.android_animations, ability.targets, null, playerView, enemyView);
		}
		return animationChain;
	}
	
	/**
	 * Plays the turn sound and clears the sliders, then rebuilds them unless auto is on or the
	 * current pet is stunned. Each non-passive ability gets a slider, enabled only if the pet has
	 * mana for it.
	 */
	protected void updateAbilities() {
		if (pet() == null)
			return;
		
    	MKMediaPlayer.getInstance().playSound(this, R.raw.your_turn);
			
		abilitiesLayout.setVisibility(View.INVISIBLE);
		abilitiesLayout.removeAllViews();
		if (isAuto || (battle.currentPet != null && battle.currentPet.stunned()))
			return;
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Slider width is a seventh of the display width plus 6; on a 1920 px wide display that is
		// 280.
		int widthOfSingleAbility = display.getWidth()/7 + 6;
		
		for (final AbilityPet abilityPet : pet().pet_abilities) {
			Ability ability = abilityPet.getAbility(this);
			if (ability.passive)
				continue;
			// Tapping selects this slider and deselects the rest; using it deselects and hands the
			// ability to didPerformAbility.
			AbilitySlider abilitySlider = new AbilitySlider(this) {
				@Override protected void onUse() {
					deselect();
					didPerformAbility(abilityPet, this);
				}
				@Override protected void onTap() {
					MKMediaPlayer.getInstance().playSound(BattleActivity.this, R.raw.hover);
					for (int i = 0; i < abilitiesLayout.getChildCount(); ++i) {
						AbilitySlider slider = (AbilitySlider)abilitiesLayout.getChildAt(i);
						if (slider == this)
							slider.select((RelativeLayout)BattleActivity.this.findViewById(R.id.layout));
						else
							slider.deselect();
					}
				}
			}.withStuff(abilityPet, markerFelt, pet().current_mana >= abilityPet.getManaCost(this));
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widthOfSingleAbility, display.getHeight(), 1.0f);
			lp.gravity = Gravity.BOTTOM;
			lp.setMargins(2, 2, 2, 2);
			abilitySlider.setLayoutParams(lp);
			abilitiesLayout.addView(abilitySlider);
		}
		
		RelativeLayout.LayoutParams abilitiesLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, display.getHeight());
		// Each slider is as tall as the display, and this negative margin sinks most of it below
		// the bottom edge. For a 1080 px display and width 280, (800*3)/23 + 280 = 384, so the
		// margin is -696 and 384 px stay on screen.
		abilitiesLP.bottomMargin = -display.getHeight() + ((display.getHeight()-widthOfSingleAbility) * 3/23 + widthOfSingleAbility);
		abilitiesLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		abilitiesLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		abilitiesLayout.setLayoutParams(abilitiesLP);
		// Turning off clipping lets a slider draw outside the layout when it is selected or pops.
		abilitiesLayout.setClipChildren(false);
		abilitiesLayout.setClipToPadding(false);
		abilitiesLayout.requestLayout();
	}
	
	/**
	 * On the player's turn it asks the engine to perform the ability; a refusal shows the mana
	 * alert and rebuilds the sliders, returning false. Off turn it only stops waiting and returns
	 * false.
	 */
	protected boolean useAbility(final AbilityPet abilityPet, AbilitySlider slider) {
		Ability ability = abilityPet.getAbility(this); 
		if (battle.currentBattle().petTurn) {
			if (!battle.performPetTurn(ability.id)) {
        		showAlert("You don't have enough mana!");
        		updateAbilities();
        		showAbilities();
			} else {
				return true;
			}
		} else {
			waitingForPlayerAction(false);
		}
		return false;
	}
	
	/**
	 * After a successful use it hides the swap button and every slider but the one used; off turn
	 * it hides the swap button and stops waiting.
	 */
	protected void didPerformAbility(final AbilityPet abilityPet, AbilitySlider slider) {
    	MKMediaPlayer.getInstance().playSound(this, R.raw.used_ability);
		Ability ability = abilityPet.getAbility(this); 
		ZLog.e(this, "Use ability " + ability.name);

		if (battle.currentBattle().petTurn) {
			if (useAbility(abilityPet, slider)) {
				hideSwapUI();
				hideAbilities(slider);
				waitingForPlayerAction(false);
			}
		} else {
			hideSwapUI();
			waitingForPlayerAction(false);
		}
		
	}
	
	
	// MARK:- Play Events

	protected void updateStatDisplay() {
		_leftPlayer.update();
		_rightPlayer.update();
	}

	/**
	 * Copies the event's string map into a Bundle; an empty map gives null, which
	 * bundleListForBattleEvents leaves out.
	 */
	protected Bundle bundleForBattleEvent(BattleEvent battleEvent) {
    	Map<String, String> map = battleEvent.toDict();
    	Bundle bundle;
    	if (map.keySet().size() == 0) {
    		bundle = null;
    	} else {
	    	bundle = new Bundle();
	    	for (String key : map.keySet())
	    		bundle.putString(key, map.get(key));
    	}
		return bundle;
    }
	
	protected ArrayList<Bundle> bundleListForBattleEvents(List<BattleEvent> battleEvents) {
		ArrayList<Bundle> bundleList = new ArrayList<Bundle>();
		for (BattleEvent battleEvent : battleEvents) {
			Bundle bundle = bundleForBattleEvent(battleEvent);
			if (bundle != null)
				bundleList.add(bundle);
		}
		return bundleList;
	}
	
	/**
	 * The acting side comes from whether event.petId matches an enemy pet, and event.value is used
	 * as the ability id; an enemy pet's ability 7 looks up "1-7" with the sides swapped. Buff
	 * events show only the buff part. Without a chain, such as for a passive ability, playback
	 * moves straight to the next event.
	 */
	protected void animateAbilityEvent(BattleEvent event) {
		PlayerView playerView = _leftPlayer;
		PlayerView enemyView = _rightPlayer;
		int modifier = 0;
		for (Pet enemyPet : enemies) {
			if (enemyPet.id == event.petId) {
				modifier = 1;
				playerView = _rightPlayer;
				enemyView = _leftPlayer;
			}
		}
		
		BattleAnimationChain battleAnimationChain = abilityAnimationsMap.get(String.format("%d-%d", modifier, event.value));
		
		if (battleAnimationChain != null) {
			boolean showBuffsOnly = false;
			
			if (event.type == BattleEvent.BattleEventType.BattleEventBuff) {
				showBuffsOnly = true;
			}
			
			battleAnimationChain.setPlayerView(playerView);
			battleAnimationChain.setEnemyView(enemyView);
			battleAnimationChain.setShowBuffsOnly(showBuffsOnly);
			battleAnimationChain.setEffectIdentifier(event.text);
			// The stay-damaged flag applies to this one animation only and is cleared right after
			// being passed on.
			battleAnimationChain.setStayDamaged(petShouldStayDamaged);
			petShouldStayDamaged = false;
			battleAnimationChain.run();
		} else {
			playEvents();
		}

	}
	
	/**
	 * Shows pet on a side, flipped on the right, and jumps it in; only the player's side rebuilds
	 * the ability sliders.
	 */
	protected void setupPlayerView(final PlayerView pView, Pet pet) {
		final PetView monster = pView.petView;
		monster.setPet(pet);
		monster.setFrameName(PetView.NORMAL);
		monster.setFlipped(pView == _rightPlayer);
		
		animateJumpIn(pView, monster);
		
		if (pView == _leftPlayer)
			updateAbilities();
		updateStatDisplay();
	}

	/**
	 * Tints the background red and blinks a centered "Sudden Death!" label: one fade-in plus two
	 * reverse repeats of 1000 ms each, 3 s in all, after which the label is hidden and playback
	 * continues. BattleEventBeginBattle clears the tint.
	 */
	protected void suddenDeath() {
		
		getBackground().setColorFilter(0x55ff0000);
		
		RelativeLayout parent = (RelativeLayout)findViewById(R.id.layout);
		final TextView sdText = new TextView(this);
		sdText.setText("Sudden Death!");
		sdText.setTypeface(markerFelt);
		sdText.setTextSize(60);
		sdText.setTextColor(Color.WHITE);
		
		parent.addView(sdText);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		sdText.setLayoutParams(lp);
		
		AlphaAnimation alpha = new AlphaAnimation(0, 1);
		alpha.setRepeatMode(Animation.REVERSE);
		alpha.setRepeatCount(2);
		alpha.setDuration(1000);
		alpha.setAnimationListener(new ZAnimationListener() {
			@Override public void onAnimationEnd(Animation arg0) {
				sdText.setVisibility(View.INVISIBLE);
				playEvents();
			} 
		});
		sdText.startAnimation(alpha);
	}
	
	/**
	 * The pet recoils away from center, left on the player's side and right on the enemy's, for
	 * three times the recoil's base length while fading out. The fade runs 1 ms longer than the
	 * recoil, so it is the set's last part to end.
	 */
	protected void animateKnockout(final PlayerView playerView) {
		ZAnimationSet set = new ZAnimationSet(true);
		int direction = 1;
		if (playerView == _leftPlayer) {
			direction = -1;
		}
		Animation recoil = BattleAnimation.recoil(playerView.petView, direction, 400);
		recoil.setDuration(recoil.getDuration() * 3);
		set.addAnimation(recoil);
		set.setFillAfter(true);
		
		AlphaAnimation fade = new AlphaAnimation(1f, 0f);
		fade.setDuration(recoil.getDuration() + 1);
		fade.setFillAfter(true);
		set.addAnimation(fade);
		
		set.setAnimationListener(new ZAnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				playerView.petView.setFrameName("dmg");
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				playerView.petView.setFrameName(PetView.NORMAL);
				// A zero-length alpha with fill-after holds the pet at zero opacity once the
				// knockout ends, so it stays hidden until the next jump-in.
				AlphaAnimation alpha = new AlphaAnimation(0.001f, 0f);
				alpha.setDuration(0);
				alpha.setFillAfter(true);
				alpha.setFillBefore(true);
				alpha.setFillEnabled(true);
				
				playerView.petView.startAnimation(alpha);
				playEvents();
			}
		});
		playerView.petView.startAnimation(set);
		// The knocked-out image floats above the pet at the same time as the recoil.
		ImageView v = new ImageView(this);
		v.setImageResource(R.drawable.knocked_out);
		playerView.floatView(v);
	}
	
	/**
	 * Shared continuation passed to float text, so playback moves on when the label's float ends.
	 */
	Runnable thenPlayEvents = new Runnable() {
		@Override public void run() {
			playEvents();
		}
	};
	
	/**
	 * The event belongs to the player's side when its petId matches pet(), otherwise to the
	 * enemy's. Its life and mana are written into that Pet before the bars refresh. Labelled
	 * events continue playback after the float ends, knockouts after their animation, and other
	 * types at once.
	 */
	protected void animateBattleEvent(BattleEvent event) {
		PlayerView playerView = _rightPlayer;
		Pet currentPet = enemy();
		if (event.petId == pet().id) {
			playerView = _leftPlayer;
			currentPet = pet();
		}
		
		currentPet.current_life = event.life;
		currentPet.current_mana = event.mana;
		updateStatDisplay();
		
		if (event.text != null) {
			// Just a text event
			playerView.floatText(event.text, Color.WHITE);
			playEvents();
			return;
		}
		
		switch (event.type) {
		
		case BattleEventMiss:
			playerView.floatText("Missed!", Color.RED, thenPlayEvents);
			break;
		case BattleEventEvade:
			playerView.floatText("Dodged!", Color.GREEN, thenPlayEvents);
			break;
		case BattleEventCritical:
			playerView.floatText("Critical!", Color.RED, thenPlayEvents);
			break;
		case BattleEventStun:
			playerView.floatText("Stunned!", Color.RED, thenPlayEvents);
			playerView.petView.setFrameName("dmg");
			break;
		case BattleEventDamage:
			playerView.floatText(String.format("-%d", event.value), Color.RED, thenPlayEvents); 
			break;
			
		case BattleEventLifeHeal:
			playerView.floatText(String.format("+%d", event.value), Color.argb(255, 84, 255, 84), thenPlayEvents); 
			break;
		case BattleEventManaHeal:
			int color = Color.argb(255, 51, 84, 255);
			if (event.value >= 0) {
				playerView.floatText(String.format("+%d", event.value), color, thenPlayEvents);
			} else {
				// %d already prints the minus sign, so a mana value of -5 shows "-5", while 5
				// shows "+5".
				playerView.floatText(String.format("%d", event.value), color, thenPlayEvents);
			}
			break;
			
		case BattleEventKnockedOut:
			animateKnockout(playerView);
			break;
			
		default:
			playEvents();
		}
	}
	
	/**
	 * Runs on the UI thread and takes one event per call. Every branch must lead to another
	 * playEvents call, directly or from an animation end, or the queue stops. When the queue
	 * empties with eventsPlaying set, it runs playEventsFinished once; with the flag already clear
	 * it does nothing.
	 */
	protected void playEvents() {
		runOnUiThread(new Runnable() { @Override public void run() {
			msgLabel.setVisibility(View.INVISIBLE);
			
			if (battleEvents.size() > 0) {
				eventsPlaying = true;
				BattleEvent event = battleEvents.remove(0);
				
				switch(event.type) {
				case BattleEventAbilityUsed:
				case BattleEventBuff:
					animateAbilityEvent(event);
					break;
				// The picked pet is matched against the player's pets, then the enemy's;
				// setupPlayerView's jump-in continues playback when the name float ends.
				case BattleEventPetPicked:
					for (Pet p : pets) {
						if (event.petId == p.id) {
							setupPlayerView(_leftPlayer, p);
							myInfo = showPetInfoListener(p);
							break;
						}
					}
					for (Pet p : enemies) {
						if (event.petId == p.id) {
							setupPlayerView(_rightPlayer, p);
							theirInfo = showPetInfoListener(p);
							break;
						}
					}
					break;
				case BattleEventPetSwap:
					swapPet(event);
					break;
				// Clears the tint, refreshes the bars and sliders, then continues at once.
				case BattleEventBeginBattle:
					getBackground().setColorFilter(0);
					updateStatDisplay();
					updateAbilities();
					playEvents();
					break;
				case BattleEventSuddenDeath:
					suddenDeath();
					break;
				default:
					animateBattleEvent(event);
				}
			} else if (eventsPlaying) {
				eventsPlaying = false;
				updateStatDisplay();
				playEventsFinished();
			}
		} });
	}
	
	/**
	 * On the player's side it also hides the sliders and sets swappedPet; on either side the
	 * jump-out's end continues playback. The incoming pet arrives through a later
	 * BattleEventPetPicked event.
	 */
	protected void swapPet(BattleEvent event) {
		for (Pet p : pets) {
			if (event.petId == p.id) {
		        hideAbilities();
				animateJumpOut(_leftPlayer.petView); 
				swappedPet = true;
				return;
			}
		}
		for (Pet p : enemies) {
			if (event.petId == p.id) {
				animateJumpOut(_rightPlayer.petView); 
				return;
			}
		}
	}
	
	/**
	 * Posted to the view's queue; the pet is hidden when the jump ends, and then the next event
	 * plays.
	 */
	protected void animateJumpOut(final PetView petView) {
		petView.post(new Runnable() { @Override public void run() {
			MKMediaPlayer player = MKMediaPlayer.getInstance();
			player.playSound(BattleActivity.this, R.raw.jump);
			petView.setVisibility(View.VISIBLE);
			ZAnimationSet jumpOut = jumpOut(petView);
			AlphaAnimation alpha = new AlphaAnimation(.99f, 1f);
			alpha.setFillAfter(true);
			alpha.setFillBefore(true);
			alpha.setFillEnabled(true);
			jumpOut.addAnimation(alpha);
			jumpOut.setAnimationListener(new ZAnimationListener() {
				@Override
				public void onAnimationEnd(Animation arg0) {
					petView.setVisibility(View.INVISIBLE);
					playEvents();
					ZLog.e(this, "Jump out animation finished");
				} 
			});
			petView.startAnimation(jumpOut);
		} });
	}
	
	/**
	 * Playback continues when the name float ends, not when the jump ends; the jump's end only
	 * starts the idle bounce.
	 */
	protected void animateJumpIn(final PlayerView playerView, final PetView petView) {	
		petView.post(new Runnable() { @Override public void run() {
			MKMediaPlayer player = MKMediaPlayer.getInstance();
			player.playSound(BattleActivity.this, R.raw.jump);
			petView.setVisibility(View.VISIBLE);
			playerView.floatText(petView.pet.name, Color.WHITE, new Runnable(){ @Override public void run() {
				BattleActivity.this.playEvents();
			} });
			ZAnimationSet sendOut = jumpIn(petView);
			AlphaAnimation alpha = new AlphaAnimation(.99f, 1f);
			alpha.setFillAfter(true);
			alpha.setFillBefore(true);
			alpha.setFillEnabled(true);
			sendOut.addAnimation(alpha);
			sendOut.setAnimationListener(new ZAnimationListener() {
				@Override
				public void onAnimationEnd(Animation anim) {
					idle(petView);
				}
			});
			petView.startAnimation(sendOut);
		} });
	}

	/**
	 * A frame holding one full-size image for an active effect; touches on the image go to a
	 * BattleActivityBuffIconClosure for this icon.
	 */
	public static class BuffIcon extends FrameLayout {
		protected ImageView icon;
		protected BattleEffect.CurrentEffect currentEffect;
		protected ViewGroup centerContainer;
		
		public BuffIcon(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init();
		}


		public BuffIcon(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}


		public BuffIcon(Context context) {
			super(context);
			init();
		}


		protected void init() {
			icon = new ImageView(getContext());
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			icon.setLayoutParams(lp);
			icon.setOnTouchListener(new BattleActivityBuffIconClosure(this));
			addView(icon);
		}
		
		
		public BattleEffect.CurrentEffect getCurrentEffect() {
			return currentEffect;
		}


		/**
		 * Shows the drawable named "ability_" plus the effect's ability id, e.g. "ability_12" for
		 * ability 12.
		 */
		public void setCurrentEffect(BattleEffect.CurrentEffect currentEffect) {
			this.currentEffect = currentEffect;
			
			icon.setImageDrawable(ZUtils.getDrawableByName(getContext(), String.format("ability_%d", currentEffect.effect.abilityId)));
			// Blink the icon during the effect's last turn
			if (currentEffect.duration == 1) {
				AlphaAnimation alpha = new AlphaAnimation(0, 1);
				alpha.setDuration(500);
				alpha.setRepeatMode(Animation.REVERSE);
				alpha.setRepeatCount(Animation.INFINITE);
				startAnimation(alpha);
			} else {
				// Icons are reused for different effects, so a blink from an earlier final-turn
				// effect is stopped here.
				clearAnimation();
			}
		}
		
		public void setCenterContainer(ViewGroup centerContainer) {
			this.centerContainer = centerContainer;
		}
	}
	
	/**
	 * Shows effects as rows of up to buffsPerBar icons, one LinearLayout per row, and always keeps
	 * at least the first row.
	 */
	public static class BuffBars extends LinearLayout {
		protected int buffsPerBar = 6;
		protected List<BattleEffect.CurrentEffect> ongoingEffects = new ArrayList<BattleEffect.CurrentEffect>();
		protected ViewGroup centerContainer;
		
		public BuffBars(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		public BuffBars(Context context) {
			super(context);
			init();
		}

		protected void init() {
			LinearLayout buffBar = makeBuffBar();
			addView(buffBar);
		}
		
		protected LinearLayout makeBuffBar() {
	        LinearLayout buffBar = new LinearLayout(getContext());
	        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	        lp.gravity = Gravity.LEFT;
	        buffBar.setLayoutParams(lp);
	        return buffBar;
		}
		
		/**
		 * Keeps only effects with turns left, resizes the icon rows to match their count, then
		 * assigns the effects in order.
		 */
		public void setCurrentEffects(List<BattleEffect.CurrentEffect> currentEffects) {
			ongoingEffects.clear();
			for (BattleEffect.CurrentEffect currentEffect : currentEffects)
				if (currentEffect.duration > 0)
					ongoingEffects.add(currentEffect);
			
	        int ongoingEffectsSize = ongoingEffects.size();
			int buffBarCount = getChildCount();
			int lastBuffBarCount = ((ViewGroup)getChildAt(buffBarCount-1)).getChildCount();
			// Existing icons are full rows times buffsPerBar plus the last row's count; two rows
			// with 3 in the last gives 9.
			int totalBuffCount = (buffBarCount-1) * buffsPerBar + lastBuffBarCount;
			// Icons are square, a sixth of this view's current width across.
			int height = getWidth()/buffsPerBar;
			
			if (ongoingEffectsSize > totalBuffCount) {
				LinearLayout buffBar = (LinearLayout)getChildAt(buffBarCount-1);
				// New icons go into the last row, and a new row starts whenever it reaches
				// buffsPerBar.
				for (int i = 0; i < ongoingEffectsSize - totalBuffCount; ++i) {
					if (lastBuffBarCount == buffsPerBar) {
						buffBar = makeBuffBar();
						addView(buffBar);
						lastBuffBarCount = 0;
					}
					BuffIcon buffIcon = new BuffIcon(getContext());
					buffIcon.setLayoutParams(new FrameLayout.LayoutParams(height, height));
					buffIcon.setCenterContainer(centerContainer);
					buffBar.addView(buffIcon);
					++lastBuffBarCount;
				}
			} else if (ongoingEffectsSize < totalBuffCount) {
				// Removes from the front of the last row; a row left empty is dropped unless it is
				// the first, and the count then moves to the new last row.
				for (int i = 0; i < totalBuffCount - ongoingEffectsSize; ++i) {
					LinearLayout buffBar = (LinearLayout)getChildAt(buffBarCount-1);
					View buffIcon = buffBar.getChildAt(0); 
					buffIcon.clearAnimation();
					buffBar.removeView(buffIcon);
					--lastBuffBarCount;
					if (lastBuffBarCount == 0 && buffBarCount > 1) {
						removeView(buffBar);
						--buffBarCount;
						lastBuffBarCount = ((ViewGroup)getChildAt(buffBarCount-1)).getChildCount();
					}
				}
			}
			
			for (int i = 0; i < ongoingEffectsSize; ++i) {
				BattleEffect.CurrentEffect ongoingEffect = ongoingEffects.get(i);
				// Effect i sits in row i / buffsPerBar at column i % buffsPerBar; i = 8 lands in
				// row 1, column 2.
				LinearLayout buffBar = (LinearLayout)getChildAt(i / buffsPerBar);
				BuffIcon buffIcon = (BuffIcon)buffBar.getChildAt(i % buffsPerBar);
				buffIcon.setCurrentEffect(ongoingEffect);
			}
		}
		
		public void setCenterContainer(ViewGroup centerContainer) {
			this.centerContainer = centerContainer;
		}
	}

	/**
	 * Null pets are ignored. The engine's current pet uses the player's bar and any other pet the
	 * enemy's; the center info box is emptied on each update.
	 */
	protected void updateBuffBar(final BattlePet pet) {
		if (pet == null)
			return;
		
		runOnUiThread(new Runnable() { @Override public void run() {
			boolean isLeft = pet == battle.currentPet;
			BuffBars buffBars = (BuffBars)findViewById(isLeft ? R.id.myBuffsLayout : R.id.theirBuffsLayout);
			buffBars.setCurrentEffects(pet.currentEffects);
			LinearLayout infoBox = (LinearLayout)findViewById(R.id.centerLinLayout);
			infoBox.removeAllViews();
			buffBars.invalidate();
		} });
	}
	
	
	// MARK:- Battle Delegate 

	protected void playEventsFinished() {
		MultiPetBattle.MultiPetBattleStage stage = battle.currentStage;
		
		hideSwapUI();
		if (stage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerTurn) {
			if (!isAuto || !battle.performPetAITurn()) {
				if (isAuto)
					toggleAuto();
				showSwapUI();
				PetView petView = (PetView)findViewById(R.id.myPet);
				petView.setFrameName(PetView.NORMAL);
				updateAbilities();
				showAbilities();
				updateBuffBar(battle.currentPet);
				updateBuffBar(battle.currentEnemy);
				waitingForPlayerAction(true);
			}
		} else if (stage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStageEnemyTurn) {
			performEnemyTurn();
			updateBuffBar(battle.currentPet);
			updateBuffBar(battle.currentEnemy);
		} else if (stage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStagePlayerPetPick) {
			// A null picker only logs; nothing else is shown in that case.
			petPicker = BattlePetPicker.pickerForPets(this, petPickerTimeout);
			if (petPicker != null) {
				showPetPicker();
				waitingForPlayerAction(true);
			} else {
				log(
					"This conditional has no analog in the iOS version! " +
					"There is only one available pet to use, sending it out."
				);
			}
		} else if (stage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStageEnemyPetPick) {
			pickEnemyPet();
		} else if (stage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStageCompleted) {
			multiPetBattleDidEnd();
		} else if (stage == MultiPetBattle.MultiPetBattleStage.MultiPetBattleStageDisconnected) {
			// Nothing is done for a disconnected battle.
		}

	}
	
	/**
	 * Stunned state is read before the AI acts, so the enemy's next ability animation knows
	 * whether the player's pet should keep its damaged look.
	 */
	protected void performEnemyTurn() {
		petShouldStayDamaged = battle.currentPet.stunned();
		battle.performAIEnemyTurn();
	}
	
	protected void pickEnemyPet() {
		// Always sends out the first available enemy.
		battle.pickEnemyPet(battle.availableEnemies.get(0));
	}
	
	/**
	 * Blocks other touches and sizes the picker's panel to three quarters of the display, e.g.
	 * 1440 by 810 on 1920 by 1080; the title reads "Pick Your Monster!" before any pet has been
	 * picked.
	 */
	protected void showPetPicker() {
		disableTouches();
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(display.getWidth() * 3/4, display.getHeight() * 3/4);
		params.gravity = Gravity.CENTER;
		petPicker.findViewById(R.id.background).setLayoutParams(params);
		petPicker.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		if (battle.pickedPets.size() == 0) {
			TextView picker_text = (TextView)petPicker.findViewById(R.id.pickerText);
			picker_text.setText("Pick Your Monster!");
		}
		ViewGroup viewGroup = (ViewGroup)findViewById(R.id.layout);
		viewGroup.addView(petPicker);
	}
	
	/**
	 * Touches come back at once, but the picker is removed and petPicker cleared in a posted
	 * runnable, so the swap button's petPicker check still blocks until that runs.
	 */
	protected void removePetPicker() {
		ZLog.e(this, String.format("Remove pet picker: %s", petPicker));

		enableTouches();
		
		if (petPicker != null) {
			final ViewGroup viewGroup = (ViewGroup)petPicker.getParent();
			if (viewGroup != null) {
				viewGroup.post(new Runnable() { @Override public void run() {
					viewGroup.removeView(petPicker);
					petPicker = null;
				} });
			} else {
				petPicker = null;
			}
		}
	}
	
	protected void disableTouches() {
		// The blocker view consumes every touch while this listener is set.
		findViewById(R.id.blocker).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}
	
	protected void enableTouches() {
		findViewById(R.id.blocker).setOnTouchListener(null);
	}
	
	@Override
	public void battleDidCompleteEvents(List<BattleEvent> battleEvents) {
		this.battleEvents.addAll(battleEvents);

		if (!eventsPlaying) {
			playEvents();
		}
	}
	
	/**
	 * Builds the report: one event log and one win flag per solo battle in engine order, plus the
	 * picked order of pets on each side. On reply, a won battle with a scene id opens
	 * QuestSceneActivity and defers finishing; otherwise it finishes now with the reply.
	 */
	protected void multiPetBattleDidEnd() {
		showLoading();
		FlurryAgent.endTimedEvent("Battle");
    
		Bundle params = new Bundle();

		ArrayList<ArrayList<Bundle>> battleLogs = new ArrayList<ArrayList<Bundle>>();
		ArrayList<Boolean> results = new ArrayList<Boolean>();
		for (Battle soloBattle : battle.battles) {
			ArrayList<Bundle> bundledBattleEvents = bundleListForBattleEvents(soloBattle.battleLog);
			battleLogs.add(bundledBattleEvents);
			if (soloBattle.didWin()) {
				results.add(true);
			} else {
				results.add(false);
			}
		}
    		
		// The win flags are unboxed into a boolean array because that is the type stored under
		// RESULTS.
		boolean[] booleanResults = new boolean[results.size()];
		for (int i = 0; i < results.size(); ++i)
			booleanResults[i] = results.get(i);
		
		ArrayList<Integer> pickedPetOrder = new ArrayList<Integer>();
		for (BattlePet battlePet : battle.pickedPets)
			pickedPetOrder.add(battlePet.petId);

		ArrayList<Integer> pickedEnemyOrder = new ArrayList<Integer>();
		for (BattlePet battlePet : battle.pickedEnemies)
			pickedEnemyOrder.add(battlePet.petId);
		
		params.putInt(BATTLE_ID,					battleId);
		params.putString(SIGNATURE, 				Ability.getSignature(this));
		params.putString(BATTLE_ENGINE_VERSION,		"1.8");
		params.putSerializable(BATTLE_LOGS, 		battleLogs);
		params.putBooleanArray(RESULTS,				booleanResults);
		params.putIntegerArrayList(PET_ORDER,		pickedPetOrder);
		params.putIntegerArrayList(ENEMY_ORDER,		pickedEnemyOrder);
		// The task id is only sent when positive, since 0 means the intent had none.
		if (taskId > 0) 
			params.putString(TASK_ID, String.valueOf(taskId));
		try {
			gameInterface.reportBattle(params, new UIGIResult(){ @Override protected void successOnUiThread(Bundle data) {
				hideLoading();
				final int sceneId = data.getInt("scene_id", 0);
				final boolean won = data.getBoolean("won", false);
				if (sceneId > 0 && won) {
					Intent i = new MonsterKingdomIntent(BattleActivity.this, QuestSceneActivity.class);
				    i.putExtra("scene_id", sceneId);
				    i.putExtra(DATA, data);
					startActivityForResult(i, Constants.SHOW_SCENES);
					return;
				}
				
				finishForResult(Activity.RESULT_OK, data);
			}});
		} catch (RemoteException e) {
			e.printStackTrace();
		} 
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case Constants.SHOW_SCENES:
			Bundle result = data.getBundleExtra(DATA);
			if (result != null) {
				queuedData = result;
			}
			break;
		default:
			ZLog.e(this, "Unhandled requestCode: " + requestCode);
		}
	}

    // MARK:- Serialization
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	ZLog.e(this, "onSaveInstanceState");

    	outState.putInt(BATTLE_ID,					battleId);
    	outState.putInt(TASK_ID,					taskId);
    	outState.putSerializable(ENEMY_TRAINER, 	enemyTrainer);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	ZLog.e(this, "onRestoreInstanceState");

    	battleId = savedInstanceState.getInt(BATTLE_ID);
    	taskId = savedInstanceState.getInt(TASK_ID);
    	enemyTrainer = (Trainer) savedInstanceState.getSerializable(ENEMY_TRAINER);
    }
}
