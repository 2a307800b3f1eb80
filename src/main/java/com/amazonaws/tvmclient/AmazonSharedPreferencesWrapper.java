/*
 * Stores and reads the device's uid, key and token expiry under three fixed preference keys, and
 * commits each write at once. Registration writes uid and key together. A token fetch writes only
 * the expiry, and wipe removes all three in one edit.
 */
package com.amazonaws.tvmclient;

import android.content.SharedPreferences;

/** Keeps the device's uid and key and the token's expiry in the handset's SharedPreferences. */
public class AmazonSharedPreferencesWrapper {
	private static final String AWS_DEVICE_UID = "AWS_DEVICE_UID";
	private static final String AWS_DEVICE_KEY = "AWS_DEVICE_KEY";
	private static final String AWS_EXPIRATION_DATE = "AWS_EXPIRATION_DATE";

	/** True when there are no credentials, or when their token has expired. */
	public static boolean areCredentialsExpired(SharedPreferences sharedPreferences) {
		// If either half is missing, the credentials count as expired, so a device that never
		// registered always reports expired.
		if (getUidForDevice(sharedPreferences) == null || getKeyForDevice(sharedPreferences) == null) {
			return true;
		}
		// An expiry that was never stored reads as 0 and so is always in the past. The value is
		// compared as epoch milliseconds, so an expiry equal to now already counts as expired.
		return sharedPreferences.getLong(AWS_EXPIRATION_DATE, 0) <= System.currentTimeMillis();
	}

	public static void wipe(SharedPreferences sharedPreferences) {
		sharedPreferences.edit().remove(AWS_DEVICE_UID).remove(AWS_DEVICE_KEY).remove(AWS_EXPIRATION_DATE).commit();
	}

	public static String getUidForDevice(SharedPreferences sharedPreferences) {
		return sharedPreferences.getString(AWS_DEVICE_UID, null);
	}

	public static String getKeyForDevice(SharedPreferences sharedPreferences) {
		return sharedPreferences.getString(AWS_DEVICE_KEY, null);
	}

	public static void registerDeviceId(SharedPreferences sharedPreferences, String uid, String key) {
		sharedPreferences.edit().putString(AWS_DEVICE_UID, uid).putString(AWS_DEVICE_KEY, key).commit();
	}

	public static void storeExpiration(SharedPreferences sharedPreferences, long expiration) {
		sharedPreferences.edit().putLong(AWS_EXPIRATION_DATE, expiration).commit();
	}
}
