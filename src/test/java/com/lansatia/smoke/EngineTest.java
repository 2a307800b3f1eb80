package com.lansatia.smoke;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Plays the host's part: Android starts the activity, and media players behave as on a device. */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTest {
	ActivityController<SmokeActivity> controller;
	SmokeActivity activity;

	@Before
	public void launch() {
		ShadowSmokeLib.reset();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		controller = Robolectric.buildActivity(SmokeActivity.class).create();
		activity = controller.get();
		// A device's player reports start() without a source as an error instead of playing nothing.
		shadowOf(activity.getAudio().mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		controller.start().postCreate(null).resume().visible();
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until the engine has received call (from any thread) n times, for up to five seconds. */
	static boolean received(String call, int n) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			idle();
			if (ShadowSmokeLib.calls().stream().filter(call::equals).count() >= n) return true;
			Thread.sleep(10);
		}
		return false;
	}

	static boolean received(String call) throws InterruptedException {
		return received(call, 1);
	}
}
