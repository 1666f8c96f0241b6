/*
 * On any broadcast it receives, it posts a "Your monsters miss you!" notification if the trainer's
 * energy-recharge notification setting is on, and only logs otherwise. Tapping the notification
 * opens HomeScreenActivity through a MonsterKingdomIntent and dismisses the notification. Because
 * every post uses the same id, a later broadcast replaces the earlier notification instead of
 * adding a second one.
 */
package com.evvetor.monsterkingdom.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvetor.monsterkingdom.HomeScreenActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.TrainerPreference;
import com.evvetor.util.ZLog;

public class MonsterKingdomReceiver extends BroadcastReceiver {

	public  static final String ENGAGEMENT = "engagementNotification";

	protected static final int kEngagementNotificationId = 2;

    /**
     * The engagement notification is gated by the energy-recharge preference key and has no key of
     * its own.
     */
    protected static final int kLocalNotificationPreference = TrainerPreference.kEnergyRechargeNotification;
    
    protected Notification generateEngagementNotification(Context context) {
		MonsterKingdomIntent intent = new MonsterKingdomIntent(context, HomeScreenActivity.class);
		// Request code 0 and flags 0 give every post a PendingIntent for the same home-screen
		// target.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.icon).setTicker("Monster Kingdom").setWhen(System.currentTimeMillis())
			.setContentTitle("Your monsters miss you!").setContentText("Your monsters miss you! Come visit Monster Kingdom again!").setContentIntent(contentIntent).build();
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		return notification;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
			if(TrainerPreference.settingForKey(context, kLocalNotificationPreference) || TrainerPreference.settingForKey(context, kLocalNotificationPreference)) {
	
				NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification engagementNotification = this.generateEngagementNotification(context);
				// The fixed id means a newer engagement notification replaces any one still shown.
				manager.notify(kEngagementNotificationId, engagementNotification);
	
			} else {
				ZLog.e(this, "Energy recharge notification disabled, bailing.");
			}

	}

}
