// Stands in for the Kiip SDK's abstract Notification, extended by me.lorlato.internal.notification.NotificationPopup.
package me.lorlato.sdk;

import android.graphics.Bitmap;
import android.view.View;

public abstract class Notification {
  public interface OnShowListener {
    void onShow(Notification notification);
  }

  public interface OnClickListener {
    void onClick(Notification notification);
  }

  public interface OnDismissListener {
    void onDismiss(Notification notification);
  }

  public abstract boolean isShowing();
  public abstract String getTitle();
  public abstract void setTitle(String title);
  public abstract String getMessage();
  public abstract void setMessage(String message);
  public abstract Bitmap getIcon();
  public abstract void setIcon(Bitmap icon);
  public abstract int getGravity();
  public abstract void setGravity(int gravity);
  public abstract void setOnShowListener(OnShowListener listener);
  public abstract void setOnClickListener(OnClickListener listener);
  public abstract void setOnDismissListener(OnDismissListener listener);
  public abstract void setContentView(View view);
}
