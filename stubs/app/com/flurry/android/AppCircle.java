package com.flurry.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/** Stand-in for Flurry's App Circle: a hook is a plain promo placeholder once App Circle is enabled. */
public class AppCircle {
	public View getHook(Context context, String hookName, int type) {
		if (!FlurryAgent.appCircleEnabled) {
			return null;
		}
		View promo = new View(context);
		promo.setBackgroundColor(Color.rgb(0, 150, 80));
		promo.setContentDescription(hookName);
		return promo;
	}
}
