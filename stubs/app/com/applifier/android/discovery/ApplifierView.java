package com.applifier.android.discovery;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for the Applifier ad service's view, which no registry serves: ads are ready at once,
 * and showing one shows a plain placeholder.
 */
public class ApplifierView extends View {
	private ApplifierViewListener mListener;
	/** What is shown: "interstitial", "featured games", or null while hidden. */
	public String showing;

	public ApplifierView(Activity activity, String applifierId) {
		super(activity);
		setBackgroundColor(Color.DKGRAY);
		setVisibility(GONE);
	}

	public void setApplifierListener(ApplifierViewListener listener) {
		mListener = listener;
	}

	public void prepareInterstitial() {
		mListener.onInterstialReady();
	}

	public void prepareFeaturedGames() {
		mListener.onFeaturedGamesReady();
	}

	public void showInterstitial() {
		show("interstitial");
	}

	public void showFeaturedGames() {
		show("featured games");
	}

	private void show(String what) {
		showing = what;
		setVisibility(VISIBLE);
	}

	public void hide() {
		showing = null;
		setVisibility(GONE);
	}

	public void freeMemory() {
		hide();
	}
}
