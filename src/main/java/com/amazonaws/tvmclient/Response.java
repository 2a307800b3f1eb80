package com.amazonaws.tvmclient;

/** The server's answer: its status code and, for errors, its message. */
public class Response {
	public static final Response SUCCESSFUL = new Response(200, null);

	private final int responseCode;
	private final String responseMessage;

	public Response(int responseCode, String responseMessage) {
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}

	public boolean requestWasSuccessful() {
		return responseCode == 200;
	}
}
