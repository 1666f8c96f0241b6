/*
 * Base screen for the game: on each resume it marks itself as the foreground activity, may launch
 * MonsterKingdomActivity for an hourly content check, and binds to the game service or reuses the
 * existing binding. When the service is bound, onServiceBound stores the interface and reloads the
 * trainer if it is missing, then onUserTrainerReady replays observe() for every registered
 * Observable. That replay is how tutorials and trainer changes reach the screen. Server popups
 * wait in popupData and are shown one per processPopups() call through the shared ZPopupQueue. The
 * class also supplies the loading overlay, the pointer arrow and highlight animations, Kiip
 * sessions, a tagged background view and two shared fonts.
 */
package com.evvetor.monsterkingdom;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.evvetor.monsterkingdom.media.MKMediaPlayer;
import com.evvetor.monsterkingdom.models.GameConstants;
import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.monsterkingdom.models.Reward;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.models.TrainerComponent;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.network.IGameInterface;
import com.evvetor.monsterkingdom.network.IGameInterfaceResult;
import com.evvetor.monsterkingdom.network.ZArenaMatch;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.monsterkingdom.view.ComponentDialog;
import com.evvetor.monsterkingdom.view.EvolutionDialog;
import com.evvetor.monsterkingdom.view.LevelUpDialog;
import com.evvetor.monsterkingdom.view.MKDialog;
import com.evvetor.monsterkingdom.view.MasteredMonsterDialog;
import com.evvetor.monsterkingdom.view.NewPetDialog;
import com.evvetor.monsterkingdom.view.RankUpDialog;
import com.evvetor.monsterkingdom.view.UpsellDialog;
import com.evvetor.monsterkingdom.view.ZDialog;
import com.evvetor.monsterkingdom.view.ZPopupQueue;
import com.evvetor.network.HTTPRequest;
import com.evvetor.network.session.SigninRequest;
import com.evvetor.util.ZLog;
import com.evvetor.views.ZWebView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import me.lorlato.sdk.Kiip;
import me.lorlato.sdk.KiipFragmentCompat;
import me.lorlato.sdk.Poptart;

import org.apache.http.util.EncodingUtils;

public class BaseActivity extends FragmentActivity implements Observer, ZDialog.ZDialogDelegate {
	/**
	 * Set in onResume and not cleared anywhere in this class. update() forwards notifications only
	 * when this equals currentActivity, and UIGIResult hides loading on whichever activity it
	 * holds.
	 */
	public static BaseActivity currentActivity;
	public static ZArenaMatch match;
	/**
	 * Loaded once from assets by the first onCreate and then shared by every activity instance;
	 * these stay null until some onCreate has run.
	 */
	public static Typeface markerFelt = null;
	public static Typeface typewriter = null;

	public static final String AUTOSTARTED = "autostarted";

	/**
	 * Static so that one hourly timer covers all screens. It starts at class-load time, so the
	 * first automatic content check can happen no earlier than one hour after the class is loaded.
	 */
	protected static Calendar lastUpdateCheck = Calendar.getInstance();

	/**
	 * Null means no binding exists. onResume creates it; onDestroy or an unexpected disconnect
	 * clears it so that the next onResume binds again.
	 */
	protected ServiceConnection serviceConnection = null;
	public IGameInterface gameInterface = null;
	protected boolean dontBindOnResume = false;

	/**
	 * Every Observable registered through observing(). onUserTrainerReady and onWindowFocusChanged
	 * replay them with null data, and onDestroy detaches and clears them.
	 */
	private List<Observable> observing = new ArrayList<Observable>();

	/**
	 * Filled from the "data" extra of a successful FIGHT_TRAINER result in onActivityResult, for
	 * subclasses to consume.
	 */
	protected Bundle queuedData = null;

	protected TutorialTrack mainTutorial = TutorialTrack.getTrack("main");
	protected TutorialTrack levelUpTutorial = TutorialTrack.getTrack("level_up");

	/**
	 * FIFO queue of server popup maps, each keyed by "popupType". processPopups consumes it from
	 * the front, and it survives recreation through onSaveInstanceState.
	 */
	protected ArrayList<HashMap> popupData = new ArrayList<HashMap>();

	public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;
	public static final int ANDROID_BUILD_GINGERBREAD = Build.VERSION_CODES.GINGERBREAD;

	/**
	 * Appends rather than replaces, so any entries already queued keep their place ahead of the
	 * new ones.
	 */
	public void setPopupData(ArrayList<HashMap> popupData) {
		this.popupData.addAll(popupData);
	}

	/**
	 * Hook that runs when processPopups finds the queue empty; the base version does nothing.
	 */
	protected void didFinishProcessingPopups() {
	}

	/**
	 * Each call removes exactly one entry and shows at most one dialog. The next entry is handled
	 * only when processPopups is called again; the dialogs receive "useProcessor" true for that
	 * purpose.
	 */
	public void processPopups() {
		if( popupData.size() == 0 ) {
			didFinishProcessingPopups();
		} else {
			ZDialog dialog = null;
			Bundle arguments = new Bundle();
			// remove(0) takes the oldest entry first, so popups appear in the order the server
			// sent them.
			HashMap popup = popupData.remove(0);

			String popupType = (String)popup.get("popupType");
			if( popupType.equals("msg")) {
				dialog = new MKDialog();
				arguments.putString("message", (String)popup.get("msg"));
				arguments.putBoolean("useProcessor", true);
				// Only the plain message dialog sets displayImmediately false; the other types
				// leave it unset.
				arguments.putBoolean("displayImmediately", false);
			} else if( popupType.equals("new_pet")) {
				HashMap petData = (HashMap)popup.get("pet");
				String message = (String)popup.get("message");

				// Model.save persists the raw pet map and returns the Pet, which is then handed to
				// the dialog as a serializable argument.
				Pet p = Model.save(Pet.class, petData);
				dialog = new NewPetDialog();
				arguments.putSerializable("pet", p);
				arguments.putString("message", message);
				arguments.putBoolean("useProcessor", true);
			} else if( popupType.equals("evolution")) {
				Pet pet = Model.save(Pet.class, (HashMap)popup.get("pet"));
				String preEvolutionMessage = (String)popup.get("pre_evolution_message");
				String postEvolutionMessage = (String)popup.get("post_evolution_message");

				dialog = new EvolutionDialog();
				arguments.putSerializable("pet", pet);
				arguments.putString("preEvolutionMessage", preEvolutionMessage);
				arguments.putString("postEvolutionMessage", postEvolutionMessage);
				arguments.putBoolean("useProcessor", true);
			} else if( popupType.equals("mastered")) {
				Pet pet = Model.save(Pet.class, (HashMap)popup.get("pet"));
				String message = (String)popup.get("message");

				dialog = new MasteredMonsterDialog();
				arguments.putSerializable("pet", pet);
				arguments.putString("message", message);
				arguments.putBoolean("useProcessor", true);
			} else if( popupType.equals("level_up")) {
				Pet pet = Model.save(Pet.class, (HashMap)popup.get("pet"));
				String message = (String)popup.get("message");

				dialog = new LevelUpDialog();
				arguments.putSerializable("pet", pet);
				arguments.putString("message", message);
				arguments.putBoolean("useProcessor", true);
			} else if( popupType.equals("component")) {
				// The saved component is not kept; the dialog receives only component_id and looks
				// the data up itself.
				TrainerComponent.save(TrainerComponent.class, (HashMap)popup.get("trainer_component"));
				Integer componentId = (Integer)popup.get("component_id");
				String message = (String)popup.get("message");

				dialog = new ComponentDialog();
				arguments.putInt("componentId", componentId);
				arguments.putString("message", message);
				arguments.putBoolean("useProcessor", true);
			} else if( popupType.equals("rank_up")) {
				dialog = new RankUpDialog();
				// rank_up reads nothing from the popup map and passes the current user trainer
				// from GameService instead.
				arguments.putSerializable("trainer", GameService.getUserTrainer());
				arguments.putBoolean("useProcessor", true);
			}

			// An unrecognised popupType leaves dialog null, so that entry is dropped silently and
			// didFinishProcessingPopups is not called on this pass.
			if( dialog != null ) {
				dialog.setArguments(arguments);
				showPopup(dialog, null);
			}
		}
	}

	/**
	 * Notifications are ignored unless this is the foreground activity, so screens further back in
	 * the stack do not react.
	 */
	public void update(Observable observable, Object data) {
		if( currentActivity == this ) {
			observe(observable, data);
		}
	}

	/**
	 * Registers this activity with the Observable and records it for later replay and cleanup. A
	 * null argument is logged and skipped.
	 */
	protected final void observing(Observable o) {
		if( o != null ) {
			o.addObserver(this);
			observing.add(o);
		} else {
			log("Trying to observe null Observable");
		}
	}

	/**
	 * A tutorial track shows its tutorial. A case-insensitive "pets_updated" from the user trainer
	 * restarts the screen. Replays pass null data, so only the tutorial branch can fire during a
	 * replay.
	 */
	protected void observe(Observable observable, Object data) {
		if( observable instanceof TutorialTrack ) {
			presentTutorial((TutorialTrack)observable, data);
		} else if( observable == GameService.getUserTrainer() &&
					data instanceof String &&
					((String)data).equalsIgnoreCase("pets_updated")) {
			// The intent is read before finish() so the relaunch reuses the same extras.
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
	}

	/**
	 * Skips the tutorial when the shared queue is already showing a tutorial dialog, which keeps
	 * tutorials from stacking. A dialog is built only when the track has messages for this
	 * screen's tag, and it carries the step as it stands now.
	 */
	protected void presentTutorial(TutorialTrack track, Object data) {
		ZDialog currentDialog = ZPopupQueue.getSharedQueue().getCurrentPopup();

		if( !(currentDialog instanceof TutorialTrack.TutorialDialog) ) {
			if( track.hasMessages(this, getTutorialTag())) {
				TutorialTrack.TutorialDialog dialog = new TutorialTrack.TutorialDialog();
				Bundle bundle = new Bundle();
				bundle.putSerializable("track", track);
				bundle.putInt("step", track.getStep(this));
				bundle.putString("observer_tag", getTutorialTag());
				dialog.setArguments(bundle);
				dialog.displayImmediately = true;

				showPopup(dialog, null);
			}
		}
	}

	/**
	 * The prefix is the native heap size divided by 100000 using integer division. For example,
	 * 25,300,000 bytes logs as "253  msg".
	 */
	protected void log(String msg) {
		long i = Debug.getNativeHeapAllocatedSize();
		ZLog.e(this, i/100000 + "  " + msg);
	}

	/**
	 * Runs on the main thread from onServiceConnected.
	 */
	protected void onServiceBound(IGameInterface igi) throws RemoteException {
		log("Service bound, setting gameInterface to " + igi);
		gameInterface = igi;
		// Notifications are suppressed while a screen is bound and visible; onPause schedules them
		// again.
		gameInterface.cancelNotifications();

		// With no trainer loaded yet, the loading overlay covers the screen while reloadTrainer
		// runs. The callback hides it and continues on the UI thread. With a trainer already
		// loaded, the method continues directly.
		if( GameService.getUserTrainer() == null ) {
			showLoading();
			gameInterface.reloadTrainer(new UIGIResult(){
				@Override
				protected void successOnUiThread(Bundle result) {
					hideLoading();
					try {
						onUserTrainerReady();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			onUserTrainerReady();
		}
	}

	/**
	 * java.util.Observable ignores an observer that is already registered, so calling this on
	 * every resume does not register the activity twice with the trainer. The replay then gives
	 * each observed source a chance to act.
	 */
	protected void onUserTrainerReady() throws RemoteException {
		if( GameService.getUserTrainer() != null ) {
			GameService.getUserTrainer().addObserver(this);
		}

		for (Observable o : observing) {
			observe(o, null);
		}
	}
	
	/**
	 * Defaults to the simple class name, so tutorial progress and messages are keyed per screen
	 * class unless a subclass overrides it.
	 */
	protected String getTutorialTag() {
		return this.getClass().getSimpleName();
	}
	
	protected void onServiceUnbound() {
		log("Service unbound, nulling gameInterface");
		gameInterface = null;
	}

	@Override
	protected void onCreate(Bundle savedBundleInstance) {
		log("onCreate");
		super.onCreate(savedBundleInstance);

		// Lock to sensor landscape on Gingerbread and later.
		if (Build.VERSION.SDK_INT >= ANDROID_BUILD_GINGERBREAD &&
				getRequestedOrientation() != SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			// Value 6 is the platform's sensor-landscape constant, so the screen follows the
			// sensor between the two landscape orientations.
			setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		// The null checks make later activities reuse the static fonts instead of reading the
		// asset files again.
		if( markerFelt == null ) {
			markerFelt = Typeface.createFromAsset(getAssets(), "fonts/markerfeltnormal.ttf");
		}
		if( typewriter == null ) {
			typewriter = Typeface.createFromAsset(getAssets(), "fonts/americantypewriter.ttc");
		}
	}

	/**
	 * Pulls the moment id stored under KIIP_DATA from a service result bundle.
	 */
	protected void handleKiipMoment(Bundle result) {
		String moment = result.getString(KIIP_DATA);
		handleKiipMoment(moment);
	}

	/**
	 * Does nothing when Kiip is disabled in GameConstants or the moment is null or empty. On
	 * success the reward is shown through onPoptart.
	 */
	protected void handleKiipMoment(String moment) {
		GameConstants constants = GameConstants.getInstance(this);
		if (constants.kiip_enabled) {
			if (moment != null && moment.length() > 0) {
				ZLog.e(this, String.format("Save moment: %s", moment));
				Kiip.getInstance().saveMoment(moment, new Kiip.Callback() {
					@Override
					public void onFinished(Kiip kiip, Poptart reward) {
						ZLog.e(this, String.format("saveMoment: %s,  %s (%s)", kiip, reward, kiip.getEmail()));
						BaseActivity.this.onPoptart(reward);
					}

					@Override
					public void onFailed(Kiip kiip, Exception exception) {
						ZLog.e(this, String.format("saveMoment failure: %s (%s)", exception, kiip));
					}
				});
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// The trainer is detached separately because onUserTrainerReady attaches it directly,
		// without adding it to observing.
		if( GameService.getUserTrainer() != null ) {
			GameService.getUserTrainer().deleteObserver(this);
		}

		for( Observable o : observing ) {
			o.deleteObserver(this);
		}
		observing.clear();

		// serviceConnection can already be null after an unexpected disconnect; in that case
		// unbinding is skipped and the fact is logged.
		if( serviceConnection != null ) {
			unbindService(serviceConnection);
			serviceConnection = null;
		} else {
			log("Service already null onDestroy");
		}
	}

	public void showAlert(String message) {
		MKDialog dialog = new MKDialog();
		Bundle arguments = new Bundle();
		arguments.putString("message", message);
		dialog.setArguments(arguments);

		// The message text doubles as the fragment tag.
		showPopup(dialog, message);
	}

	protected View.OnClickListener forwardListener(Class to) {
		return new ForwardListener(this, to);
	}

	@Override
	protected void onResume() {
		super.onResume();
		log("onResume");
		currentActivity = this;
		
		// check for updated contents
		Intent intent = getIntent();
		// mkFlag marks an intent whose screen has already triggered or skipped the content check;
		// onStop resets it.
		boolean startedByMonsterKingdom = intent.getBooleanExtra("mkFlag", false);
		
		Calendar oneHourAgo = Calendar.getInstance();
		oneHourAgo.add(Calendar.HOUR, -1);
		boolean overOneHour = lastUpdateCheck.before(oneHourAgo);

		boolean monsterKingdomActivity = ( this instanceof MonsterKingdomActivity );
		// The ternary applies to the whole && expression. A check runs only when this screen is
		// not MonsterKingdomActivity, is not flagged, and more than an hour has passed. For
		// example, a last check at 10:00 and a resume at 11:05 gives true; a resume at 10:40 gives
		// false.
		boolean checkNow = ( (monsterKingdomActivity == false) && 
			(startedByMonsterKingdom == false ) ? overOneHour : false);

		if( checkNow ) {
			log("BaseActivity requires a check for new content.");

			Intent checkContent = new MonsterKingdomIntent(this, MonsterKingdomActivity.class);
			checkContent.putExtra(AUTOSTARTED, true);
			// The timestamp is reset before launching, so other screens resumed within the hour do
			// not launch the check again.
			lastUpdateCheck = Calendar.getInstance();
			startActivity(checkContent);

			// Flags this screen's intent so that resumes before the next onStop skip the check.
			intent.putExtra("mkFlag", true);
		}

		// The back button is optional; layouts without R.id.backButton simply get no handler.
		View backButton = findViewById(R.id.backButton);
		if (backButton!=null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					finish();
				}
			});
		}

		// Covers resumes where the binding survived the pause; a fresh binding cancels
		// notifications in onServiceBound instead.
		if( gameInterface != null ) {
			try {
				gameInterface.cancelNotifications();
			} catch (RemoteException e) {
				// whatever
			}
		}

		// Binding happens only once per connection object; the ServiceConnection callbacks arrive
		// on the main thread.
		if( serviceConnection == null ) {
			serviceConnection = new ServiceConnection(){
				public void onServiceConnected(ComponentName className, IBinder binder) {
					try {
						onServiceBound(IGameInterface.Stub.asInterface(binder));
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				public void onServiceDisconnected(ComponentName className) {
					log("Service unexpectedly disconnected");
					onServiceUnbound();
					if (serviceConnection == this) unbindService(this); // still bound: the binding outlives its service
					// Clearing the field makes the next onResume create a new binding.
					serviceConnection = null;
				}
			};
			// BIND_AUTO_CREATE starts the service if it is not already running. The service is
			// addressed by the AIDL interface name.
			bindService(new MonsterKingdomIntent(IGameInterface.class.getName()), serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			log("Using previously bound service.");
			// If the connection exists but onServiceConnected has not fired yet, gameInterface is
			// still null and onServiceBound will do the trainer work later.
			if( gameInterface != null ) {
				try {
					// Reloads the trainer on every resume so observers see fresh state, then
					// replays them in the same way as a first bind.
					gameInterface.reloadTrainer(new UIGIResult(){
						@Override
						protected void successOnUiThread(Bundle result) {
							try {
								onUserTrainerReady();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					});
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		// Paired with finishKiip in onPause, so a Kiip session is open only while the screen is
		// resumed.
		initializeKiip();

		// Clears any overlay or arrow left over from before the pause.
		hideLoading();
		hideArrow();
	}

	public static final String KIIP_DATA = "kiipData";
	private KiipFragmentCompat mKiipFragment;
	private static final String KIIP_TAG = "kiip_fragment_tag";
	
	/**
	 * The fragment is looked up by tag first, so repeated resumes or a recreated activity reuse
	 * the headless fragment instead of adding another. The content listener only logs; a reward
	 * returned from the session start is shown through onPoptart.
	 */
	protected void initializeKiip() {

		GameConstants constants = GameConstants.getInstance(this);
		if (constants.kiip_enabled) {
			mKiipFragment =
					(KiipFragmentCompat) getSupportFragmentManager()
							.findFragmentByTag(KIIP_TAG);

			if (mKiipFragment == null) {
				// Add Kiip fragment to activity
				mKiipFragment = new KiipFragmentCompat();
				getSupportFragmentManager()
						.beginTransaction()
						.add(mKiipFragment, KIIP_TAG)
						.commit();
			}
			Kiip.OnContentListener onContentListener = new Kiip.OnContentListener() {
				@Override
				public void onContent(Kiip kiip, String momentId, int quantity, String transactionId, String signature) {
					ZLog.e(this, String.format("Virtual reward onContent: %s, %s, %d, %s, %s", kiip, momentId, quantity, transactionId, signature));
				}
			};
			Kiip.getInstance().setOnContentListener(onContentListener);
			Kiip.getInstance().startSession(new Kiip.Callback() {
				@Override
				public void onFailed(Kiip kiip, Exception exception) {
					ZLog.e(this, String.format("session failure: %s,  %s", kiip, exception));
				}

				@Override
				public void onFinished(Kiip kiip, Poptart poptart) {
					ZLog.e(this, String.format("session onFinished: %s,  %s (%s)", kiip, poptart, kiip.getEmail()));
					BaseActivity.this.onPoptart(poptart);
				}
			});
		}

	}

	/**
	 * Clears the content listener and ends the session; it does nothing when Kiip is disabled.
	 */
	protected void finishKiip() {
		GameConstants constants = GameConstants.getInstance(this);
		if (constants.kiip_enabled) {
			Kiip.getInstance().setOnContentListener(null);
			Kiip.getInstance().endSession(null);
		}
	}

	/**
	 * Runs on every focus change, gained or lost, and replays all observed sources so that pending
	 * tutorials can surface.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		for( Observable o : observing ) {
			observe(o, null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Music is paused for every screen; the shared player decides itself when to resume.
		MKMediaPlayer player = MKMediaPlayer.getInstance();
		player.pauseMusic();
		if( gameInterface != null ) {
			try {
				gameInterface.scheduleNotifications();
			} catch (RemoteException e) {
				// whatever
			}
		}

		finishKiip();

	}
	
	private void performBattleHelper(Intent intent, Integer resultId) {
		// The enemy id comes from the "enemy_trainer" extra, defaulting to 0. The assert
		// statements run only when assertions are enabled.
		Trainer enemy = Model.load(Trainer.class, intent.getIntExtra("enemy_trainer", 0));
		assert (enemy != null) : "enemy was null in BaseActivity.performBattle!";
		
		// Compares current energy with the enemy's battle cost. For example, energy 3 against cost
		// 5 shows the recharge upsell priced at the recharge reward's token_cost; energy 5 or more
		// starts the battle.
		if( GameService.getUserTrainer().currentEnergy() < enemy.battle_cost ) {
			assert (gameInterface != null) : "gameInterface was null in BaseActivity.performBattle!";
			UpsellDialog.showEnergyUpsell(this, gameInterface, String.format("You don't have enough energy to fight this trainer! Recharge your energy for %d mushrooms?", Reward.rechargeReward(this).token_cost));
		} else {
			// A non-null resultId launches the battle for a result so that onActivityResult can
			// receive FIGHT_TRAINER data.
			if( resultId != null ) {
				this.startActivityForResult(intent, resultId);
			} else {
				BaseActivity.this.startActivity(intent);
			}
		}
	}

	public void performBattleForResult(Intent intent, int resultId) {
		this.performBattleHelper(intent, resultId);
	}
	
	public void performBattle(Intent intent) {
		this.performBattleHelper(intent, null);
	}
	
	/**
	 * Alpha 0xB4 (180 of 255) gives a mostly opaque black layer. The touch listener returns true,
	 * which consumes every touch so views underneath cannot be tapped while loading.
	 */
	public static View makeOverlay(Context context) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		params.alignWithParent = true;
		View overlay = new View(context);
		overlay.setLayoutParams(params);
		overlay.setBackgroundColor(Color.argb(0xB4, 0, 0, 0));
		overlay.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		return overlay;
	}

	/**
	 * The spinner is square, with a side equal to the smaller of a quarter of the display height
	 * and 120 dp. For example, an 800 px tall display at density 2.0 gives min(200, 240) = 200 px.
	 */
	public static ProgressBar makeSpinner(Activity context) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.alignWithParent = true;
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		float dpiScale = context.getResources().getDisplayMetrics().density;
		params.height = (int) Math.min(context.getWindowManager().getDefaultDisplay().getHeight()/4, 120.0f*dpiScale);
		params.width = params.height;
		ProgressBar spinner = new ProgressBar(context);
		spinner.setLayoutParams(params);
		return spinner;
	}

	// Storing the spinner and overlay allows us to swallow touches
	// during loading.
	protected View overlay;
	protected ProgressBar spinner;

	public void showLoading() {
		// View changes must happen on the main thread, so calls from other threads post the shared
		// runnable instead.
		if( Looper.getMainLooper().getThread() == Thread.currentThread() ) {
			showLoadingHelper();
		} else {
			runOnUiThread(showLoadingRunnable);
		}
	}

	/**
	 * Requires a RelativeLayout with id "layout"; otherwise it only logs. The overlay and spinner
	 * are created lazily and then reused.
	 */
	public void showLoadingHelper() {
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout);
		if( layout != null ) {
			if( overlay == null ) {
				overlay = makeOverlay(this);
			}
			if( spinner == null ) {
				spinner = makeSpinner(this);
			}
			// Removes any previous overlay first, which also resets ZPopupQueue's loading state.
			// The overlay is added before the spinner so the spinner draws on top.
			hideLoading();
			if( overlay.getParent() == null ) {
				layout.addView(overlay);
				layout.addView(spinner);
			}
		} else {
			log("ERROR: Called showLoading() without RelativeLayout layout ID'ed as 'layout'!");
		}
	}

	public void hideLoading() {
		if( Looper.getMainLooper().getThread() == Thread.currentThread() ) {
			hideLoadingHelper();
		} else {
			runOnUiThread(hideLoadingRunnable);
		}

	}

	/**
	 * Reused runnables, so posting them from binder threads allocates nothing new.
	 */
	Runnable showLoadingRunnable = new Runnable() {
		public void run() {
			showLoadingHelper();
		}
	};

	Runnable hideLoadingRunnable = new Runnable() {
		public void run() {
			hideLoadingHelper();
		}
	};

	public void hideLoadingHelper() {
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout);

		if( overlay != null ) {
			layout.removeView(overlay);
		}

		if( spinner != null ) {
			layout.removeView(spinner);
		}

		if( layout != null ) {
			layout.invalidate();
		}
		// Also tells the shared popup queue to drop its own loading indicator, matching
		// showPopup's showLoading.
		ZPopupQueue.getSharedQueue().hideLoading();
	}

	/**
	 * arrow is the reusable pointer image; arrowed is the view currently pulsing from _highlight.
	 */
	protected ImageView arrow;
	protected View arrowed;

	public void showArrow(View view) {
		showArrow(view, false, false);
	}

	public void showArrow(View view, boolean invertX, boolean invertY) {
		showArrow(view, invertX, invertY, null);
	}

	/**
	 * Highlights the target and then places the arrow; a null layout falls back to R.id.layout.
	 */
	public void showArrow(View view, boolean invertX, boolean invertY, RelativeLayout layout) {
		_highlight(view);
		_justArrow(view, invertX, invertY, layout);
	}

	public void highlight(View v) {
		_highlight(v);
	}

	/**
	 * Pulses between 90% and 110% of the view's size around its centre, 750 ms per leg, reversing
	 * each time; -1 repeats forever.
	 */
	public static Animation highlightAnim(int repeatCount) {
		AnimationSet set = new AnimationSet(false);
		ScaleAnimation grow = new ScaleAnimation(0.9f, 1.1f, 0.9f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		grow.setDuration(750);
		grow.setRepeatMode(Animation.REVERSE);
		grow.setRepeatCount(repeatCount);
		set.addAnimation(grow);
		return set;
	}

	private void _highlight(View v) {
		// Stops the previous target's pulse so only one view is highlighted at a time.
		if( arrowed != null ) {
			arrowed.clearAnimation();
		}

		arrowed = v;
		arrowed.startAnimation(highlightAnim(-1));
	}

	public static TranslateAnimation arrowTranslate() {
		// Slides between -30% and +10% of the animated view's own size on both axes, endlessly
		// reversing.
		TranslateAnimation trans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.3f, Animation.RELATIVE_TO_SELF, 0.1f,Animation.RELATIVE_TO_SELF, -0.3f, Animation.RELATIVE_TO_SELF, 0.1f);
		trans.setDuration(750);
		trans.setRepeatCount(-1);
		trans.setRepeatMode(Animation.REVERSE);
		return trans;
	}

	public static TranslateAnimation arrowTranslate(View arrow, boolean invertX, boolean invertY) {
		// Starts 20% of the arrow's size away on the chosen side and settles at its laid-out
		// position; inverting an axis mirrors the starting side.
		float xStart = (invertX ? 0.2f : -0.2f);
		float xEnd = 0.0f;

		float yStart = invertY ? 0.2f : -0.2f;
		float yEnd = 0.0f;

		TranslateAnimation trans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, xStart, Animation.RELATIVE_TO_SELF, xEnd, Animation.RELATIVE_TO_SELF, yStart, Animation.RELATIVE_TO_SELF, yEnd);
		trans.setDuration(750);
		trans.setRepeatCount(-1);
		trans.setRepeatMode(Animation.REVERSE);
		return trans;
	}

	/**
	 * Drops the current highlight and shows an arrow without pulsing the new target. arrowed keeps
	 * pointing at the old view.
	 */
	public void justArrow(View view, boolean invertX, boolean invertY) {
		if( arrowed != null ) {
			hideArrow();
			arrowed.clearAnimation();
		}

		_justArrow(view, invertX, invertY);
	}

	private void _justArrow(View view, boolean invertX, boolean invertY) {
		_justArrow(view, invertX, invertY, null);
	} 
	
	private void _justArrow(final View view, final boolean invertX, final boolean invertY, RelativeLayout layout) {
		// Removes the previous arrow first, because one ImageView cannot be added to a layout
		// twice.
		hideArrow();

		if( layout == null ) {
			layout = (RelativeLayout)findViewById(R.id.layout);
		}

		if( layout != null ) {
			if( arrow == null ) {
				arrow = new ImageView(BaseActivity.this);
				arrow.setImageResource(R.drawable.pointer);
				arrow.setScaleType(ImageView.ScaleType.MATRIX);
			}
			// Kept invisible until it is positioned, so it never flashes at the layout origin.
			arrow.setVisibility(View.INVISIBLE);

			layout.addView(arrow);
			arrow.bringToFront();
			final RelativeLayout flayout = layout;

			// Posting defers the work until the arrow has been laid out, so its width and height
			// are real values rather than zero.
			arrow.post(new Runnable(){
				public void run() {
					Matrix matrix = new Matrix();
					// Mirrors the pointer image around its own centre for each inverted axis; with
					// no inversion the matrix stays identity.
					if( invertX && invertY ) {
						matrix.setScale(-1.0f, -1.0f, arrow.getWidth()/2, arrow.getHeight()/2);
					} else if( invertX ) {
						matrix.setScale(-1.0f, 1.0f, arrow.getWidth()/2, arrow.getHeight()/2);
					}  else if( invertY ) {
						matrix.setScale(1.0f, -1.0f, arrow.getWidth()/2, arrow.getHeight()/2);
					}
					arrow.setImageMatrix(matrix);

					int[] viewPosition = new int[2];
					view.getLocationOnScreen(viewPosition);
					// Converts the target's centre from screen coordinates into margins inside the
					// layout. Without inversion the arrow's bottom-right corner sits on that
					// centre. For example, a 60x40 view at screen (100,200) has centre (130,220);
					// with the layout at (0,50) the margins are (130,170), and a 48x48 arrow moves
					// to (82,122).
					int[] viewCenter = new int[] { viewPosition[0]+view.getWidth()/2, viewPosition[1]+view.getHeight()/2 };

					int[] frameOffset = new int[2];
					flayout.getLocationOnScreen(frameOffset);
					RelativeLayout.LayoutParams arrowLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					arrowLayoutParams.leftMargin = viewCenter[0] - frameOffset[0];
					arrowLayoutParams.topMargin = viewCenter[1] - frameOffset[1];
					if( !invertX ) arrowLayoutParams.leftMargin = arrowLayoutParams.leftMargin - arrow.getWidth();
					if( !invertY ) arrowLayoutParams.topMargin = arrowLayoutParams.topMargin - arrow.getHeight();

					arrow.setLayoutParams(arrowLayoutParams);

					AnimationSet set = new AnimationSet(false);
					set.addAnimation(arrowTranslate(arrow, invertX, invertY));

					arrow.setVisibility(View.VISIBLE);
					arrow.startAnimation(set);

				}});
		} else {
			log("ERROR: Called showArrow() without RelativeLayout layout ID'ed as 'layout'!");
		}
	}

	/**
	 * Removes the arrow from whatever parent holds it, which can be a layout other than
	 * R.id.layout.
	 */
	public void hideArrow() {
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout);
		if( arrow != null ) {
			arrow.clearAnimation();
			if( arrow.getParent() != null ) {
				((ViewGroup)arrow.getParent()).removeView(arrow);
			}
		}

		if( layout != null ) {
			layout.invalidate();
		}
	}

	/**
	 * Scales a view up from nothing to full size around its centre over 300 ms.
	 */
	public static ScaleAnimation growAnim() {
		ScaleAnimation grow = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		grow.setDuration(300);
		return grow;
	}

	public void stopTheShow(String msg) {
		stopTheShow(msg, R.raw.curse_alternative);
	}

	public void stopTheShow(final String message, int sound) {
		// Posting to the UI thread lets callers on any thread raise the alert.
		runOnUiThread(new Runnable(){
			public void run() {
				showAlert(message);
			}
		});
	}

	/**
	 * Binder result that hops to this activity's UI thread. success() arrives on a binder thread;
	 * it hides loading on the current foreground activity and then posts successOnUiThread.
	 */
	public abstract class UIGIResult extends IGameInterfaceResult.Stub {
		public void success(final Bundle result) {
			currentActivity.hideLoading();
			runOnUiThread(new Runnable(){
				public void run() {
					successOnUiThread(result);
				}
			});
		}
		protected abstract void successOnUiThread(Bundle result);
	}

	/**
	 * Queued dialogs wait their turn in the shared ZPopupQueue, while ignoreQueue dialogs are
	 * committed at once through addPopup. Either way the queue's loading indicator is shown first.
	 */
	public ZDialog showPopup(ZDialog dialog, String tag) {
		ZPopupQueue.getSharedQueue().showLoading(this);
		if( dialog.ignoreQueue == false ) {
			ZPopupQueue.getSharedQueue().addPopup(dialog, tag);
		} else {
			dialog = addPopup(dialog, tag);
		}
		return dialog;
	}

	public ZDialog addPopup(ZDialog dialog, String tag) {
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The back stack entry lets the back key remove the dialog. commitAllowingStateLoss lets
		// the commit go ahead even after state has been saved.
		ft.addToBackStack(null);
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ZPopupQueue.getSharedQueue().showLoading(this);
		ft.add(dialog, tag);
		ft.commitAllowingStateLoss();
		return dialog;
	}

	public void finishedProcessingPopups() {
		
	}

	// ZDialogDelegate methods
	public void didClosePopup(ZDialog popup) {
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
		// Written after super, so the pending popup list travels with the activity's saved state.
		outState.putSerializable("popupData", popupData);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The restored list is appended through setPopupData, after anything queued since
		// creation.
		if( savedInstanceState.containsKey("popupData")) {
			setPopupData((ArrayList)savedInstanceState.getSerializable("popupData"));
		}
	}

	public void showMushroomShop(View view) {
		startActivity(new MonsterKingdomIntent(this, MushroomshopActivity.class));
	}

	public void showShop(View view) {
		startActivity(new MonsterKingdomIntent(this, ShopActivity.class));
	}

	public boolean isOnline() {
		ConnectivityManager cm =
			(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns false when there is no active network, and otherwise true for both connected and
		// still-connecting states.
		return cm.getActiveNetworkInfo() == null ? false : cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	@Override
	protected void onStart() {
		log("onStart");
		super.onStart();
		// Starts an analytics session for each visible screen; onStop ends it.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		// Inserted on every start and removed in onStop, so exactly one tagged background exists
		// while visible.
		setBackgroundImage();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);

		Intent intent = getIntent();
		// Resetting the flag lets the next resume after returning to this screen run the hourly
		// content check again.
		intent.putExtra("mkFlag", false);

		unsetBackgroundImage();
	}
	
	/**
	 * Shows a reward only once initializeKiip has created the fragment.
	 */
	public void onPoptart(Poptart poptart){
		if(mKiipFragment != null) {
			mKiipFragment.showPoptart(poptart);
		}
	}

	/**
	 * Inserts an empty, centre-cropped ImageView at index 0 of the content root's first child, so
	 * it draws behind everything else. That child must be a ViewGroup, and subclasses fill the
	 * image through getBackground().
	 */
	protected void setBackgroundImage() {
		unsetBackgroundImage();

		ImageView background = new ImageView(this);
		background.setTag(BaseActivity.backgroundTag);
		background.setScaleType(ImageView.ScaleType.CENTER_CROP);

		ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
	    ViewGroup rootChild = (ViewGroup) root.getChildAt(0);

		rootChild.addView(background, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	static final String backgroundTag = "baseActivityBackground";

	protected ImageView getBackground() {
		View root = findViewById(android.R.id.content);
		// Found by backgroundTag; returns null when no background is attached.
		ImageView background = (ImageView) root.findViewWithTag(BaseActivity.backgroundTag);
		return background;
	}

	protected void unsetBackgroundImage() {
		ImageView background = getBackground();
		if( background != null ) {
			ViewGroup parent = (ViewGroup) background.getParent();
			if( parent != null ) {
				// After removal, requestLayout and measure(0, 0) make the parent lay out again
				// without the background.
				parent.removeView(background);
				parent.requestLayout();
				parent.measure(0, 0);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only a successful FIGHT_TRAINER result is kept; every other request code and result is
		// ignored.
		switch (requestCode) {
			case Constants.FIGHT_TRAINER:
				if( resultCode == RESULT_OK ) {
					queuedData = intent.getParcelableExtra("data");
				}
				break;
			default:
				break;
		}
	}

	protected void setMarkerFelt(View[] textViews) {
		setTypefaces(textViews, markerFelt);
	}

	protected void setTypewriter(View[] textViews) {
		setTypefaces(textViews, typewriter);
	}

	/**
	 * Each entry must be a TextView or a subclass of one, or the cast throws.
	 */
	protected void setTypefaces(View[] textViews, Typeface typeface) {
		for( View textView: textViews) {
			((TextView)textView).setTypeface(typeface);
		}
	}

	/**
	 * Forwards the purchase bundle to the game service and only logs the server's reply.
	 */
	public void boughtProductIdentifier(Bundle params) {
		try {
			ZLog.e(this, String.format("Notify server that we're buying with bundle %s", params));
			gameInterface.buyProductIdentifier(params, new UIGIResult() {
				@Override
				protected void successOnUiThread(Bundle result) {
					ZLog.e(this, String.format("Result from server: %s", result));
				}
			});
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void errorBuyingProductIdentifier(String error) {

	}

	/**
	 * Builds the sign-in parameters into a query string and POSTs it to the SSL host's /signins
	 * path. When the page finishes loading, signedInOnWebview is called.
	 */
	protected void signinOnWebview() {
		ZWebView webView = new ZWebView(this);
		webView.setWebViewClient(webView.new DefaultZWebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				if(HTTPRequest.host.equals(HTTPRequest.stagingHost)){
					handler.proceed();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				BaseActivity.this.signedInOnWebview();
			}
		});
		Bundle b = SigninRequest.getSigninBundle(this);
		String queryString = HTTPRequest.queryStringURL(b);
		String urlString = String.format("%s/signins", HTTPRequest.hostSSL);
		webView.postUrl(urlString, EncodingUtils.getBytes( queryString, "BASE64"));
	}

	/**
	 * Hook called after the sign-in page finishes loading; the base version does nothing.
	 */
	protected void signedInOnWebview() {

	}
}
