package com.amazonaws.tvmclient;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

public class Utilities {

	/** The current time in UTC, ISO 8601. */
	public static String getTimestamp() {
		// A new format is made per call because SimpleDateFormat is not thread-safe. Locale.US
		// keeps the digits ASCII in any device locale.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	/** HMAC-SHA256 of the data under the key, Base64; null when it can't be made (no key). */
	public static String getSignature(String dataToSign, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			// A null key throws here, and the catch turns that into a null signature.
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] raw = mac.doFinal(dataToSign.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(raw, Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	/** The value of a top-level field of a flat JSON object, quoted or not; null when absent. */
	public static String extractElement(String json, String element) {
		// Group 2 is a quoted value without its quotes; otherwise group 1 runs to the next comma,
		// brace or whitespace. "expiration": 123} gives "123". The first match wins, nested
		// objects included.
		Matcher m = Pattern.compile("\"" + Pattern.quote(element) + "\"\\s*:\\s*(\"([^\"]*)\"|[^,}\\s]+)").matcher(json);
		if (!m.find()) {
			return null;
		}
		// An empty quoted value gives "", not null.
		return m.group(2) != null ? m.group(2) : m.group(1);
	}
}
