package com.amazonaws.tvmclient;

/** A call to the leaderboard server, sent as the URL it builds. */
public abstract class Request {
	/**
	 * processRequest calls this once per send, so each send carries a new timestamp.
	 */
	public abstract String buildRequestUrl();
}
