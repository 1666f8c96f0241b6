/*
 * Plays a hit. Unless the move missed or was dodged, setupAnimations builds two things: an impact
 * image over the struck pet that fades in, grows and fades out, and a recoil-and-recover sequence
 * on the struck pet itself. isReversed picks the side throughout. When it is set, the player's own
 * pet is struck and RHIT_IMAGE and "my actual pet" are used; otherwise the enemy's pet is struck
 * with HIT_IMAGE and "their actual pet". Listeners go on the individual animations rather than on
 * the set, and wrappers forward to this class's callbacks while adding the sound and frame
 * changes.
 */
package com.evvetor.monsterkingdom.animations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evvetor.animation.ZAnimationListener;
import com.evvetor.animation.ZAnimationSet;
import com.evvetor.monsterkingdom.BattleActivity;
import com.evvetor.monsterkingdom.media.MKMediaPlayer;
import com.evvetor.monsterkingdom.view.PetView;
import com.evvetor.util.ZUtils;

import java.util.HashMap;

public class ZImpactAnimation extends BattleAnimation {
    public static final String TAG = "ZImpactAnimation";

    protected static final String HIT_IMAGE = "hit_image";
    protected static final String RHIT_IMAGE = "rhit_image";

    protected ImageView hitImage;

    public ZImpactAnimation(BattleActivity activity, HashMap<String, Object> data, HashMap<String, View> targets) {
        super(activity, data, targets);
    }

    protected void animateImpact() {
        BattleActivity.PlayerView targetPlayer;

        if (isReversed) {
            targetPlayer = playerView;
        } else {
            targetPlayer = enemyView;
        }

        // Display impact image over the target pet
        hitImage = new ImageView(activity);
        // Load hit image by effect type and element, falling back to the effect type's default
        hitImage.setImageDrawable(ZUtils.getDrawableByName(activity, String.format("battle_%s_%s", effectType, element)));
        // For example, effectType slash and element fire try battle_slash_fire first, then
        // battle_slash_default if that name gives no drawable.
        if (hitImage.getDrawable() == null)
            hitImage.setImageDrawable(ZUtils.getDrawableByName(activity, String.format("battle_%s_default", effectType)));

        // Wrap-content params centered in the pet layout keep the hit image over the middle of the
        // struck pet whatever the drawable's size.
        RelativeLayout.LayoutParams msgParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        hitImage.setLayoutParams(msgParams);
        hitImage.setVisibility(View.INVISIBLE);
        targetPlayer.petLayout.addView(hitImage);
        addedTargets.add(hitImage);

        // The same key is used in targets and animations, so the set built below is paired with
        // this view.
        if (isReversed) {
            targets.put(RHIT_IMAGE, hitImage);
        } else {
            targets.put(HIT_IMAGE, hitImage);
        }

        ZAnimationSet set = new ZAnimationSet(true);

        Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        // Only the fade-in takes the raw start offset, together with a fixed 20 ms duration, so
        // the image appears almost at once when the hit begins.
        fadeInAnimation.setStartOffset(animationStartOffset);
        fadeInAnimation.setDuration(20L);
        fadeInAnimation.setAnimationListener(this);
        set.addAnimation(fadeInAnimation);

        Animation scaleAnimation = new ScaleAnimation(0.5f, 1.5f, 0.5f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        configureAnimation(scaleAnimation);
        scaleAnimation.setAnimationListener(this);
        set.addAnimation(scaleAnimation);

        Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        configureAnimation(fadeOutAnimation);
        // This replaces any offset configureAnimation set, so fade-out begins after a span equal
        // to the scale's duration; a 400 scale means fade-out starts 400 into the set.
        fadeOutAnimation.setStartOffset(scaleAnimation.getDuration());
        fadeOutAnimation.setAnimationListener(this);
        set.addAnimation(fadeOutAnimation);

        if (isReversed) {
            animations.put(RHIT_IMAGE, set);
        } else {
            animations.put(HIT_IMAGE, set);
        }
    }


    protected void animateDamage() {
        ZAnimationSet set = new ZAnimationSet(true);
        BattleActivity.PlayerView targetPlayer;

        if (isReversed) {
            targetPlayer = playerView;
        } else {
            targetPlayer = enemyView;
        }

        final BattleActivity.PlayerView view = targetPlayer;

        // Same key that setupAnimations removes on a miss, chosen by the same isReversed test.
        String mainTarget = isReversed ? "my actual pet" : "their actual pet";

        // Targets this pet
        Animation recoil = recoil(targetPlayer.petView, direction, animationDuration);
        // The recoil starts together with the impact image's fade-in, since both use
        // animationStartOffset.
        recoil.setStartOffset(animationStartOffset);
        recoil.setAnimationListener(new ZAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ZImpactAnimation.this.onAnimationStart(animation);

                // The sound and the "dmg" frame wait a further animationStartOffset after the
                // recoil reports its start; the sound field only gates playback, and the name
                // played is read from animationData's "sound" entry.
                view.layout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (sound != null) {
                            MKMediaPlayer.getInstance().playSound(activity, (String)animationData.get("sound"));
                        }

                        view.petView.setFrameName("dmg");
                    }
                }, animationStartOffset);
            }
        });
        set.addAnimation(recoil);


        Animation recover = recover(targetPlayer.petView);
        // Recover runs right after the recoil ends and lasts longer by the recoil's length; a
        // recoil of 400 at offset 100 makes recover start at 500 and run its own duration plus
        // 400.
        recover.setDuration(recover.getDuration() + recoil.getDuration());
        recover.setStartOffset(recoil.getDuration() + recoil.getStartOffset());
        recover.setAnimationListener(new ZAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                ZImpactAnimation.this.onAnimationEnd(animation);

                // With stayDamaged set, the "dmg" frame stays on the pet after it recovers.
                if (!stayDamaged)
                    view.petView.setFrameName(PetView.NORMAL);
            }
        });
        set.addAnimation(recover);

        animations.put(mainTarget, set);
    }

    @Override
    protected void setupAnimations() {
        // Removes the entries under every key this class would fill, so nothing plays for the hit
        // image or the struck pet, then calls finished() without building any animation.
        if (missed || dodged) {
            animations.remove(HIT_IMAGE);
            animations.remove(RHIT_IMAGE);

            String mainTarget = isReversed ? "my actual pet" : "their actual pet";
            animations.remove(mainTarget);

            finished();
        } else {
            // Setup "Impact" Animation
            animateImpact();

            // Setup "Enemy Took Damage" Animation
            animateDamage();
        }
    }

    @Override
    protected void configure() {
        super.configure();

        // Set here because this class attaches its own listeners (this or forwarding wrappers) to
        // each animation instead of one listener on the set.
        skipDefaultListener = true;
    }

    @Override
    protected void presetDefaults() {
        super.presetDefaults();

        // 800/2 gives a default of 400, which is also passed directly to recoil.
        animationDuration = 800/2;
    }
}
