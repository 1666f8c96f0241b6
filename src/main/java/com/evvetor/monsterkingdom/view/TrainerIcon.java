/*
 * An ImageView that shows the user trainer's avatar and opens IconPickerActivity when tapped. It
 * registers as an Observer of the user trainer and redraws the icon after each notification.
 * isAdded tracks that registration so resume and pause can each be called more than once, and
 * detaching from the window unregisters the view. The static setIcon also draws icons for other
 * views, such as TrainerCard.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evvetor.monsterkingdom.ForwardListener;
import com.evvetor.monsterkingdom.IconPickerActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.util.ZUtils;

import java.util.Observable;
import java.util.Observer;

public class TrainerIcon extends ImageView implements Observer {

    /**
     * True only while this view is registered with the user trainer; it keeps the observer from
     * being added twice.
     */
    boolean isAdded = false;

    public TrainerIcon(Context context) {
        super(context);
        init(context);
    }

    public TrainerIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TrainerIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Skipped in the layout editor preview, so the preview never touches GameService.
        if (!this.isInEditMode()) {
            setOnClickListener(new ForwardListener(context, IconPickerActivity.class));
            resume();
        }
    }

    public void setTrainer(Trainer trainer) {
        setIconId(trainer.icon_id);
    }

    public static void setIcon(ImageView iv, int id) {
        // Id 0 means no icon was chosen; any other id selects the drawable named "icon_" plus the
        // id, e.g. 7 loads icon_7.
        if (id == 0) {
            // no icon chosen, fall back to the first one
            iv.setImageResource(R.drawable.icon_1);
        } else {
            iv.setImageDrawable(ZUtils.getDrawableByName(iv.getContext(), "icon_" + id));
        }
    }

    public void setIconId(int id) {
        setIcon(this, id);
    }

    public final void resume() {
        if (!isAdded) {
            Trainer trainer = GameService.getUserTrainer();
            if (trainer != null) {
                // If no user trainer exists yet, nothing is registered, and a later resume call
                // can try again.
                trainer.addObserver(this);
                isAdded = true;
            }
        }
    }

    public final void pause() {
        if (isAdded) {
            Trainer trainer = GameService.getUserTrainer();
            if (trainer != null) {
                trainer.deleteObserver(this);
                isAdded = false;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        pause();
    }

    @Override
    public void update(Observable observable, Object data) {
        // post runs the refresh on the view's UI thread, whichever thread notified the observers;
        // the icon id comes from the current user trainer, not from the observable argument.
        post(new Runnable() {
            
            @Override
            public void run() {
                Trainer trainer = GameService.getUserTrainer();
                setIconId(trainer.icon_id);
            }
        });
    }
}
