/*
 * Builds the URL for a top-score lookup. It joins the endpoint and the gettopscore path with query
 * parameters for leaderboard and player, followed by uid, a timestamp and a signature computed
 * from that timestamp and the key.
 */
package com.amazonaws.tvmclient;

import com.amazonaws.util.HttpUtils;

public class GetTopScoreRequest extends Request {

	private final String endpoint;
	private final boolean useSSL;
	private final String uid;
	private final String key;
	private final String leaderboard;
	private final String player;

	public GetTopScoreRequest(String endpoint, boolean useSSL, String uid,
			String key, String leaderboard, String player) {
		this.endpoint = endpoint;
		this.useSSL = useSSL;
		this.uid = uid;
		this.key = key;
		this.leaderboard = leaderboard;
		this.player = player;
	}

	@Override
	public String buildRequestUrl() {
		StringBuilder url = new StringBuilder(useSSL ? "https://" : "http://");
		url.append(endpoint);
		url.append("/");
		// The timestamp is fetched on each call and passed with the key to Utilities.getSignature,
		// so the URL is rebuilt on every call rather than cached.
		String timestamp = Utilities.getTimestamp();
		String signature = Utilities.getSignature(timestamp, key);

		url.append("gettopscore");
		url.append("?leaderboard=" + HttpUtils.urlEncode(leaderboard, false));
		url.append("&player=" + HttpUtils.urlEncode(player, false));
		url.append("&uid=" + HttpUtils.urlEncode(uid, false));
		url.append("&timestamp=" + HttpUtils.urlEncode(timestamp, false));
		url.append("&signature=" + HttpUtils.urlEncode(signature, false));
		url.append("&platform=Android");

		return url.toString();
	}
}
