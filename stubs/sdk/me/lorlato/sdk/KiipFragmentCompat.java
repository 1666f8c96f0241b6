// Stands in for the Kiip SDK's KiipFragmentCompat, which shows reward popups: there are none to show.
package me.lorlato.sdk;

import android.support.v4.app.Fragment;

public class KiipFragmentCompat extends Fragment {
  public void showPoptart(Poptart poptart) {
  }
}
