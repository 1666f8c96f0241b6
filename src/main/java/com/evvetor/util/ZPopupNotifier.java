package com.evvetor.util;

import com.evvetor.monsterkingdom.view.ZPopupQueue;

import java.util.Observable;
import java.util.Observer;

public class ZPopupNotifier implements Observer {
	public static final String TAG = "ZPopupNotifier";
	
	public interface ZPopupNotifierDelegate {
		public void notify(Object userInfo);
	}
	
	protected ZPopupNotifierDelegate delegate;
	protected Object userInfo;
	
	/* 	first store userInfo,
	 *  then check if popup need to be shown,
	 *  and delegate.notify(userInfo) will be called on Popup events. 
	 *  if no Popup need to be show-> delegate.notify(userInfo) will be called immediately
	 */
	public void subscribeToPopups() {
		// Waits only while a popup is showing. Otherwise the delegate fires synchronously, before
		// this method returns.
		if (ZPopupQueue.getSharedQueue().getCurrentPopup() != null) {
			ZPopupQueue.getSharedQueue().addObserver(this);
			ZPopupQueue.getSharedQueue().updatePopups();	
		}
		else {
			delegate.notify(userInfo);
			cleanup();
		}
	}
	
	@Override
	public void update(Observable observable, Object userInfo) {
		// Other queue notifications are ignored. Only "showed_popups" releases the delegate, and
		// only once.
		if ((observable == ZPopupQueue.getSharedQueue()) && ("showed_popups").equals(userInfo)) {
			ZPopupQueue.getSharedQueue().deleteObserver(this);
			
			// Passes the stored userInfo, not the parameter, which carries the queue's message.
			delegate.notify(this.userInfo);
			cleanup();
		}
	}
	
	/**
	 * Clears references and unregisters, so a notifier never calls its delegate twice.
	 */
	public void cleanup() {
		this.delegate = null;
		this.userInfo = null;
		ZPopupQueue.getSharedQueue().deleteObserver(this);
	}

	/**
	 * While waiting, the notifier is held only by the queue's observer list.
	 */
	public static void notify(ZPopupNotifierDelegate delegate, Object userInfo) {
		ZPopupNotifier notifier = new ZPopupNotifier();
		notifier.delegate = delegate;
		notifier.userInfo = userInfo;
		notifier.subscribeToPopups();
	}
}
