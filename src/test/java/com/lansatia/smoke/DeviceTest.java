/*
 * Tests the activity's device-facing calls under Robolectric. Each test checks two things: the
 * engine calls that ShadowSmokeLib records, and what Android sees through shadows, such as started
 * intents, dialogs, the display and wake locks. Every test starts from the activity that
 * EngineTest has launched and resumed. At that point the recorded list already holds setPaths and
 * setActivity, so the calls made by a test begin at index 2.
 */
package com.lansatia.smoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPowerManager;

public class DeviceTest extends EngineTest {
	@Test
	public void assetsAreRegisteredWithTheirPlaceInTheApk() throws Exception {
		// openFd gives each asset's byte offset inside the APK. The expected strings embed the
		// offsets so that the test does not depend on the APK layout.
		long a = activity.getAssets().openFd("sfx/a.wav").getStartOffset();
		long b = activity.getAssets().openFd("sfx/b.wav").getStartOffset();
		activity.requestAsset("sfx/a.wav");
		activity.requestAsset("missing.wav");
		// Index 2 is the first call this test caused. The last field is the length argument of
		// assetFile.
		assertEquals("[assetFile[sfx/a.wav, " + a + ", 6]]", ShadowSmokeLib.calls().subList(2, 3).toString());
		// A size of 3 shows that the missing asset produced no assetFile call at all.
		assertEquals(3, ShadowSmokeLib.calls().size());
		// Walking the folder registers both files, a before b, at indices 3 and 4.
		activity.recurseAssets("sfx");
		assertEquals("[assetFile[sfx/a.wav, " + a + ", 6], assetFile[sfx/b.wav, " + b + ", 7]]",
				ShadowSmokeLib.calls().subList(3, 5).toString());
	}

	/**
	 * Native graphics mode lets the Canvas drawing and the PNG encoding below produce real pixels
	 * for the activity to read back.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pickedImageReachesEngineAsCentreSquare() throws Exception {
		activity.requestImagePicker();
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		assertEquals("image/*", picker.getType());

		// 400 x 300: red and blue side bands around a square, yellow above green.
		Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		Paint paint = new Paint();
		int[][] bands = {{0, 0, 50, 300, Color.RED}, {350, 0, 400, 300, Color.BLUE},
				{50, 0, 350, 150, Color.YELLOW}, {50, 150, 350, 300, Color.GREEN}};
		for (int[] band : bands) {
			paint.setColor(band[4]);
			canvas.drawRect(band[0], band[1], band[2], band[3], paint);
		}
		File file = new File(activity.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// A cancelled result reaches the engine as no call at all, not as an empty image.
		activity.onActivityResult(SmokeActivity.IMAGE_PICKER, Activity.RESULT_CANCELED, null);
		assertFalse(ShadowSmokeLib.calls().toString().contains("imagePickerResult"));
		activity.onActivityResult(SmokeActivity.IMAGE_PICKER, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// The 300 x 300 centre square, x from 50 to 350, is scaled to 256 x 256. Column 2 maps
		// back to about x = 50 + 2 × 300/256 ≈ 52, so it is still inside the square and not in the
		// red band.
		assertTrue(ShadowSmokeLib.calls().contains("imagePickerResult[256, 256]"));
		// The array is row-major with 256 columns. Index 255 × 256 + 2 is the bottom row, column
		// 2, which lies in the green half.
		int[] px = ShadowSmokeLib.pickedPixels;
		assertEquals(Color.YELLOW, px[2]);
		assertEquals(Color.YELLOW, px[253]);
		assertEquals(Color.GREEN, px[255 * 256 + 2]);
		assertEquals(Color.GREEN, px[255 * 256 + 253]);
	}

	@Test
	public void sharedImageIsStoredAndOfferedToAChooser() {
		// The four colours form a 2 x 2 image in row order. A true result means the image was
		// stored and the share was started.
		assertTrue(activity.sendImage(2, 2, new int[] {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE}));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared stream is a content: URI, not a file: one.
		assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
	}

	@Test
	public void dialogsShowTextsAndButtonsReachEngine() throws Exception {
		activity.showInfoAlertDialog("Title", "Message", "Sure");
		// Running the main looper lets any work posted by the call finish, so the latest dialog is
		// the one just shown.
		idle();
		ShadowAlertDialog info = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Title", info.getTitle().toString());
		assertEquals("Message", info.getMessage().toString());
		assertEquals("Sure", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

		// Pass 0 clicks the negative button "No" and pass 1 clicks the positive button "Yes". The
		// engine must receive the same index as alertviewCallback. received polls because that
		// call may arrive later.
		for (int button = 0; button < 2; button++) {
			activity.showInfoAlertDialog2ButtonsCallback("Quit?", "Really", "No", "Yes");
			idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Really", shadowOf(dialog).getMessage().toString());
			assertEquals(button == 0 ? "No" : "Yes", dialog.getButton(button == 0 ? DialogInterface.BUTTON_NEGATIVE
					: DialogInterface.BUTTON_POSITIVE).getText().toString());
			dialog.getButton(button == 0 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(received("alertviewCallback[" + button + "]"));
		}
	}

	@Test
	public void browserOpensOnlyLinksWithoutPathOrMarket() {
		activity.openBrowser("http://studio.example");
		assertEquals(Uri.parse("http://studio.example"), shadowOf(activity).getNextStartedActivity().getData());
		activity.openBrowser("http://studio.example/page");
		activity.openBrowser("market://details?id=com.lansatia.dismount");
		// The first start was consumed at the previous check, so null means neither the link with
		// a path nor the market link started anything.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void deviceFacts() {
		ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
		display.setXdpi(400);
		display.setYdpi(441);
		// The expected 420 equals sqrt(400 × 441) = sqrt(176400). The plain mean, 420.5, would
		// fail the 0.01 tolerance.
		assertEquals(420f, activity.SmokeActivity_getDPI(), 0.01f);
		// With no ANDROID_ID set, the test expects a fixed fallback. Once the id is set, getUDID
		// returns the id itself.
		assertEquals("foobar", activity.getUDID());
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123abcd");
		assertEquals("0123abcd", activity.getUDID());
		File dir = new File(activity.requestUserDataDir("saves"));
		// The app_ prefix is how Context.getDir names the private directories it creates.
		assertTrue(dir.isDirectory() && dir.getName().equals("app_saves"));
		activity.moveToBackground();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void wakeLockFollowsScreensaverAcrossPauseAndResume() {
		activity.disableScreensaver();
		// Disabling the screensaver must hold a wake lock at once. Pausing releases it and
		// resuming takes it again.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		activity.enableScreensaver();
		controller.pause().resume();
		// After the screensaver is enabled again, a pause and resume must leave no lock held.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
