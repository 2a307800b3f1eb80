/*
 * Declares the Java side of a bridge to a native library; the static block loads the library, and
 * every method here is implemented in native code. The methods pass activity setup, the APK path,
 * surface size, frame steps, touch, text, accelerometer and focus input, asset locations, dialog
 * answers, purchase and restore outcomes, interstitial and featured-games readiness, and picked
 * images into the native side.
 */
package com.lansatia.smoke;

public class SmokeLib {
	
	static {
        // This runs once, when the class is initialised and before any native method can be
        // called; a missing library makes loadLibrary throw UnsatisfiedLinkError.
        java.lang.System.loadLibrary("payload");
    }
	
	public static native void setActivity(Object activity);
	public static native void setPaths(String apkPath);
	public static native void deinit();
	public static native void init(int width, int height);
	public static native void resize(int width, int height);
    public static native void step();
    public static native void touch(int action, float x, float y, float minor, float large, int id);
    public static native void special(String text);
    public static native void accelerometer(float x, float y, float z);
    public static native void focusGain(boolean focused);
    public static native void assetFile(String filename, long offset, long length);
    public static native void alertviewCallback(int buttonIndex);
    public static native void reportPurchaseComplete(String productId);
    public static native void reportPurchaseCancelled(String productId);    
    public static native void reportPurchaseFailed(String productId, int errorCode);
    public static native void reportRestoreTransaction(String productId);
    public static native void reportRestoreTransactionsComplete();
    public static native void reportRestoreTransactionsFailed();
    public static native void applifierOnInterstitialReady();
    public static native void applifierOnFeaturedGamesReady();
	/**
	 * pixels carries the picked image: width by height ARGB pixels, row by row.
	 */
	public static native void imagePickerResult(int width, int height, int[] pixels);
}
