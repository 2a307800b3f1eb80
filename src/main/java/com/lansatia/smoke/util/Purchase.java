package com.lansatia.smoke.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase as Google Play reports it: its JSON purchase data and the signature over it. */
public class Purchase {
	private final String mSku;
	final String mOriginalJson;
	final String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// optString gives "" when productId is missing. Unparsable JSON throws JSONException.
		mSku = new JSONObject(jsonPurchaseInfo).optString("productId");
	}

	public String getSku() {
		return mSku;
	}
}
