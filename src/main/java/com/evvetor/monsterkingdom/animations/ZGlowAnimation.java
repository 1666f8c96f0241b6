/*
 * Makes a colored glow behind the player's pet. configure turns the red, green and blue entries of
 * animationData into an opaque tint filter. addTargets places a tinted copy of the pet image
 * behind the real one, and setupAnimations grows that copy to 130% around its center. The copy is
 * stored under GLOW_TARGET in both targets and animations, so the set and its view share one key.
 */
package com.evvetor.monsterkingdom.animations;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.evvetor.animation.ZAnimationSet;
import com.evvetor.monsterkingdom.BattleActivity;

import java.util.HashMap;

public class ZGlowAnimation extends BattleAnimation {
    public static final String TAG = "ZGlowAnimation";

    public static final String GLOW_TARGET = "glowTarget";

    protected int red;
    protected int green;
    protected int blue;
    protected int color;
    protected ColorFilter filter;
    protected ImageView clonedImage;

    public ZGlowAnimation(BattleActivity activity, HashMap<String, Object> data, HashMap<String, View> targets) {
        super(activity, data, targets);
    }

    @Override
    protected void configure() {
        super.configure();

        // Each channel is cast straight from the data map, so a missing or non-Integer entry
        // throws here instead of falling back to a default.
        red = (int)animationData.get("red");
        green = (int)animationData.get("green");
        blue = (int)animationData.get("blue");

        color = Color.argb(255, red, green, blue);
        // SRC_ATOP paints the color only where the image already has pixels and keeps the image's
        // own alpha, so the clone becomes a solid-colored silhouette of the pet.
        filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected void setupAnimations() {
        ZAnimationSet set = new ZAnimationSet(true);
        set.setAnimationListener(this);

        Animation scaleAnimation = new ScaleAnimation(1.0f,1.3f,1.0f,1.3f, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
        configureAnimation(scaleAnimation);

        set.addAnimation(scaleAnimation);

        animations.put(GLOW_TARGET, set);
    }

    @Override
    protected void presetDefaults() {
        super.presetDefaults();

        // 2400/2 gives a default duration of 1200.
        animationDuration = 2400/2;
    }

    @Override
    public void addTargets() {
        super.addTargets();

        clonedImage = new ImageView(activity);
        clonedImage.setImageDrawable(playerView.petView.petImage.getDrawable());
        clonedImage.setLayoutParams(playerView.petView.petImage.getLayoutParams());
        // Uses the filter built in configure; if filter were still null here, the clone would be
        // shown untinted.
        clonedImage.setColorFilter(filter);

        playerView.petView.addView(clonedImage, Integer.MIN_VALUE);
        // Moving the original image to the front of petView's children draws it over the clone, so
        // only the enlarged tinted edges show as the glow.
        playerView.petView.petImage.bringToFront();
        playerView.petView.requestLayout();

        targets.put(GLOW_TARGET, clonedImage);
        addedTargets.add(clonedImage);
    }
}
