/*
 * Passes Android input and GL callbacks to the native engine calls in SmokeLib. Touch,
 * accelerometer readings and window focus arrive on the UI thread, so they are copied into final
 * values and queued with queueEvent for the GL thread. The renderer already runs on that thread
 * and starts, resizes and steps the engine. onPause and onResume pause and resume the GL thread,
 * the accelerometer listener and the activity's audio together.
 */
package com.lansatia.smoke;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's GL view: the renderer hands surface sizes and frames to the engine, and touch,
 * accelerometer and focus reach the engine on the GL thread through queueEvent.
 */
public class SmokeView extends GLSurfaceView implements SensorEventListener {

	private final SmokeActivity mActivity;
	/**
	 * Fixed at construction: the accelerometer axes are remapped for this orientation, not for any
	 * later rotation.
	 */
	private final int mOrientation;
	private final SensorManager mSensorManager;
	final SmokeRenderer mRenderer = new SmokeRenderer();

	public SmokeView(SmokeActivity activity, int startupOrientation) {
		super(activity);
		mActivity = activity;
		mOrientation = startupOrientation;
		mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		setRenderer(mRenderer);
	}

	@Override
	public void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this);
		mActivity.getAudio().onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A device without an accelerometer gets no readings. The listener is registered again on
		// each resume because onPause unregisters it.
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) {
			mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
		mActivity.getAudio().onResume();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		// A move event carries every pointer's position, so each pointer is queued. Down and up
		// events change only the pointer at the action index.
		if (action == MotionEvent.ACTION_MOVE) {
			for (int i = 0; i < event.getPointerCount(); i++) {
				queueTouch(action, event, i);
			}
		} else {
			queueTouch(action, event, event.getActionIndex());
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	private void queueTouch(final int action, MotionEvent event, int index) {
		// The values are read out now because the MotionEvent may be recycled once onTouchEvent
		// returns, which can be before the GL thread runs.
		final float x = event.getX(index);
		final float y = event.getY(index);
		final float minor = event.getTouchMinor(index);
		final float major = event.getTouchMajor(index);
		final int id = event.getPointerId(index);
		queueEvent(new Runnable() {
			public void run() {
				SmokeLib.touch(action, x, y, minor, major, id);
			}
		});
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		queueEvent(new Runnable() {
			public void run() {
				SmokeLib.focusGain(hasFocus);
			}
		});
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		final float z = event.values[2];
		// The axes turn with the startup orientation, so the engine sees them as on its screen.
		switch (mOrientation) {
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: {
			// For raw x=1, y=2: landscape gives (-2, 1), reverse landscape gives (2, -1) and
			// reverse portrait gives (-1, -2). Any other orientation leaves the values as read,
			// and z is never changed.
			float t = x; x = -y; y = t; break;
		}
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE: {
			float t = x; x = y; y = -t; break;
		}
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
			x = -x; y = -y; break;
		}
		final float ax = x;
		final float ay = y;
		queueEvent(new Runnable() {
			public void run() {
				SmokeLib.accelerometer(ax, ay, z);
			}
		});
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/** The first surface size starts the engine, later sizes resize it, each frame steps it. */
	static class SmokeRenderer implements GLSurfaceView.Renderer {
		private boolean mInitialized;

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			// mInitialized is only touched on the GL thread, so init runs exactly once, on the
			// first size, and every later size change becomes a resize.
			if (mInitialized) {
				SmokeLib.resize(width, height);
			} else {
				mInitialized = true;
				SmokeLib.init(width, height);
			}
		}

		public void onDrawFrame(GL10 gl) {
			SmokeLib.step();
		}
	}
}
