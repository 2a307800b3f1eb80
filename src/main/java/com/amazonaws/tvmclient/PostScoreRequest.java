/*
 * Builds the URL that posts a score. It joins the endpoint and the posthiscore path with query
 * parameters for leaderboard, player, name and score, followed by uid, a timestamp and a signature
 * computed from that timestamp and the key.
 */
package com.amazonaws.tvmclient;

import com.amazonaws.util.HttpUtils;

public class PostScoreRequest extends Request {

	private final String endpoint;
	private final boolean useSSL;
	private final String uid;
	private final String key;
	private final String leaderboard;
	private final String player;
	private final String name;
	private final String score;

	public PostScoreRequest(String endpoint, boolean useSSL, String uid,
			String key, String leaderboard, String player, String name,
			String score) {
		this.endpoint = endpoint;
		this.useSSL = useSSL;
		this.uid = uid;
		this.key = key;
		this.leaderboard = leaderboard;
		this.player = player;
		this.name = name;
		this.score = score;
	}

	@Override
	public String buildRequestUrl() {
		StringBuilder url = new StringBuilder(useSSL ? "https://" : "http://");
		url.append(endpoint);
		url.append("/");
		String timestamp = Utilities.getTimestamp();
		// The signature is computed from the timestamp and key alone; the leaderboard, player,
		// name and score values are not passed to Utilities.getSignature.
		String signature = Utilities.getSignature(timestamp, key);

		url.append("posthiscore");
		url.append("?leaderboard=" + HttpUtils.urlEncode(leaderboard, false));
		url.append("&player=" + HttpUtils.urlEncode(player, false));
		url.append("&name=" + HttpUtils.urlEncode(name, false));
		url.append("&score=" + HttpUtils.urlEncode(score, false));
		url.append("&uid=" + HttpUtils.urlEncode(uid, false));
		url.append("&timestamp=" + HttpUtils.urlEncode(timestamp, false));
		url.append("&signature=" + HttpUtils.urlEncode(signature, false));
		// The platform value is a fixed literal rather than taken from a field.
		url.append("&platform=Android");

		return url.toString();
	}
}
