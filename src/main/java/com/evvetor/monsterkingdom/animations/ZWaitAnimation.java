/*
 * Runs an animation that changes nothing visible, timed through configureAnimation with this class
 * as the set's listener. It is always stored under "my actual pet", whatever targetString or
 * isReversed hold.
 */
package com.evvetor.monsterkingdom.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.evvetor.animation.ZAnimationSet;
import com.evvetor.monsterkingdom.BattleActivity;

import java.util.HashMap;

public class ZWaitAnimation extends BattleAnimation {
    public static final String TAG = "ZWaitAnimation";

    public ZWaitAnimation(BattleActivity activity, HashMap<String, Object> data, HashMap<String, View> targets) {
        super(activity, data, targets);
    }

    @Override
    protected void setupAnimations() {
        ZAnimationSet set = new ZAnimationSet(true);
        set.setAnimationListener(this);

        // Scaling from 1.0 to 1.0 on both axes leaves the view unchanged, so only the animation's
        // timing and callbacks have any effect.
        Animation defaultAnimation = new ScaleAnimation(1.0f,1.0f,1.0f,1.0f, pivotSpaceX, pivotX, pivotSpaceY, pivotY);
        configureAnimation(defaultAnimation);

        set.addAnimation(defaultAnimation);

        animations.put("my actual pet", set);
    }
}
