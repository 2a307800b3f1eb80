package com.amazonaws.tvmclient;

/**
 * Carries only a status. Success has no payload.
 */
public class PostScoreResponse extends Response {

	public PostScoreResponse(int errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}

	public PostScoreResponse() {
		super(200, null);
	}
}
