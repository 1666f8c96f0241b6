/*
 * Plays a monster's evolution in a dialog that is built from fragment arguments holding the pet
 * and two optional messages. The images for the previous stage and the current stage are both
 * shown as black silhouettes, with the new one hidden. An overlay image fades out, then the two
 * images scale in opposite directions over and over, each pass shorter than the last. On the final
 * step the filters are cleared, the text changes to the post-evolution message and star particles
 * play. The level-up button closes this dialog and opens the pet's profile.
 */
package com.evvetor.monsterkingdom.view;

import android.content.DialogInterface;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvetor.animation.ZAnimationListener;
import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.media.MKMediaPlayer;
import com.evvetor.monsterkingdom.models.Pet;

public class EvolutionDialog extends PinWheelDialog {
    public static final String TAG = "EvolutionDialog";
    public static final String PRE_EVOLUTION_MESSAGE = "preEvolutionMessage";
    public static final String POST_EVOLUTION_MESSAGE = "postEvolutionMessage";
    public static final String PET = "pet";
    protected Pet pet;
    protected String preEvolutionMessage;
    protected String postEvolutionMessage;

    public EvolutionDialog() {
        displayImmediately = false;
    }

    public void setPet(Pet pet) {
        this.pet = pet;
    }

    /**
     * The base class's hook is overridden with an empty body, so it adds nothing here. The
     * level-up button is what dismisses this dialog.
     */
    @Override
    protected void addCloseButton() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.evolution, container, false);
        ImageButton levelUpButton = (ImageButton) view.findViewById(R.id.levelUpButton);
        levelUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then opens the profile for the same Pet object, passing it with
                // a useProcessor flag as arguments.
                dismiss();
                PetProfileDialog dlg = new PetProfileDialog();
                Bundle args = new Bundle();
                args.putSerializable("pet", pet);
                args.putSerializable("useProcessor", true);
                dlg.setArguments(args);
                ((BaseActivity)getActivity()).showPopup(dlg, "PetProfileDialog");
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments must be present and must carry a Pet under PET, or the stage arithmetic
        // below throws.
        Bundle args = getArguments();
        pet = (Pet) args.getSerializable(PET);
        preEvolutionMessage = args.getString(PRE_EVOLUTION_MESSAGE);
        postEvolutionMessage = args.getString(POST_EVOLUTION_MESSAGE);
        spinWheel();
        View view = getView();

        TextView textLabel = (TextView) view.findViewById(R.id.textLabel);
        if(preEvolutionMessage != null) {
            textLabel.setText(preEvolutionMessage);
        } else {
            textLabel.setText("Your monster is evolving!");
        }
        final ImageView before = (ImageView) view.findViewById(R.id.before);
        final ImageView after = (ImageView) view.findViewById(R.id.after);
        // Steps the shared pet back one stage to draw the "before" image, then forward again for
        // the "after" image. Stage 3 draws stages 2 and 3 and stays 3. Stage 1 draws stages 1 and
        // 2 and is left at 2, because the lower bound stops it going back to 0.
        pet.stage = Math.max(1, pet.stage-1);
        before.setImageDrawable(pet.getImage(getActivity(), null));
        pet.stage++;
        after.setImageDrawable(pet.getImage(getActivity(), null));

        // Multiplying every colour channel by zero and adding zero turns each drawable black while
        // keeping its alpha, which gives a silhouette.
        LightingColorFilter filter = new LightingColorFilter(0x000000, 0x000000);
        before.getDrawable().setColorFilter(filter);
        after.getDrawable().setColorFilter(filter);
        // The new form stays hidden until the fade below ends.
        after.setVisibility(View.INVISIBLE);

        final ImageView before_fade = (ImageView) view.findViewById(R.id.before_fade);
        // A one-second fade of the overlay drives the rest of the sequence: when it ends, the new
        // image appears and both images start bouncing in scale.
        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(1000L);
        fade.setAnimationListener(new ZAnimationListener() {
            @Override
            public void onAnimationEnd(Animation a) {
                after.setVisibility(View.VISIBLE);
                before_fade.setVisibility(View.INVISIBLE);
                MKMediaPlayer.getInstance().playSound(EvolutionDialog.this.getActivity(), R.raw.evolution);
                // Both chains start together with the same durations, so they stay in step. The
                // old image starts shrinking while the new one starts growing.
                inAndOut(before, 600L, 1f, 0f);
                inAndOut(after, 600L, 0f, 1f);
            }
        });
        before_fade.setAnimation(fade);
    }

    /**
     * Each pass scales from `from` to `to` around the centre, then calls itself with the ends
     * swapped and the duration cut to 5/6 using integer division. Starting at 600 ms the durations
     * are 500, 416, 346, 288, 240, 200, 166, 138, 115, 95, 79, 65, 54 and 45, and then 37, which
     * fails the 40 ms test. That makes fifteen animated passes, an odd count, so the last pass
     * runs the same way as the first.
     */
    public void inAndOut(final ImageView toAnimate, final long duration,
                            final float from, final float to) {
        if(duration > 40L) {
            ScaleAnimation zoom = new ScaleAnimation(
                from, to,
                from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            zoom.setDuration(duration);
            // The last scale is kept after each pass ends, so the image does not snap back between
            // passes.
            zoom.setFillAfter(true);
            zoom.setAnimationListener(new ZAnimationListener() {
                @Override
                public void onAnimationEnd(Animation a) {
                    inAndOut(toAnimate, 5L * duration / 6L, to, from);
                }
            });
            toAnimate.setAnimation(zoom);
        } else {
            // This is the final step. It runs once for each image passed to inAndOut, and each run
            // removes that image's silhouette filter, sets the closing text and starts the
            // particles.
            toAnimate.getDrawable().setColorFilter(null);
            TextView textLabel = (TextView) getView().findViewById(R.id.textLabel);
            if(postEvolutionMessage != null) {
                textLabel.setText(postEvolutionMessage);
            } else {
                textLabel.setText("Your monster has evolved!");
            }
            particles(R.drawable.evolutionstar);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ImageView before = (ImageView) getView().findViewById(R.id.before);
        ImageView after = (ImageView) getView().findViewById(R.id.after);
        // Clears both silhouette filters before the base dismissal, so the drawables are not left
        // black if the dialog closes mid-sequence.
        before.getDrawable().setColorFilter(null);
        after.getDrawable().setColorFilter(null);
        super.onDismiss(dialog);
    }
}
