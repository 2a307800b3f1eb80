/*
 * Maps a score-post reply to a PostScoreResponse, ignoring the body on HTTP 200 and otherwise
 * passing the status code with the body as the error message.
 */
package com.amazonaws.tvmclient;

import java.net.HttpURLConnection;

import android.util.Log;

public class PostScoreResponseHandler extends ResponseHandler {

	private final String key;

	public PostScoreResponseHandler(String key) {
		this.key = key;
	}

		@Override
	public Response handleResponse(int statusCode, String responseBody) {
		Response response;

		if (statusCode == HttpURLConnection.HTTP_OK) {
			try {
				response = new PostScoreResponse();
			} catch (Exception e) {
				Log.w("SX", "responseBody = " + responseBody);
				response = new PostScoreResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
			}
		} else {
			response = new PostScoreResponse(statusCode, responseBody);
		}

		return response;
	}
}
