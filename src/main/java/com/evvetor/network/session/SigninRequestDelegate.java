/*
 * Callbacks through which SigninRequest reports sign-in success or failure.
 */
package com.evvetor.network.session;

import org.codehaus.jackson.JsonNode;

public interface SigninRequestDelegate {

	public void signinCompletedWithData(JsonNode data);
	public void signinFailed(JsonNode data);
}
