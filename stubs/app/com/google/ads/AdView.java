package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for the AdMob banner view, which no registry serves in this form: a loaded ad is a
 * plain placeholder in the banner's colour.
 */
public class AdView extends View {
	private AdRequest mLoaded;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
		mLoaded = request;
		setBackgroundColor(Color.rgb(255, 160, 0));
	}

	/** The request last loaded, or null. */
	public AdRequest getLoadedRequest() {
		return mLoaded;
	}

	public void destroy() {
		mLoaded = null;
		setBackgroundColor(Color.TRANSPARENT);
	}
}
