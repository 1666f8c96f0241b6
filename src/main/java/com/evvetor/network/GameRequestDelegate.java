/*
 * Callbacks through which GameRequest reports success, server-reported errors and failed requests
 * to its caller.
 */
package com.evvetor.network;

import org.codehaus.jackson.JsonNode;

public interface GameRequestDelegate {
	void gameRequestError(GameRequest request, ServerFailure error);
	void gameRequestSucceeded(GameRequest request, JsonNode data);
	void gameRequestFailed(GameRequest request, ServerFailure error);
}
