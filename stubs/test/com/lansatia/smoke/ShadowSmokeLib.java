/*
 * Each engine call records its arguments as one string built with Arrays.toString, appended under
 * a lock. calls() returns a copy taken under the same lock, so a test can poll it while other
 * threads record. reset() clears the list and pickedPixels before each test.
 */
package com.lansatia.smoke;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native engine (libpayload), which is not here: a Robolectric shadow of
 * SmokeLib that skips System.loadLibrary and records each call it receives, in order, as
 * "name[arg, ...]", for tests and the start example to read.
 */
@Implements(SmokeLib.class)
public class ShadowSmokeLib {
	private static final List<String> calls = new ArrayList<String>();
	/** The pixels of the last imagePickerResult. */
	public static int[] pickedPixels;

	@Implementation protected static void __staticInitializer__() {}

	private static void record(String name, Object... args) {
		synchronized (calls) {
			calls.add(name + Arrays.toString(args));
		}
	}

	/** The calls received so far. */
	public static List<String> calls() {
		synchronized (calls) {
			return new ArrayList<String>(calls);
		}
	}

	public static void reset() {
		synchronized (calls) {
			calls.clear();
		}
		pickedPixels = null;
	}

	@Implementation protected static void setActivity(Object activity) { record("setActivity", activity.getClass().getSimpleName()); }
	@Implementation protected static void setPaths(String apkPath) { record("setPaths", apkPath); }
	@Implementation protected static void deinit() { record("deinit"); }
	@Implementation protected static void init(int width, int height) { record("init", width, height); }
	@Implementation protected static void resize(int width, int height) { record("resize", width, height); }
	@Implementation protected static void step() { record("step"); }
	@Implementation protected static void touch(int action, float x, float y, float minor, float major, int id) { record("touch", action, x, y, minor, major, id); }
	@Implementation protected static void special(String text) { record("special", text); }
	@Implementation protected static void accelerometer(float x, float y, float z) { record("accelerometer", x, y, z); }
	@Implementation protected static void focusGain(boolean focused) { record("focusGain", focused); }
	@Implementation protected static void assetFile(String filename, long offset, long length) { record("assetFile", filename, offset, length); }
	@Implementation protected static void alertviewCallback(int buttonIndex) { record("alertviewCallback", buttonIndex); }
	@Implementation protected static void reportPurchaseComplete(String productId) { record("reportPurchaseComplete", productId); }
	@Implementation protected static void reportPurchaseCancelled(String productId) { record("reportPurchaseCancelled", productId); }
	@Implementation protected static void reportPurchaseFailed(String productId, int errorCode) { record("reportPurchaseFailed", productId, errorCode); }
	@Implementation protected static void reportRestoreTransaction(String productId) { record("reportRestoreTransaction", productId); }
	@Implementation protected static void reportRestoreTransactionsComplete() { record("reportRestoreTransactionsComplete"); }
	@Implementation protected static void reportRestoreTransactionsFailed() { record("reportRestoreTransactionsFailed"); }
	@Implementation protected static void applifierOnInterstitialReady() { record("applifierOnInterstitialReady"); }
	@Implementation protected static void applifierOnFeaturedGamesReady() { record("applifierOnFeaturedGamesReady"); }

	@Implementation
	protected static void imagePickerResult(int width, int height, int[] pixels) {
		pickedPixels = pixels;
		record("imagePickerResult", width, height);
	}
}
