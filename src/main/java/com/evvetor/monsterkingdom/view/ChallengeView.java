/*
 * Inflates the challenge_view layout and fills it from one Challenge: a difficulty pane and badge,
 * the name, the trainer's progress and completion count, and a reward image. Progress and
 * completions come from the TrainerZone found by the challenge id. A challenge with a prerequisite
 * zone goes through setLocked, which records the lock state in the public locked field. When
 * locked, setLocked covers the card with a dimmed overlay that shows a lock icon and the name of
 * the challenge to finish first.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Breed;
import com.evvetor.monsterkingdom.models.Challenge;
import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.TrainerZone;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.util.ZUtils;
import com.evvetor.views.AutoResizeTextView;

public class ChallengeView extends RelativeLayout {
    public boolean locked = false;

    public ChallengeView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.challenge_view, this);
    }
    public ChallengeView withChallengeAndTrainerZone(Challenge challenge) {
        // The zone is looked up by the challenge's own id. When no TrainerZone exists, progress
        // and completion_count keep their zero defaults below.
        TrainerZone trainerZone = TrainerZone.getByZoneId(challenge.id);

        ImageView background = (ImageView)findViewById(R.id.background);
        ImageView badge = (ImageView)findViewById(R.id.difficulty);
        AutoResizeTextView name = (AutoResizeTextView)findViewById(R.id.challengeName);

        // Drawable names are built by appending the difficulty number, so difficulty 2 loads
        // "challenge_difficultypane2" and "challenge_difficultybadge2".
        background.setImageDrawable(ZUtils.getDrawableByName(getContext(), "challenge_difficultypane" + challenge.difficulty));
        badge.setImageDrawable(ZUtils.getDrawableByName(getContext(), "challenge_difficultybadge" + challenge.difficulty));
        name.setText(challenge.name);

        double progress = 0;
        int completion_count = 0;

        if (trainerZone != null) {
            progress = trainerZone.progress;
            completion_count = trainerZone.completion_count;
        }

        // Only challenges with a positive required_zone_id reach setLocked. All others keep locked
        // at its initial false.
        if (challenge.required_zone_id > 0) {
            Challenge requiredChallenge = Model.find(getContext(), Challenge.class, challenge.required_zone_id);
            setLocked(challenge.isLocked(GameService.getUserTrainer()), requiredChallenge);
        }

        AutoResizeTextView percent = (AutoResizeTextView)findViewById(R.id.challengeProgressPercentage);
        AutoResizeTextView completeCount = (AutoResizeTextView)findViewById(R.id.challengeCompletionText);
        // Progress is a fraction that is scaled to a whole percent, so 0.456 becomes
        // Math.round(45.6) = 46 and shows as "46%".
        percent.setText(Math.round(100 * progress) + "%");
        completeCount.setText("Challenge Completions: " + completion_count);

        ImageView reward = (ImageView)findViewById(R.id.challengeReward);
        // After at least one completion the item reward "item_<complete_item_id>" is shown. Before
        // that, the pet reward is shown instead.
        if (completion_count > 0) {
            reward.setImageDrawable(ZUtils.getDrawableByName(getContext(), "item_" + challenge.complete_item_id));
        } else {
            // Breeds are matched by name, not id. The loop does not stop at a match, so the last
            // matching breed decides the image. With no match, the image from the layout stays.
            for (Breed breed : Model.allContent(getContext(), Breed.class)) {
                if (breed.name.equals(challenge.complete_pet_breed)) {
                    reward.setImageDrawable(ZUtils.getDrawableByName(getContext(), "pet_" + breed.id + "_1"));
                }
            }

        }

        return this;
    }

    /**
     * A false argument only stores the flag and adds nothing. A true argument also needs a
     * non-null requiredChallenge, because its name is read for the message.
     */
    protected void setLocked(boolean locked, Challenge requiredChallenge) {
        this.locked = locked;
        if (locked) {
            RelativeLayout frame = (RelativeLayout)findViewById(R.id.relativeLayout1);
            LinearLayout overlay = new LinearLayout(getContext());

            overlay.setPadding(10, 10, 10, 10);
            overlay.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            overlay.setLayoutParams(rllp);
            // 0x7F000000 is black at about half alpha, which dims the card beneath while leaving
            // it visible.
            overlay.setBackgroundColor(0x7F000000);

            ImageView img = new ImageView(getContext());
            img.setImageResource(R.drawable.lock);
            // Paints the lock icon white while keeping its alpha
            ColorMatrix cm = new ColorMatrix(new float[] {
                    0,0,0,0,255,
                    0,0,0,0,255,
                    0,0,0,0,255,
                    0,0,0,1,0,
            });

            img.setColorFilter(new ColorMatrixColorFilter(cm));
            // The height is zero with a weight, so the lock (weight 2) and the text (weight 1)
            // split the overlay two thirds to one third.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            llp.weight = 2;
            img.setLayoutParams(llp);

            overlay.addView(img);

            AutoResizeTextView text = new AutoResizeTextView(getContext());
            text.setText(String.format("Complete %s first.", requiredChallenge.name));
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER);
            llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            llp.weight = 1;
            text.setLayoutParams(llp);

            overlay.addView(text);

            // The overlay is added last inside relativeLayout1, so it draws above the card's
            // existing children.
            frame.addView(overlay);
        }
    }

}
