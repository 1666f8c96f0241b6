/*
 * Shows a trainer's pets as small views that wander around this RelativeLayout, each placed by
 * margins anchored to whichever parent edge is nearer. loadPets picks which pets appear, and
 * animatePets starts each view on a loop. In that loop movePetView picks a random target and runs
 * a linear TranslateAnimation, and its listener writes the target into the layout params. The
 * listener then either schedules the next move after a random pause or swaps a pet that walked off
 * screen for one not yet shown. targetPoints and startTimes record each move so touch handling can
 * estimate where a moving view is drawn. All touches are intercepted here: releasing on a hungry
 * pet feeds it, and otherwise a profile dialog may open.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.util.ZUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

public class PlayPen extends RelativeLayout {
	public static final String TAG = "PlayPen";
	/**
	 * Static, so every PlayPen instance draws from the same generator.
	 */
	protected static Random random = new Random();
	/**
	 * Zero means no limit: loadPets then adds every pet, and getRandomPetPosition never widens the
	 * range off screen.
	 */
	public int               maxPetsOnScreen = 0;
	public List<Pet>         pets = new ArrayList<Pet>();
	public List<PlayPenPetView> petViews = new ArrayList<PlayPenPetView>();
	
	private boolean showProfileOnTouch = false;
	private PlayPenPetView touchedView;
	/**
	 * Divides the display size to get each pet view's size, and multiplies the animation duration.
	 */
	private int scaleFactor = 2;

	/**
	 * Keyed weakly by view, so entries for views no longer referenced elsewhere can drop out.
	 * Holds each view's current move target for getPetViewLocation.
	 */
	private Map<PlayPenPetView, Point> targetPoints = new WeakHashMap<PlayPenPetView, Point>();
	private Map<PlayPenPetView, Long> startTimes = new WeakHashMap<PlayPenPetView, Long>();
	private Trainer trainer;
	
	public boolean shouldShowProfileOnTouch() {
		return showProfileOnTouch;
	}

	public void setShowProfileOnTouch(boolean showProfileOnTouch) {
		this.showProfileOnTouch = showProfileOnTouch;
	}

	public PlayPen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PlayPen(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PlayPen(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Clipping is off so pets with negative margins or mid-animation offsets can still draw past
	 * this layout's bounds.
	 */
	public void init() {
		setClipChildren(false);
		setClipToPadding(false);
	}
	
	/**
	 * Keeps the given list itself as the pool for later replacements, then rebuilds the views from
	 * it.
	 */
	public void reloadFromPets(List<Pet> pets) {
		setClickable(true);
		this.pets = pets;
		loadPets();
	}
	
	/**
	 * Clears each view's animation before removing it, and empties the move maps so no stale
	 * target or start time stays behind.
	 */
	public void reset() {
		for ( PlayPenPetView view : petViews ) {
			view.setAnimation(null);
		}
		
		removeAllViews();
		
		petViews.clear();
		targetPoints.clear();
		startTimes.clear();
		measure(0, 0);
	}
	
	/**
	 * Uses selection sampling. The pet at index i is taken with chance n/(size-i), where n is the
	 * number of slots still free, so exactly min(maxPetsOnScreen, size) pets are picked. For
	 * example, with 5 pets and a limit of 2, the first pet is taken 2 times in 5. A limit of zero
	 * takes every pet.
	 */
	public void loadPets() {
		reset();
		
		int i = 0;
		int size = pets.size();
		int n = maxPetsOnScreen;
		
		int petViewSize;
		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		int width = display.getWidth();
		int height = display.getHeight();
		// Square views sized from the smaller display side. A 1080x1920 display with scaleFactor 2
		// gives 540 px.
		petViewSize = Math.min(width/scaleFactor, height/scaleFactor);
		
		for ( Pet pet : pets ) {
			if ( Math.abs(random.nextInt()) % (size - i) < n || maxPetsOnScreen == 0 ) {
				// Add the view (this has to be done here before we query petView.getWidth() below).
				final PlayPenPetView petView = new PlayPenPetView(getContext());
				petView.setPet(pet);
				petViews.add(petView);
				addView(petView);

				// Set the layout params for the position and size the view.
				petView.post(new Runnable() {
					public void run() {
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(petViewSize, petViewSize);
						Point point = getRandomPetPosition(petView, false);
						setMarginForPoint(lp, point, petView);
						petView.setLayoutParams(lp);
					}
				});
				// One fewer free slot, which lowers the chance for the remaining pets.
				n--;
			}
			
			i++;
		}
	}
	
	/**
	 * Rebuilds the views, starts their movement, then applies the hunger state to the new views.
	 */
	public void resetAndRestartWithHungry(boolean hungry) {
		reset();
		loadPets();
		animatePets();
		
		setHungry(hungry);
	}
	
	/**
	 * Posting puts each first move behind the layout-param runnable that loadPets queued on the
	 * same view. Off-screen targets are allowed only when the pool holds more pets than the screen
	 * limit.
	 */
	public void animatePets() {
		for ( final PlayPenPetView petView : petViews ) {
			petView.post(new Runnable() {
				public void run() {
					movePetView(petView, pets.size() > maxPetsOnScreen);
				}
			});
		}
	}
	
	/**
	 * Both the animation and getPetViewLocation's position estimate use this value, so they must
	 * stay in step. The Euclidean distance is divided by ZUtils.density and multiplied by
	 * scaleFactor*2*1000, then truncated to int. For example, dx 300 and dy 400 give a distance of
	 * 500 before scaling. A zero distance yields zero.
	 */
	protected int animationDuration(int dx, int dy) {
		// Estimated animation duration in milliseconds, proportional to the distance travelled.
		int duration = (int)(Math.sqrt(dx*dx+dy*dy) / ZUtils.density * scaleFactor * 2.0 * 1000.0);
		
		return duration;
	}
	
	/**
	 * Each call is one leg of a pet's endless walk. The current position comes from the margins,
	 * because the view's layout position does not change while a TranslateAnimation runs.
	 */
	protected void movePetView(final PlayPenPetView petView, final boolean canBeOffScreen) {
		
		petView.post(new Runnable() {
			public void run() {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) petView.getLayoutParams();
				// Turns whichever edge the view is anchored to back into left/top coordinates.
				Point p = getPointForMargin(lp, petView);
				int currentMarginLeft = p.x;
				int currentMarginTop = p.y;
				
				// Calculate a random coordinate from 0 to width - petViewSize.
				Point point = getRandomPetPosition(petView, canBeOffScreen);
				// Recorded so getPetViewLocation can interpolate where the view is drawn during
				// this leg.
				targetPoints.put(petView, point);
								
				Calendar c = Calendar.getInstance();
				startTimes.put(petView, c.getTimeInMillis());
				
				// Face the pet in the direction it is moving.
				if ( !petView.isFlipped() && currentMarginLeft > point.x)
					petView.flip();
				else if ( petView.isFlipped() && currentMarginLeft < point.x )
					petView.flip();
				petView.invalidate();
				
				petView.animateBounce();
				
				int duration = animationDuration(point.x - currentMarginLeft, point.y - currentMarginTop);
				
				// Type 0 is Animation.ABSOLUTE, so the view slides by the pixel delta from its
				// current spot to the target.
				Animation animation = new TranslateAnimation(0, 0, 0, point.x -  currentMarginLeft, 0, 0, 0, point.y - currentMarginTop);
				animation.setDuration(duration);
				// With fill disabled the view snaps back to its layout spot when the animation
				// ends, so onAnimationEnd must commit the target into the layout params.
				animation.setFillAfter(false);
				animation.setFillEnabled(false);
				animation.setFillBefore(false);
				animation.setAnimationListener(new PlayPenAnimationListener(petView, point));
				animation.setInterpolator(new LinearInterpolator());
				
				petView.startAnimation(animation);

			}
		});
	}
	
	/**
	 * Carries the leg's target so the listener can make the move permanent once the animation
	 * ends.
	 */
	class PlayPenAnimationListener implements Animation.AnimationListener {
		protected PlayPenPetView petView;
		protected Point target;
		
		public PlayPenAnimationListener(PlayPenPetView view, Point t) {
			petView = view;
			target = t;
		}
		
		public void onAnimationEnd(Animation arg0) {

			// Set the new layout params for the object with the new position.
			petView.setAnimation(null);
			// Builds params of the same size and then positions them at the target through
			// setMarginForPoint.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) petView.getLayoutParams());
			setMarginForPoint(lp, target, petView);
			petView.setLayoutParams(lp);

			// Replacement happens only while the pool is larger than the screen limit; otherwise
			// even an off-screen pet just keeps walking.
			if ( isOffScreen(petView) && pets.size() > maxPetsOnScreen ) {
				// The pet walked off screen and there are more pets than fit on screen.
				// Replace this pet with a random pet that isn't already on screen.
				int counter = 100;
				Pet newPet;
				boolean onScreen;
				do {
					onScreen = false;
					newPet = pets.get(random.nextInt(pets.size()));
					for ( PlayPenPetView pv : petViews ) {
						if ( pv.petView.pet.id == newPet.id ) {
							onScreen = true;
							break;
						}
					}
					
					counter--;
				} while ( onScreen && counter > 0 );
				
				getPointForMargin(lp, petView);
				
				if ( !onScreen ) {
					// Make the new pet view, set the pet and add it to the playpen.
					final PlayPenPetView newPetView = new PlayPenPetView(getContext());
					newPetView.setPet(newPet);
					petViews.add(newPetView);
					
					addView(newPetView);
					// The newcomer takes over the old params, so it starts where the old pet left
					// the screen. It then walks back in with an on-screen target.
					newPetView.setLayoutParams(lp);
					
					// Re-apply the animation.
					newPetView.post(new Runnable() {
						public void run() {
							newPetView.forceLayout();
							newPetView.invalidate();
	
							movePetView(newPetView, false);
						}
					});
				}
				
				// Get rid of this pet view.
				petViews.remove(petView);
				targetPoints.remove(petView);
				startTimes.remove(petView);
				
				petView.post(new Runnable() {
					public void run() {
						petView.clearAnimation();
						removeView(petView);
					}
				});
			} else {
				// Wait a random period of time then repeat the movement.
				Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						movePetView(petView, pets.size() > maxPetsOnScreen);
					}
				};

				int delay = random.nextInt(4000);
				handler.sendMessageDelayed(new Message(), delay);					
			}
		}

		public void onAnimationRepeat(Animation arg0) {
						
		}

		public void onAnimationStart(Animation arg0) {}
		
	}
	
	/**
	 * Returns a random top-left point. x falls in [0, pen width - view width), and y is drawn over
	 * pen height minus 105% of the view height, then shifted up by 5% of the view height. For
	 * example, a 1000 px pen and a 200 px view give y from -10 to 779. The Math.max calls keep
	 * nextInt from getting a bound below 1, which it rejects.
	 */
	protected Point getRandomPetPosition(PlayPenPetView petView, boolean canBeOffScreen) {
		int petViewWidth = petView.getWidth();
		int petViewHeight = (int)((float)petView.getHeight() * 1.05f);
		int width = getWidth() - petViewWidth;
		int height = getHeight() - petViewHeight;
		int offset = 0;
		
		// Doubling the range and shifting it by a quarter lets x run past both sides. For example,
		// a 1000 px pen and a 200 px view give x from -400 to 1199.
		if ( maxPetsOnScreen > 0 && canBeOffScreen ) {
			width *= 2;
			offset = width / 4;
		}
		
		height = Math.max(height, 1);
		width = Math.max(width, 1);	
		
		int x = random.nextInt(width);
		int y = random.nextInt(height);
		Point point = new Point(x-offset, (int)(y-(float)petView.getHeight() * 0.05f));
		
		return point;
	}
	
	/**
	 * Stores the trainer for feeding, then defers the rebuild to this view's queue.
	 */
	public void setTrainerAndHungry(final Trainer trainer, final boolean hungry) {
		this.trainer = trainer;
		post(new Runnable() {
			
			@Override
			public void run() {
				reloadFromPets(trainer.getActiveTeam());
				animatePets();
				setHungry(hungry);
			}
		});
	}
	
	public void setHungry(boolean isHungry) {
		for ( PlayPenPetView ppPetView : petViews )
			ppPetView.setHungry(isHungry);
	}

	/**
	 * Checks to see if enough not hungry pets have been fed to award a feed bonus and award it.
	 */
	public void checkFeedBonus() {
		
		int fed = 0;
		for ( PlayPenPetView suspect : petViews ) {
			if ( !suspect.isHungry() )
				fed++;
		}
		
		// Continues only when every shown pet is fed or the fed count equals the user trainer's
		// berries. For example, with 3 pets and 2 berries it continues on the second feeding.
		if ( fed != petViews.size() && fed != GameService.getUserTrainer().berries )
			return;
		
		// Call feedPets for everybody that wasn't hungry.
		ArrayList<Integer> fedPetIds = new ArrayList<Integer>(3);
		for ( PlayPenPetView pppv : petViews ) {
			if ( !pppv.isHungry() )
				fedPetIds.add(pppv.petView.pet.id);
		}
		
		if ( fedPetIds.size() == 0 )
			return;
		
		Bundle params = new Bundle();
		params.putIntegerArrayList("fed_pet_ids", fedPetIds);
		
		try {
			BaseActivity.currentActivity.showLoading();
			// Sends the fed ids to the game service. On success it hides the loading indicator and
			// rebuilds the pen with no hungry pets.
			BaseActivity.currentActivity.gameInterface.feedPets(this.trainer.id, params, 
																									BaseActivity.currentActivity.new UIGIResult() {
				
				@Override
				protected void successOnUiThread(Bundle result) {
					BaseActivity.currentActivity.hideLoading();
					resetAndRestartWithHungry(false);
				}
			});
			
			// Cleared as soon as the request is sent, not on success. If the call throws, this
			// line is skipped and can_feed keeps its value.
			trainer.can_feed = false;
			
		} catch (RemoteException e) {
			e.printStackTrace();
			BaseActivity.currentActivity.hideLoading();
		}
	}
	
	/**
	 * Returns true if the pet view is completely off screen.
	 * @param petView The view to test.
	 * @return Yes if it is off screen, otherwise no.
	 */
	protected boolean isOffScreen(PlayPenPetView petView) {
		// Only the margin on the anchored side is nonzero; setMarginForPoint zeroes the others, so
		// they never pass these tests.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) petView.getLayoutParams();
		return (	lp.leftMargin <= -petView.getWidth()
				||	lp.rightMargin <= -petView.getWidth()
				||	lp.topMargin <= -petView.getHeight()
				|| 	lp.bottomMargin <= -petView.getHeight() );
	}
	
	/**
	 * Returns the point at which a given pet view is visually located in the pen.
	 * @param petView The view to locate.
	 * @return Point location of the pet view.
	 */
	protected Point getPetViewLocation(PlayPenPetView petView) {
		Point location;
		
		// When a move has been recorded, the estimated centre is the layout centre plus the
		// elapsed share of the leg's duration times the delta. For example, halfway through a 100
		// px move it adds 50 px. With no recorded move, or once the layout already sits on the
		// target, the layout centre is used.
		if ( startTimes == null || petView == null || targetPoints == null )
			location = new Point(0,0);
		else if ( !startTimes.containsKey(petView) ) 
			location = new Point(petView.getLeft() + petView.getWidth()/2, petView.getTop() + petView.getHeight()/2);
		else {
			Calendar c = Calendar.getInstance();
			long startTime = startTimes.get(petView);
			Point p = targetPoints.get(petView);
			
			if ( p.x == petView.getLeft() && p.y == petView.getTop() )
				location = new Point(petView.getLeft() + petView.getWidth()/2, petView.getTop() + petView.getHeight()/2);
			else {
				int dx = p.x - petView.getLeft();
				int dy = p.y - petView.getTop();
				int duration = animationDuration(dx, dy);
				float runTime = c.getTimeInMillis() - startTime;
				location = new Point((int)(petView.getLeft() + petView.getWidth()/2 + (runTime/duration) * dx), (int)(petView.getTop() + petView.getHeight()/2 + (runTime/duration) * dy));
			}
		}
		
		return location;
	}
	
	/**
	 * Picks, among the views whose estimated box contains the touch, the one whose centre is
	 * nearest in inches, measured as pixels divided by the display dpi on each axis. Returning
	 * true keeps the rest of the gesture coming here.
	 */
	protected boolean touchBegan(MotionEvent event) {

		// DisplayMetrics to be used for the physical dimensions of the screen to compare touches to images.
		DisplayMetrics dm = new DisplayMetrics();
		BaseActivity.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// loop through the pets
		float smallestHit = Float.MAX_VALUE;
		for ( PlayPenPetView petView : petViews ) {
			Point currentLocation = getPetViewLocation(petView);
			
			// check if the touch landed inside the target view
			float left = currentLocation.x - petView.getWidth()/2;
			float right = currentLocation.x + petView.getWidth()/2;
			float top = currentLocation.y - petView.getHeight()/2;
			float bottom = currentLocation.y + petView.getHeight()/2;
			
			if ( event.getX() >= left && event.getX() <= right && event.getY() >= top && event.getY() <= bottom ) {
				// The touch landed on the target view
				float dx = Math.abs(event.getX() - currentLocation.x);
				float dy = Math.abs(event.getY() - currentLocation.y);
				
				dx = dx / dm.xdpi;
				dy = dy / dm.ydpi;
				
				float distance = (float) Math.sqrt(dx*dx + dy*dy);
				
				if ( distance < smallestHit ) {
					// This is the closest valid hit so far. Set the touched view to this view.
					smallestHit = distance;
					touchedView = petView;
				}
			}
		}
		
		return touchedView != null;
	}
	
	/**
	 * Selection is redone on each move, so the pet under the finger at release is the one acted
	 * on.
	 */
	protected boolean touchMoved(MotionEvent event) {
		// Get rid of this touch if we go to something else.
		if ( touchedView != null )
			touchedView = null;
		
		return touchBegan(event);
	}
	
	protected boolean touchCancelled(MotionEvent event) {
		if ( touchedView != null )
			touchedView = null;
		
		return false;
	}
	
	/**
	 * Feeding takes priority over showing the profile. If neither applies, the selection is left
	 * as it is.
	 */
	protected boolean touchEnded(MotionEvent event) {
		if ( touchedView != null ) {
			if ( touchedView.isHungry() && trainer.can_feed ) {
				touchedView.setHungry(false);
				checkFeedBonus();
				touchedView = null;
				
				return true;
			}
			if ( showProfileOnTouch ) {
				BaseActivity activity = (BaseActivity) getContext();
				
				PetProfileDialog ppDialog = new PetProfileDialog();
				Bundle petProfileParams = new Bundle();
				petProfileParams.putSerializable("pet", touchedView.petView.pet);
				ppDialog.setArguments(petProfileParams);
				
				activity.showPopup(ppDialog, "PetProfileDialog");
				touchedView = null;
				
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Dispatch the touch to the handler for its action.
		return event.getAction() == MotionEvent.ACTION_DOWN ? touchBegan(event) 
															: event.getAction() == MotionEvent.ACTION_MOVE ? touchMoved(event) 
																														: event.getAction() == MotionEvent.ACTION_CANCEL ? touchCancelled(event) 
																																																		: event.getAction() == MotionEvent.ACTION_UP ? touchEnded(event) : super.onTouchEvent(event);
	}
	
	/**
	 * Anchors to the nearer half. A point in the left half sets leftMargin to x; otherwise
	 * rightMargin is the pen width - x - view width. For example, a 1000 px pen, a 200 px view and
	 * x 700 give rightMargin 100. Vertical placement follows the same rule.
	 */
	private void setMarginForPoint(RelativeLayout.LayoutParams margins, Point p, PlayPenPetView pppv) {
		margins.leftMargin = 0;
		margins.rightMargin = 0;
		margins.topMargin = 0;
		margins.bottomMargin = 0;
		
		int ppWidth = this.getWidth();
		if ( p.x < ppWidth / 2 ) {
			margins.leftMargin = p.x;
			margins.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		} else {
			margins.rightMargin = ppWidth - p.x - pppv.getWidth();
			margins.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}

		int ppHeight = this.getHeight();
		if ( p.y < ppHeight / 2 ) {
			margins.topMargin = p.y;
			margins.addRule(RelativeLayout.ALIGN_PARENT_TOP);			
		} else {
			margins.bottomMargin = ppHeight - p.y - pppv.getHeight();
			margins.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
	}
	
	/**
	 * Inverse of setMarginForPoint. Any view not anchored left is read from the right margin:
	 * rightMargin 100 in a 1000 px pen with a 200 px view gives x 700.
	 */
	private Point getPointForMargin(RelativeLayout.LayoutParams margins, PlayPenPetView pppv) {
		Point p = new Point();
		int[] rules = margins.getRules();
		int ppWidth = this.getWidth();
		int ppHeight = this.getHeight();
		
		if ( rules[RelativeLayout.ALIGN_PARENT_LEFT] != 0 )
			p.x = margins.leftMargin;
		else
			p.x = ppWidth - margins.rightMargin - pppv.getWidth();
		
		if ( rules[RelativeLayout.ALIGN_PARENT_TOP] != 0 )
			p.y = margins.topMargin;
		else
			p.y = ppHeight - margins.bottomMargin - pppv.getHeight();
		
		return p;
	}
	
	/**
	 * Returning true routes every touch to onTouchEvent, so child views never receive touches.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Pass all touch events to this.onTouchEvent(MotionEvent)
		
		return true;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
