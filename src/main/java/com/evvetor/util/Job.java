/*
 * Base job whose process does nothing and whose stopThread answers false.
 */
package com.evvetor.util;

public class Job {
	public void process() {}
	public boolean stopThread() {
		return false;
	}
}
