/*
 * Keeps one app-wide ordered list of ZDialogs; the head of the list is the popup that should be on
 * screen. addPopup inserts a dialog and updatePopups asks the current activity to show the head if
 * it is not yet added. ZDialog.onDismiss calls removePopup, which moves on to the next head. When
 * the list empties, observers are notified with "showed_popups".
 */
package com.evvetor.monsterkingdom.view;

import com.evvetor.monsterkingdom.BaseActivity;

import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

public class ZPopupQueue extends Observable {

	public static final String TAG = "ZPopupQueue";
	private static ZPopupQueue _instance = null;
	protected List<ZDialog> popups = new LinkedList<ZDialog>();
	
	
	protected ZDialog currentPopup = null;
	
	public void addPopup(ZDialog popup, String tag) {
		setChanged();
		popup.ztag = tag;
		// Immediate popups jump to the front and become the head, without dismissing a popup that
		// is already showing. Deferred ones wait at the back.
		if (popup.displayImmediately)
			popups.add(0, popup);
		else
			popups.add(popup);
		updatePopups();
	}

	public void hideLoading() {
		for (ZDialog d : popups)
			if (d.getActivity() != null)
				d.hideLoading();
	}
	
	public void removePopup(ZDialog popup) {
		setChanged();
		if (popup == currentPopup)
			currentPopup = null;
		if (popups.contains(popup))
			popups.remove(popup);
		// Observers hear only about the queue becoming empty; clearChanged resets the flag set at
		// the top of the method.
		if (popups.size() == 0) {
			if (BaseActivity.currentActivity != null)
				BaseActivity.currentActivity.hideLoading();
			notifyObservers("showed_popups");
			clearChanged();
		}
		else {
			updatePopups();
		}
	}

	public void updatePopups() {

		
		if (currentPopup != getCurrentPopup()) {
			currentPopup = getCurrentPopup();
		}
		BaseActivity base = BaseActivity.currentActivity;
		if (currentPopup != null) {
			if (!currentPopup.isAdded() && base != null) // with no activity yet it stays queued for the next update
				base.addPopup(currentPopup, currentPopup.getZTag());
			else if (currentPopup.getActivity() != null) {
			}
			hideLoading();
		}
	}

	public ZDialog getCurrentPopup() {
		
		return popups.size() > 0 ? popups.get(0) : null;
	}

	public void dismissAllPopups() {
		for (ZDialog d : popups)
			d.dismiss();
		popups.clear();
	}

	/**
	 * Created lazily on first call and shared by every caller.
	 */
	public static ZPopupQueue getSharedQueue() {
		if (_instance == null)
			_instance = new ZPopupQueue();
		return _instance;
	}

	public void showLoading(BaseActivity baseActivity) {
		// By default, show it on ZDialogs or else baseapp
		if (popups.size() > 0) {
			for(ZDialog d : popups)
				if (d.isVisible())
					d.showLoading();
		} else {
			baseActivity.showLoading();
		}
	}
}
