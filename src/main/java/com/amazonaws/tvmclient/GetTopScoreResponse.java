/*
 * Holds the result of a top-score lookup: either an error code and message with all three fields
 * null, or HTTP 200 with the score, leaderboard and player score strings that the handler read
 * from the reply.
 */
package com.amazonaws.tvmclient;

import java.net.HttpURLConnection;

public class GetTopScoreResponse extends Response {
	final String score;
	final String leaderboard;
	final String playerScore;

	public GetTopScoreResponse(int errorCode, String errorMessage) {
		super(errorCode, errorMessage);
		score = null;
		leaderboard = null;
		playerScore = null;
	}

	public GetTopScoreResponse(String score, String leaderboard, String playerScore) {
		super(HttpURLConnection.HTTP_OK, null);
		this.score = score;
		this.leaderboard = leaderboard;
		this.playerScore = playerScore;
	}

	/**
	 * @return the score
	 */
	public String getScore() {
		return score;
	}

	/**
	 * @return the leaderboard
	 */
	public String getLeaderboard() {
		return leaderboard;
	}

	/**
	 * @return the player score
	 */
	public String getPlayerScore() {
		return playerScore;
	}
}
