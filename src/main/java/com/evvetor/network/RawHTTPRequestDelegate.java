/*
 * Callback for raw requests: success receives all the body bytes and failure receives the reason.
 */
package com.evvetor.network;

public interface RawHTTPRequestDelegate {
	abstract void success(byte[] data);
	abstract void failure(ServerFailure fail);
}
