package com.evvetor.util;

import android.util.Log;

import com.evvetor.network.HTTPRequest;

/**
 * Logging Wrapper class
 * Use this class for log messaging, and the code will only execute if the app is using a non-production host server.
 */
public class ZLog {
	/**
	 * Compares by reference, not equals(), and is evaluated once at class load. A host changed
	 * later does not affect it.
	 */
	public static boolean enabled = (HTTPRequest.host != HTTPRequest.productionHost);
		
	/**
	 * Wrapper for Log.e()
	 * @param source - an object whose class name is used as the tag
	 * @param message - a log message
	 */
	public static void e(Object source, String message) {
		if (enabled) {
			Log.e(source.getClass().getSimpleName(), message);
		}
	}
}
