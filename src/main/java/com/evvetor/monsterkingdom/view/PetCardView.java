/*
 * Card showing a pet's picture, level badge, name and total life, mana and attack. It is filled
 * through one of two setPet overloads. The two-argument form can also make a tap on the card open
 * the pet's profile popup.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Pet;

public class PetCardView extends FrameLayout {

    protected Pet pet;

    public PetCardView (Context context,
                        AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PetCardView (Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PetCardView (Context context) {
        super(context);
        init();
    }

    /**
     * Runs from each constructor and inflates the card's child views into this FrameLayout.
     */
    protected void init(){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.pet_card,this, true);
    }

    /**
     * Always installs the profile listener, then makes the picture non-clickable so taps fall
     * through to the card.
     */
    public void setPet(Pet pet){
        setPet(pet,true);

        PetView petView = (PetView)findViewById(R.id.petView);
        petView.setClickable(false);
        petView.setShowsLevelUp(true);
    }

    /**
     * When listener is false, no new click listener is installed and any earlier one stays in
     * place. The pet is final so the click handler can capture it.
     */
    public void setPet(final Pet pet, boolean listener){
        this.pet = pet;
        LevelBadgeView badgeView = (LevelBadgeView)findViewById(R.id.levelBadge);
        PetView petView = (PetView)findViewById(R.id.petView);
        TextView name = (TextView)findViewById(R.id.nameLabel);
        TextView life = (TextView)findViewById(R.id.lifeLabel);
        TextView mana = (TextView)findViewById(R.id.manaLabel);
        TextView attack = (TextView)findViewById(R.id.attackLabel);

        life.setTypeface(BaseActivity.typewriter);
        mana.setTypeface(BaseActivity.typewriter);
        attack.setTypeface(BaseActivity.typewriter);

        badgeView.setLevel(pet.level);
        petView.setPet(pet);
        name.setText(pet.name);
        // The labels show the total_ stat values, not the base attack, life and mana fields.
        life.setText(String.valueOf(pet.total_life));
        mana.setText(String.valueOf(pet.total_mana));
        attack.setText(String.valueOf(pet.total_attack));

        petView.invalidate();

        petView.setShowsLevelUp(true);

        if(listener) {
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is shown on whichever activity is current at tap time, not on this
                    // view's context.
                    BaseActivity base = BaseActivity.currentActivity;
                    PetProfileDialog dialog = new PetProfileDialog();
                    Bundle arguments = new Bundle();
                    // PetProfileDialog receives the pet under the literal key "pet".
                    arguments.putSerializable("pet", pet);
                    dialog.setArguments(arguments);
                    base.showPopup(dialog, "PetProfileDialog");
                }
            });
        }
    }
}
