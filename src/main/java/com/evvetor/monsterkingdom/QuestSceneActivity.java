/*
 * Plays a scripted scene as a chain of fades. playScene takes the next SceneEvent,
 * handleSceneEvent fades the background when the event asks for it, then actors are swapped, then
 * dialogue is typed out one character per 20 ms timer tick. Each step starts the next one from an
 * animation-end listener, so the order is always background, then actors, then text. Tapping the
 * layout fast-forwards the text or advances to the next event, and the skip button and back key
 * end the scene through stop. The alphas map holds each view's last target alpha so that every
 * fade starts where the previous one left it.
 */
package com.evvetor.monsterkingdom;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvetor.animation.ZAnimationListener;
import com.evvetor.monsterkingdom.models.Actor;
import com.evvetor.monsterkingdom.models.SceneEvent;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.util.ZUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class QuestSceneActivity extends BaseActivity {

	public static final String TAG = "QuestSceneActivity";

	protected int sceneId = 0;
	/**
	 * Index of the next event to play, so after playScene runs it is one past currentEvent.
	 */
	protected int currentSceneIndex = 0;
	/**
	 * Number of characters of the current text on screen; handleDialogue resets it and each timer
	 * tick advances it.
	 */
	protected int textOffset = 0;

	protected Bundle data;

	public interface QuestSceneDelegate {
		void didFinishPlaying(QuestSceneActivity qsa);
	}

	protected QuestSceneDelegate delegate = null;
	protected List<SceneEvent> sceneEvents = new LinkedList<SceneEvent>();

	protected ImageView leftActorImage;
	protected TextView leftActorName;

	protected ImageView rightActorImage;
	protected TextView rightActorName;

	protected View skipButton;

	protected ViewGroup textContainer;
	protected TextView textView;

	/**
	 * Starting size in pixels, scaled once by the screen multiplier; handleDialogue fits each line
	 * starting from this value.
	 */
	protected float initialTextSize;

	protected ViewGroup layout;

	protected Timer textTimer = null;
	/**
	 * Set by a tap while text is still typing; the next tick shows the whole line and clears it.
	 */
	protected boolean shouldFastForward = false;

	/**
	 * AlphaAnimation with fillAfter leaves the view's own alpha untouched, so the alpha each view
	 * ends a fade at is recorded here and used as the start of its next fade.
	 */
	protected HashMap<View, Float> alphas = new HashMap<View, Float>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quest_scene);

		leftActorImage = (ImageView) findViewById(R.id.leftActorImage);
		leftActorName = (TextView) findViewById(R.id.leftActorName);

		rightActorImage = (ImageView) findViewById(R.id.rightActorImage);
		rightActorName = (TextView) findViewById(R.id.rightActorName);

		skipButton = findViewById(R.id.skipButton);

		textContainer = (ViewGroup) findViewById(R.id.textContainer);
		textView = (TextView) findViewById(R.id.textView);

		layout = (ViewGroup) findViewById(R.id.layout);

		initialTextSize = textView.getTextSize()
				* ZUtils.getScreenTextSizeMultiplier(this);

		textView.setTypeface(markerFelt);

		leftActorImage.setImageDrawable(null);
		leftActorName.setVisibility(View.INVISIBLE);
		rightActorImage.setImageDrawable(null);
		rightActorName.setVisibility(View.INVISIBLE);
		textContainer.setVisibility(View.INVISIBLE);

		// Seeded with 0 to match the hidden state set just above, so the first fade-in of each
		// view runs from 0 to 1.
		alphas.put(leftActorImage, 0f);
		alphas.put(leftActorName, 0f);
		alphas.put(rightActorImage, 0f);
		alphas.put(rightActorName, 0f);
		alphas.put(textContainer, 0f);

		Intent intent = getIntent();
		setSceneId(intent.getIntExtra("scene_id", 0));
		data = intent.getBundleExtra("data");

		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stop();
			}
		});

		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextDialogue();
			}
		});

		leftActorName.setOnClickListener(null);
		rightActorName.setOnClickListener(null);
	}

	@Override
	public void onBackPressed() {
		stop();
	}

	/**
	 * Taps do nothing before the first event or during non-dialogue events. Once the full line is
	 * shown, a tap plays the next event; before that, it only asks the next tick to finish the
	 * line.
	 */
	protected void nextDialogue() {
		if (currentEvent == null || !currentEvent.isDialogue()) {
			return;
		}

		if (currentEvent.text.equals(textView.getText().toString())) {
			playScene();
		} else {
			shouldFastForward = true;
		}
	}

	/**
	 * Runs on the UI thread once per tick. For "Hi": tick 1 shows "H", tick 2 shows "Hi", tick 3
	 * finds offset 3 > 2 and cancels the timer. Fast-forward sets the offset to the full length,
	 * so the following tick stops the timer.
	 */
	protected void updateDialogue() {
		textOffset++;

		if (currentEvent.text != null) {
			if (textOffset > currentEvent.text.length()) {
				if (textTimer != null) {
					textTimer.cancel();
					textTimer = null;
				}
			} else {
				if (shouldFastForward) {
					textView.setText(currentEvent.text);
					textOffset = currentEvent.text.length();
					shouldFastForward = false;
				} else {
					textView.setText(currentEvent.text.substring(0, textOffset),
							TextView.BufferType.SPANNABLE);
				}
			}
		}
	}

	protected void handleDialogue() {
		// Fits the text into the text view's area inside its padding, starting from
		// initialTextSize.
		float adjustableTextSize = ZUtils.getTextSize(textView.getWidth()
				- textView.getPaddingLeft() - textView.getPaddingRight(),
				textView.getHeight() - textView.getPaddingBottom()
						- textView.getPaddingTop(), textView.getPaint(),
				initialTextSize, currentEvent.text);

		textView.setText("");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, adjustableTextSize);
		textView.setLineSpacing(ZUtils.mSpacingAdd, ZUtils.mSpacingMult);
		textView.requestLayout();

		textOffset = 0;

		// Cancels any earlier timer so that two timers never advance the same offset.
		if (textTimer != null) {
			textTimer.cancel();
		}
		textTimer = new Timer();
		textTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs off the UI thread, so view updates are posted back to it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateDialogue();
					}
				});
			}
		}, 20, 20);
	}

	protected void didActorFadein() {
		if (currentEvent.isDialogue()) {
			handleDialogue();
		}
	}

	/**
	 * Reached when the outgoing name's fade ends, or directly when the same actor stays. A fadeout
	 * event just moves on. Otherwise the opposite side's name fades, and the actor's image and
	 * name fade in on the event's side.
	 */
	protected void didFadeoutActor() {
		if (currentEvent.isFadeout()) {
			playScene();
		} else {
			Actor actor = currentEvent.getActor(this);
			if (actor != null) {
				TextView name;
				ImageView actorImageView;
				if (currentEvent.isPositionedLeft()) {
					fadeOut(rightActorName);

					name = leftActorName;
					actorImageView = leftActorImage;
				} else {
					fadeOut(leftActorName);

					name = rightActorName;
					actorImageView = rightActorImage;
				}

				if (actor.getDrawable(this) != null) {
					if (actorImageView == leftActorImage) {
						// Left-side images are mirrored: scale (-1, 1) flips x, and createBitmap
						// draws a new bitmap through that matrix. This cast requires the actor
						// drawable to be a BitmapDrawable.
						Bitmap originalBitmap = ((BitmapDrawable) actor
								.getDrawable(this)).getBitmap();
						Matrix flip = new Matrix();
						flip.setScale(-1, 1);
						Bitmap flippedBitmap = Bitmap.createBitmap(
								originalBitmap, 0, 0,
								originalBitmap.getWidth(),
								originalBitmap.getHeight(), flip, true);
						actorImageView.setImageDrawable(new BitmapDrawable(
								flippedBitmap));
					} else {
						actorImageView.setImageDrawable(actor
								.getDrawable(this));
					}

				}

				Animation alpha = fadeIn(actorImageView);

				fadeIn(name);
				name.setText(currentEvent.getActor(this).name);

				fadeIn(textContainer);

				// Dialogue starts only when the image fade ends. A fade from 1 to 1 still runs its
				// 200 ms, so the listener fires.
				alpha.setAnimationListener(new ZAnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						didActorFadein();
					}
				});
			}
		}

	}

	protected void handleActorTransition() {
		if (currentEvent.isActorTransition()) {
			ImageView imageView;
			TextView actorName;

			if (currentEvent.isPositionedLeft()) {
				imageView = leftActorImage;
				actorName = leftActorName;
			} else {
				imageView = rightActorImage;
				actorName = rightActorName;
			}

			boolean sameActor;

			// The same actor counts only if its name is already shown on that side and its image
			// is fully visible; then the fades are skipped.
			Actor currentActor = currentEvent.getActor(this);
			if (currentActor == null
					|| !currentActor.name.equals(actorName.getText()
							.toString())
					|| alphas.get(imageView).floatValue() != 1f) {
				sameActor = false;
			} else {
				sameActor = true;
			}

			if (sameActor) {
				didFadeoutActor();
			} else {
				if (currentEvent.isFadeout() && currentEvent.shouldFadeBoth()) {
					fadeOut(leftActorImage);
					fadeOut(leftActorName);
					fadeOut(rightActorImage);
					fadeOut(rightActorName);
				} else if (currentActor == null || !actorName.getText().equals(
						currentActor.name)) {
					fadeOut(imageView);
				}

				Animation alpha = fadeOut(actorName);

				alpha.setAnimationListener(new ZAnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						didFadeoutActor();
					}
				});

				// Clears the old line while the actors change.
				textView.setText(null);
			}
		} else {
			handleDialogue();
		}
	}

	/**
	 * The background's fade-out has ended, so the event's image is faded in and the actor step
	 * follows when that fade ends.
	 */
	protected void didFadeoutBackground() {
		Drawable bgImage = currentEvent.getDrawable(this);
		if (bgImage != null) {
			Animation alpha = fadeIn(getBackground());

			alpha.setAnimationListener(new ZAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					didFadeinBackground();
				}
			});

			getBackground().setImageDrawable(bgImage);
		}
	}

	protected void didFadeinBackground() {
		if (currentEvent.isActorTransition()) {
			handleActorTransition();
		} else {
			handleDialogue();
		}
	}

	protected void handleSceneEvent(SceneEvent event) {
		// Clears the whole stage. The names are blanked so the next actor check never finds the
		// same actor and fades everyone in fresh.
		if (currentEvent.isBackgroundTransition()) {
			Animation alpha = fadeOut(getBackground());

			fadeOut(leftActorImage);
			fadeOut(leftActorName);
			fadeOut(rightActorImage);
			fadeOut(rightActorName);

			alpha.setAnimationListener(new ZAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					didFadeoutBackground();
				}
			});

			leftActorName.setText("");
			rightActorName.setText("");
		} else {
			handleActorTransition();
		}
	}

	/**
	 * With a delegate set, the delegate decides what happens and the activity is not finished
	 * here. Without one, the data bundle goes back as the result.
	 */
	protected void stop() {
		if (delegate != null) {
			delegate.didFinishPlaying(this);
		} else {
			Intent result = new MonsterKingdomIntent();
			result.putExtra("data", data);
			setResult(RESULT_OK, result);
			finish();
		}
	}

	/**
	 * Stays null until the first playScene, which lets onStart start the scene only once.
	 */
	protected SceneEvent currentEvent;

	/**
	 * With 3 events, calls 1 to 3 play indexes 0 to 2 and the fourth call stops the scene.
	 */
	protected void playScene() {
		if (currentSceneIndex < sceneEvents.size()) {
			currentEvent = sceneEvents.get(currentSceneIndex);
			currentSceneIndex++;
			handleSceneEvent(currentEvent);
		} else {
			stop();
		}
	}

	protected Animation fadeOut(View view) {
		Float currentAlpha = getAlpha(view);
		if (currentAlpha == null) {
			currentAlpha = 1f;
		}

		// The target is recorded before animating, so a fade started during this one begins at 0.
		Float toAlpha = setAlpha(view, 0f);
		AlphaAnimation alpha = new AlphaAnimation(currentAlpha, toAlpha);
		alpha.setDuration(200);
		// fillAfter keeps the end alpha on screen after the 200 ms animation.
		alpha.setFillAfter(true);
		view.startAnimation(alpha);

		return alpha;
	}

	protected Animation fadeIn(View view) {
		Float currentAlpha = getAlpha(view);
		if (currentAlpha == null) {
			currentAlpha = 0f;
		}

		Float toAlpha = setAlpha(view, 1f);
		AlphaAnimation alpha = new AlphaAnimation(currentAlpha, toAlpha);
		alpha.setDuration(200);
		alpha.setFillAfter(true);
		view.startAnimation(alpha);

		return alpha;
	}

	protected Float setAlpha(View view, Float alpha) {
		alphas.put(view, alpha);
		return alpha;
	}

	/**
	 * Views not yet tracked count as hidden.
	 */
	protected Float getAlpha(View view) {
		Float alpha = alphas.get(view);
		if (alpha == null) {
			alpha = 0f;
		}

		return alpha;
	}

	/**
	 * Only the event list is replaced; currentSceneIndex is left as it is.
	 */
	public void setSceneId(int sceneId) {
		this.sceneEvents = SceneEvent.getSceneEventsForSceneId(this, sceneId);
	}

	@Override
	protected void setBackgroundImage() {
		super.setBackgroundImage();
		// The background is tracked from 0 so its first fade-in starts hidden.
		alphas.put(getBackground(), 0f);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Coming back to the activity after a stop does not restart the scene.
		if (currentEvent == null) {
			playScene();
		}
	}
}
