/*
 * Card for one pet in a task. It inflates task_pet_card, and setPet passes the pet to the inner
 * PetView and lets the pet fill the level progress bar.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.views.RoundedProgressBar;

public class TaskPetCard extends FrameLayout {

    public TaskPetCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.task_pet_card, this, true);
    }

    /**
     * pet must not be null, because it is dereferenced to fill the progress bar.
     */
    public void setPet(Pet pet) {
        ((PetView) findViewById(R.id.petView)).setPet(pet);
        pet.setXpProgress((RoundedProgressBar) findViewById(R.id.levelProgress), null);
    }
}
