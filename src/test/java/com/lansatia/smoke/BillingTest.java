/*
 * Runs the activity's billing entry points without any billing service, then with
 * PlayBillingService installed on the application. Outcomes are read from the engine calls
 * ShadowSmokeLib records and from Robolectric's shadows.
 */
package com.lansatia.smoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayBillingService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BillingTest extends EngineTest {
	/**
	 * The request code that the test expects purchase intents to carry.
	 */
	static final int PURCHASE = 233495534;

	@Test
	public void withoutPlayServiceSetupFailsWithDialog() {
		activity.IABv3_initializeBilling();
		idle();
		// Without the service, setup shows an alert dialog and billing stays unavailable, so a
		// purchase request leads to no purchase callback.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(activity.IABv3_isAvailable());
		activity.IABv3_requestPurchase("coins");
		assertFalse(ShadowSmokeLib.calls().toString().contains("Purchase"));
	}

	@Test
	public void restoreAndEachPurchaseOutcome() throws Exception {
		PlayBillingService play = PlayBillingService.install(activity.getApplication());
		activity.IABv3_initializeBilling();
		assertTrue(received("reportRestoreTransactionsComplete[]"));
		assertTrue(activity.IABv3_isAvailable());

		activity.IABv3_requestPurchase("coins");
		// While a purchase is pending, billing reports unavailable and a second request fails at
		// once with code -1.
		assertEquals(PURCHASE, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		assertFalse(activity.IABv3_isAvailable());
		activity.IABv3_requestPurchase("gems");
		assertTrue(received("reportPurchaseFailed[gems, -1]"));
		// Feeding a cancelled result back reports the pending coins purchase as cancelled.
		activity.onActivityResult(PURCHASE, Activity.RESULT_CANCELED, null);
		assertTrue(received("reportPurchaseCancelled[coins]"));

		// The placeholder key verifies nothing: a purchase that comes back is refused.
		activity.IABv3_requestPurchase("coins");
		activity.onActivityResult(PURCHASE, Activity.RESULT_OK, new Intent()
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coins\"}").putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
		assertTrue(received("reportPurchaseFailed[coins, -1003]"));

		// An item already owned on the service completes at once, without waiting for an activity
		// result.
		play.markOwned("coins");
		activity.IABv3_requestPurchase("coins");
		assertTrue(received("reportPurchaseComplete[coins]"));
		activity.onActivityResult(PURCHASE, Activity.RESULT_OK, null);

		// Owned on the service, but its purchase does not verify: the restore does not count it.
		activity.IABv3_restoreTransactions();
		assertTrue(received("reportRestoreTransactionsComplete[]", 2));
		assertFalse(ShadowSmokeLib.calls().contains("reportRestoreTransaction[coins]"));

		// Disposing turns billing off and unbinds exactly one service connection.
		activity.IABv3_dispose();
		assertFalse(activity.IABv3_isAvailable());
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}
}
