/*
 * Shows the outcome of an arena battle: it reads the enemy trainer, enemy pet ids, a result report
 * and an optional background name from the launching Intent, fills the views, then plays a chain
 * of animations. onCreate binds the views, turns a snapshot of the bottom area into a
 * half-transparent rounded background, and hides the result views with a fill-after alpha of zero.
 * onUserTrainerReady loads the Intent data, populates the views, wires the buttons and asks
 * ZPopupNotifier to process popups. didFinishProcessingPopups then starts the chain, where each
 * animation's end listener starts the next: result container, result image, rating, delta and
 * money, info panels. The report map must hold the keys "money", "rating_change", "won" and
 * "enemy_rating_change".
 */
package com.evvetor.monsterkingdom;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evvetor.animation.ZAnimationListener;
import com.evvetor.animation.ZAnimationSet;
import com.evvetor.monsterkingdom.media.MKMediaPlayer;
import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.view.PracticePetView;
import com.evvetor.monsterkingdom.view.TrainerIcon;
import com.evvetor.monsterkingdom.view.WallPostDialog;
import com.evvetor.util.ZPopupNotifier;
import com.evvetor.util.ZUtils;
import com.evvetor.views.AutoResizeTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * didPost is the WallPostDelegate callback here, and it posts the dialog's text to the enemy
 * trainer's wall.
 */
public class ArenaResultsActivity extends BaseActivity implements WallPostDialog.WallPostDelegate {
    public static final String TAG = "ArenaResultsActivity";
    /**
     * Fully opaque bright green, used for the delta label when the rating change is positive.
     */
    public static final int ColorVictoryText = Color.argb(255, 50, 255, 50);
    public static final int ColorDefeatText = Color.WHITE;
    /**
     * Intent extra keys, read back in initWithBattleData.
     */
    public static final String ENEMY_TRAINER = "enemy_trainer";
    public static final String ENEMY_PET_IDS = "enemy_pet_ids";
    public static final String REPORT = "report";
    public static final String BACKGROUND_IMAGE = "background_image";
    public static final String BATTLE_DATA = "battle_data";
    Trainer enemyTrainer;
    /**
     * Starts with capacity 3 and is cleared and rebuilt on each initWithBattleData call.
     */
    List<Pet> enemyPets = new ArrayList<Pet>(3);
    /**
     * Holds the values behind money, rating change, enemy rating change and the win flag; casts in
     * this class expect "money" as Integer and "won" as Boolean.
     */
    HashMap<String, Object> report;
    /**
     * Filled only when the BACKGROUND_IMAGE extra is present.
     */
    HashMap<String, Object> battleData;

    ImageView battleBackgroundImage;
    ViewGroup infoView;
    ImageView ratingContainer;
    ViewGroup moneyContainer;
    ViewGroup petsLayout;

    AutoResizeTextView battledLabel;

    AutoResizeTextView ratingLabel;
    AutoResizeTextView deltaLabel;
    ImageView rankImage;

    AutoResizeTextView enemyTrainerName;
    AutoResizeTextView enemyRating;
    ImageView enemyRankImage;
    TrainerIcon enemyIcon;

    AutoResizeTextView moneyLabel;

    ImageButton wallPostButton;
    ImageButton profileButton;
    ImageButton doneButton;

    ViewGroup resultContainer;
    ImageView resultImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.arena_results);

        ratingLabel = (AutoResizeTextView) findViewById(R.id.ratingLabel);
        deltaLabel = (AutoResizeTextView) findViewById(R.id.deltaLabel);
        moneyLabel = (AutoResizeTextView) findViewById(R.id.moneyLabel);
        battledLabel = (AutoResizeTextView) findViewById(R.id.battledLabel);
        enemyTrainerName = (AutoResizeTextView) findViewById(R.id.enemyTrainerName);
        enemyRating = (AutoResizeTextView) findViewById(R.id.enemyRating);

        wallPostButton = (ImageButton) findViewById(R.id.wallPostButton);
        profileButton = (ImageButton) findViewById(R.id.profileButton);
        doneButton = (ImageButton) findViewById(R.id.doneButton);

        battleBackgroundImage = (ImageView) findViewById(R.id.battleBackgroundImage);
        resultImage = (ImageView) findViewById(R.id.resultImage);
        rankImage = (ImageView) findViewById(R.id.rankImage);
        enemyRankImage = (ImageView) findViewById(R.id.enemyRankImage);
        enemyIcon = (TrainerIcon) findViewById(R.id.enemyIcon);
        infoView = (ViewGroup) findViewById(R.id.infoView);
        moneyContainer = (ViewGroup) findViewById(R.id.moneyContainer);
        petsLayout = (ViewGroup)findViewById(R.id.petsLayout);
        resultContainer = (ViewGroup) findViewById(R.id.resultContainer);
        ratingContainer = (ImageView) findViewById(R.id.ratingContainer);

        // These views must be visible while the snapshot is taken so they are drawn into it.
        final View[] bgViews = new View[2];
        bgViews[0] = battledLabel;
        bgViews[1] = battleBackgroundImage;

        // These panels are hidden during the snapshot so they are left out of the bitmap, then
        // shown again.
        final View[] notBGView = new View[2];
        notBGView[0] = findViewById(R.id.noPaste);
        notBGView[1] = findViewById(R.id.noPaste2);

        final View bottomArea = findViewById(R.id.bottomArea);
        // Posting defers the work until after layout; before that, bottomArea has no measured
        // width and the snapshot would be empty.
        bottomArea.post(new Runnable() {
            public void run() {
                for(View v : bgViews) {
                    v.setVisibility(View.VISIBLE);
                    v.invalidate();
                }

                for(View v : notBGView) {
                    v.setVisibility(View.INVISIBLE);
                }

                // A zero width skips the snapshot and leaves the background image as it is.
                if(bottomArea.getWidth() > 0) {

                    Bitmap bg = ZUtils.getBitmapFromView(bottomArea);
                    for(int x = 0;x < bg.getWidth();x++) {
                        for(int y = 0;y < bg.getHeight();y++) {
                            // Clear the top alpha bit to make the snapshot semi-transparent
                            int pixel = bg.getPixel(x, y);
                            // Example: an opaque pixel 0xFF336699 becomes 0x7F336699, so alpha
                            // drops from 255 to 127; pixels whose alpha is already below 128 are
                            // unchanged.
                            bg.setPixel(x, y, pixel & 0x7fffffff);
                        }
                    }
                    battleBackgroundImage.setImageBitmap(ZUtils.getRoundedCornerBitmap(bg, 20, Color.WHITE));
                }

                for(View v : notBGView) {
                    v.setVisibility(View.VISIBLE);
                }

                // The label now exists only inside the snapshot bitmap, so the live view is hidden
                // to avoid drawing it twice.
                battledLabel.setVisibility(View.INVISIBLE);
                bottomArea.invalidate();
            }});

        setTypewriter(new View[] {battledLabel});
        setMarkerFelt(new View[] {ratingLabel, deltaLabel, moneyLabel, enemyTrainerName, enemyRating});

        // Hiding by animation rather than visibility keeps these views laid out with real sizes;
        // animateScoreAndRating relies on ratingContainer's width. Each later startAnimation
        // replaces this hiding animation.
        View[] viewsToHide = new View[8];
        viewsToHide[0] = resultImage;
        viewsToHide[1] = ratingLabel;
        viewsToHide[2] = rankImage;
        viewsToHide[3] = moneyContainer;
        viewsToHide[4] = deltaLabel;
        viewsToHide[5] = ratingContainer;
        viewsToHide[6] = findViewById(R.id.noPaste);
        viewsToHide[7] = findViewById(R.id.noPaste2);

        // Fades from 0.01 to 0 in 1 ms, and fill-after then holds the views at zero alpha.
        AlphaAnimation alpha = new AlphaAnimation(0.01f, 0);
        alpha.setDuration(1);
        alpha.setFillAfter(true);

        for(View viewToHide : viewsToHide) {
            viewToHide.startAnimation(alpha);
        }
    }

    /**
     * Precondition: initWithBattleData must run first, because enemyTrainer and report are null
     * until then.
     */
    protected void reloadData() {

        rankImage.setImageDrawable(GameService.getUserTrainer().getRatingRank(ArenaResultsActivity.this).getLargeImage(ArenaResultsActivity.this));
        enemyIcon.setImageDrawable(enemyTrainer.getTrainerIcon(ArenaResultsActivity.this).getImage(ArenaResultsActivity.this));

        // MONEY
        int moneyWon = (Integer)report.get("money");
        if(moneyWon > 0) {
            moneyLabel.setText(String.format("%d won", moneyWon));
        }

        // RATING
        float ratingChange = ((Number)report.get("rating_change")).floatValue();
        // The trainer's rating already includes this battle, so subtracting the change gives the
        // pre-battle value, truncated. Example: 1012.5 - 12.5 = 1000. animateInfoView later swaps
        // in the current rating.
        int oldRating = (int) (GameService.getUserTrainer().rating - ratingChange);
        ratingLabel.setText(String.valueOf(oldRating));

        // DELTA
        if(ratingChange > 0) {
            deltaLabel.setTextColor(ColorVictoryText);
            deltaLabel.setText(String.format("+%.2f", ratingChange));
        }
        else {
            deltaLabel.setTextColor(ColorDefeatText);
            deltaLabel.setText(String.format("%.2f", ratingChange));
        }

        // RESULT IMAGE
        boolean didWin = (Boolean)report.get("won");
        if(didWin) {
            resultImage.setImageDrawable(ZUtils.getDrawableByName(this, "battleresults_victorytext"));
            resultContainer.setBackgroundResource(R.drawable.battle_victory_gradient);
        } else {
            resultImage.setImageDrawable(ZUtils.getDrawableByName(this, "battleresults_defeattext"));
            resultContainer.setBackgroundResource(R.drawable.battle_defeat_gradient);
        }

        // ENEMY INFO
        int rating = (int) (enemyTrainer.rating + ((Number)report.get("enemy_rating_change")).floatValue());

        enemyTrainerName.setText(enemyTrainer.username);
        enemyRating.setText(String.valueOf(rating));
        enemyRankImage.setImageDrawable(enemyTrainer.getRatingRank(ArenaResultsActivity.this).getLargeImage(ArenaResultsActivity.this));

        // ENEMY PETS
        petsLayout.removeAllViews();
        for(Pet pet : enemyPets) {
            PracticePetView practicePetView = new PracticePetView(this);
            practicePetView.setPet(pet);
            practicePetView.petView.setFlipped(true);
            practicePetView.petView.animateBounce();
            practicePetView.setShowProfile(true);
            // Zero width with weight 1 splits the row evenly; three pets each get a third.
            practicePetView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            petsLayout.addView(practicePetView);
        }
    }

    /**
     * Reads every Intent extra; a missing ENEMY_PET_IDS list fails in the loop, and each id is
     * loaded with Model.load.
     */
    protected void initWithBattleData() {
        Intent intent = getIntent();
        enemyTrainer = (Trainer) intent.getSerializableExtra(ENEMY_TRAINER);
        ArrayList<Integer> enemyPetIds = intent.getIntegerArrayListExtra(ENEMY_PET_IDS);
        enemyPets.clear();
        for(Integer enemyPetId : enemyPetIds) {
            enemyPets.add(Model.load(Pet.class, enemyPetId.intValue()));
        }
        report = (HashMap<String, Object>) intent.getSerializableExtra(REPORT);
        String backgroundImageName = intent.getStringExtra(BACKGROUND_IMAGE);
        // The background drawable and battle data are taken only when a background name was
        // passed.
        if(backgroundImageName != null) {
            battleBackgroundImage.setImageDrawable(ZUtils.getDrawableByName(this, backgroundImageName));
            battleData = (HashMap<String, Object>) intent.getSerializableExtra(BATTLE_DATA);
        }
    }

    /**
     * Starts the animation chain; the win flag chooses the sound.
     */
    protected void animateBattleResults() {
        if((Boolean)report.get("won"))
            MKMediaPlayer.getInstance().playSound(this, "victory");
        else
            MKMediaPlayer.getInstance().playSound(this, "defeat");

        // Fades from 0 to 1 while scaling from 0.7 to 1 about the centre over 200 ms; fill-after
        // keeps the container shown afterwards.
        ZAnimationSet resultContainerAppear = new ZAnimationSet(false);
        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1);
        alpha.setDuration(200);
        ScaleAnimation scale = new ScaleAnimation(0.7f, 1, 0.7f, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(200);
        resultContainerAppear.addAnimation(alpha);
        resultContainerAppear.addAnimation(scale);
        resultContainerAppear.setFillAfter(true);
        resultContainerAppear.setAnimationListener(new ZAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                animateResultPopin();
            }
        });
        resultContainer.startAnimation(resultContainerAppear);
    }

    /**
     * On a win the image grows from 0.5 to 1.1 over 750 ms; on a loss it shrinks from 1.3 to 0.95
     * over 850 ms. Fill-after is off, so the image returns to normal size at the end.
     */
    protected void animateResultPopin() {
        ZAnimationSet resultPopin = new ZAnimationSet(false);
        resultPopin.setAnimationListener(new ZAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                animateScoreAndRating();
            }
        });
        if((Boolean)report.get("won")) {
            ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1.1F, 0.5f, 1.1F, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(750);
            scaleAnimation.setFillAfter(false);
            resultPopin.addAnimation(scaleAnimation);
        } else {
            ScaleAnimation scaleAnimation = new ScaleAnimation(1.3F, 0.95F, 1.3F, 0.95F, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(850);
            scaleAnimation.setFillAfter(false);
            resultPopin.addAnimation(scaleAnimation);
        }

        // Get the image ready
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.99f, 1);
        alphaAnimation.setDuration(1);
        alphaAnimation.setFillAfter(true);
        resultPopin.addAnimation(alphaAnimation);
        resultImage.startAnimation(resultPopin);
    }

    /**
     * The rating label and rank image slide in from a quarter of their own width to the left while
     * fading in over 500 ms. The same alpha instance also drives ratingContainer's set.
     */
    protected void animateScoreAndRating() {
        ZAnimationSet ratingFadeIn = new ZAnimationSet(false);
        ratingFadeIn.setAnimationListener(new ZAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                animateDelta();
            }
        });
        ZAnimationSet ratingImageFadeIn = new ZAnimationSet(false);
        ratingImageFadeIn.setFillAfter(true);
        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1);
        alpha.setDuration(500);
        alpha.setFillAfter(true);
        ratingFadeIn.addAnimation(alpha);
        ratingImageFadeIn.addAnimation(alpha);
        TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.25f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        translate.setDuration(500);
        ratingFadeIn.addAnimation(translate);

        int containerWidth = ratingContainer.getWidth();
        // Offsets are absolute pixels from the container's laid-out position. Example: width 200
        // and label right edge 150 give a slide from -200 to -50, held there by fill-after.
        TranslateAnimation transToText = new TranslateAnimation(Animation.ABSOLUTE, -containerWidth, Animation.ABSOLUTE, ratingLabel.getRight() - containerWidth, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        transToText.setDuration(500);
        transToText.setFillAfter(true);
        ratingImageFadeIn.addAnimation(transToText);

        ratingLabel.startAnimation(ratingFadeIn);
        ratingContainer.startAnimation(ratingImageFadeIn);
        rankImage.startAnimation(ratingFadeIn);
    }

    /**
     * Money slides and fades in only on a win. The delta fades in over 1 s and, with one reversed
     * repeat, fades back out over another 1 s while sliding in for 750 ms.
     */
    protected void animateDelta() {
        if((Boolean)report.get("won")) {
            ZAnimationSet moneySet = new ZAnimationSet(false);
            TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.25f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            translate.setDuration(500);
            moneySet.addAnimation(translate);
            AlphaAnimation alpha = new AlphaAnimation(0.0f, 1);
            alpha.setDuration(500);
            alpha.setFillAfter(true);
            moneySet.addAnimation(alpha);

            moneyContainer.startAnimation(moneySet);
        }

        ZAnimationSet deltaFadeOut = new ZAnimationSet(false);
        deltaFadeOut.setAnimationListener(new ZAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                animateInfoView();
                // The delta set has no fill-after, so without this the label would reappear at
                // full alpha once the fade-out ends.
                deltaLabel.setVisibility(View.INVISIBLE);
            }
        });
        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1);
        alpha.setDuration(1000);
        alpha.setRepeatMode(Animation.REVERSE);
        alpha.setRepeatCount(1);
        deltaFadeOut.addAnimation(alpha);
        TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.25f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        translate.setDuration(750);
        deltaFadeOut.addAnimation(translate);

        deltaLabel.startAnimation(deltaFadeOut);
    }

    /**
     * The rating label fades out over 300 ms, switches to the current post-battle rating, then
     * fades back in. Meanwhile both info panels rise into place.
     */
    protected void animateInfoView() {
        AlphaAnimation ratingFadeOut = new AlphaAnimation(1, 0);
        ratingFadeOut.setDuration(300);
        ratingFadeOut.setAnimationListener(new ZAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                ratingLabel.setText(String.valueOf((int) (GameService.getUserTrainer().rating)));
                // Posting starts the fade-in after the current animation callback has returned.
                ratingLabel.post(new Runnable() {
                    @Override
                    public void run() {
                        AlphaAnimation ratingFadeIn = new AlphaAnimation(0, 1);
                        ratingFadeIn.setDuration(300);
                        ratingLabel.startAnimation(ratingFadeIn);
                    }
                });
            }
        });
        ratingLabel.startAnimation(ratingFadeOut);

        ZAnimationSet infoViewShow = new ZAnimationSet(false);
        infoViewShow.setAnimationListener(new ZAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                animateBackground();
            }
        });
        AlphaAnimation alpha = new AlphaAnimation(0f, 1);
        alpha.setDuration(750);
        alpha.setFillAfter(true);
        infoViewShow.addAnimation(alpha);
        // Starts one full own height below the final position and rises into place over 750 ms
        // while fading in; both panels share this set.
        TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        translate.setDuration(750);
        infoViewShow.addAnimation(translate);

        findViewById(R.id.noPaste).startAnimation(infoViewShow);
        findViewById(R.id.noPaste2).startAnimation(infoViewShow);
    }

    protected void animateBackground() {
        AlphaAnimation alpha = new AlphaAnimation(0, 0.4f);
        alpha.setDuration(1000);
        alpha.setFillAfter(true);
    }

    @Override
    protected void onUserTrainerReady() throws RemoteException {
        super.onUserTrainerReady();

        initWithBattleData();
        reloadData();

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        profileButton.setOnClickListener(new TrainerSpecificActivity.ForwardListener(this, ProfileActivity.class, enemyTrainer.id));

        wallPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WallPostDialog dialog = new WallPostDialog();
                showPopup(dialog, "WallPostDialog");
            }
        });

        // Null is passed as the user info; the delegate only triggers popup processing.
        ZPopupNotifier.notify(new ZPopupNotifier.ZPopupNotifierDelegate() {
            @Override
            public void notify(Object userInfo) {
                processPopups();
            }
        }, null);
    }

    @Override
    protected void setBackgroundImage() {
        super.setBackgroundImage();
        // Replaces whatever the base class set with the battle-select background.
        getBackground().setImageResource(R.drawable.battleselect_bg);
    }

    @Override
    public void didPost(String text, final WallPostDialog dialog) {
        showLoading();
        try {
            gameInterface.postWallEntry(enemyTrainer.id, text, false, new UIGIResult(){
                @Override
                protected void successOnUiThread(Bundle object) {
                    dialog.dismiss();
                    hideLoading();
                    showAlert(String.format("Message posted on %s's wall!", enemyTrainer.username));
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            hideLoading();
        }
    }

    @Override
    protected void didFinishProcessingPopups() {
        super.didFinishProcessingPopups();
        animateBattleResults();
    }
}
