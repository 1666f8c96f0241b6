/*
 * Scales the view under targetString between a start size and an end size. configure reads both
 * sizes from animationData, and setupAnimations applies them around the configured pivot in one
 * set with this class as listener. Unlike the rotate and translate animations, this one does not
 * apply direction.
 */
package com.evvetor.monsterkingdom.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.evvetor.animation.ZAnimationSet;
import com.evvetor.monsterkingdom.BattleActivity;

import java.util.HashMap;
import java.util.List;

public class ZScaleAnimation extends BattleAnimation {
    public static final String TAG = "ZScaleAnimation";

    protected double fromX, fromY;
    protected double toX, toY;

    public ZScaleAnimation(BattleActivity activity, HashMap<String, Object> data, HashMap<String, View> targets) {
        super(activity, data, targets);
    }

    @Override
    protected void setupAnimations() {
        ZAnimationSet set = new ZAnimationSet(true);
        set.setAnimationListener(this);

        Animation scaleAnimation = new ScaleAnimation((float)fromX, (float)toX, (float)fromY, (float)toY,
                pivotSpaceX, pivotX, pivotSpaceY, pivotY);
        configureAnimation(scaleAnimation);

        set.addAnimation(scaleAnimation);

        animations.put(targetString, set);
    }

    @Override
    protected void configure() {
        super.configure();

        // from is either a list read by index as [x, y], each value possibly random, or a single
        // value used for both axes.
        if (animationData.get("from") instanceof List) {
            List<Object> fromData = (List)animationData.get("from");

            fromX = getPossiblyRandomDouble(fromData, 0);
            fromY = getPossiblyRandomDouble(fromData, 1);
        } else {
            fromX = fromY = getPossiblyRandomDouble(animationData, "from");
        }

        // Same rule for to; for example, from [1, 0.5] with to 2 scales X from 1 to 2 and Y from
        // 0.5 to 2.
        if (animationData.get("to") instanceof List) {
            List<Object> fromData = (List)animationData.get("to");

            toX = getPossiblyRandomDouble(fromData, 0);
            toY = getPossiblyRandomDouble(fromData, 1);
        } else {
            toX = toY = getPossiblyRandomDouble(animationData, "to");
        }
    }
}
