/*
 * Drives the activity's ad and analytics entry points as the engine would call them, then checks
 * the views and engine calls that follow. The tests call the activity methods directly and call
 * idle() before looking at views. Engine callbacks are checked with received.
 */
package com.lansatia.smoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsoluteLayout;

import com.flurry.android.FlurryAgent;

import org.junit.Test;

public class AdsTest extends EngineTest {
	@Test
	public void applifierAdsReachEngine() throws Exception {
		// The engine's thread waits for the UI thread to make the view.
		Thread engine = new Thread(() -> activity.applifier_init("applifier-id"));
		// The asserts wait on until(...) for the init thread to end, so they see the finished
		// init.
		engine.start();
		assertTrue(until(() -> !engine.isAlive()));
		assertTrue(activity.applifier_isInitialized());
		assertEquals(activity.mViewGroup, SmokeActivity.mApplifierView.getParent());

		activity.applifier_prepare_interstitial();
		activity.applifier_prepare_featured_games();
		// Both prepare calls are checked through the engine callbacks they lead to.
		assertTrue(received("applifierOnInterstitialReady[]") && received("applifierOnFeaturedGamesReady[]"));
		activity.applifier_show_featured_games();
		idle();
		assertEquals("featured games", SmokeActivity.mApplifierView.showing);
		activity.applifier_hide();
		idle();
		assertNull(SmokeActivity.mApplifierView.showing);
		activity.applifier_show_interstitial();
		idle();
		assertEquals(View.VISIBLE, SmokeActivity.mApplifierView.getVisibility());

		activity.applifier_deinit();
		idle();
		assertFalse(activity.applifier_isInitialized());
	}

	@Test
	public void admobBannerIsLoadedPlacedMovedAndHidden() {
		// The banner is asked for at x=10, y=20, width 320, height 50, and the layout params
		// checks read back x and height.
		activity.admob_show_banner(false, "unit", 10, 20, 320, 50);
		idle();
		assertNotNull(activity.mAdMobView.getLoadedRequest());
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) activity.mAdMobView.getLayoutParams();
		assertEquals(10, params.x);
		assertEquals(50, params.height);
		// A second show with new coordinates moves the same banner to y=400 and keeps it in
		// mViewGroup.
		activity.admob_show_banner(false, "unit", 0, 400, 320, 50);
		idle();
		assertEquals(400, ((AbsoluteLayout.LayoutParams) activity.mAdMobView.getLayoutParams()).y);
		assertEquals(activity.mViewGroup, activity.mAdMobView.getParent());
		activity.admob_hide();
		idle();
		assertNull(activity.mAdMobView.getParent());
		assertFalse(activity.mAdMobVisible);
	}

	@Test
	public void flurrySessionsEventsAndAppCircle() {
		// FlurryAgent's events list is static, so it is cleared first to keep other tests' events
		// out.
		FlurryAgent.events.clear();
		activity.flurry_init("flurry-key", true);
		idle();
		assertEquals("flurry-key", FlurryAgent.sessionKey);
		// Stopping the activity ends the session, and restarting it opens a new one with the same
		// key.
		controller.pause().stop();
		assertNull(FlurryAgent.sessionKey);
		controller.restart().start().resume();
		idle();
		assertEquals("flurry-key", FlurryAgent.sessionKey);

		activity.flurry_log_event("crash", true);
		activity.flurry_log_event_param1("score", false, "points", "42");
		activity.flurry_end_timed_event_param1("crash", "points", "42");
		// Expected order and format: a timed event, an event with one parameter, then the end of
		// the timed one.
		assertEquals("[crash (timed), score {points=42}, crash ended]", FlurryAgent.events.toString());

		activity.flurry_show_appCircle("promo", 0, 0, 200, 100);
		idle();
		assertEquals(activity.mViewGroup, activity.mPromoView.getParent());
		// The promo view is held in a local so the same object can be checked after hiding.
		View promo = activity.mPromoView;
		activity.flurry_hide_appCircle();
		idle();
		assertNull(promo.getParent());
	}
}
