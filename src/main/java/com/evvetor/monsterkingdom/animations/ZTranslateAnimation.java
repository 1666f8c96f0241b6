/*
 * Moves the view under targetString between two points loaded from animationData's from and to
 * entries, each point carrying its own coordinate types for x and y, inside one set with this
 * class as listener.
 */
package com.evvetor.monsterkingdom.animations;

import android.view.View;
import android.view.animation.TranslateAnimation;

import com.evvetor.animation.ZAnimationSet;
import com.evvetor.monsterkingdom.BattleActivity;

import java.util.HashMap;

public class ZTranslateAnimation extends BattleAnimation {
    public static final String TAG = "ZTranslateAnimation";

    public ZTranslateAnimation(BattleActivity activity, HashMap<String, Object> data, HashMap<String, View> targets) {
        super(activity, data, targets);
    }

    @Override
    protected void setupAnimations() {
        Point fromPoint = loadPoint(animationData, "from");
        Point toPoint = loadPoint(animationData, "to");

        ZAnimationSet set = new ZAnimationSet(true);
        set.setAnimationListener(this);

        // Only the x values are multiplied by direction, so the path mirrors horizontally but
        // keeps its heights; the arguments pair from-x with to-x, then from-y with to-y, as
        // TranslateAnimation expects.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                fromPoint.spaceX, direction * fromPoint.x,
                toPoint.spaceX, direction * toPoint.x,
                fromPoint.spaceY, fromPoint.y,
                toPoint.spaceY, toPoint.y);
        configureAnimation(translateAnimation);

        set.addAnimation(translateAnimation);

        animations.put(targetString, set);
    }
}
