/*
 * Job that holds a GameRequest and makes that request when process runs.
 */
package com.evvetor.util;

import com.evvetor.network.GameRequest;

public class ServerRequestJob extends Job {
	public GameRequest request;
	
	public ServerRequestJob(GameRequest request) {
		this.request = request;
	}
	
	@Override
	public void process() {
		request.makeRequest();
	}
}
