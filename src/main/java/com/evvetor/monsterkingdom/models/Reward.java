/*
 * Reward sold through the Buyable shop interface, priced in tokens when token_cost is positive and
 * in money otherwise. buyAction first checks the token balance, then dispatches on action_key:
 * change_username opens the name-change screen, account_reset asks for confirmation and resets the
 * account, and any other key or no key redeems the reward through the game interface with cb.
 */
package com.evvetor.monsterkingdom.models;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.ChangeNameActivity;
import com.evvetor.monsterkingdom.MonsterKingdomActivity;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.network.IGameInterface;
import com.evvetor.monsterkingdom.network.IGameInterfaceResult;
import com.evvetor.monsterkingdom.network.InstallationIdentifier;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.monsterkingdom.view.UpsellDialog;
import com.evvetor.util.ZUtils;

import java.util.ArrayList;

public class Reward extends Model implements Buyable {

	/**
	 * The recharge reward is the content entry with id 100.
	 */
	public static final int rechargeRewardID() { return 100; }
	public static final Reward rechargeReward(Context con) { return (Reward) Model.allContentDict(con, Reward.class).get(rechargeRewardID()); }
	
	public int id;
	public int cost;
	public int token_cost;
	public int getTokenCost() { return token_cost; }
	public String name;
	public String action_key;
	public String description;
	
	public static String getContentName() { return "rewards"; }
    public static ArrayList<? extends Model> allContent(Context con) { return Model.allContent(con, Reward.class); }
	
    public int getCost() {
        // token_cost 0 and cost 500 give 500; token_cost 20 gives 20 whatever cost is.
        return (this.token_cost > 0) ? this.token_cost : this.cost;
    }
    
    @Override
    public int getLevelRequirement() { return 0; }
    
    public String getDescription() {
        return this.description;
    }

    public String getName() {
        return this.name;
    }

    public String buyableType() {
        return "reward";
    }
    
    public int getInventoryQuantity() { return 0; }

    public int getId() {
        return this.id;
    }

    public Drawable getCostDrawable(Context l) {
        // The icon follows the same rule as getCost, so price and icon agree.
        return (this.token_cost > 0) ? ZUtils.getDrawableByName(l, "mushroom") : ZUtils.getDrawableByName(l, "dollar");
    }

    public Drawable getDrawable(Context l) {
        return ZUtils.getDrawableByName(l, String.format("reward_%d", this.id));
    }
    
    public void buyAction(final IGameInterface gi, final IGameInterfaceResult cb) throws RemoteException {
        // Only the token price is checked against the trainer's tokens. When tokens are short, the
        // upsell dialog is shown and neither redeemReward nor cb is called.
        if (this.token_cost > GameService.getUserTrainer().tokens) {
            UpsellDialog.showMushroomUpsell(gi);
        } else {
            if (action_key != null) {
            	// Screens and dialogs below are launched from whichever activity is current when
            	// buyAction runs.
            	final BaseActivity from = BaseActivity.currentActivity;
            	if (action_key.equalsIgnoreCase("change_username")) {
            		// No redeem call is made here and cb is not invoked; the reward id travels to
            		// the next screen as the rewardID extra.
            		Intent i = new MonsterKingdomIntent(from, ChangeNameActivity.class);
            		i.putExtra("rewardID", this.id);
            		from.startActivity(i);
            	}
            	else if (action_key.equalsIgnoreCase("account_reset")) {	        		
    			    AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.currentActivity);
    	        	// The dialog is not cancelable, so it closes only through one of its two
    	        	// buttons.
    	        	builder.setMessage("Are you sure you want to reset your account? You will lose all your monsters, money, mushrooms, and friends. You will be making a brand new account.")
    	        		   .setCancelable(false)
    	        		   .setPositiveButton("Yes, reset my account.", new DialogInterface.OnClickListener() {
    	        		       public void onClick(DialogInterface dialog, int id) {
    	        		    	    try {
    	        		    	    	// The reset goes through the current activity's game
    	        		    	    	// interface rather than gi, and cb is not used.
    	        		    	    	BaseActivity.currentActivity.gameInterface.reset(BaseActivity.currentActivity.new UIGIResult() {
    	        		    	    	@Override
    	        		    	    	protected void successOnUiThread(Bundle result) {
    										// On success the stored installation identifier is
    										// cleared before the restart.
    										InstallationIdentifier.clear(BaseActivity.currentActivity.getSharedPreferences("MonsterKingdomPreferences", BaseActivity.MODE_PRIVATE));
    	        		    	    		Intent i = new MonsterKingdomIntent(from, MonsterKingdomActivity.class);
    	        		    	            // CLEAR_TASK together with NEW_TASK drops the existing
    	        		    	            // back stack, so the main activity starts as the only
    	        		    	            // screen.
    	        		    	            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	        		    	            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	        		    	            
    	        		    	            from.startActivity(i);
    	        		    	    	}
    	        		    	    });
    	        		            
    	        		    	} catch (RemoteException e) {
    	        		    		// A RemoteException from the reset call is only printed.
    	        		    		e.printStackTrace();
    	        		    	}
    	        		       }
    	        		   })
    	        		   .setNegativeButton("No, I changed my mind!", new DialogInterface.OnClickListener() {
    	        		       public void onClick(DialogInterface dialog, int id) {
    	        		            dialog.cancel();
    	        		       }
    	        		   });
    	        	AlertDialog alert = builder.create();
    	        	alert.show();
    	        }
            	else {
            		// showLoading is posted to the UI thread, and redeemReward is sent right away
            		// without waiting for it.
            		from.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							from.showLoading();
						}
            		});
            		gi.redeemReward(this.id, false, cb);
            	}
             } else {
            	 // Without an action key the reward is redeemed directly, with no loading
            	 // indicator.
            	 gi.redeemReward(this.id, false, cb);
             }
        }
    }
    
}
