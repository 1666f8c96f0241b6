/*
 * Drives the home screen: it builds two upward-expanding button menus (social and main), wires the
 * zone, shop and battle buttons to other screens, and switches between a play pen of animated pets
 * and a gallery of pet cards. Both menus are sized and placed in runnables posted after layout,
 * because they copy the position and size of their trigger buttons. Once the user trainer is
 * ready, the activity observes the trainer, shows the play pen and starts a Timer that repaints
 * the pen every 100 ms while it is visible. onPause cancels that timer, and onStop stops observing
 * the trainer and resets the pen. The current tutorial step decides where a guiding arrow points,
 * and the main tutorial is observed only between onResume and onPause.
 */
package com.evvetor.monsterkingdom;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.evvetor.billing.ZBillingHelper;
import com.evvetor.monsterkingdom.media.MKMediaPlayer;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.models.Zone;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.monsterkingdom.view.DefaultTextButton;
import com.evvetor.monsterkingdom.view.FirstPetDialog;
import com.evvetor.monsterkingdom.view.PetCardView;
import com.evvetor.monsterkingdom.view.PetProfileDialog;
import com.evvetor.monsterkingdom.view.PlayPen;
import com.evvetor.monsterkingdom.view.PlayPenPetView;
import com.evvetor.monsterkingdom.view.TrainerIcon;
import com.evvetor.monsterkingdom.view.ZPopupQueue;
import com.evvetor.util.ZLog;
import com.evvetor.util.ZUtils;
import com.evvetor.views.ButtonWithAutohighlight;
import com.evvetor.views.DarkenOnTouch;
import com.evvetor.views.SpringboardButtons;
import com.evvetor.views.SpringboardButtons.Direction;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomeScreenActivity extends StatusBarActivity implements FirstPetDialog.FirstPetDelegate {
	public final String TAG = "HomeScreenActivity";
	/**
	 * Repaint timer, created in onUserTrainerReady and cancelled and set back to null in onPause.
	 */
	Timer updater = null;
	
	protected ImageButton myMonstersButton;
	protected Gallery myMonstersGallery;
	protected PlayPen playPen;
	protected RelativeLayout layout;
	protected ViewGroup foreground;
	
	/**
	 * Builds a text button in the inherited markerFelt typeface; the caller sets its layout params
	 * before adding it to a SpringboardButtons.
	 */
	public View makeMenuButton(String text, OnClickListener listener) {
		DefaultTextButton button = new DefaultTextButton(this);
		button.setOnClickListener(listener);
		button.textView.setText(text);
		button.textView.setTypeface(markerFelt);
		return button;
	}
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homescreen);

        // Messages are registered only for steps 0, 1, 12 and 14 under this screen's tutorial tag.
        mainTutorial.addTutorialMessage(getTutorialTag(), 0,
                "Hi there! I'm Lila. Let me show you around to get you started.");
		mainTutorial.addTutorialMessage(getTutorialTag(), 1,
		        "I see you've got your first monster! Let's start by going to the Zones so you two can get acquainted!");
        mainTutorial.addTutorialMessage(getTutorialTag(), 12,
                "Now that you have a piece of mana wood, let's equip it on your monster!");
        mainTutorial.addTutorialMessage(getTutorialTag(), 14,
                "Now that we have the mana wood equipped let's get back to training camp!");
		
		findViewById(R.id.backButton).setVisibility(View.GONE); // home screen has no back button
		
		WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        int height = d.getHeight();
        // Each menu item is an eighth of the display height, so an 800 px tall display gives 100
        // px items; only the expand buttons differ, because they copy their trigger's bounds.
        final int button_height = height / 8;
        
        final SpringboardButtons menuButtons = (SpringboardButtons)findViewById(R.id.menuButtons);
        final SpringboardButtons socialButtons = (SpringboardButtons)findViewById(R.id.socialButtons);
        
        // The social menu and the main menu are mutually exclusive; when one is brought up, it
        // makes the other one hide.
        menuButtons.retractWhenExtending(socialButtons);
        socialButtons.retractWhenExtending(menuButtons);
        
        final ImageButton socialButton = (ImageButton)findViewById(R.id.socialButton);
        // Posted so it runs after layout, when the social button has real bounds and a screen
        // position; measured during onCreate they would still be empty. The menu is pinned to the
        // parent's bottom at the button's x position, so it grows upward from where the button
        // sits.
        socialButton.post(new Runnable() {
			public void run() {
		        Rect socialBounds = new Rect();
				socialButton.getLocalVisibleRect(socialBounds);
				int[] socialPosition = new int[2];
				socialButton.getLocationOnScreen(socialPosition);
				RelativeLayout.LayoutParams layoutParams
						= new RelativeLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT
						);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				layoutParams.leftMargin = socialPosition[0];
				socialButtons.direction = Direction.Upward;
				socialButtons.setLayoutParams(layoutParams);
				
				// The first button added is an expand button with the same size and image as the
				// social button, so the menu's closed state looks like the original button;
				// DarkenOnTouch darkens its background while it is pressed.
				ButtonWithAutohighlight expandButton = new ButtonWithAutohighlight(HomeScreenActivity.this);
				
				expandButton.setLayoutParams(new RelativeLayout.LayoutParams(socialBounds.width(),
																			 socialBounds.height()));
				expandButton.setImageResource(R.drawable.wide_buttonsocial);
				expandButton.setOnTouchListener(new DarkenOnTouch(expandButton.getBackground()));
				
				socialButtons.addButton(expandButton);
				
				View bt = makeMenuButton("Top Trainers", new ForwardListener(HomeScreenActivity.this,
		                                                                     TopTrainersActivity.class));
				bt.setLayoutParams(
						new RelativeLayout.LayoutParams(
								socialBounds.width(),
								button_height)
				);
				socialButtons.addButton(bt);
				
				bt = makeMenuButton("Friends", new ForwardListener(HomeScreenActivity.this,
                                                                     FriendsActivity.class));
				bt.setLayoutParams(
						new RelativeLayout.LayoutParams(
								socialBounds.width(),
								button_height)
				);
				socialButtons.addButton(bt);
				
				bt = makeMenuButton("Forums", new ForwardListener(HomeScreenActivity.this,
		                                                                     ForumActivity.class));
				bt.setLayoutParams(
						new RelativeLayout.LayoutParams(
								socialBounds.width(),
								button_height)
				);
				socialButtons.addButton(bt);
				
				bt = makeMenuButton("My Wall", new OnClickListener() {
					public void onClick(View v) {
						Intent i = new MonsterKingdomIntent(HomeScreenActivity.this, WallActivity.class);
						// The wall screen receives the user trainer's id under "trainer_id", read
						// when the button is tapped, not when the menu is built.
						i.putExtra("trainer_id", GameService.getUserTrainer().id);
						startActivity(i);
					}
				});
				bt.setLayoutParams(
						new RelativeLayout.LayoutParams(
								socialBounds.width(),
								button_height)
				);
				socialButtons.addButton(bt);
			}
        });
        
        final ImageButton menuButton = (ImageButton)findViewById(R.id.menuButton);
        // Built the same way as the social menu, but anchored at the main menu button and filled
        // with help, feedback, preferences and profile entries.
        menuButton.post(new Runnable() {
			public void run() {
				Rect menuBounds = new Rect();
				menuButton.getLocalVisibleRect(menuBounds);
				int[] menuPosition = new int[2];
				menuButton.getLocationOnScreen(menuPosition);
				RelativeLayout.LayoutParams layoutParams
						= new RelativeLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT
						);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				layoutParams.leftMargin = menuPosition[0];
				menuButtons.direction = Direction.Upward;
				menuButtons.setLayoutParams(layoutParams);
				
				
				ButtonWithAutohighlight expandButton = new ButtonWithAutohighlight(HomeScreenActivity.this);

				expandButton.setLayoutParams(new RelativeLayout.LayoutParams(menuBounds.width(), menuBounds.height()));
				expandButton.setImageResource(R.drawable.wide_buttonmenu);
				expandButton.setOnTouchListener(new DarkenOnTouch(expandButton.getBackground()));

				menuButtons.addButton(expandButton);
				
				View bt = makeMenuButton("Help", new ForwardListener(HomeScreenActivity.this,
                                                                     HelpActivity.class));
				bt.setLayoutParams(
						new RelativeLayout.LayoutParams(
								menuBounds.width(),
								button_height)
				);
				menuButtons.addButton(bt);
				
				bt = makeMenuButton("Feedback", new ForwardListener(HomeScreenActivity.this,
                                                                     FeedbackActivity.class));
				bt.setLayoutParams(
						new RelativeLayout.LayoutParams(
								menuBounds.width(),
								button_height)
				);
				menuButtons.addButton(bt);
				
				bt = makeMenuButton("Preferences", new ForwardListener(HomeScreenActivity.this,
                                                                     PreferencesActivity.class));
				bt.setLayoutParams(
						new RelativeLayout.LayoutParams(
								menuBounds.width(),
								button_height)
				);
				menuButtons.addButton(bt);
				
				bt = makeMenuButton("Profile", new ForwardListener(HomeScreenActivity.this,
                                                                     ProfileActivity.class));
				bt.setLayoutParams(
						new RelativeLayout.LayoutParams(
								menuBounds.width(),
								button_height)
				);
				menuButtons.addButton(bt);
			}
		});
		
		View tasksButton = findViewById(R.id.buttonbackleft);
		tasksButton.setOnClickListener(new ForwardListener(this, ZoneLauncherActivity.class));
		
		View shopButton = findViewById(R.id.shoptext);
		shopButton.setOnClickListener(new ForwardListener(this, ShopActivity.class));
		
		View battleButton = findViewById(R.id.buttonbackright);
		battleButton.setOnClickListener(new ForwardListener(this, BattleSelectActivity.class));
		
		myMonstersButton = (ImageButton)findViewById(R.id.myMonstersButton);
		layout = (RelativeLayout)findViewById(R.id.layout);
		foreground = (ViewGroup)findViewById(R.id.foreground);
		playPen = (PlayPen)findViewById(R.id.playPen);
		myMonstersGallery = (Gallery)findViewById(R.id.myMonstersGallery);
		myMonstersGallery.setSpacing(15);

        // A tap opens the profile only if the card tapped is already the gallery's selected item;
        // tapping any other card only changes the selection. The pet is passed serialized under
        // "pet" and shown through the current activity's popup mechanism.
        myMonstersGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == myMonstersGallery.getSelectedItemPosition()){
                    BaseActivity base = BaseActivity.currentActivity;
                    PetProfileDialog dialog = new PetProfileDialog();
                    Bundle args = new Bundle();
                    args.putSerializable("pet",(Pet)myMonstersGallery.getItemAtPosition(position));
                    dialog.setArguments(args);
                    base.showPopup(dialog, "PetProfileDialog");
                }
            }
        });

		// Toggles views: a hidden play pen is shown, otherwise the gallery is shown. The tutorial
		// update afterwards lets the arrow move to the view that is now visible.
		myMonstersButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hideArrow();
				if (playPen.getVisibility() == View.GONE) {
					showPlayPen();
				} else
					showMyMonsters();
				
				update(mainTutorial, null);
				foreground.requestLayout();
			}
		});
		
		// configure the max pets to allow in the play pen
		playPen.maxPetsOnScreen = 5;
		// Large and extra-large screen layouts allow 7 pets in the pen instead of 5.
		if (ZUtils.screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE
			||
			ZUtils.screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE)
		{
			playPen.maxPetsOnScreen = 7;
		}
	}
	
	/** Hides the play pen and shows the "my monsters" gallery. */
	protected void showMyMonsters() {
		// The pen is reset each time it is hidden, and the gallery gets a freshly sorted set of
		// cards each time it is shown.
		playPen.setVisibility(View.GONE);

		// The button image changes to show the view the next tap will switch to.
		myMonstersButton.setImageResource(R.drawable.playpen_button);
		myMonstersGallery.setVisibility(View.VISIBLE);
		playPen.reset();
		loadPetCards();
	}
	
	/** The play pen should appear. */
	protected void showPlayPen() {
		myMonstersGallery.setVisibility(View.GONE);
		playPen.setVisibility(View.VISIBLE);
		// unload MyMonsters to conserve resources
		myMonstersGallery.setAdapter(null);
		
		myMonstersButton.setImageResource(R.drawable.button_monsters);
		// reload play pen
		playPen.post(new Runnable() { public void run() {
			log("Reloading play pen via showPlayPen()");
			playPen.reloadFromPets(GameService.getUserTrainer().getPets());
			playPen.animatePets();
		}});
	}
	
	protected void loadPetCards() {
		// my monsters
		final List<Pet> pets = GameService.getUserTrainer().getPets();
		// Pets are sorted by their natural ordering before going to the adapter, which keeps this
		// same list reference.
		Collections.sort(pets);
		MyMonstersAdapter adapter = new MyMonstersAdapter(pets);
		
		myMonstersGallery.setAdapter(adapter);
	}
	
	@Override protected void onPause() {
		super.onPause();
		// Cancelling stops repaint tasks from being posted while the screen is paused; removing
		// the tutorial observer pairs with addObserver in onResume.
		if (updater != null) {
			updater.cancel();
			updater = null;
		}
		mainTutorial.deleteObserver(this);
	}
	
	@Override protected void onResume() {
		super.onResume();

        MKMediaPlayer.getInstance().playMusic(this, R.raw.lobby_music);
        mainTutorial.addObserver(this);
		presentTutorial(mainTutorial, null);
	}
	
	@Override protected void onStop() {
		super.onStop();
		Trainer trainer = GameService.getUserTrainer();
		if (trainer != null) {
			// Pairs with addObserver in onUserTrainerReady; skipped if no user trainer is loaded.
			trainer.deleteObserver(this);
			log("stopped observing");
		}
		playPen.reset();
	}
	
    @Override public void didPickPetFamily( String familyTag, FirstPetDialog dialog )
    {
    	// Only logs the chosen family at error level and closes the dialog.
    	ZLog.e( this, "Picked " + familyTag );
    	dialog.dismiss();
    }

	@Override
	public void presentTutorial(TutorialTrack tutorialTrack, Object tutorialStep) {
		super.presentTutorial(tutorialTrack, tutorialStep);
		int tutorialStepInt = tutorialTrack.getStep(this);
		log(String.format("Current tutorial step: %d", tutorialStepInt));
		// Arrow targets by step: [kGotoZonesTutorialStep, kShopTutorialStep) and
		// [kGoToClassTaskStep, kLastTaskTutorialStep) point at the zones button, kShopTutorialStep
		// at the shop, kEquipItemStep at the monsters button or gallery card, and every other step
		// hides the arrow.
		if ((tutorialStepInt >= TutorialTrack.kGotoZonesTutorialStep && tutorialStepInt < TutorialTrack.kShopTutorialStep) ||
				(tutorialStepInt >= TutorialTrack.kGoToClassTaskStep && tutorialStepInt < TutorialTrack.kLastTaskTutorialStep)) {
			showArrow(findViewById(R.id.buttonbackleft), true, false);
		} else if (tutorialStepInt == TutorialTrack.kShopTutorialStep) {
			showArrow(findViewById(R.id.shoptext), false, false);
		} else if (tutorialStepInt == TutorialTrack.kEquipItemStep) {
			// The equip arrow is only placed when the shared popup queue shows nothing. The check
			// runs once, not again inside the posted runnable.
			if (ZPopupQueue.getSharedQueue().getCurrentPopup() == null) {
				myMonstersButton.post(new Runnable() {
					
					@Override
					public void run() {
						// With the pen visible, the arrow points at the button that opens the
						// gallery; otherwise it points straight at the selected pet card.
						if (playPen.getVisibility() == View.VISIBLE) {
							showArrow(myMonstersButton, false, true);
							
						} else {
							justArrow(myMonstersGallery.getSelectedView(), false, false);
						}
						
					}
				});
			}
		} else {
			hideArrow();
		}
	}
	
	@Override protected void setBackgroundImage() {
		super.setBackgroundImage();
		// The base background is replaced by the current zone's image.
		getBackground().setImageDrawable(Zone.getCurrentZoneImage(this));
	}
	
	@Override
	protected void onUserTrainerReady() throws RemoteException {
		super.onUserTrainerReady();
		
		Trainer trainer = GameService.getUserTrainer();
		log(String.format("user trainer is ready: %s", trainer));
		// A null trainer leaves the pen hidden, starts no timer and sets up no trainer icon or
		// billing.
		if (trainer != null) {
			trainer.addObserver(this);

			playPen.setShowProfileOnTouch(true);
			showPlayPen();
			
			// redraw the play pen and its pets every 100 ms while it is visible
			updater = new Timer();
			
			// The first run is after 100 ms, then every 100 ms. Timer tasks run on a background
			// thread, so the task only checks visibility and posts the invalidation of the pen and
			// each pet view to the UI thread.
			updater.schedule(new TimerTask() {
				
				@Override
				public void run() {
					if (playPen.getVisibility() == View.VISIBLE) {
						playPen.post(new Runnable() {
							public void run() {
								playPen.invalidate();
								for (PlayPenPetView p : playPen.petViews) {
									p.invalidate();
								}
							}
						});
					}
				}
			}, 100, 100);
			((TrainerIcon)findViewById(R.id.trainerIcon)).setTrainer(trainer);
			
			// initialize the billing helper
			ZBillingHelper.getInstance(this);
		}
	}
	
	/**
	 * Gallery adapter over the sorted pet list; each item's id is the pet's id.
	 */
	private static class MyMonstersAdapter extends BaseAdapter {
		List<Pet> pets;

		public MyMonstersAdapter(List<Pet> pets) {
			this.pets = pets;
		}

		@Override
		public int getCount() {
			return pets.size();
		}

		@Override
		public Object getItem(int position) {
			return pets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return pets.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not reused, so every call creates a new card. Its width is a third of
			// the display, so a 1200 px wide display gives 400 px cards and about three fit
			// across.
			PetCardView v = new PetCardView(parent.getContext());
			v.setPet(pets.get(position), false);
			WindowManager m = (WindowManager)parent.getContext().getSystemService(Context.WINDOW_SERVICE);
	        Display d = m.getDefaultDisplay();
	        
			Gallery.LayoutParams params = new Gallery.LayoutParams(d.getWidth() / 3, Gallery.LayoutParams.MATCH_PARENT);
			v.setLayoutParams(params);
			return v;
		}
	}
}
