/*
 * Callback for JSON requests: success receives the parsed root node and failure receives the
 * reason.
 */
package com.evvetor.network;

import android.content.Context;

import org.codehaus.jackson.JsonNode;

public interface HTTPRequestDelegate {
	abstract void success(Context context,JsonNode jn);
	abstract void failure(ServerFailure fail);
}
