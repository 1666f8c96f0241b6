package com.evvetor.monsterkingdom;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.flurry.android.FlurryAgent;
import com.evvetor.billing.ZBillingHelper;
import com.evvetor.monsterkingdom.models.ProductIdentifier;
import com.evvetor.monsterkingdom.view.ProductIdentifierView;

import java.util.ArrayList;

public class MushroomshopActivity extends StatusBarActivity {

  // Data
  protected ZBillingHelper billingHelper;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mushroomshop);
    FlurryAgent.logEvent("Mushroom shop", true);

    // Fill the layout with some mushroom stuff.
    ViewGroup productsLayout = (ViewGroup) findViewById(R.id.products);
    productsLayout.removeAllViews();

    final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView1);

    ArrayList<ProductIdentifier> identifiers = (ArrayList<ProductIdentifier>) ProductIdentifier.allContent(this, ProductIdentifier.class);
    for (ProductIdentifier pi : identifiers) {
      final ProductIdentifierView view = ProductIdentifierView.viewForProductIdentifier(this, pi);
      // Width and height are zero until the scroll view has been laid out, so sizing is posted to
      // run after layout. For example, a height of 700 gives 200 px per product, about 3.5
      // products on screen.
      scrollView.post(new Runnable() {
        public void run() {
          view.setLayoutParams(new LinearLayout.LayoutParams(scrollView.getWidth(), (int)(
              scrollView.getHeight() / 3.5
          )));
        }
      });
      productsLayout.addView(view);
    }

  }

  /**
   * Start the purchase of the product shown by the given view.
   *
   * @param view The product view that was picked.
   */
  public void buyProductIdentifier(ProductIdentifierView view) {
    // billingHelper is assigned in onStart, so a purchase can only begin once the activity has
    // started.
    showLoading();

    FlurryAgent.logEvent("purchaseStart", true);
    ProductIdentifier pi = view.getProductIdentifier();
    billingHelper.purchaseProduct(pi.identifier);
  }

  /**
   * Called when a purchase has completed.
   *
   * @param data The information about the purchase
   */
  @Override
  public void boughtProductIdentifier(Bundle data) {
    FlurryAgent.logEvent("purchaseComplete", true);
    // Notify the Game Service of the purchase, then refresh the status bar.
    try {
      // Loading stays visible until the service reports delivery. A RemoteException hides it at
      // once and shows no alert.
      showLoading();
      gameInterface.buyProductIdentifier(data, (new UIGIResult() {
        @Override
        protected void successOnUiThread(Bundle data) {
          FlurryAgent.logEvent("purchaseDelivered", true);
          hideLoading();
          fillStatusBar();
        }
      }));
    } catch (RemoteException e) {
      hideLoading();
      e.printStackTrace();
    }
  }

  @Override
  public void errorBuyingProductIdentifier(String reason) {
    hideLoading();
    // The reason is part of the event name, so each distinct reason is logged as its own event.
    FlurryAgent.logEvent("purchaseError: " + reason, true);
    showAlert(reason);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Instantiate BillingHelper after the context is ready
    billingHelper = ZBillingHelper.getInstance(this);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only results for request code 1 go to the billing helper. Other request codes reach the
    // superclass alone.
    if (requestCode == 1)
      billingHelper.handleActivityResult(requestCode, resultCode, data);
  }


}
