/*
 * Shows a notification as a floating window pinned to the top or bottom of the screen, slides it
 * in and out, and can dismiss it after a timeout. fromJson builds the popup, setContentView must
 * supply its view, and then show adds a wrapping container to the window manager and schedules the
 * auto-dismiss. dismiss either removes the window at once or plays the hide animation first and
 * then notifies listeners. A touch release on the container counts as a click, which starts an
 * animated dismiss. The showing and dismissing flags make repeated show and dismiss calls do
 * nothing.
 */
package me.lorlato.internal.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import me.lorlato.sdk.Notification;

import org.json.JSONException;
import org.json.JSONObject;

final class NotificationPopup extends Notification implements View.OnClickListener {
  /**
   * Template that show copies into fresh params, so per-popup edits never change it; the window
   * takes no key focus and does not hold touches outside its bounds.
   */
  private static final WindowManager.LayoutParams DEFAULT_LAYOUT_PARAMS =
          new WindowManager.LayoutParams(
                  WindowManager.LayoutParams.WRAP_CONTENT,
                  WindowManager.LayoutParams.WRAP_CONTENT,
                  0, 0,
                  WindowManager.LayoutParams.TYPE_APPLICATION,
                  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                  PixelFormat.TRANSLUCENT
          );

  private Handler handler;
  private Runnable dismissCallback;
  private WindowManager windowManager;
  private WindowManager.LayoutParams layoutParams;
  private FrameLayout container;
  private View view;

  /**
   * Set by show and cleared only in removeFromWindow; dismissing blocks a second animated dismiss
   * while one is running.
   */
  private boolean showing;
  private boolean dismissing;
  private Animation showAnimation;
  private Animation hideAnimation;

  private Notification.OnClickListener onClickListener;
  private Notification.OnDismissListener onDismissListener;
  private Notification.OnShowListener onShowListener;

  /**
   * Posted by show for timeout milliseconds, then dismisses with animation.
   */
  private Runnable autoDismissTask = new Runnable() {
    @Override public void run() {
      dismiss(false);
    }
  };

  /**
   * Set on click and never reset in this class.
   */
  boolean clicked = false;

  /**
   * Milliseconds; zero or less disables auto-dismiss.
   */
  int timeout;

  int gravity;

  String title;

  String message;

  Bitmap icon;

  String iconUrl;

  /**
   * position is matched ignoring case, and anything but "bottom" gives TOP; title and message are
   * required (getString throws if absent). Example: {"title":"Hi","message":"M","timeout":5} gives
   * TOP gravity and 5000 ms; with no timeout it is 10 × 1000 = 10000 ms.
   */
  static NotificationPopup fromJson(JSONObject json) throws JSONException {
    String position = json.optString("position");
    int gravity;
    if (position.toLowerCase().equals("top")) {
      gravity = Gravity.TOP;
    } else if (position.toLowerCase().equals("bottom")) {
      gravity = Gravity.BOTTOM;
    } else {
      // Default to top
      gravity = Gravity.TOP;
    }

    return new NotificationPopup(
            json.getString("title"),
            json.getString("message"),
            json.optString("icon_url"),
            gravity,
            json.optInt("timeout", 10) * 1000
    );
  }

  private NotificationPopup(String title, String message, String iconUrl, int gravity, int timeout) {
    this.title = title;
    this.message = message;
    this.iconUrl = iconUrl;
    this.gravity = gravity;
    this.timeout = timeout;
  }

  @Override public boolean isShowing() {
    return showing;
  }

  @Override public String getTitle() {
    return title;
  }

  @Override public void setTitle(String title) {
    this.title = title;
  }

  @Override public String getMessage() {
    return message;
  }

  @Override public void setMessage(String message) {
    this.message = message;
  }

  @Override public Bitmap getIcon() {
    return icon;
  }

  @Override public void setIcon(Bitmap icon) {
    this.icon = icon;
  }

  @Override public int getGravity() {
    return gravity;
  }

  @Override public void setGravity(int gravity) {
    this.gravity = gravity;
  }

  @Override public void setOnShowListener(Notification.OnShowListener listener) {
    this.onShowListener = listener;
  }

  @Override public void setOnClickListener(Notification.OnClickListener listener) {
    this.onClickListener = listener;
  }

  @Override public void setOnDismissListener(Notification.OnDismissListener listener) {
    this.onDismissListener = listener;
  }

  /**
   * Must run before show, which adds this view into the new container; each call replaces the
   * container.
   */
  @Override public void setContentView(View view) {
    this.container = new ClickableFrameLayout(view.getContext());
    this.container.setOnClickListener(this);
    this.view = view;
  }

  public View getView() {
    return view;
  }

  /**
   * The Handler binds to the calling thread's Looper, so call this on a thread that has one.
   */
  void show(Context context, boolean animate, Runnable dismissCallback) {
    if (showing) return;
    showing = true;
    this.handler = new Handler();

    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    this.dismissCallback = dismissCallback;

    layoutParams = new WindowManager.LayoutParams();
    layoutParams.copyFrom(DEFAULT_LAYOUT_PARAMS);
    layoutParams.setTitle("[Kiip] Notification");
    // Keeps only the vertical bits, e.g. TOP|CENTER_HORIZONTAL (0x31) becomes TOP (0x30).
    layoutParams.gravity = (gravity & Gravity.TOP) | (gravity & Gravity.BOTTOM);

    // Only the width is taken from the view; the height stays WRAP_CONTENT.
    ViewGroup.LayoutParams viewLayoutParams = view.getLayoutParams();
    if (viewLayoutParams != null) {
      layoutParams.width = viewLayoutParams.width;
    }

    // Slide in from the edge the notification is attached to
    boolean top = (gravity & Gravity.TOP) == Gravity.TOP;
    // Offsets are in multiples of the view's own height: for top, show runs from -1 to 0 and hide
    // from 0 to -1, while bottom uses +1.
    float translateFactor = top ? -1f : 1f;
    this.showAnimation = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0,
            TranslateAnimation.RELATIVE_TO_SELF, 0,
            TranslateAnimation.RELATIVE_TO_SELF, translateFactor,
            TranslateAnimation.RELATIVE_TO_SELF, 0);
    this.hideAnimation = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0,
            TranslateAnimation.RELATIVE_TO_SELF, 0,
            TranslateAnimation.RELATIVE_TO_SELF, 0,
            TranslateAnimation.RELATIVE_TO_SELF, translateFactor);

    int duration = 300;
    showAnimation.setDuration(duration);
    hideAnimation.setDuration(duration);

    // The listener runs before the view is attached to the window.
    if (onShowListener != null) onShowListener.onShow(this);

    container.addView(view);
    windowManager.addView(container, layoutParams);

    if (animate) view.startAnimation(showAnimation);

    if (timeout > 0) {
      handler.postDelayed(autoDismissTask, timeout);
    }
  }

  /**
   * Immediate removal skips the animation, the dismiss listener and dismissCallback; the animated
   * path runs all three after 300 ms.
   */
  void dismiss(boolean immediate) {
    if (!showing) return;

    handler.removeCallbacks(autoDismissTask);

    if (immediate) {
      removeFromWindow();
    } else if (!dismissing) {
      dismissing = true;
      view.startAnimation(hideAnimation);
      // The removal is delayed by the animation length, so the view leaves the window only after
      // sliding out.
      view.postDelayed(new Runnable() {
        @Override public void run() {
          removeFromWindow();
          if (onDismissListener != null) onDismissListener.onDismiss(NotificationPopup.this);
          dismissCallback.run();
        }
      }, hideAnimation.getDuration());
    }
  }

  /**
   * view is cleared, so showing again needs a new setContentView; the window removal happens only
   * while the container still has a parent.
   */
  private void removeFromWindow() {
    container.removeAllViews();
    view = null;
    if (container.getParent() != null) {
      windowManager.removeView(container);
    }
    showing = false;
    dismissing = false;
  }

  /**
   * Marks the click, notifies the listener, then starts the animated dismiss.
   */
  @Override public void onClick(View view) {
    clicked = true;
    if (onClickListener != null) onClickListener.onClick(this);
    dismiss(false);
  }

  // Reports a click on touch release and lets the touch pass through
  private static class ClickableFrameLayout extends FrameLayout {
    private View.OnClickListener clickListener;

    public ClickableFrameLayout(Context context) {
      super(context);
    }

    @Override public void setOnClickListener(View.OnClickListener clickListener) {
      this.clickListener = clickListener;
    }

    /**
     * Any ACTION_UP counts as a click, wherever the touch went; because super is never called,
     * child views receive no touch events.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
      switch (ev.getAction()) {
        case MotionEvent.ACTION_UP:
          if (clickListener != null) clickListener.onClick(this);
      }
      return false;
    }
  }
}
