/*
 * Shows one pet's image in a FrameLayout and keeps it in step with the Pet it observes. setPet,
 * attaching to a window and every Observable notification all lead to the private update(). That
 * method reloads the image for the current frame name, reapplies the horizontal mirror, and shows
 * or hides a pulsing level-up overlay. update() dereferences pet, so setPet must be called before
 * setFrameName or setShowsLevelUp. Clicks can open a profile popup, and animateBounce starts an
 * endless squash-and-tilt loop on the image.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.util.ZUtils;

import java.util.Observable;
import java.util.Observer;

public class PetView extends FrameLayout implements Observer {
    public static final String ATTACK = "atk";
    public static final String DAMAGED = "dmg";
    /**
     * The frame name for the plain image; null is passed to pet.getImage unchanged.
     */
    public static final String NORMAL = null;

    public static final String TAG = "PetView";
    public boolean showsLevelUp = false;
    private String frameName;
    /**
     * Whether the shown bitmap is currently mirrored; update() reapplies it after each image
     * reload.
     */
    private boolean flipped = false;

    // actual views
    public ImageView petImage = null;
    private ImageView levelUp = null;

    public Pet pet;

    public PetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PetView(Context context) {
        super(context);
        init();
    }

    public String getFrameName() {
        return frameName;
    }

    public void setFrameName(String frameName) {
        this.frameName = frameName;
        update();
    }

    public Pet getPet() {
        return pet;
    }

    public void setPet(Pet pet) {
        // Rejects null up front; the previous pet is then unregistered so this view listens to one
        // pet at a time.
        if (pet == null) throw new NullPointerException();
        if (this.pet != null) {
            this.pet.deleteObserver(this);
        }
        this.pet = pet;
        pet.addObserver(this);
        update();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pet != null) {
            // java.util.Observable ignores an observer it already holds, so re-adding here after
            // setPet does not register twice.
            pet.addObserver(this);
            update();
        }
    }

    @Override
    protected void onDetachedFromWindow () {
        super.onDetachedFromWindow();
        if (pet != null) {
            pet.deleteObserver(this);
        }
        // Cancels the endless pulse so it does not keep running after the view leaves the window.
        if (levelUp != null) {
            Animation animation = levelUp.getAnimation();
            if (animation != null) {
                animation.cancel();
            }
            levelUp.clearAnimation();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications may arrive on any thread, so the refresh is posted to run on the UI
        // thread, where views may be touched.
        post(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    public void setShowsProfile(boolean showsProfile) {
        if (showsProfile) {
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pet is read at click time, so a later setPet is reflected in the profile
                    // shown.
                    BaseActivity base = BaseActivity.currentActivity;
                    PetProfileDialog dialog = new PetProfileDialog();
                    Bundle arguments = new Bundle();
                    arguments.putSerializable("pet", pet);
                    dialog.setArguments(arguments);
                    base.showPopup(dialog, "PetProfileDialog");
                }
            });
        } else {
            this.setOnClickListener(null);
        }
    }

    private void update() {
        petImage.setImageDrawable(pet.getImage(getContext(), frameName));
        // The freshly set drawable has no mirror applied yet, so flipped is reset first to force a
        // mismatch. For example, with flipped true it becomes false, and setFlipped(true) sees
        // true != false and scales x by -1.
        if (flipped) {
            flipped = false;
            this.setFlipped(true);
        } else {
            this.setFlipped(false);
        }
        if (levelUp != null) {
            if (pet.needsReminder()) {
                levelUp.setVisibility(VISIBLE);
                // Fades from 0 to 1 over 800 ms and back again, forever, so one full pulse takes
                // 1600 ms; each update restarts the pulse.
                AlphaAnimation alpha = new AlphaAnimation(0, 1);
                alpha.setRepeatMode(Animation.REVERSE);
                alpha.setRepeatCount(Animation.INFINITE);
                alpha.setDuration(800);
                levelUp.startAnimation(alpha);
                levelUp.invalidate();
            } else {
                levelUp.clearAnimation();
                levelUp.setVisibility(INVISIBLE);
            }
        }
    }

    public boolean isShowsLevelUp() {
        return showsLevelUp;
    }

    public void setShowsLevelUp(boolean showsLevelUp) {
        this.showsLevelUp = showsLevelUp;
        if (showsLevelUp) {
            // Created lazily and added after petImage, so the FrameLayout draws it on top,
            // centered.
            if (levelUp == null) {
                levelUp = new ImageView(getContext());
                levelUp.setImageResource(R.drawable.icon_levelpending);
                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                levelUp.setLayoutParams(lp);
                levelUp.setVisibility(INVISIBLE);
                addView(levelUp);
            }
        } else {
            if (levelUp != null) {
                removeView(levelUp);
                levelUp = null;
            }
        }
        update();
    }

    private void init() {
        petImage = new ImageView(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        petImage.setLayoutParams(lp);
        petImage.setAdjustViewBounds(true);
        petImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(petImage);
    }

    public Animation bounce() {
    	long duration;
        ScaleAnimation scale;
    	AnimationSet bounce = new AnimationSet(true);
    	// Stage 1 stretches tall and narrow over 300 ms; other stages squash wide and short over
    	// 400 ms. The pivot is the horizontal center and the top edge (y 0.0), so the bottom edge
    	// is what moves.
    	if (pet.stage == 1) {
    		duration = 300;
            scale = new ScaleAnimation(1, .97f, 1, 1.03f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
    	} else {
    		duration = 400;
            scale = new ScaleAnimation(1, 1.03f, 1, .97f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
    	}
        scale.setRepeatCount(-1);
        scale.setDuration(duration);
        scale.setRepeatMode(Animation.REVERSE);
        bounce.addAnimation(scale);

        // Tilts up to 2.5 degrees about the center, with the same duration and reverse mode as the
        // scale, so both swing in step; -1 repeats without end.
        RotateAnimation rotate = new RotateAnimation(0, 2.5f,
        		Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setRepeatCount(-1);
        rotate.setDuration(duration);
        rotate.setRepeatMode(Animation.REVERSE);
        bounce.addAnimation(rotate);

        return bounce;
    }

	public boolean isFlipped() {
		return flipped;
	}

	public void setFlipped(boolean flipped) {
        // The cast requires a BitmapDrawable; with no drawable at all, only the flag is updated.
        BitmapDrawable image = (BitmapDrawable) petImage.getDrawable();
        if (image != null) {
            Bitmap oldbmp = image.getBitmap();
            Matrix matrix = new Matrix();
            // The mirror is applied only on a change of state; otherwise the identity matrix
            // yields a plain copy.
            if (flipped != this.flipped) {
                matrix.setScale(-1, 1);
            }
            Bitmap newbmp = Bitmap.createBitmap(oldbmp, 0, 0, oldbmp.getWidth(), oldbmp.getHeight(), matrix, false);
            newbmp.setDensity(ZUtils.density);
            petImage.setImageDrawable(new BitmapDrawable(newbmp));
        }
		this.flipped = flipped;
	}

    public void animateBounce() {
        Animation bounceAnimation = bounce();
        petImage.startAnimation(bounceAnimation);
    }

    @Override
    public String toString() {
        return String.format("PetView %s (%s, %b)", pet.name, frameName, flipped);
    }
}
