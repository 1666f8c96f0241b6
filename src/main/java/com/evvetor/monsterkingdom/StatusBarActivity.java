/*
 * Base activity that fills the status bar once the user's trainer is available: onUserTrainerReady
 * runs fillStatusBar only when GameService has a trainer, and fillStatusBar collects five status
 * views by id, sets the shared marker typeface on each and refreshes it.
 */
package com.evvetor.monsterkingdom;

import android.os.RemoteException;

import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.view.StatusBarView;

public class StatusBarActivity extends BaseActivity {

    StatusBarView[] statusBarViews;

    protected void fillStatusBar() {
        statusBarViews = new StatusBarView[] {
                (StatusBarView) findViewById( R.id.trainerEnergy ),
                (StatusBarView) findViewById( R.id.trainerMoney ),
                (StatusBarView) findViewById( R.id.trainerMushrooms ),
                (StatusBarView) findViewById( R.id.trainerName ),
                (StatusBarView) findViewById( R.id.trainerRank )
        };

        // A layout that lacks one of the five ids gives null from findViewById, so that slot is
        // skipped and the others still update.
        for (final StatusBarView v: statusBarViews)
            if (v != null) { // it may not be
                v.typeface( markerFelt );
                v.update();
            }
    }

    @Override
    protected void onUserTrainerReady() throws RemoteException {
        super.onUserTrainerReady();

        if (GameService.getUserTrainer() != null)
            fillStatusBar();
    }

}
