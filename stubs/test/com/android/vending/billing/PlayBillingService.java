/*
 * install() makes a bind to Play's billing intent return this in-process object. markOwned() fills
 * the set that getBuyIntent and getPurchases read.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Google Play's billing service: billing is supported and nothing is paid. An item is
 * owned only when a test's own call marks it so, and its purchase carries no valid signature.
 * install() registers it with Robolectric as the device's Play service.
 */
public class PlayBillingService extends IInAppBillingService.Stub {
	private final Set<String> owned = new LinkedHashSet<String>();
	private final Application app;

	private PlayBillingService(Application app) {
		this.app = app;
	}

	public static PlayBillingService install(Application app) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = name.getPackageName();
		info.serviceInfo.name = name.getClassName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		PlayBillingService service = new PlayBillingService(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service);
		return service;
	}

	/** Only a test calls this. */
	public void markOwned(String sku) {
		owned.add(sku);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (owned.contains(sku)) {
			bundle.putInt("RESPONSE_CODE", 7);
		} else {
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		}
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Play can split a long list and return a continuation token. This stub ignores the token
		// and the type and returns every owned item at once.
		ArrayList<String> items = new ArrayList<String>(owned);
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String sku : owned) {
			data.add("{\"productId\":\"" + sku + "\",\"purchaseState\":0}");
			signatures.add("");
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}
}
