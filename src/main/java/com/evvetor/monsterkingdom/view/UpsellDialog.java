/*
 * Shows popups that offer the player a way to get more energy or more mushrooms, each backed by a
 * layout and by analytics events sent through FlurryAgent. makeUpseller picks the layout for the
 * type and builds a one-off dialog subclass whose button dismisses the popup and then runs the
 * caller's listener. It then hands the dialog to the current activity on the UI thread.
 * showEnergyUpsell has two paths: while the trainer's recharge has not been redeemed, a message
 * dialog redeems it on dismiss; otherwise the upsell's button compares tokens with the recharge
 * cost and either redeems or chains to the mushroom upsell. Every path works through the shared
 * static BaseActivity.currentActivity.
 */
package com.evvetor.monsterkingdom.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.MushroomshopActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Reward;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.network.IGameInterface;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;

public class UpsellDialog extends ZDialog {
    protected UpsellerType type;

    enum UpsellerType { Mushroom, Energy }

    /**
     * True until the trainer's recharge_redeemed flag is set, so it picks the tutorial path of the
     * three-argument showEnergyUpsell.
     */
    public static boolean showTutorial() {
        return !GameService.getUserTrainer().recharge_redeemed;
    }

    /**
     * A null msg leaves the layout's own text in place; onClick runs after the popup has been
     * dismissed.
     */
    private static void makeUpseller(final UpsellerType type, final View.OnClickListener onClick, final String msg) {
        int main = 0;
        if (type == UpsellerType.Mushroom) { main = R.layout.mushroom_upsell; }
        else if (type == UpsellerType.Energy) { main = R.layout.energy_recharge; }
        // A final copy is needed because the anonymous subclass below can only capture final
        // locals, and main is reassigned above.
        final int layoutId = main;
        final UpsellDialog dialog = new UpsellDialog() {
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                super.onCreateView(inflater, container, savedInstanceState);
                View view = inflater.inflate(layoutId, container, false);
                // This button carries the caller's action, even though it logs a "Dismissed"
                // event; for the mushroom upsell it opens the shop.
                View cancelButton = view.findViewById(R.id.buttonWithAutohighlight1);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (type == UpsellerType.Mushroom) { FlurryAgent.logEvent("Mushroom Upsell: Dismissed"); }
                        else if (type == UpsellerType.Energy) { FlurryAgent.logEvent("Energy Upsell: Dismissed"); }
                        // Dismissing first means that any popup or activity opened by onClick,
                        // such as the chained mushroom upsell, is not stacked under this one.
                        dismiss();
                        onClick.onClick(v);
                    }
                });
                if (msg != null) {
                    TextView textView = (TextView) view.findViewById(R.id.textView1);
                    textView.setText(msg);
                }
                view.startAnimation(BaseActivity.growAnim());
                return view;
            }

            @Override
            public void onAttach(Activity activity) {
                super.onAttach(activity);
                // The "Show" event is logged on attach, not on construction, so it is counted only
                // when the fragment is really attached to an activity.
                if (type == UpsellerType.Mushroom) { FlurryAgent.logEvent("Mushroom Upsell: Show"); }
                else if (type == UpsellerType.Energy) { FlurryAgent.logEvent("Energy Upsell: Show"); }
            }
        };
        // Stores the type on the instance as well; the overrides above read the captured
        // parameter.
        dialog.type = type;
        // addPopup is posted to the UI thread so that callers on other threads can show the
        // upsell; the layout id, as a string, is passed as its name.
        BaseActivity.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        BaseActivity.currentActivity.addPopup(dialog, Integer.toString(layoutId));
            }
        });
    }

    private static void makeUpseller(final UpsellerType type, final View.OnClickListener onClick) {
        makeUpseller(type, onClick, null);
    }

    /**
     * The listener opens the mushroom shop activity; gi is not used on this path.
     */
    public static void showMushroomUpsell(final IGameInterface gi) {
        makeUpseller(UpsellerType.Mushroom, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Mushroom Upsell: Show Mushrooms");
                BaseActivity.currentActivity.startActivity(new MonsterKingdomIntent(BaseActivity.currentActivity, MushroomshopActivity.class));
            }
        });
    }

    public static void showEnergyUpsell(final Context context, final IGameInterface gi, final String msg, final boolean isTutorial) {
        if (isTutorial) {
            // The redeem runs in onDismiss, so the recharge is requested however this message
            // dialog is closed.
            MKDialog rechargeDialog = new MKDialog() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    super.onDismiss(dialog);
                    BaseActivity.currentActivity.showLoading();
                    try {
                        // isTutorial is always true on this branch and is passed on to the redeem
                        // call.
                        gi.redeemReward(Reward.rechargeRewardID(), isTutorial, BaseActivity.currentActivity.new UIGIResult() {
                            @Override
                            protected void successOnUiThread(Bundle result) {
                                BaseActivity.currentActivity.hideLoading();
                            }
                        });
                    } catch (RemoteException e) {
                        // Hides the spinner shown above when the remote call fails, since the
                        // success callback will not run.
                        BaseActivity.currentActivity.hideLoading();
                        e.printStackTrace();
                    }
                }
            };
            Bundle args = new Bundle();
            args.putString("message", "Oh no, you're out of energy! Here, I have some mushrooms that will help you recharge your energy.");
            rechargeDialog.setArguments(args);
            BaseActivity.currentActivity.showPopup(rechargeDialog, null);
        }
        else {
            makeUpseller(UpsellerType.Energy, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Token check example: with 3 tokens and a cost of 5, 3 < 5 leads to the
                    // mushroom upsell; with 5 or more tokens the recharge is redeemed.
                    int tokens = GameService.getUserTrainer().tokens;
                    int cost = Reward.rechargeReward(context).token_cost;
                    if (tokens < cost) {
                        FlurryAgent.logEvent("Energy Upsell: Not Enough Mushrooms");
                        showMushroomUpsell(gi);
                    }
                    else {
                        FlurryAgent.logEvent("Energy Upsell: Redeem");
                        try {
                            BaseActivity.currentActivity.showLoading();
                            gi.redeemReward(Reward.rechargeRewardID(), isTutorial, BaseActivity.currentActivity.new UIGIResult() {
                                @Override
                                protected void successOnUiThread(Bundle result) {
                                    BaseActivity.currentActivity.hideLoading();
                                }
                            });
                        } catch (RemoteException e) {
                            BaseActivity.currentActivity.hideLoading();
                            e.printStackTrace();
                        }
                    }
                }}, msg);
        }
    }

    /**
     * Works out the tutorial flag from the trainer's state, so most callers need only the message.
     */
    public static void showEnergyUpsell(final Context context, final IGameInterface gi, final String msg) {
        showEnergyUpsell(context, gi, msg, showTutorial());
    }
}
