/*
 * Signs leaderboard server calls and sends them as GETs, with the device's uid and key kept in
 * SharedPreferences through the wrapper. Registration stores the pair that the other calls read to
 * sign themselves, and getToken stores the expiry that the wrapper checks. Every call goes through
 * processRequest, which fetches the status and body and hands both to a per-call ResponseHandler
 * that builds the Response.
 */
package com.amazonaws.tvmclient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import android.content.SharedPreferences;
import android.util.Log;

/**
 * The client of the leaderboard server: registers the device, gets its token and posts and
 * fetches scores. Each call reads the device's uid and key from the preferences when it runs.
 */
public class AmazonTVMClient {

	private final SharedPreferences sharedPreferences;
	private final String endpoint;
	private final boolean useSSL;

	public AmazonTVMClient(SharedPreferences sharedPreferences, String endpoint, boolean useSSL) {
		this.sharedPreferences = sharedPreferences;
		this.endpoint = endpoint;
		this.useSSL = useSSL;
	}

	/** Registers a new random uid and key with the server once, and keeps them. */
	public Response anonymousRegister() {
		// Only the uid is checked: once one is stored, no new pair is made and no request goes
		// out.
		if (AmazonSharedPreferencesWrapper.getUidForDevice(sharedPreferences) != null) {
			return Response.SUCCESSFUL;
		}
		String uid = generateRandomString();
		String key = generateRandomString();
		Response response = processRequest(new RegisterDeviceRequest(endpoint, useSSL, uid, key), new ResponseHandler() {
			@Override
			public Response handleResponse(int statusCode, String responseBody) {
				return new Response(statusCode, responseBody);
			}
		});
		// The pair is kept only after a 200, so a failed registration stores nothing and the next
		// call retries with fresh random strings.
		if (response.requestWasSuccessful()) {
			AmazonSharedPreferencesWrapper.registerDeviceId(sharedPreferences, uid, key);
		}
		return response;
	}

	/** Asks the server for a token, and keeps its expiry. */
	public Response getToken() {
		Request request = new GetTokenRequest(endpoint, useSSL, AmazonSharedPreferencesWrapper.getUidForDevice(sharedPreferences),
				AmazonSharedPreferencesWrapper.getKeyForDevice(sharedPreferences));
		return processRequest(request, new ResponseHandler() {
			@Override
			public Response handleResponse(int statusCode, String responseBody) {
				if (statusCode != HttpURLConnection.HTTP_OK) {
					return new Response(statusCode, responseBody);
				}
				try {
					// A body without an expiration field gives null, which Long.parseLong rejects.
					// That case, like a non-numeric value, ends in the catch as status 500.
					long expiration = Long.parseLong(Utilities.extractElement(responseBody, "expiration"));
					AmazonSharedPreferencesWrapper.storeExpiration(sharedPreferences, expiration);
					return Response.SUCCESSFUL;
				} catch (Exception e) {
					Log.w("SX", "responseBody = " + responseBody);
					return new Response(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
				}
			}
		});
	}

	public Response postScore(String leaderboard, String player, String name, String score) {
		// The key is read once and given to both the request and its handler, so both work with
		// the same value.
		String key = AmazonSharedPreferencesWrapper.getKeyForDevice(sharedPreferences);
		Request request = new PostScoreRequest(endpoint, useSSL, AmazonSharedPreferencesWrapper.getUidForDevice(sharedPreferences),
				key, leaderboard, player, name, score);
		return processRequest(request, new PostScoreResponseHandler(key));
	}

	public Response getTopScore(String leaderboard, String player) {
		String key = AmazonSharedPreferencesWrapper.getKeyForDevice(sharedPreferences);
		Request request = new GetTopScoreRequest(endpoint, useSSL, AmazonSharedPreferencesWrapper.getUidForDevice(sharedPreferences),
				key, leaderboard, player);
		return processRequest(request, new GetTopScoreResponseHandler(key));
	}

	/** Sends the request as a GET; a request that fails to go out reaches the handler as status 500. */
	protected Response processRequest(Request request, ResponseHandler handler) {
		int status;
		String body;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(request.buildRequestUrl()).openConnection();
			try {
				// Both 10000 ms timeouts must be set before getResponseCode, which opens the
				// connection and reads the status.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				status = connection.getResponseCode();
				// Statuses of 400 and up are read from the error stream, which can be null. The
				// loop then reads nothing and the body is an empty string.
				InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; in != null && (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				body = out.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.w("SX", "Request failed: " + e);
			status = HttpURLConnection.HTTP_INTERNAL_ERROR;
			body = e.getMessage();
		}
		return handler.handleResponse(status, body);
	}

	private static String generateRandomString() {
		byte[] bytes = new byte[16];
		new SecureRandom().nextBytes(bytes);
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// %02x prints a byte's unsigned value in two digits, so 16 bytes always give 32 hex
			// characters: -1 becomes ff and 10 becomes 0a.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
