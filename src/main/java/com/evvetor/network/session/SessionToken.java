/*
 * Keeps one process-wide session token, and the token() lookup drops it once fewer than FUDGE
 * seconds remain before it expires.
 */
package com.evvetor.network.session;

import java.util.Date;

public class SessionToken {
	
	private static final int FUDGE = 120;
	private static SessionToken currentToken;
	
	public Date expirationTime;
	
	public static SessionToken token() {

		Date now = new Date();
		// Compares whole seconds. For example, an expiry 100 s away gives 100 < 120, so the token
		// is cleared and null is returned.
		if (currentToken != null && currentToken.expirationTime.getTime() / 1000 - now.getTime() / 1000 < FUDGE) {
		
			currentToken = null;
		}
		
		return currentToken;
	}
	
	public static void setToken(SessionToken token) {
		
		currentToken = token;
	}
	
	
}
