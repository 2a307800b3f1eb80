package com.applifier.android.discovery;

/** Stand-in for the Applifier ad service's listener: only the calls the game receives. */
public interface ApplifierViewListener {
	void onInterstialReady();

	void onFeaturedGamesReady();
}
