/*
 * Holds the debug-app permission name as a string constant.
 */
package com.evvetor.monsterkingdom;

public final class Manifest {
	public static final class permission {
		public static final String SET_DEBUG_APP = "android.permission.SET_DEBUG_APP";
	}
}
