/*
 * Shows one trainer's profile and lets the user spar, follow or unfollow, block or unblock, post a
 * status and open related screens. Once the user's trainer is ready, the profile is fetched
 * through loadProfile unless it was loaded within the last five minutes. The didLoadProfile
 * callback then loads the trainer, wires every button, registers trainerObserver and calls
 * updateView. updateView redraws whatever depends on whether this is the user's own profile, on
 * the block flag and on the friendship; it reruns whenever an observed trainer changes or an
 * action succeeds. Observers are removed in onDestroy, and queued battle results are shown on
 * resume.
 */
package com.evvetor.monsterkingdom;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvetor.monsterkingdom.models.Friendship;
import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.models.Zone;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.monsterkingdom.view.BattleResultsDialog;
import com.evvetor.monsterkingdom.view.PlayPen;
import com.evvetor.monsterkingdom.view.TrainerFightDialog;
import com.evvetor.monsterkingdom.view.TrainerIcon;
import com.evvetor.monsterkingdom.view.WallPostDialog;
import com.evvetor.util.ZUtils;
import com.evvetor.views.AutoResizeTextView;
import com.evvetor.views.ButtonWithAutohighlight;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class ProfileActivity extends TrainerSpecificActivity implements WallPostDialog.WallPostDelegate {
	public static final String TAG = "ProfileActivity";
	public static final String FRIENDSHIP_ID = "friendship_id";
	public static final String AUTO_SPAR = "autoSpar";

	/**
	 * Observable can notify from any thread, so the redraw is posted to the UI thread. This
	 * observer is attached to both the viewed trainer and the user's trainer.
	 */
	protected Observer trainerObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateView();
				}
			});
		}
	};

	ImageView rankImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);

		setMarkerFelt(new View[] { findViewById(R.id.playerName), findViewById(R.id.rankNumber) });

		((ButtonWithAutohighlight) findViewById(R.id.friendsButton)).setImageDrawable(null);

		findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new MonsterKingdomIntent(ProfileActivity.this, HomeScreenActivity.class);
				// CLEAR_TOP returns to an existing home screen and drops the activities above it
				// instead of stacking another one.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivity(i);
			}
		});

		rankImage = (ImageView) findViewById(R.id.rankImage);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		// A team chosen in the picker changes what the play pen shows, so the view is redrawn; a
		// cancelled pick leaves the view as it is.
		case PET_PICKED:
			if (resultCode == RESULT_OK) {
				updateView();
			}
			break;

		default:
			log("Unknown request code: " + requestCode);
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// trainer is null when the profile never finished loading, in which case nothing was
		// registered on it.
		if (trainer != null) {
			trainer.deleteObserver(trainerObserver);
		}

		Trainer userTrainer = GameService.getUserTrainer();

		if (userTrainer != null) {
			userTrainer.deleteObserver(trainerObserver);
		}
	}

	/**
	 * Shared by the fight button and the autoSpar path, which calls it with a null view; the view
	 * argument is never read.
	 */
	View.OnClickListener sparListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// On the user's own profile, an alert offers the battle arena instead of a fight
			// dialog.
			if (GameService.getUserTrainer().id == trainer.id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);

				builder.setMessage(
						"You can't fight yourself. Want to head to the battle arena to try your luck against other trainers?")
						.setCancelable(false)
						.setTitle("Ready to battle?")
						.setPositiveButton("Stay here", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).setNegativeButton("Go Battle", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new MonsterKingdomIntent(ProfileActivity.this, BattleSelectActivity.class));
							}
						});

				AlertDialog dialog = builder.create();

				dialog.show();

				return;
			}

			TrainerFightDialog dialog = new TrainerFightDialog();

			Bundle arguments = new Bundle();

			// The viewed trainer is passed to the dialog as a serialized argument.
			arguments.putSerializable("trainer", trainer);
			dialog.setArguments(arguments);

			showPopup(dialog, "TrainerFightDialog");
		}
	};

	@Override
	protected void onUserTrainerReady() throws RemoteException {
		super.onUserTrainerReady();

		// Reload the profile if it was never loaded or is older than five minutes
		if (profileLoaded == null || (profileLoaded.getTime() - (new Date().getTime()) < -5 * 60 * 1000)) {
			showLoading();

			gameInterface.loadProfile(trainerId, didLoadProfile);
		} else {
			// Reuses the callback with a null result, so the friendship branch is skipped and the
			// existing friendship is kept.
			didLoadProfile.success(null);
		}
	}

	private Friendship friendship;

	/**
	 * Runs after loadProfile, after followTrainer and for cached profiles. It rebuilds every
	 * listener each time, so it must stay correct when run repeatedly.
	 */
	BaseActivity.UIGIResult didLoadProfile = new UIGIResult() {
		@Override
		protected void successOnUiThread(Bundle result) {
			hideLoading();

			trainer = Model.load(Trainer.class, trainerId);

			profileLoaded = new Date();

			// The friendship id appears only when the result includes it, and the loaded
			// friendship is linked to the freshly loaded trainer.
			if (result != null && result.containsKey(FRIENDSHIP_ID)) {
				Integer friendshipId = result.getInt(FRIENDSHIP_ID);

				friendship = Model.load(Friendship.class, friendshipId);
				friendship.trainer = trainer;
			}

			// Local copy of the block state; the block button flips it after each successful call
			// so the image can switch without a reload.
			blocked = trainer.blocked;

			((TextView) findViewById(R.id.rankNumber)).setText(String.valueOf((int) trainer.rating));

			ImageButton sparButton = (ImageButton) findViewById(R.id.fightButton);

			sparButton.setOnClickListener(sparListener);

			findViewById(R.id.awardsButton).setOnClickListener(new ForwardListener(ProfileActivity.this, AwardsActivity.class,
					trainer.id));
			findViewById(R.id.statsButton).setOnClickListener(new ForwardListener(ProfileActivity.this, StatsActivity.class,
					trainer.id));

			ImageButton wallButton = (ImageButton) findViewById(R.id.wallButton);

			wallButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new MonsterKingdomIntent(ProfileActivity.this, WallActivity.class);

					intent.putExtra("trainer_id", trainer.id);
					intent.putExtra("wall_to_wall", false);

					startActivity(intent);
				}
			});

			ImageButton statusButton = (ImageButton) findViewById(R.id.myStatusButton);
			Trainer t = GameService.getUserTrainer();

			// The status button is shown only on the user's own profile; the null check covers the
			// case where no user trainer is available.
			if ((t != null) && (trainer.id == GameService.getUserTrainer().id)) {
				statusButton.setVisibility(View.VISIBLE);
				statusButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WallPostDialog dialog = new WallPostDialog();

						showPopup(dialog, "WallPostDialog");
					}
				});
			} else {
				statusButton.setVisibility(View.INVISIBLE);
			}

			ImageButton myTeamButton = (ImageButton) findViewById(R.id.teamButton);

			myTeamButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivityForResult(new MonsterKingdomIntent(ProfileActivity.this, PetPickerActivity.class), PET_PICKED);
				}
			});

			TrainerIcon.setIcon((ImageView) findViewById(R.id.trainerIcon), trainer.icon_id);

			// The indicator is also shown on the user's own profile, whatever is_online says.
			if (trainer.is_online || trainer.id == GameService.getUserTrainer().id) {
				findViewById(R.id.onlineIndicator).setVisibility(View.VISIBLE);
			}

			ImageButton blockButton = (ImageButton) findViewById(R.id.blockButton);

			blockButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showLoading();

					// The server call is chosen from the current local flag; the flag is then
					// flipped and the view redrawn in the success callback.
					if (blocked) {
						try {
							gameInterface.unblockUser(trainer.id, new UIGIResult() {
								@Override
								protected void successOnUiThread(Bundle result) {
									hideLoading();

									blocked = false;

									updateView();
								}
							});
						} catch (RemoteException e) {
							e.printStackTrace();
						}

					} else {
						try {
							gameInterface.blockUser(trainer.id, new UIGIResult() {
								@Override
								protected void successOnUiThread(Bundle result) {
									hideLoading();

									blocked = true;

									showAlert(String.format("%s has been blocked from writing on your wall!", trainer.username));

									updateView();
								}
							});
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			});

			rankImage.setImageDrawable(trainer.getRatingRank(ProfileActivity.this).getImage(ProfileActivity.this));

			ButtonWithAutohighlight friendsButton = (ButtonWithAutohighlight) findViewById(R.id.friendsButton);

			// This compares object identity, not ids. When it matches, the button opens the
			// friends list for this trainer.
			if (trainer == GameService.getUserTrainer()) {
				friendsButton.setOnClickListener(new ForwardListener(ProfileActivity.this, FriendsActivity.class, trainer.id));
			} else {
				friendsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// If the user already follows this trainer, a tap offers to remove the
						// friendship; otherwise it follows them.
						if ((friendship != null) && (friendship.follower_id == GameService.getUserTrainer().id)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);

							builder.setMessage("Do you want to remove this friend from your friends list?").setCancelable(false)
									.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											showLoading();

											try {
												gameInterface.deleteFriendship(friendship.id, new UIGIResult() {
													@Override
													protected void successOnUiThread(Bundle result) {
														hideLoading();

														friendship = null;

														updateView();
													}
												});
											} catch (RemoteException e) {
												e.printStackTrace();
											}
										}
									}).setNegativeButton("No", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});

							AlertDialog alert = builder.create();

							alert.show();
						} else {
							showLoading();

							try {
								// The follow result goes through didLoadProfile, which reloads the
								// trainer and picks up the new friendship id.
								gameInterface.followTrainer(trainer.id, didLoadProfile);

								PlayPen playPen = (PlayPen) findViewById(R.id.playPen);

								// The play pen restarts at once, with hungry pets only when the
								// trainer can be fed and is not the user.
								playPen.resetAndRestartWithHungry((trainer.can_feed)
										&& (trainer.id != GameService.getUserTrainer().id));

								playPen.postInvalidate();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}

			boolean autoSpar = getIntent().getBooleanExtra(AUTO_SPAR, false);

			if (autoSpar) {
				// Removing the extra stops later runs of this callback from opening the fight
				// dialog again.
				getIntent().removeExtra(AUTO_SPAR);
				sparListener.onClick(null);
			}

			// java.util.Observable ignores an observer that is already registered on the same
			// object, so repeated runs do not add it twice there.
			trainer.addObserver(trainerObserver);
			GameService.getUserTrainer().addObserver(trainerObserver);

			updateView();
		}
	};

	private boolean blocked;

	/**
	 * Requires trainer to be loaded. Every caller is reached only after didLoadProfile has set
	 * trainer, and this method also reads the blocked and friendship fields and the user's
	 * trainer.
	 */
	protected void updateView() {
		boolean isUserTrainer = false;

		if (trainer.id == GameService.getUserTrainer().id) {
			isUserTrainer = true;
		}

		ImageButton updateStatusButton = (ImageButton) findViewById(R.id.myStatusButton);
		ImageButton myTeamButton = (ImageButton) findViewById(R.id.teamButton);
		TextView berriesLabel = (TextView) findViewById(R.id.berriesLabel);
		ImageView berriesImage = (ImageView) findViewById(R.id.berriesImage);

		// The own profile shows the status and team buttons; another trainer's profile shows the
		// berry count instead.
		updateStatusButton.setVisibility((isUserTrainer) ? View.VISIBLE : View.INVISIBLE);
		myTeamButton.setVisibility((isUserTrainer) ? View.VISIBLE : View.INVISIBLE);
		berriesLabel.setVisibility((isUserTrainer) ? View.INVISIBLE : View.VISIBLE);
		berriesImage.setVisibility((isUserTrainer) ? View.INVISIBLE : View.VISIBLE);

		// With a zone id of 0, the background set in setBackgroundImage stays unchanged.
		if (trainer.current_zone_id != 0) {
			Zone zone = Model.contentForKey(this, Zone.class, trainer.current_zone_id);

			if (this.getBackground() != null) {
				getBackground().setImageDrawable(zone.getLargeImage(this));
			}
		}

		TextView trainerName = (TextView) findViewById(R.id.playerName);

		trainerName.setText(trainer.username);

		PlayPen playPen = (PlayPen) findViewById(R.id.playPen);

		playPen.setShowProfileOnTouch(true);
		// Three pets fit by default, and five on large and extra-large screens.
		playPen.maxPetsOnScreen = 3;

		if (ZUtils.screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE
				|| ZUtils.screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			playPen.maxPetsOnScreen = 5;
		}

		playPen.setTrainerAndHungry(trainer, (trainer.can_feed) && !isUserTrainer);

		ImageButton blockButton = (ImageButton) findViewById(R.id.blockButton);

		if (isUserTrainer) {
			blockButton.setVisibility(View.INVISIBLE);
		} else {
			blockButton.setVisibility(View.VISIBLE);

			if (blocked) {
				blockButton.setImageResource(R.drawable.button_unblock);
			} else {
				blockButton.setImageResource(R.drawable.button_block);
			}
		}

		ButtonWithAutohighlight friendsButton = (ButtonWithAutohighlight) findViewById(R.id.friendsButton);

		if (isUserTrainer) {
			friendsButton.setImageResource(R.drawable.button_friendscheck);
		} else if ((friendship != null) && (friendship.follower_id == GameService.getUserTrainer().id)) {
			friendsButton.setImageResource(R.drawable.button_unfriend);
		} else {
			friendsButton.setImageResource(R.drawable.button_friendsadd);
		}

		// The count shown is the user's own berries, even on another trainer's profile.
		int berries = GameService.getUserTrainer().berries;

		// Picks one of three messages: a feeding hint when berries remain, a refill hint at zero,
		// and an all-fed note when this trainer can't be fed or is the user.
		if (trainer.can_feed && !isUserTrainer) {
			if (berries > 0) {
				berriesLabel.setText(String.format(
						"%s - Tap on hungry monsters to feed them! You get more berries every day.",
						ZUtils.formatInteger(berries)));
			} else {
				berriesLabel.setText(String.format("%s - You get more berries once a day or you can buy more in the shop.",
						ZUtils.formatInteger(berries)));
			}
		} else {
			berriesLabel.setText(String.format("%s - Their pets are all fed! Try again tomorrow!",
					ZUtils.formatInteger(berries)));
		}

		LinearLayout statusLayout = (LinearLayout) findViewById(R.id.statusLayout);
		AutoResizeTextView statusLabel = (AutoResizeTextView) findViewById(R.id.statusLabel);

		// A null or empty status hides the layout with GONE, so it takes no space.
		if ((trainer.status_message != null) && (trainer.status_message.length() > 0)) {
			statusLayout.setVisibility(View.VISIBLE);

			statusLabel.setText(trainer.status_message);
			statusLabel.setTypeface(BaseActivity.typewriter);
			statusLabel.requestLayout();
		} else {
			statusLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Request code for the team picker, matched in onActivityResult.
	 */
	final static private int PET_PICKED = 9;

	@Override
	public void didPost(String text, final WallPostDialog dialog) {
		showLoading();

		try {
			gameInterface.setTrainerStatus(text, new UIGIResult() {
				@Override
				protected void successOnUiThread(Bundle result) {
					hideLoading();

					updateView();

					dialog.dismiss();
				}
			});
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// queuedData is not declared here. When it is set, the battle results are shown once and
		// then cleared, so the next resume doesn't show them again.
		if (queuedData != null) {
			BattleResultsDialog dialog = new BattleResultsDialog();

			dialog.setArguments(BattleResultsDialog.argumentsBundle(GameService.getUserTrainer(),
					Model.load(Trainer.class, queuedData.getInt("trainer_id")), GameService.getUserTrainer().getActiveTeam(),
					queuedData));

			showPopup(dialog, "BattleResultsDialog");

			queuedData = null;
		}
	}

	@Override
	protected void setBackgroundImage() {
		super.setBackgroundImage();

		// updateView replaces this image with the zone image once the trainer has a nonzero zone
		// id.
		getBackground().setImageResource(R.drawable.homescreen);
	}
}
