// Stands in for the Kiip rewards SDK 2.x (as me.lorlato.sdk): no reward server, so sessions and
// moments finish with no reward (a null Poptart) and nothing leaves the app; no key is checked.
package me.lorlato.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public class Kiip {
  private static Kiip instance;
  private final Handler handler = new Handler(Looper.getMainLooper());

  public interface Callback {
    void onFinished(Kiip kiip, Poptart poptart);
    void onFailed(Kiip kiip, Exception exception);
  }

  public interface OnContentListener {
    void onContent(Kiip kiip, String momentId, int quantity, String transactionId, String signature);
  }

  public static Kiip init(Application app, String appKey, String appSecret) {
    return new Kiip();
  }

  public static void setInstance(Kiip kiip) {
    instance = kiip;
  }

  public static Kiip getInstance() {
    return instance;
  }

  public void startSession(Callback callback) {
    finish(callback);
  }

  public void endSession(Callback callback) {
    finish(callback);
  }

  public void saveMoment(String momentId, Callback callback) {
    finish(callback);
  }

  // no reward is ever given, so there is no content to hand over
  public void setOnContentListener(OnContentListener listener) {
  }

  public String getEmail() {
    return null;
  }

  private void finish(final Callback callback) {
    if (callback == null) return;
    handler.post(new Runnable() {
      @Override public void run() {
        callback.onFinished(Kiip.this, null);
      }
    });
  }
}
