/*
 * A status bar item that shows the user trainer's mushroom count, taken from the tokens field, and
 * opens MushroomshopActivity when tapped. init inflates the layout, attaches the click forwarding
 * and fills in the text once. update() reloads the count from GameService each time it is called
 * and leaves the text alone when no user trainer exists.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.evvetor.monsterkingdom.ForwardListener;
import com.evvetor.monsterkingdom.MushroomshopActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.util.ZUtils;

public class TrainerMushrooms extends StatusBarView {

    TextView mushrooms;

    public TrainerMushrooms(Context context) {
        super(context);
        init(context);
    }

    public TrainerMushrooms(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TrainerMushrooms(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected void init(Context context) {
        LayoutInflater trainerMushrooms = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        trainerMushrooms.inflate(R.layout.trainer_mushrooms, this);
        setOnClickListener(new ForwardListener(context, MushroomshopActivity.class));
        update();
    }

    @Override
    public void typeface(Typeface tf) {
        // The view is looked up again here because the mushrooms field is set only by an update
        // that found a trainer.
        mushrooms = (TextView) findViewById(R.id.trainerMushroomsText);
        mushrooms.setTypeface(tf);
    }

    @Override
    public void update() {
        Trainer trainer = GameService.getUserTrainer();

        if (trainer != null) {
            mushrooms = (TextView) findViewById(R.id.trainerMushroomsText);
            // The count comes from the trainer's tokens field and is turned into a decimal string
            // before ZUtils.commasForNumber formats it.
            mushrooms.setText(ZUtils.commasForNumber(String.valueOf(trainer.tokens)));
        }
    }
}
