/*
 * Builds the registration URL the same way as the token URL, but adds the new key as a query
 * parameter and signs with that same key.
 */
package com.amazonaws.tvmclient;

import com.amazonaws.util.HttpUtils;

public class RegisterDeviceRequest extends Request {

	private final String endpoint;
	private final boolean useSSL;
	private final String uid;
	private final String key;

	public RegisterDeviceRequest(String endpoint, boolean useSSL, String uid, String key) {
		this.endpoint = endpoint;
		this.useSSL = useSSL;
		this.uid = uid;
		this.key = key;
	}

	@Override
	public String buildRequestUrl() {
		StringBuilder url = new StringBuilder(useSSL ? "https://" : "http://");
		url.append(endpoint);
		url.append("/");
		// One timestamp serves both the signature and the query parameter, so the two always
		// match.
		String timestamp = Utilities.getTimestamp();
		String signature = Utilities.getSignature(timestamp, key);

		// The only call that sends the key: the server keeps it to check later signatures.
		url.append("registerdevice");
		url.append("?uid=" + HttpUtils.urlEncode(uid, false));
		url.append("&key=" + HttpUtils.urlEncode(key, false));
		url.append("&timestamp=" + HttpUtils.urlEncode(timestamp, false));
		url.append("&signature=" + HttpUtils.urlEncode(signature, false));

		return url.toString();
	}
}
