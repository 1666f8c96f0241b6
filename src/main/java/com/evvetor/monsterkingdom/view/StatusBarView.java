/*
 * Base for status bars that follow the user trainer. While the view is attached to a window, it is
 * registered as an Observer of GameService's user trainer. Each notification is posted to the UI
 * thread, where the subclass's update() refreshes the bar. Subclasses supply update and typeface.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.evvetor.monsterkingdom.network.GameService;

import java.util.Observable;
import java.util.Observer;

public abstract class StatusBarView extends FrameLayout implements Observer {

    public StatusBarView(Context context) {
        super(context);
    }

    public StatusBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatusBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract void typeface(Typeface tf);

    public abstract void update();

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is skipped when there is no user trainer yet. A bar attached before then
        // stays unregistered until it is detached and attached again.
        if (GameService.getUserTrainer() != null) GameService.getUserTrainer().addObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (GameService.getUserTrainer() != null) GameService.getUserTrainer().deleteObserver(this);
    }

    // the user trainer changed (on the service's thread): show it
    @Override
    public void update(Observable trainer, Object data) {
        post(new Runnable() {
            public void run() {
                update();
            }
        });
    }
}
