/*
 * Result of posting a score, carrying only a status: HTTP 200 on success, otherwise an error code
 * and message.
 */
package com.amazonaws.tvmclient;

import java.net.HttpURLConnection;

public class PostScoreResponse extends Response {

	public PostScoreResponse(int errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}

	public PostScoreResponse() {
		super(HttpURLConnection.HTTP_OK, null);
	}
}
