/*
 * Shows the user trainer's energy in a status bar item and alternates between two readouts:
 * current over total with a progress bar, and the gain expected at the next refill. A Handler
 * runnable ticks once a second, counts the seconds spent in the current state and calls
 * switchState after five; a tap switches at once. The timer, the click handler and update() all
 * share state and secondsShown. The timer starts in init, restarts on attach and stops on detach.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.views.AutoResizeTextView;
import com.evvetor.views.RoundedProgressBar;

public class TrainerEnergy extends StatusBarView {

    public static final String TAG = "TrainerEnergy";

    protected AutoResizeTextView energyText;
    protected TrainerEnergyState state;
    /**
     * Captured at construction and replaced only by update(), so the energy figures follow
     * whichever Trainer object was fetched last.
     */
    protected Trainer trainer = GameService.getUserTrainer();
    /**
     * The no-argument Handler binds to the constructing thread's Looper, normally the UI thread,
     * and the runnables then run on that thread.
     */
    protected Handler updateHandler = new Handler();
    protected int secondsShown = 0;
    /**
     * With one-second ticks, each state stays on screen for five ticks before switchState runs.
     */
    protected static final int secondsInEachState = 5;

    public TrainerEnergy(Context context) {
        super(context);
        init();
    }

    public TrainerEnergy(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TrainerEnergy(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected Runnable secondsShownUpdater = new Runnable() {

        @Override
        public void run() {
            // On the fifth tick the counter reaches secondsInEachState and the state flips; on
            // other ticks only the current text is refreshed, so the figures stay current.
            secondsShown += 1;

            if (secondsShown >= secondsInEachState) {
                switchState();
            } else {
                updateDisplay();
            }
            
            // The runnable reposts itself, so the loop keeps going until cancelCurrentTask removes
            // it.
            updateHandler.postDelayed(this, 1000);
        }
    };

    private void cancelCurrentTask() {
        // A null token removes every pending callback and message on this Handler, including the
        // updater chain.
        updateHandler.removeCallbacksAndMessages(null);
    }

    public void init() {

        LayoutInflater trainerEnergy = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        trainerEnergy.inflate(R.layout.trainer_energy, this);

        // store display elements
        energyText = (AutoResizeTextView) findViewById(R.id.trainerEnergyText);
        
        // round the progress bar
        RoundedProgressBar progressBar = (RoundedProgressBar) findViewById(R.id.roundedProgressBar1);
        progressBar.radiusFraction = Integer.MAX_VALUE;

        // show the right state of data
        showEnergy();

        // start timer
        updateHandler.postDelayed(secondsShownUpdater, 1000);

        // listeners
        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                switchState();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        RoundedProgressBar progressBar = (RoundedProgressBar) findViewById(R.id.roundedProgressBar1);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
        // The right margin is a third of the view's height, e.g. a 60-pixel-high bar gets a
        // 20-pixel margin.
        layoutParams.rightMargin = getHeight() / 3;
        progressBar.setLayoutParams(layoutParams);
    }

    protected void showEnergy() {
        state = TrainerEnergyState.ENERGY;

        int currentEnergy = currentEnergy();
        if (trainer != null) {
            RoundedProgressBar progressBar = (RoundedProgressBar) findViewById(R.id.roundedProgressBar1);
            // The fill fraction is current over total as a float, e.g. 40 of 100 gives 0.4; the
            // float cast keeps integer division from rounding it down to 0.
            progressBar.setPercentage(currentEnergy / (float) trainer.total_energy);
            energyText.setText(String.format("%d / %d  energy", currentEnergy, trainer.total_energy));
            energyText.resetShadow();
        }
    }

    protected void showTime() {
        state = TrainerEnergyState.TIME;

        if (trainer != null) {
            // The gain shown is capped by the room left, e.g. a rate of 5 with a total of 100 and
            // current energy of 98 shows +2.
            int energyGain = Math.min(trainer.energy_rate, trainer.total_energy - currentEnergy());
            energyText.setText(String.format("+%d in %s", energyGain, trainer.nextEnergyString()));
            energyText.resetShadow();
        }
    }

    protected void switchState() {
        secondsShown = 0;

        if (trainer != null) {

            // From ENERGY the state moves to TIME only while energy is below total; at full energy
            // it stays on ENERGY, and the reset counter makes it check again five seconds later.
            if (state == TrainerEnergyState.ENERGY && currentEnergy() < trainer.total_energy) {
                state = TrainerEnergyState.TIME;
            } else if (state == TrainerEnergyState.TIME) {
                state = TrainerEnergyState.ENERGY;
            }
        }

        updateDisplay();
    }

    protected void updateDisplay() {
        if (state == TrainerEnergyState.ENERGY) {
            showEnergy();
        } else if (state == TrainerEnergyState.TIME) {
            showTime();
        }
    }

    @Override
    public void typeface(Typeface tf) {
        energyText.setTypeface(tf);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Cancelling first stops the chain started in init from running alongside the new one,
        // which would double the tick rate.
        cancelCurrentTask();
        updateHandler.postDelayed(secondsShownUpdater, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        cancelCurrentTask();

    }

    @Override
    public void update() {
        // Fetches the user trainer again; if there is none, the state and the display are left as
        // they were.
        trainer = GameService.getUserTrainer();

        if (trainer != null) {
            state = TrainerEnergyState.ENERGY;
            secondsShown = 0;
            updateDisplay();
        }
    }
    
    private int currentEnergy() {
        if (trainer != null) {
            return trainer.currentEnergy();
        } else {
            return 0;
        }
    }

    protected enum TrainerEnergyState {
        TIME,
        ENERGY,
    }
}
