package com.lansatia.smoke;

import org.junit.Test;

/**
 * Starts the game as Android would (here Robolectric is the host), plays the GL thread's part for a
 * surface and a few frames, and prints what the engine stand-in received. README: the start command.
 */
public class StartExample extends EngineTest {
	@Test
	public void start() {
		SmokeView.SmokeRenderer renderer = activity.mView.mRenderer;
		// Called before onSurfaceChanged, as the GL thread would do. Each of the three frames adds
		// one step call.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
		for (int frame = 0; frame < 3; frame++) {
			renderer.onDrawFrame(null);
		}
		System.out.println("SmokeActivity is resumed; the engine received:");
		for (String call : ShadowSmokeLib.calls()) {
			System.out.println("  " + call);
		}
	}
}
