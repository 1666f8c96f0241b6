package com.evvetor.monsterkingdom;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvetor.monsterkingdom.media.MKMediaPlayer;
import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.models.TrainerZone;
import com.evvetor.monsterkingdom.models.Zone;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.monsterkingdom.view.ZoneLauncherPet;
import com.evvetor.monsterkingdom.view.ZoneView;
import com.evvetor.views.RoundedRelativeLayout;

import java.util.List;

/**
 * Picks the team and the zone before TasksActivity starts, and shows the zone-screen steps of the
 * main tutorial.
 */
public class ZoneLauncherActivity extends BaseActivity
{
	protected TextView tapHereTip;
	private Zone zone;
	protected ImageButton playButton;
	protected ViewGroup currentTeam;
	protected RoundedRelativeLayout teamBackground;
	protected ZoneView zoneView;
	
	public final String TAG = "ZoneLauncherActivity";

	/**
	 * Becomes true once trainer zones have loaded. Until then hideLoading does nothing, and after
	 * it onUserTrainerReady skips the reload.
	 */
	private boolean zoneDataLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.zone_launcher);

		this.teamBackground = (RoundedRelativeLayout)this.findViewById(R.id.teamBackground);
		this.zoneView = (ZoneView)this.findViewById(R.id.zoneView);
		this.tapHereTip = (TextView) this.findViewById(R.id.tapHereTip);
		this.playButton = (ImageButton) this.findViewById(R.id.goButton);
		this.currentTeam = (ViewGroup) findViewById(R.id.currentTeam);
		
		this.teamBackground.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ZoneLauncherActivity.this.changeTeam(v);
			}
		});
		
		this.zoneView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ZoneLauncherActivity.this.changeZone(v);
			}
		});


		this.mainTutorial.addTutorialMessage(this.getTutorialTag(), TutorialTrack.kGotoZonesTutorialStep,
				"Zones are where you go to gain money and XP for your monster!  Let's start with training camp!");

		this.mainTutorial.addTutorialMessage(this.getTutorialTag(), 3,
				"First, pick a monster to take along to training camp.  You only have one right now, so the choice is easy!");

		// Step 6 is the step onActivityResult sets after the first team pick.
		this.mainTutorial.addTutorialMessage(this.getTutorialTag(), 6,
				"Great, now that you have your monster picked out, let's get started!");

		this.mainTutorial.addTutorialMessage(this.getTutorialTag(), TutorialTrack.kLastTutorialMsg,
				"That's it for training camp! (I hope you were paying attention!)  You can now explore on your own.");
	}

	@Override
	protected void presentTutorial(TutorialTrack tutorialTrack, Object data)
	{
		super.presentTutorial(tutorialTrack, data);

		this.hideArrow();
		int step = tutorialTrack.getStep(this);
		View goButton = this.findViewById(R.id.goButton);
		// At the pick-monster step, the Go button and the team are hidden so that only the
		// tap-here tip is highlighted.
		if (step == TutorialTrack.kPickMonsterTutorialStep)
		{
			goButton.setVisibility(View.INVISIBLE);
			goButton.invalidate();
			this.highlight(this.findViewById(R.id.tapHereTip));
			this.currentTeam.setVisibility(View.INVISIBLE);
		} else if ((step >= TutorialTrack.kShopTutorialStep) && (step <= TutorialTrack.kEquipItemStep))
		{
			this.showArrow(this.findViewById(R.id.backButton), true, true);
		} else if (((step >= TutorialTrack.kDoTasksTutorialStep) && (step < TutorialTrack.kShopTutorialStep)) || ((step > TutorialTrack.kEquipItemStep) && (step < TutorialTrack.kLastTaskTutorialStep)))
		{
			goButton.setVisibility(View.VISIBLE);
			this.showArrow(goButton, false, false);
		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		MKMediaPlayer.getInstance().playMusic(this, R.raw.shop_music);

		// Paired with deleteObserver in onPause, so the observer is registered only while this
		// screen is in the foreground.
		this.mainTutorial.addObserver(this);
		this.presentTutorial(this.mainTutorial, null);
	}

	public void changeZone(View v)
	{
		Intent intent = new MonsterKingdomIntent(this, ZoneSelectActivity.class);
		// Falls back to zone id 1 when no zone has been chosen yet.
		intent.putExtra("zone_id", this.zone != null ? this.zone.id : 1);
		this.startActivityForResult(intent, Constants.PICK_ZONE_REQUEST);
	}

	public void changeTeam(View v)
	{
		this.startActivityForResult(new MonsterKingdomIntent(this, PetPickerActivity.class), Constants.PICK_TEAM_REQUEST);
	}

	public void go(View v)
	{
		Intent intent = new MonsterKingdomIntent(this, TasksActivity.class);
		intent.putExtra("zone_id", this.zone != null ? this.zone.id : 1);
		this.startActivity(intent);
	}
	
	private void updateZoneUi()
	{
		// Requires zone to be non-null. Every caller sets it or checks it first.
		TrainerZone trainerZone = TrainerZone.getByZoneId(this.zone.id);
		
		ZoneView zoneView = (ZoneView)this.findViewById(R.id.zoneView);
		zoneView.setVisibility(View.VISIBLE);
		zoneView.setZone(this.zone);
		zoneView.setOwnedBreedIds(GameService.getUserTrainer().getOwnedBreedIds());
		zoneView.setTrainerZone(trainerZone);
		
		this.setBackgroundImage();
		this.updateTeamUi();
	}
	
	private void updateTeamUi()
	{
		ViewGroup layout = (ViewGroup) findViewById(R.id.currentTeam);
		layout.setVisibility(View.VISIBLE);

		// Clears old pet views first, so repeated calls do not stack duplicates.
		layout.removeAllViews();
		Trainer trainer = GameService.getUserTrainer();
		List<Pet> activeTeam = trainer.getActiveTeam();

		if (activeTeam.size() > 0)
		{
			// Hide the tap here guide
			this.tapHereTip.clearAnimation();
			this.tapHereTip.setVisibility(View.INVISIBLE);

			this.playButton.setVisibility(View.VISIBLE);
			this.playButton.setClickable(true);
			
			for (Pet pet : activeTeam)
			{
				ZoneLauncherPet petView = ZoneLauncherPet.viewForPet(this, pet);

				// With height 0 and weight 1 each, pets split a vertical layout evenly. Three pets
				// get a third each.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						0);
				params.weight = 1;
				petView.setLayoutParams(params);

				layout.addView(petView);
			}
		} else
		{
			this.tapHereTip.setVisibility(View.VISIBLE);
			// With no team, Play stays unclickable and the tip tells the player to pick one.
			this.playButton.setClickable(false);
		}

		Zone currentZone;
		if (this.zone != null)
		{
			currentZone = this.zone;
		} else
		{
			// With no zone chosen, the team background uses the colour of the zone with key 1.
			currentZone = (Zone) Zone.allContentDict(this, Zone.class).get(1);
		}

		this.teamBackground.setVisibility(View.VISIBLE);
		this.teamBackground.setFillColor(currentZone.getBackgroundColor());
		this.teamBackground.invalidate();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
		case Constants.PICK_TEAM_REQUEST: // pet team switcher

			if (resultCode == Activity.RESULT_OK)
			{
				// Moves the tutorial to step 6 only if it has not already passed the pick step, so
				// later team changes never rewind it.
				if (this.mainTutorial.getStep(this) <= TutorialTrack.kDidPickMonsterStep)
				{
					this.currentTeam.setVisibility(View.VISIBLE);

					this.mainTutorial.setStep(this, 6);
				}
				this.updateTeamUi();
			}
			break;
		case Constants.PICK_ZONE_REQUEST: // zone picker

			if (resultCode == Activity.RESULT_OK)
			{
				// A missing zone_id extra reads as 0.
				this.zone = Model.contentForKey(this, Zone.class, data.getIntExtra("zone_id", 0));

				// The chosen zone is saved both in preferences and on the trainer object, so it is
				// still selected on the next load.
				SharedPreferences settings = this.getSharedPreferences("zonePreferenceKey", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("currentZone", this.zone.id);
				editor.commit();

				Trainer trainer = GameService.getUserTrainer();
				trainer.current_zone_id = this.zone.id;

				this.updateZoneUi();
			}
			break;
		default:
			this.log("Unknown request code: " + requestCode);
		}

	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		this.zone = Model.contentForKey(this, Zone.class, intent.getIntExtra("zone_id", 1));

		this.updateZoneUi();
	}

	@Override
	protected void setBackgroundImage()
	{
		super.setBackgroundImage();

		if (this.zone != null)
		{
			this.getBackground().setImageDrawable(this.zone.getLargeImage(this));
		} else
		{
			this.getBackground().setImageResource(R.drawable.tutorial);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		this.mainTutorial.deleteObserver(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Clear the contents of the team
		ViewGroup layout = (ViewGroup) findViewById(R.id.currentTeam);
		layout.removeAllViews();
		layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
	}

	@Override
	protected void onUserTrainerReady() throws RemoteException
	{
		super.onUserTrainerReady();

		// Once zones are loaded and one is chosen, the UI is refreshed without another request.
		if (this.zoneDataLoaded && this.zone != null)
		{
			this.updateZoneUi();
		} else
		{
			this.showLoading();

			this.gameInterface.loadTrainerZones(new UIGIResult()
			{
				@Override
				protected void successOnUiThread(Bundle results)
				{
					Trainer trainer = GameService.getUserTrainer ();
					// A current_zone_id of 0 or less means no zone is saved, so only the team area
					// is drawn.
					if (trainer != null && trainer.current_zone_id > 0)
					{
						ZoneLauncherActivity.this.zone = (Zone) Zone.allContentDict (ZoneLauncherActivity.this, Zone.class).get (trainer.current_zone_id);
						ZoneLauncherActivity.this.updateZoneUi();
					} else if (trainer != null)
					{
						ZoneLauncherActivity.this.updateTeamUi();
					}
					// Must be set before hideLoading, because the overridden hideLoading only acts
					// once this flag is true.
					ZoneLauncherActivity.this.zoneDataLoaded = true;
					ZoneLauncherActivity.this.hideLoading ();
				}
			});
		}
	}
	
	@Override
	public void hideLoading()
	{
		if (this.zoneDataLoaded == true)
			super.hideLoading();
	}
}
