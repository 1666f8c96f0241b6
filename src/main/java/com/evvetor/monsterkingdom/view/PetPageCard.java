/*
 * Card used in pet lists such as PetGridView. It shows a pet's picture, name and level, with an
 * info button that opens the profile popup. The info listener is wired once in init and reads the
 * pet field when tapped, so it always shows the pet from the latest setPet call.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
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

public class PetPageCard extends FrameLayout {

    public static final String TAG = "PetPageCard";
    protected Pet pet;

    public PetPageCard (Context context,
                        AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PetPageCard (Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PetPageCard (Context context) {
        super(context);
        init();
    }

    protected void init(){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.pet_page_card,this, true);

        // The listener is attached during construction, before any pet is set; a tap before setPet
        // passes a null pet to the profile popup.
        ImageButton infoButton = findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {

                PetProfileDialog dialog = new PetProfileDialog();
                Bundle arguments = new Bundle();
                arguments.putSerializable("pet",pet);
                dialog.setArguments(arguments);

                // The popup goes to BaseActivity.currentActivity rather than this view's context.
                BaseActivity.currentActivity.showPopup(dialog,"PetProfileDialog");
            }
        });
    }

    /**
     * Only updates the views and the pet field; the info listener from init needs no rewiring.
     */
    public void setPet(Pet pet){
        this.pet = pet;

        PetView petView = (PetView)findViewById(R.id.petView);
        petView.setPet(pet);

        AutoResizeTextView petName = (AutoResizeTextView)findViewById(R.id.petName);
        petName.setText(pet.name);
        // A fixed size is set after the text; the value 30 is passed straight to
        // AutoResizeTextView.setTextSize.
        petName.setTextSize(30);

        LevelBadgeView levelBadge = (LevelBadgeView)findViewById(R.id.levelBadgeView);
        levelBadge.setLevel(pet.level);
    }
}
