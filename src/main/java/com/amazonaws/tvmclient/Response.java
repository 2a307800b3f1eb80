package com.amazonaws.tvmclient;

import java.net.HttpURLConnection;

/** The server's answer: its status code and, for errors, its message. */
public class Response {
	/**
	 * Shared by every successful call; its fields are final, so sharing it changes nothing.
	 */
	public static final Response SUCCESSFUL = new Response(HttpURLConnection.HTTP_OK, null);

	private final int responseCode;
	private final String responseMessage;

	public Response(int responseCode, String responseMessage) {
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}

	/**
	 * Only 200 counts; every other status, 2xx included, is a failure.
	 */
	public boolean requestWasSuccessful() {
		return responseCode == HttpURLConnection.HTTP_OK;
	}
}
