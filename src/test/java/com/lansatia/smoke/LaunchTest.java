/*
 * Tests the activity from launch onward. It checks the calls the engine receives for paths, the
 * activity and the GL surface, the orientation requested at startup, key, touch, focus and
 * accelerometer input, and how music follows pause and resume. The engine calls are read from
 * ShadowSmokeLib's recorded list.
 */
package com.lansatia.smoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class LaunchTest extends EngineTest {
	@Test
	public void launchHandsPathsActivityAndSurfaceToEngine() {
		// Launch makes exactly two engine calls: the APK path from sourceDir, then the activity's
		// simple class name.
		assertEquals("[setPaths[" + activity.getApplicationInfo().sourceDir + "], setActivity[SmokeActivity]]",
				ShadowSmokeLib.calls().toString());
		// The host's GL thread would make these calls.
		activity.mView.mRenderer.onSurfaceChanged(null, 480, 800);
		activity.mView.mRenderer.onDrawFrame(null);
		activity.mView.mRenderer.onSurfaceChanged(null, 800, 480);
		// The first surface size becomes init[480, 800], a frame becomes step[], and a later size
		// change becomes resize[800, 480].
		assertEquals("[init[480, 800], step[], resize[800, 480]]", ShadowSmokeLib.calls().subList(2, 5).toString());
		// The GL view must sit inside the activity's own view group.
		assertEquals(activity.mViewGroup, activity.mView.getParent());
	}

	/**
	 * Sets the default display before building a fresh activity, and takes it only through create.
	 * The orientation read back is therefore the one requested during onCreate.
	 */
	int orientationFor(int width, int height, int rotation) {
		ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		display.setWidth(width);
		display.setHeight(height);
		display.setYdpi(240);
		display.setRotation(rotation);
		return Robolectric.buildActivity(SmokeActivity.class).create().get().getRequestedOrientation();
	}

	@Test
	public void startupOrientationFollowsDeviceAndRotation() {
		// A 1280 x 720 display is wider than tall and expects landscape. Rotation 270 flips it to
		// reverse landscape, and rotation 180 does the same for portrait on 480 x 800.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, orientationFor(1280, 720, Surface.ROTATION_0));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, orientationFor(1280, 720, Surface.ROTATION_270));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, orientationFor(480, 800, Surface.ROTATION_0));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, orientationFor(480, 800, Surface.ROTATION_180));
	}

	@Test
	public void keysTouchFocusAndTiltReachEngineOnItsThread() throws Exception {
		// true means the activity consumed the key. The engine gets the key as special text,
		// "menu" or "back".
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertTrue(received("special[menu]") && received("special[back]"));

		long now = SystemClock.uptimeMillis();
		activity.mView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
		// The fields are action, x, y, minor, major and pointer id. ACTION_DOWN is action 0, and a
		// MotionEvent built this way has zero touch sizes.
		assertTrue(received("touch[0, 10.0, 20.0, 0.0, 0.0, 0]"));
		activity.mView.onWindowFocusChanged(false);
		assertTrue(received("focusGain[false]"));

		// The device has an accelerometer: the view listens to it from its next resume.
		ShadowSensorManager sensors = shadowOf(activity.getSystemService(SensorManager.class));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		controller.pause().resume();
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1f, 2f, 9f}).build());
		// The three sensor values reach the engine unchanged, in the order x, y, z.
		assertTrue(received("accelerometer[1.0, 2.0, 9.0]"));
	}

	@Test
	public void pauseAndResumeFollowTheMusic() {
		activity.getAudio().addToPlaylist("song1.ogg");
		activity.getAudio().playMusic();
		// Pausing the activity must pause the playing player, and resuming must start it again.
		controller.pause();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(activity.getAudio().mediaPlayer).getState());
		controller.resume();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.getAudio().mediaPlayer).getState());
	}
}
