package com.evvetor.monsterkingdom.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvetor.animation.ZAnimationListener;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.AbilityPet;
import com.evvetor.views.AutoResizeTextView;
import com.evvetor.views.RoundedRelativeLayout;

/**
 * A slider the player drags upward by maxDrag to use an ability. Subclasses supply the effect
 * through onUse and the press reaction through onTap.
 */
public class AbilitySlider extends FrameLayout {
	ImageView icon; //The ability's icon
	AbilityPet ability; //The ability
	ImageView tab; //The "tab" that sticks down at the bottom, indicating you should press this button,
					//plus the popping out icon otherwise.
	ImageView bigArrow = null; //Arrow over the ability slider indicating to hit it right now

	AbilityView abilityView = null; //If we're showing big ability details.
	RoundedRelativeLayout reminder = null; //The little "slide to use" thing

	private boolean usable = true; //If we can actually use the ability or it's not ready yet
	private float maxDrag; //How far we have to slide this thing to use it
	private float start_y; //Where we started dragging it from
	private int startBottomPadding; //How far from the bottom we are by default.

	private boolean showTip = false; //If we've been requested to show the big ability info + slide to use upon selection.
	private boolean poppedOut = false; //If we've been popped out recently but are not in hiding

	protected void onUse() {
		//By default, this method does nothing. This is where abilities actually get used.
		//It must be overridden elsewhere to do anything.
    }

    protected void onTap() {
        //By default, this method does nothing. It gets called when the slider is pressed.
	    //It must be overridden elsewhere to do anything.
    }

	
	public AbilitySlider(Context context) {
		super(context);
		LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		inf.inflate(R.layout.battle_ability_slider, this);
		setClipChildren(false);
		// Taken right after inflation, this is the resting offset that a short release and popIn
		// restore.
		startBottomPadding = getPaddingBottom();

		tab = (ImageView)findViewById(R.id.abilityTab);
	}
	
	/**
	 * Sets icon, ability, usable and maxDrag, which touch handling and select rely on, so call
	 * this before showing the slider. Returns this for chaining.
	 */
	public AbilitySlider withStuff(AbilityPet abPet, Typeface font, boolean enabled) {
		AutoResizeTextView txt = (AutoResizeTextView)findViewById(R.id.abilityName);
		txt.setText(abPet.getAbility(getContext()).name);
		AutoResizeTextView txt2 = (AutoResizeTextView)findViewById(R.id.manacost);
		int mana = abPet.getManaCost(getContext());
		ImageView mb = (ImageView)findViewById(R.id.manaBubble);
		// A cost of zero or less hides both the number and the bubble. INVISIBLE keeps their space
		// in the layout.
		if(mana > 0) {
			txt2.setText(String.valueOf(abPet.getManaCost(getContext())));
			
			if(!enabled) {
				//Ugly way to flip two colors - can be improved.
				ColorMatrix cm = new ColorMatrix(new float[]{0, 0, 1, 0, 0,
                                                        1, 0, 0, 0, 0,
                                                        1, 0, 0, 0, 0,
                                                        0, 0, 0, 1, 0});
				// The matrix takes red from blue and takes green and blue from red, so a pure blue
				// bubble (0,0,255) turns red (255,0,0). Alpha is kept.
				Drawable d = mb.getDrawable();
				// mutate() gives this drawable its own state, so the filter doesn't tint other
				// views that load the same resource.
				d = d.mutate();
				d.setColorFilter(new ColorMatrixColorFilter(cm));
				mb.setImageDrawable(d);
			}
		}
		else {
			//We're free! Make the mana invisible
			txt2.setVisibility(View.INVISIBLE);
			mb.setVisibility(View.INVISIBLE);
		}
		
		txt2.setTypeface(font);

		
		//If we're not enabled, make the ability slider image look all gray.
		icon = (ImageView)findViewById(R.id.abilityIcon);
		icon.setImageDrawable(abPet.getAbility(getContext()).image(getContext()));
		if(!enabled) {
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			Drawable d = icon.getDrawable();
			d = d.mutate();
			d.setColorFilter(new ColorMatrixColorFilter(cm));
			icon.setImageDrawable(d);
		}
		ability = abPet;
		usable = enabled;
		
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// A fifth of the screen height, using integer division. For example, 1920 px gives 384 px.
		maxDrag = display.getHeight()/5;
		
		return this;
	}
	
	/**
	 * This starts the tab's own 200 ms move at once (300L*2/3). It returns a 300 ms move for the
	 * caller to start on the slider. Both lift 20 px and hold there.
	 */
	private Animation downAnim() {
		float dur = 300;
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.ABSOLUTE, -20f);
		anim.setDuration((long)dur*2/3);
		anim.setFillAfter(true);
		tab.startAnimation(anim);

		anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.ABSOLUTE, -20f);
		anim.setDuration((long)dur);
		anim.setFillAfter(true);
		return anim;
	}
	
	/**
	 * Mirror of downAnim: it moves the tab and returns the slider move back to zero offset.
	 */
	private Animation upAnim() {
		float dur = 300;
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
		Animation.RELATIVE_TO_SELF, 0f,
		Animation.RELATIVE_TO_SELF, 0f,
		Animation.ABSOLUTE, 0f);
		anim.setDuration((long)dur*2/3);
		anim.setFillAfter(true);
		tab.startAnimation(anim);
		
		anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.ABSOLUTE, 0f);
		anim.setDuration((long)dur);
		anim.setFillAfter(true);
		return anim;
	}
	
	/**
	 * The parent must be a LinearLayout, since the params are cast to LinearLayout.LayoutParams.
	 */
	public void setOffset(int newPos) {
		LinearLayout.LayoutParams myLP = (LinearLayout.LayoutParams)getLayoutParams();
		myLP.bottomMargin = newPos;
		
		requestLayout();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent touch) {
		// A hidden slider, such as one that has just been used, consumes no touches.
		if(getVisibility() == View.VISIBLE) {
		postInvalidate();
		
		switch(touch.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if(!usable) {
				break; //Don't let us drag it up there.
			}
			
			// Screen y grows downward, so an upward drag is positive. Only the top is clamped, at
			// maxDrag. Downward drags stay negative.
			float dragDistance = start_y - touch.getY();
			dragDistance = dragDistance < maxDrag ? dragDistance : maxDrag;
			
			if(dragDistance == maxDrag) {
				//Hide the arrows and reminder - we're operational.
				deselect();
			}
			
			int wantToGetTo = (int)(startBottomPadding + dragDistance);
			LinearLayout.LayoutParams myLP = (LinearLayout.LayoutParams)getLayoutParams();
			int myCurrentPos = myLP.bottomMargin;
			
			//Move halfway there.
			float distanceLeft = wantToGetTo - myCurrentPos;
			// Each move closes half the remaining gap, truncated to int. For example, with margin
			// 0 and target 100 it goes to 50, then 75, then 87.
			myCurrentPos += distanceLeft * 0.5f;
			setOffset(myCurrentPos);
			break;
			
		case MotionEvent.ACTION_UP: {
			// There is no usable check here, because use() itself ignores sliders that can't be
			// used.
			dragDistance = start_y - touch.getY();
			dragDistance = dragDistance < maxDrag ? dragDistance : maxDrag;
			
			if(dragDistance >= maxDrag) {
				use();
			}
			else {
				//Put me back where I was!
				setOffset(startBottomPadding);
				// A short drag resets the margin and animates the slider back to rest.
				startAnimation(upAnim());
			}
			break;
		}
		
		case MotionEvent.ACTION_DOWN:
			// Must be recorded here, because every later move and the release measure from it.
			start_y = touch.getY();
			startAnimation(downAnim());
			onTap();

			break;

		// Other actions are not handled and are reported as unconsumed.
		default:
			return false;
		}
		
		return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Over 500 ms the icon doubles in size and fades around its center while the whole slider
	 * fades. The end of the scale hides the slider and then runs onUse. poppedOut lets popIn bring
	 * it back later.
	 */
	private void use() {
		//We got a use event! Start the pop up animation.
		if(usable) {
			poppedOut = true;
			float popScale = 2;
			int dur = 500;
			ScaleAnimation spin = new ScaleAnimation(1, popScale, 1, popScale,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			spin.setDuration(dur);
			spin.setAnimationListener(new ZAnimationListener() {
				@Override
				public void onAnimationEnd(Animation a) {
					setVisibility(View.INVISIBLE);
					onUse();
				}
			});
			
			AlphaAnimation fade0 = new AlphaAnimation(1, 0);
			fade0.setDuration(dur);


			AnimationSet iconAniGroup = new AnimationSet(false);
			iconAniGroup.addAnimation(spin);
			iconAniGroup.addAnimation(fade0);
			icon.startAnimation(iconAniGroup);
			
			AlphaAnimation fade = new AlphaAnimation(1, 0);
			fade.setDuration(dur);
			startAnimation(fade);
		}
	}
	
	/**
	 * Slides up from half its height below into place over 500 ms. It becomes visible as the slide
	 * starts.
	 */
	public void popIn() {
		//Only do this if we popped out earlier.
		if(poppedOut) {
			TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0);
			anim.setDuration(500);
			anim.setAnimationListener(new ZAnimationListener() {
				@Override
				public void onAnimationStart(Animation a) {
					setVisibility(View.VISIBLE);
				}
			});
			setOffset(startBottomPadding);
			startAnimation(anim);
			poppedOut = false;
		}
	}

	/*** Just set the ability text padding to something smart to encapsulate the ability */
	public void resetText() {
		// The context must be an Activity. The top padding is the display height minus our screen
		// y minus the text height. For example, 1920 - 1500 - 100 = 320.
		TextView t3 = (TextView)findViewById(R.id.abilityName);

		int[] ppos = new int[2];
		getLocationOnScreen(ppos);

		WindowManager wm = ((Activity)getContext()).getWindowManager();
		Display display = wm.getDefaultDisplay();

		//The difference between the display height and our y is how much distance we have.
		float distanceFromTop = display.getHeight() - ppos[1];
		int paddingNeeded = (int)(distanceFromTop - t3.getHeight());

		t3.setPadding(t3.getPaddingLeft(), paddingNeeded, t3.getPaddingRight(), t3.getPaddingBottom());
	}
	
	public void popOut() {
		// The flag is set as the animation starts, so repeat calls while it runs do nothing. The
		// slider slides down half its height and hides at the end.
		if(!poppedOut) {
			TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(500);
			anim.setAnimationListener(new ZAnimationListener() {
				@Override
				public void onAnimationEnd(Animation a) {
					setVisibility(View.INVISIBLE);
				}
			});
			startAnimation(anim);
			poppedOut = true;
		}
	}


	/* Shows the arrow above us, and shows you a bigger version of the ability card
	 * as well as a "slide to use" reminder card.
	 */
	public void select(final RelativeLayout parent) {
		//Start the arrow animation. This means I'm currently selected!
		if(bigArrow == null) 
			bigArrow = (ImageView)findViewById(R.id.abilityArrow);
		bigArrow.setVisibility(View.VISIBLE);

		//If the reminder is already showing, hide it. In fact, we're using it,
		//so it's probably not showing any time soon.
		if(reminder != null) {
			reminder.setVisibility(View.INVISIBLE);
			reminder.clearAnimation();
		}
		
		// showTip only becomes true at the end of select, so the big card appears from the second
		// select onward. It keeps appearing until deselect clears the flag.
		if(showTip) {
			//Show an expanded version of this ability.
			if(abilityView == null) {
				// Built and added to parent only once, sized to half the parent's width and a
				// third of its height. For example, 1080x1920 gives 540x640.
				abilityView = new AbilityView(getContext());
				abilityView.setAbilityPet(ability);
				abilityView.setDisableUpgrades(true);

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(parent.getWidth()/2, parent.getHeight()/3);
				abilityView.showUpgrades(false);

				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				abilityView.setLayoutParams(lp);

				abilityView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the card swaps it for the reminder, which is likewise created
						// and added only once.
						abilityView.setVisibility(View.INVISIBLE);
						//Pop up the reminder that you can still slide me.
						if(reminder == null) {
							reminder = new RoundedRelativeLayout(parent.getContext());
							LayoutInflater inf = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

							inf.inflate(R.layout.reminder, reminder);

							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							lp.addRule(RelativeLayout.CENTER_IN_PARENT);
							reminder.setLayoutParams(lp);
							parent.addView(reminder);
						}
						// The reminder grows from nothing to full size in 500 ms, then fades to
						// half opacity and holds. The slider meanwhile nudges up and back down as
						// a hint.
						ScaleAnimation scale = new ScaleAnimation(0, 1,
								0, 1, Animation.RELATIVE_TO_SELF, 0.5f, 
								Animation.RELATIVE_TO_SELF, 0.5f);
						scale.setDuration(500);
						scale.setAnimationListener(new ZAnimationListener() {
							@Override
							public void onAnimationEnd(Animation a) {
								AlphaAnimation a2 = new AlphaAnimation(1, 0.5f);
								a2.setFillAfter(true);
								a2.setDuration(500);
								reminder.startAnimation(a2);
								
								Animation slideUp = upAnim();
								slideUp.setAnimationListener(new ZAnimationListener() {
									@Override
									public void onAnimationEnd(Animation anim) {
										startAnimation(downAnim());
									}
								});
								startAnimation(slideUp);
							}
							
							@Override
							public void onAnimationStart(Animation a) {
								reminder.setVisibility(View.VISIBLE);
							}
						});
						reminder.startAnimation(scale);
					}
				});

				parent.addView(abilityView);
			}
			else {
				abilityView.setVisibility(View.VISIBLE);
			}
		}
		
		
		// The arrow loop restarts itself from the end of the move, so it runs until deselect
		// clears the animation.
		final AnimationSet set = new AnimationSet(false);
		long duration = 1001;
		
	    TranslateAnimation trans = new TranslateAnimation(0f, 0f, 0f, 1.3f);
	    trans.setDuration(duration);
	    trans.setAnimationListener(new ZAnimationListener() {
	        @Override
	        public void onAnimationEnd(Animation a) {
	        	//Once finished, restart the arrow animation.
	        	bigArrow.startAnimation(set);
	        }
	    });
	    set.addAnimation(trans);
		
	    AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
	    fade.setDuration(duration/2);
	    fade.setRepeatMode(Animation.REVERSE);	    
	    fade.setRepeatCount(2);
	    set.addAnimation(fade);
	    float popScale = 3;
		ScaleAnimation spin = new ScaleAnimation(1, popScale, 1, popScale,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		spin.setDuration(duration);
		set.addAnimation(spin);
		

		// A slider that can't be used still shows the arrow, but without motion.
		if(usable) {
			bigArrow.startAnimation(set);
		}

		//We're now allowed to show the tip after selection.
		showTip = true;
	}
	
	/**
	 * Also called mid-drag once the full distance is reached. Each view is null-checked, so this
	 * works even before select.
	 */
	public void deselect() {
		//No longer selected! Stop arrow animation if it's in progress.
		showTip = false;
		if(bigArrow != null) {
			bigArrow.setVisibility(View.INVISIBLE);
			bigArrow.setAnimation(null);
		}
		if(abilityView != null) {
			abilityView.setVisibility(View.INVISIBLE);
			abilityView.setAnimation(null);
		}
		if(reminder != null) {
			reminder.setVisibility(View.INVISIBLE);
			reminder.setAnimation(null);
		}
	}
	

	/*
    Resizes the mana cost bubble and its text by hand, relative to the frame they sit in.
     */
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);


		// Read after super.onMeasure so the frame already has its measured size.
		View mcframe = findViewById(R.id.frameLayout1);
		int parentWidth = mcframe.getMeasuredWidth();
		int parentHeight = mcframe.getMeasuredHeight();


		//Set the height, width, and text size of the manacost bubble thing.
		//Cuz we know how it's always got to be.

		View mc = findViewById(R.id.manaCostLayout);
		// The bubble gets 1/2.5 of the frame and the number 1/3.5. For example, a 100x100 frame
		// gives 40x40 and 28x28.
		int w = MeasureSpec.makeMeasureSpec((int)(parentWidth/2.5f), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec((int)(parentHeight/2.5f), MeasureSpec.EXACTLY);
		mc.measure(w, h);

		mc = findViewById(R.id.manacost);
		w = MeasureSpec.makeMeasureSpec((int)(parentWidth/3.5), MeasureSpec.EXACTLY);
		h = MeasureSpec.makeMeasureSpec((int)(parentHeight/3.5), MeasureSpec.EXACTLY);
		mc.measure(w, h);

	}

}
