/*
 * Slides a projectile from the player's side toward the enemy pet. projectile measures the
 * horizontal screen distance between the two pet views and builds a TranslateAnimation from it.
 * setupAnimations wraps that in one set stored under targetString. The path always runs from
 * playerView to enemyView, and direction changes only the side it starts from.
 */
package com.evvetor.monsterkingdom.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.evvetor.animation.ZAnimationSet;
import com.evvetor.monsterkingdom.BattleActivity;
import com.evvetor.monsterkingdom.view.PetView;

import java.util.HashMap;

public class ZProjectileAnimation extends BattleAnimation {
    public static final String TAG = "ZProjectileAnimation";

    public ZProjectileAnimation(BattleActivity activity, HashMap<String, Object> data, HashMap<String, View> targets) {
        super(activity, data, targets);
    }

    public Animation projectile(PetView source, View target) {
        int x1;

        int[] enemy_pos = new int[2];
        int[] my_pos = new int[2];
        target.getLocationOnScreen(enemy_pos);
        source.getLocationOnScreen(my_pos);

        // Example: a target at screen x 900 and a source at 100 give x1 = 800 pixels.
        x1 = enemy_pos[0] - my_pos[0];

        // Starts at half the parent's width, signed by direction, and ends at the absolute offset
        // x1; y stays at 10% of the parent's height at both ends, so the motion is purely
        // horizontal.
        TranslateAnimation leftright = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, direction * 0.5f, Animation.ABSOLUTE, x1, Animation.RELATIVE_TO_PARENT, 0.1f, Animation.RELATIVE_TO_PARENT, 0.1f);
        return leftright;
    }

    @Override
    protected void setupAnimations() {
        ZAnimationSet set = new ZAnimationSet(true);
        set.setAnimationListener(this);

        Animation projectile = projectile(playerView.petView, enemyView.petView);
        configureAnimation(projectile);

        set.addAnimation(projectile);

        animations.put(targetString, set);
    }
}
