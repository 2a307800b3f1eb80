package com.amazonaws.tvmclient;

/** Turns the server's status and body into a Response. */
public abstract class ResponseHandler {
	/**
	 * Called once per request. A request that could not be sent arrives as 500 with the
	 * exception's message.
	 */
	public abstract Response handleResponse(int statusCode, String responseBody);
}
