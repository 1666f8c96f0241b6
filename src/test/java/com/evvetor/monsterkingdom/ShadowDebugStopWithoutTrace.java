package com.evvetor.monsterkingdom;

import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDebug;

/**
 * A device only logs a warning when Debug.stopMethodTracing() runs with no trace started (as
 * Model.allContent does); Robolectric's ShadowDebug throws. Enabled in robolectric.properties.
 */
@Implements(Debug.class)
public class ShadowDebugStopWithoutTrace extends ShadowDebug {
	/**
	 * Does nothing, so a stop with no trace running neither throws nor needs a trace started
	 * first.
	 */
	@Implementation
	protected static void stopMethodTracing() {
	}
}
