/*
 * A no-op HTTPRequestDelegate whose callbacks ignore both the response data and any failure.
 */
package com.evvetor.network;

import android.content.Context;

import org.codehaus.jackson.JsonNode;

public class DefaultHTTPRequestDelegate implements HTTPRequestDelegate {
	@Override
	public void success(Context context, JsonNode data) {
	}

	@Override
	public void failure(ServerFailure fail) {
	}

}
