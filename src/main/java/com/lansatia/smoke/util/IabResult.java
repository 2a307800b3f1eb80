package com.lansatia.smoke.util;

/** The outcome of an in-app billing operation: a billing response code or a helper code, and a message. */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// The code is appended to the message, e.g. "User canceled. (response: -1005)".
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	/**
	 * Helper codes are negative, so they never count as success.
	 */
	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
}
