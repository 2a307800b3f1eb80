package com.lansatia.smoke;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest extends EngineTest {
	@Test
	public void launchHandsPathsActivityAndSurfaceToEngine() throws Exception {
		SmokeView.SmokeRenderer renderer = activity.mView.mRenderer;
		renderer.onSurfaceChanged(null, 480, 800);
		renderer.onDrawFrame(null);
		renderer.onSurfaceChanged(null, 800, 480);
		System.out.println(ShadowSmokeLib.calls());
		assertTrue(ShadowSmokeLib.calls().get(0).startsWith("setPaths["));
	}
}
