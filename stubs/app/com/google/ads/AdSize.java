package com.google.ads;

/** Stand-in for the AdMob banner sizes the game uses. */
public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize IAB_BANNER = new AdSize(300, 250);

	/** Width and height in dp. */
	public final int width;
	public final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
