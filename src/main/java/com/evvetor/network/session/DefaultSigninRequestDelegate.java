/*
 * Sign-in callback receiver whose completion and failure handlers both do nothing.
 */
package com.evvetor.network.session;

import org.codehaus.jackson.JsonNode;

public class DefaultSigninRequestDelegate implements SigninRequestDelegate{

	@Override
	public void signinCompletedWithData(JsonNode data) { }

	@Override
	public void signinFailed(JsonNode data) { }
}
