/*
 * On process start it creates the cookie sync manager, sets up the shared ad SDK instance, and
 * offers a helper that resets both the main and level-up tutorial tracks.
 */
package com.evvetor.monsterkingdom;

import android.app.Application;
import android.webkit.CookieSyncManager;

import me.lorlato.sdk.Kiip;

public class MonsterKingdomApplication extends Application {
    @Override
    public void onCreate() {
        CookieSyncManager.createInstance(this);
        super.onCreate();
        Kiip kiip = Kiip.init(this, "YOUR_KIIP_APP_KEY", "YOUR_KIIP_APP_SECRET");
        Kiip.setInstance(kiip);
    }
    
    protected void resetTutorial() {
    	TutorialTrack mainTrack = TutorialTrack.getTrack("main");
    	mainTrack.reset(this);
    	TutorialTrack levelUp = TutorialTrack.getTrack("level_up");
    	levelUp.reset(this);
    }
    
}
