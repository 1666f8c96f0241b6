/*
 * Builds a card showing a trainer's avatar, name, status line, XP-gain text and a row of cards for
 * the pets on that trainer's active team. The constructors only inflate the layout through init,
 * so the card stays empty until setTrainer fills it from a Trainer and returns the card for
 * chaining. Each pet card opens a pet profile popup when tapped while showPetProfile is true.
 * Tapping the name opens that trainer's profile.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.ProfileActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.TrainerSpecificActivity;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.views.AutoResizeTextView;

import java.util.ArrayList;
import java.util.List;

public class TrainerCard extends FrameLayout {

    public static final String TAG = "TrainerCard";

    /**
     * The trainer last passed to setTrainer; it is null until then.
     */
    protected Trainer trainer;
    /**
     * Cached in init; setTrainer looks up the same layout by id again into a local of the same
     * name.
     */
    protected ViewGroup petsLayout;
    protected float touchStartX = 0;

    /**
     * Read when a pet card is tapped, not when listeners are attached, so changing it also affects
     * cards already shown.
     */
    protected boolean showPetProfile = true;

    public TrainerCard(Context context) {
        super(context);
        init(context);
    }

    public TrainerCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TrainerCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The card is made non-clickable here, but setTrainer attaches a click listener afterwards,
     * and View.setOnClickListener sets clickable back to true.
     */
    public static PracticePetView makePetCard(Context context, Pet pet) {
        PracticePetView petCard = new PracticePetView(context);
        petCard.setPet(pet);
        petCard.setClickable(false);
        petCard.setBackgroundResource(R.drawable.pet_info_card_box);

        return petCard;
    }

    public TrainerCard setTrainer(Trainer trainer) {

        this.trainer = trainer;

        // clear previous pets
        LinearLayout petsLayout = (LinearLayout) findViewById(R.id.petsLayout);
        // Clearing first keeps repeated setTrainer calls from stacking up the pet cards of earlier
        // trainers.
        petsLayout.removeAllViews();

        // non-null pets of the active team
        List<Pet> activeTeamWithBlanks = trainer.getActiveTeam();
        // Only filled slots get a card, so a team of [A, null, B] shows two cards.
        List<Pet> pets = new ArrayList<Pet>();
        for (Pet pet : activeTeamWithBlanks) {
            if (pet != null) {
                pets.add(pet);
            }
        }

        // show pets
        if (pets.size() > 0) {
            // Zero width with weight 1 splits the row evenly, e.g. three pets each take a third;
            // this one params object is shared by every card in the loop.
            ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            ((LinearLayout.LayoutParams) lp).gravity = Gravity.CENTER;
            ((LinearLayout.LayoutParams) lp).leftMargin = 10;

            for (final Pet pet : pets) {
                PracticePetView petCard = makePetCard(getContext(), pet);
                petCard.setLayoutParams(lp);
                petCard.setFocusable(false);
                petCard.setLongClickable(false);

                petsLayout.addView(petCard);

                petCard.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (showPetProfile) {
                            PetProfileDialog dialog = new PetProfileDialog();
                            Bundle extras = new Bundle();
                            extras.putSerializable("pet", pet);
                            dialog.setArguments(extras);
                            // The pet is passed as a Serializable under the key "pet", and the
                            // popup goes to whichever activity BaseActivity.currentActivity holds
                            // at tap time.
                            BaseActivity.currentActivity.showPopup(dialog, "PetProfileDialog");
                        }
                    }
                });
            }
        }

        // show stats for trainer
        AutoResizeTextView playerName = (AutoResizeTextView) findViewById(R.id.textPlayerName);
        playerName.setText(trainer.username);
        AutoResizeTextView playerStatus = (AutoResizeTextView) findViewById(R.id.trainerStatus);
        playerStatus.setText(trainer.status_message);
        playerStatus.setTextColor(Color.WHITE);
        playerStatus.setTypeface(BaseActivity.typewriter);

        AutoResizeTextView xpGain = (AutoResizeTextView) findViewById(R.id.xpGain);
        xpGain.setText(trainer.xp_gain_string);

        // clicking the name opens the trainer's profile
        findViewById(R.id.textPlayerName).setOnClickListener(
                new TrainerSpecificActivity.ForwardListener(BaseActivity.currentActivity, ProfileActivity.class, trainer.id));

        // update avatar
        TrainerIcon.setIcon((ImageView) findViewById(R.id.trainerIcon), trainer.icon_id);

        // Returning the card allows chaining, e.g. new TrainerCard(ctx).setTrainer(t).
        return this;
    }

    public void init(Context context) {

        LayoutInflater trainerCard = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's children to the card, and every
        // findViewById in setTrainer depends on that having happened.
        trainerCard.inflate(R.layout.training_opponent, this);

        petsLayout = (LinearLayout) findViewById(R.id.petsLayout);

    }

}
