/*
 * Rotates the view under targetString. configure reads the from and to angles, either of which may
 * be random, and setupAnimations turns them into a RotateAnimation about the configured pivot
 * inside one set whose listener is this class.
 */
package com.evvetor.monsterkingdom.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.evvetor.animation.ZAnimationSet;
import com.evvetor.monsterkingdom.BattleActivity;

import java.util.HashMap;

public class ZRotateAnimation extends BattleAnimation {
    public static final String TAG = "ZRotateAnimation";

    protected double fromDegree;
    protected double toDegree;

    public ZRotateAnimation(BattleActivity activity, HashMap<String, Object> data, HashMap<String, View> targets) {
        super(activity, data, targets);
    }

    @Override
    protected void configure() {
        super.configure();

        fromDegree = getPossiblyRandomDouble(animationData, "from");
        toDegree = getPossiblyRandomDouble(animationData, "to");
    }

    @Override
    protected void setupAnimations() {
        ZAnimationSet set = new ZAnimationSet(true);
        set.setAnimationListener(this);

        // Multiplying both angles by direction mirrors the turn for the other side; from 0 to 90
        // becomes 0 to -90 when direction is -1.
        Animation rotateAnimation = new RotateAnimation((float)direction * (float)fromDegree, (float)direction * (float)toDegree,
                pivotSpaceX, pivotX, pivotSpaceY, pivotY);
        configureAnimation(rotateAnimation);

        set.addAnimation(rotateAnimation);

        animations.put(targetString, set);
    }
}
