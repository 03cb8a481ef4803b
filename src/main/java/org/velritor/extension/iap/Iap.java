/*
 * Exposes in-app purchases to Haxe as static methods that forward to a single BillingManager. init
 * stores the public key and the callback object, then creates the manager only on its first call;
 * later init calls replace the key and callback but keep the manager. Every other entry point does
 * nothing while the manager is null, and isIapEnabled returns false then.
 */
package org.velritor.extension.iap;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.ProductDetails;

import java.util.HashMap;
import java.util.Map;

import org.velritor.extension.Extension;
import org.velritor.lime.HaxeObject;

public class Iap extends Extension {

	public static final String TAG = "IAP2-TRACE";

	/**
	 * Read by BillingManager.verifyValidSignature for each purchase check.
	 */
	public static String publicKey;

	/**
	 * Receives every callHaxe call made by the services, so it must be set before any service
	 * reports.
	 */
	public static HaxeObject callback;

	public Iap() {}

	static BillingManager billingManager;

	/**
	 * Replaced by a new map on each successful product request and cleared on a failed one.
	 * PurchaseService looks products up here.
	 */
	public static Map<String, ProductDetails> productDetailsMap = new HashMap<>();

	/**
	 * Called when the activity is first created.
	 */

	@Override @SuppressLint("HardwareIds")
	public void onCreate(Bundle savedInstanceState) {

	}

	@Override public boolean onActivityResult (int requestCode, int resultCode, Intent data) {

		return true;
	}

	@Override public boolean onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {

		return true;

	}

	@Override public void onPause () {


	}

	@Override public void onResume () {


	}

	@Override public void onStart () {


	}

	@Override public void onStop () {


	}

	@Override public void onDestroy () {


	}

	@Override public void onRestart () {


	}

	public static void init(String key, HaxeObject cb) {
		Iap.publicKey = key;
		Iap.callback = cb;
		if(Iap.billingManager == null) {
			billingManager = new BillingManager();
		}
	}

	public static boolean isIapEnabled() {
		// True only once the manager exists and its client has finished connecting.
		if(billingManager != null) return billingManager.getBillingClient().isReady();
		return false;
	}

	public static void requestProductData(String[] productIds) {
		if(billingManager != null) {
			billingManager.requestProductData(productIds);
		}
	}

	public static void purchase(final String productId, final String accountId, final String profileId) {
		if(billingManager != null) {
			billingManager.purchase(productId, accountId, profileId);
		}
	}

	public static void consume(final String purchaseToken, final String sku) {
		if(billingManager != null) {
			billingManager.consume(purchaseToken, sku);
		}
	}

	public static void queryPendingPurchases() {
		if(billingManager != null) {
			billingManager.queryPendingPurchases();
		}
	}
}
