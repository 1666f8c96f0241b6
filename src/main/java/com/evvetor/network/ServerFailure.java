/*
 * Describes why a request failed: an HTTP status code that stays 0 unless set, a message in
 * showstopper or otherError, and a domain label.
 */
package com.evvetor.network;

public class ServerFailure {
	public int code;
	public String showstopper;
	public String otherError;

	public String domain;

	public ServerFailure() {

	}

	public ServerFailure(String informative) {
		this.showstopper = informative;
	}

	public ServerFailure(String informative, String domain) {
		this.showstopper = informative;
		this.domain = domain;
	}

	/**
	 * Leaves out code and otherError.
	 */
	public String toString() {
		return ("Domain: " + domain + " -- Showstopper: " + showstopper);
	}

}
