/*
 * Turns the status code and body of a top-score reply into a GetTopScoreResponse, reading the
 * score, leaderboard and playerScore elements from the body only when the status is HTTP 200.
 */
package com.amazonaws.tvmclient;

import java.net.HttpURLConnection;

import android.util.Log;

public class GetTopScoreResponseHandler extends ResponseHandler {

	private final String key;

	public GetTopScoreResponseHandler(String key) {
		this.key = key;
	}

		@Override
	public Response handleResponse(int statusCode, String responseBody) {
		Response response;

		if (statusCode == HttpURLConnection.HTTP_OK) {
			try {
				String score = Utilities.extractElement(responseBody, "score");
				String leaderboard = Utilities.extractElement(responseBody, "leaderboard");
				String player = Utilities.extractElement(responseBody, "playerScore");
				response = new GetTopScoreResponse(score, leaderboard, player);
			} catch (Exception e) {
				// Any failure while extracting elements is reported as HTTP 500 with the exception
				// message, after the raw body is logged.
				Log.w("SX", "responseBody = " + responseBody);
				response = new GetTopScoreResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
			}
		} else {
			response = new GetTopScoreResponse(statusCode, responseBody);
		}

		return response;
	}
}
