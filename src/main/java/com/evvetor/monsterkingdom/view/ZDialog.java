/*
 * Builds the base full-screen popup that the rest of the app's dialogs extend: a frameless,
 * title-less DialogFragment with a dimmed background, screen-proportional padding and a close
 * button that overhangs the top-right corner. ZPopupQueue decides when each instance is shown.
 * onDismiss hands control back to that queue and to the current activity so the next popup can
 * appear. The class also overlays a loading spinner, points a bouncing arrow at a target view, and
 * opens tutorial dialogs from a TutorialTrack keyed by the subclass name. The loading, arrow and
 * close-button views are created once and kept in fields for reuse.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.TutorialTrack;
import com.evvetor.views.ButtonWithAutohighlight;

public class ZDialog extends DialogFragment {

	public static final String USE_PROCESSOR = "useProcessor";
	public static final String TAG = "ZDialog";
	public static final String DISPLAY_IMMEDIATELY = "displayImmediately";
	
	protected View closeButton;
	
	protected TutorialTrack levelUpTutorial;
	protected TutorialTrack mainTutorial;
	
	protected ImageView arrow;
	protected View overlay;
	protected ProgressBar spinner;	
	
	public boolean displayImmediately = true;	
	protected boolean useProcessor = false;
	
	public boolean ignoreQueue = false;
	public String ztag = null;
	
	public interface ZDialogDelegate{
		public void didClosePopup(ZDialog c);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog){
		super.onDismiss(dialog);
		ZPopupQueue.getSharedQueue().removePopup(this);
		if(isAdded()){
			if(BaseActivity.currentActivity != null){
				ZDialogDelegate delegate = (ZDialogDelegate)BaseActivity.currentActivity;
				delegate.didClosePopup(this);
			}
			if(useProcessor){
				
				if(BaseActivity.currentActivity != null)
					BaseActivity.currentActivity.processPopups();
			}
		}
	}
	
	
	public View getCloseButton(){
		return closeButton;
	}
	
	/**
	 * The button is a square one fifth of the display height, with negative margins of a third of
	 * that size so it hangs over the corner. For a 900px-tall display that gives a 180px button
	 * offset by -60px on the top and right. The parameters are FrameLayout ones, so the layout is
	 * expected to be a FrameLayout.
	 */
	protected void addCloseButton(ViewGroup layout){
		ButtonWithAutohighlight closeButton = new ButtonWithAutohighlight(getActivity());

    	closeButton.setImageResource(R.drawable.close_x);
    	closeButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));

    	WindowManager wm = (WindowManager) 
				layout.getContext().getSystemService(
						Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int size = display.getHeight() / 5;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
		params.rightMargin = -size/3;
		params.topMargin = -size/3;
		params.gravity = Gravity.TOP | Gravity.RIGHT;
    	closeButton.setLayoutParams(params);
    	
		layout.addView(closeButton);
		layout.invalidate();
		
		this.closeButton = closeButton;
	}
	
	protected void addCloseButton(){
		ViewGroup layout = (ViewGroup)getView();
		addCloseButton(layout);
	}
	
	/**
	 * The overlay and spinner are built once and reused. Each is detached from any earlier parent
	 * before being re-added, because adding a view that already has a parent throws. The overlay
	 * is added before the spinner so the spinner draws on top.
	 */
	public void showLoading(){
		ViewGroup background = (ViewGroup) getView();
		if (overlay == null) {
			overlay = BaseActivity.makeOverlay(getActivity());
		}
		if (spinner == null) {
			spinner = BaseActivity.makeSpinner(getActivity());
			if (background instanceof FrameLayout) {
				FrameLayout.LayoutParams centerLP = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				centerLP.gravity = Gravity.CENTER;
				spinner.setLayoutParams(centerLP);
			}
		}

		if (overlay.getParent() != null) {
			ViewGroup  parent = (ViewGroup) overlay.getParent();
			parent.removeView(overlay);
		}
		if (spinner.getParent() != null) {
			ViewGroup parent = (ViewGroup) spinner.getParent();
			parent.removeView(spinner);
		}
		
		background.addView(overlay);
		background.addView(spinner);	
	}
	
	
	 public void hideArrow() {
		 
		   // Only the view is detached; the arrow instance stays in its field for the next
		   // showArrow call.
		   ViewGroup layout = (ViewGroup) getView();
		 
		   if (arrow != null) {
		   arrow.clearAnimation();
		   if (arrow.getParent() != null) {
		   ((ViewGroup) arrow.getParent()).removeView(arrow);
		   }
		   }
		   if (layout != null) {
		   layout.invalidate();
		   }
	} 
	
	/**
	 * The activity's arrow and this dialog's own arrow are hidden first, so only one arrow is on
	 * screen at a time.
	 */
	public void showArrow(final View view,final boolean invertX, final boolean invertY) {
		BaseActivity activity = (BaseActivity) getActivity();
		activity.hideArrow();
		hideArrow();
		if (arrow == null) {
			arrow = new ImageView(getActivity());
			arrow.setImageResource(R.drawable.pointer);
			arrow.setScaleType(ScaleType.MATRIX);
		}
		final ViewGroup layout = (ViewGroup) getView();
		// The arrow is added invisible and is only placed inside post(), because its width and
		// height are 0 until it has been laid out.
		arrow.setVisibility(View.INVISIBLE);
		FrameLayout.LayoutParams arrowLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		arrowLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		arrow.setLayoutParams(arrowLayoutParams);

		layout.addView(arrow);
		
		arrow.bringToFront();
		arrow.post(new Runnable() {
			@Override
			public void run() {
				
				Matrix matrix=new Matrix();
				// The flip is done around the image's centre. With neither flag set the matrix
				// stays identity.
				if(invertX && invertY){
					matrix.setScale(-1, -1, arrow.getWidth()/2,arrow.getHeight()/2);
				}
				else if (invertX){
					matrix.setScale(-1, 1, arrow.getWidth()/2,arrow.getHeight()/2);
				}
				else if (invertY){
					matrix.setScale(1, -1, arrow.getWidth()/2,arrow.getHeight()/2);
				}
				arrow.setImageMatrix(matrix);
				int position[] = new int[2];
				view.getLocationOnScreen(position);
				int center[] = {position[0] + view.getWidth()/2, position[1] + view.getHeight()/2};
				center[0] = position[0];
				center[1] = position[1];
				
				int topleft[] = new int[2];
				layout.getLocationOnScreen(topleft);
				FrameLayout.LayoutParams arrowLayoutParams = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// The screen position is converted to a margin relative to the dialog's view.
				// Without inversion, the arrow is shifted left and up by its own size, so its
				// bottom-right corner sits on the target's top-left. For example, a target at
				// (300,500), a layout at (0,50) and an 80x80 arrow give margins of 220 and 370.
				arrowLayoutParams.leftMargin = (center[0]-topleft[0]);
				arrowLayoutParams.topMargin = (center[1]-topleft[1]);
				
				if(!invertX){
					arrowLayoutParams.leftMargin -= arrow.getWidth();
				}
				if(!invertY){
					arrowLayoutParams.topMargin -= arrow.getHeight();
				}
				arrowLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
				arrow.setLayoutParams(arrowLayoutParams);
				
				AnimationSet set = new AnimationSet(false);
				set.addAnimation(BaseActivity.arrowTranslate(arrow, invertX, invertY));
				
				arrow.setVisibility(View.VISIBLE);
				arrow.requestLayout();
				// A start time of -1 makes the animation begin on the first frame drawn after it
				// is set.
				set.setStartTime(-1);
				arrow.setAnimation(set);
			}
		});
	}
	
	/**
	 * getActivity() must be non-null here. The removal runs on the UI thread and only when the
	 * overlay is still a child of this dialog's view.
	 */
	public void hideLoading(){
		if(overlay != null)
			getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run(){
					
					ViewGroup background = (ViewGroup) getView();
					if(background != null && overlay.getParent() == background){ // the view is gone once the dialog is dismissed
						background.removeView(overlay);
						background.removeView(spinner);
					}
				}
			});

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// process incoming data
		Bundle arguments = getArguments();
		if(arguments != null){
			// The queue reads displayImmediately in addPopup, before the fragment is attached, so
			// this argument cannot change the popup's queue position. Callers must set the field
			// before queueing.
			useProcessor = arguments.getBoolean(USE_PROCESSOR, false);
			displayImmediately = arguments.getBoolean(DISPLAY_IMMEDIATELY, true);
		}
		
		// hide keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null)
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

		// set up the close button
		closeButton = (ImageButton) getView().findViewById(R.id.closeButton);
		
		// A layout that provides its own view with id closeButton, which must be an ImageButton,
		// is used as is. Otherwise a generated button is added. Clicking either one dismisses the
		// dialog, which runs onDismiss.
		if(closeButton == null)
			addCloseButton();
		    
		if(closeButton != null)
			closeButton.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v){dismiss();}
		});
	
		View view = getView();

		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(display.getWidth(), display.getHeight());
        view.setLayoutParams(lparams);

		// The high alpha byte makes this a semi-transparent black that dims whatever is behind the
		// popup.
		view.setBackgroundColor(0x9F000000);

		addPadding();
		
		mainTutorial = TutorialTrack.getTrack("main");
		levelUpTutorial = TutorialTrack.getTrack("level_up");
	}
	
	/**
	 * Each side gets 5% of the display size; a 1280x720 display gives 64px left and right and 36px
	 * top and bottom. Clipping is turned off so children with negative margins, such as the close
	 * button, can draw outside the padding.
	 */
	protected void addPadding(){
		View view = getView();
		
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        
        int width = display.getWidth();
        int height = display.getHeight();
        
        view.setPadding(width/20, height/20, width/20, height/20);
        
        if(view instanceof ViewGroup){
	        ((ViewGroup)view).setClipChildren(false);
	        ((ViewGroup)view).setClipToPadding(false); 
        }
	}

	public String getZTag(){
		return ztag != null ? ztag : TAG;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// The style has to be set before super.onCreate, which is when the dialog's appearance is
		// fixed.
		setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	/**
	 * The subclass's simple name is the tutorial key, so each dialog type tracks its own tutorial
	 * messages.
	 */
	protected String getTutorialTag(){
		return getClass().getSimpleName();
	}
	
	protected void presentTutorial(TutorialTrack track, Object data){
		
		// A tutorial dialog opens only when the track has messages for this tag. It receives the
		// track, the current step and this tag.
		if(track.hasMessages(getActivity(), getTutorialTag())){
			TutorialTrack.TutorialDialog dialog = new TutorialTrack.TutorialDialog();
			Bundle bundle = new Bundle();
			bundle.putSerializable("track", track);
			bundle.putInt("step", track.getStep(getActivity()));
			bundle.putString("observer_tag", getTutorialTag());
			dialog.setArguments(bundle);
			((BaseActivity)getActivity()).showPopup(dialog, null);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    super.onSaveInstanceState(outState);
	}

}
