/*
 * Job that differs from the base only in that stopThread answers true.
 */
package com.evvetor.util;

public class KillJob extends Job {
	
	@Override
	public boolean stopThread() {
		return true;
	}
}
