/*
 * Shows the user trainer's username in the status bar and opens that trainer's profile when
 * tapped. init inflates the layout, attaches the profile link and fills in the name. update()
 * reloads the name from GameService and leaves it alone when no user trainer exists.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.ProfileActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.TrainerSpecificActivity;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.network.GameService;

public class TrainerName extends StatusBarView {

    TextView name;

    public TrainerName(Context context) {
        super(context);
        init();
    }

    public TrainerName(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TrainerName(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        LayoutInflater trainerName = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        trainerName.inflate(R.layout.trainer_name, this);

        Trainer trainer = GameService.getUserTrainer();

        // The profile link is attached only if a user trainer exists at construction; a later
        // update fills in the name but adds no listener, and the link keeps the id of the trainer
        // seen here.
        if (trainer != null) {
            // The listener is bound to BaseActivity.currentActivity as it was at construction, not
            // to this view's own context.
            setOnClickListener(new TrainerSpecificActivity.ForwardListener(BaseActivity.currentActivity,
                    ProfileActivity.class, trainer.id));
        }

        update();
    }

    @Override
    public void typeface(Typeface tf) {
        // The view is looked up again here because the name field is set only by an update that
        // found a trainer.
        name = (TextView) findViewById(R.id.trainerNameText);
        name.setTypeface(tf);
    }

    @Override
    public void update() {
        Trainer trainer = GameService.getUserTrainer();

        if (trainer != null) {
            name = (TextView) findViewById(R.id.trainerNameText);
            name.setText(trainer.username);
        }
    }
}
