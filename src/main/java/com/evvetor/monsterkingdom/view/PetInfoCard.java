/*
 * Card showing a pet's level badge, name in white and picture, plus an info button that opens the
 * pet's profile popup. The child views are inflated when the card is constructed. setPet fills
 * them and returns the card so calls can be chained.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.views.AutoResizeTextView;

public class PetInfoCard extends FrameLayout {

    private Pet pet;

    public Pet getPet(){
        return pet;
    }

    /**
     * Must be called before the info button is useful, since the click listener is installed here;
     * calling it again replaces the listener with one for the new pet.
     */
    public PetInfoCard setPet(final Pet pet){

        this.pet = pet;
        LevelBadgeView levelBadge = (LevelBadgeView)findViewById(R.id.levelBadge);
        levelBadge.setLevel(pet.level);

        AutoResizeTextView petName = (AutoResizeTextView)findViewById(R.id.petName);
        petName.setText(pet.name);
        petName.setTextColor(Color.WHITE);

        PetView petImage = (PetView)findViewById(R.id.petImage);
        petImage.setPet(pet);

        petImage.setShowsLevelUp(true);

        ImageButton infoButton = (ImageButton)findViewById(R.id.infoButton);

        infoButton.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                PetProfileDialog dialog = new PetProfileDialog();
                Bundle arguments = new Bundle();
                arguments.putSerializable("pet",pet);
                dialog.setArguments(arguments);
                ((BaseActivity)getContext()).showPopup(dialog,"PetProfileDialog");

            }
        });

        invalidate();

        return this;
    }

    public PetInfoCard (Context context,
                        AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PetInfoCard (Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PetInfoCard (Context context) {
        super(context);
        init();
    }

    /**
     * Runs from every constructor so the children exist before setPet looks them up.
     */
    protected void init(){
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.pet_info_card,this, true);
    }
}
