package com.lansatia.smoke;

import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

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
		// Every data source gets 1000 ms of length and no preparation delay, so any file the game
		// plays can be prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Only create runs here, so the player's invalid-state behaviour is set before start and
		// resume touch it.
		controller = Robolectric.buildActivity(SmokeActivity.class).create();
		activity = controller.get();
		// A device's player reports start() without a source as an error instead of playing nothing.
		shadowOf(activity.getAudio().mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		controller.start().postCreate(null).resume().visible();
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until the condition holds (other threads may make it so), for up to five seconds. */
	static boolean until(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds with a 10 ms sleep make the five seconds. Idling comes first so posted work
		// runs before each check.
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.getAsBoolean()) return true;
			Thread.sleep(10);
		}
		return false;
	}

	/** Whether the engine receives call n times, within five seconds. */
	static boolean received(String call, int n) throws InterruptedException {
		// Entries must match exactly, arguments included, and repeated entries each count.
		return until(() -> ShadowSmokeLib.calls().stream().filter(call::equals).count() >= n);
	}

	static boolean received(String call) throws InterruptedException {
		return received(call, 1);
	}
}
