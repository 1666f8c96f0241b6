/*
 * Shows the user trainer's rating as a whole number next to the matching rank image, and a tap
 * opens a RankInfoDialog for that rank. init inflates the layout, caches the text view, attaches
 * the tap handler and fills in the display. update() reloads both the number and the image from
 * GameService.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.network.GameService;

public class TrainerRank extends StatusBarView {

    TextView name;

    public TrainerRank(final Context context) {
        super(context);
        init();
    }

    public TrainerRank(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TrainerRank(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        final Context context = getContext();
        LayoutInflater trainerRank = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        trainerRank.inflate(R.layout.trainer_rank, this);
        // The text view is cached before update runs, so typeface can use it even when no trainer
        // exists.
        name = (TextView) findViewById(R.id.trainerRankText);
        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When tapped, the view's context is cast to BaseActivity to show the popup, so
                // this view must be created with a BaseActivity context.
                RankInfoDialog dialog = new RankInfoDialog();
                Bundle extras = new Bundle();
                // The rank is worked out from the user trainer at tap time and passed as a
                // Serializable under "rank".
                extras.putSerializable("rank", GameService.getUserTrainer().getRatingRank(context));
                dialog.setArguments(extras);
                ((BaseActivity) context).showPopup(dialog, "RankInfoDialog");
            }
        });
        update();
    }

    @Override
    public void typeface(Typeface tf) {
        name.setTypeface(tf);
    }

    @Override
    public void update() {
        Trainer trainer = GameService.getUserTrainer();

        if (trainer != null) {
            // The rating is cast to int before display, so any fractional part is dropped, e.g.
            // 1523.8 shows as 1523.
            name.setText(String.valueOf((int) trainer.rating));
            ImageView rank = (ImageView) findViewById(R.id.rank);
            // The image comes from the rank worked out from the current rating, so the number and
            // the icon change together on each update.
            rank.setImageDrawable(trainer.getRatingRank(getContext()).getImage(getContext()));
        }
    }

}
