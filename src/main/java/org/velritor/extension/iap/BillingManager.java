/*
 * Connects the app to Google Play Billing and hands each request to a short-lived service object.
 * The constructor builds one BillingClient with this object as its purchase-update listener, then
 * starts a connection. Purchase updates go first to the one purchase in flight, if there is one.
 * When that purchase doesn't claim an update, the update is processed as pending purchases.
 * Signature checks read the public key stored in Iap, so Iap.init must set it before any purchase
 * is verified.
 */
package org.velritor.extension.iap;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.io.IOException;
import java.util.List;

import org.velritor.extension.Extension;
import org.velritor.extension.iap.service.ConnectionService;
import org.velritor.extension.iap.service.ProcessPendingPurchasesService;
import org.velritor.extension.iap.service.ProductsRequestService;
import org.velritor.extension.iap.service.PurchaseConsumeService;
import org.velritor.extension.iap.service.PurchaseService;
import org.velritor.extension.iap.service.QueryPendingPurchasesService;
import org.velritor.extension.iap.util.Security;

/**
 * Handles all the interactions with Play Store (via Billing library) and maintains connection to
 * it through BillingClient
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = Iap.TAG;

    private final BillingClient billingClient;
    /**
     * The purchase whose billing flow was launched and whose result is still awaited. It is null
     * when none is in progress, and at most one purchase is tracked at a time.
     */
    private PurchaseService activePurchaseService;

    public BillingManager() {
        // The listener set here makes onPurchasesUpdated receive the results of every
        // launchBillingFlow call on this client.
        billingClient = BillingClient.newBuilder(Extension.mainActivity).setListener(this).enablePendingPurchases().build();
        // No service waits on this connection, so its result goes to Haxe as onServiceConnected.
        new ConnectionService(this).run();
    }

    public void consume(final String purchaseToken, final String sku) {
        new PurchaseConsumeService(this, purchaseToken, sku).run();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        // An update is offered to the active purchase first; a true return means it has been
        // reported, and the slot is freed for the next purchase. If there is no active purchase,
        // or the update is OK but lacks that purchase's product, it is handled as pending
        // purchases.
        if (activePurchaseService != null) {
            if (activePurchaseService.onPurchaseUpdated(billingResult, purchases)) {
                activePurchaseService = null;
                return;
            }
        }
        new ProcessPendingPurchasesService(this, billingResult, purchases).run();
    }

    /**
     * Only one purchase flow runs at a time. A call made while one is active launches nothing, and
     * its product is reported at once as onPurchaseCancelled.
     */
    public void purchase(String sku,String obfuscatedAccountId, String obfuscatedProfileId) {
        if (activePurchaseService != null) {
            new PurchaseService(this, sku, obfuscatedAccountId, obfuscatedProfileId).cancel();
            return;
        }
        activePurchaseService = new PurchaseService(this, sku, obfuscatedAccountId, obfuscatedProfileId);
        activePurchaseService.run();
    }

    public void queryPendingPurchases() {
        new QueryPendingPurchasesService(this).run();
    }

    public void requestProductData(String[] productIds) {
        new ProductsRequestService(this, productIds, BillingClient.ProductType.INAPP).run();
    }

    public boolean verifyValidSignature(String signedData, String signature) {
        try {
            return Security.verifyPurchase(Iap.publicKey, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    public final BillingClient getBillingClient() { return billingClient; }

}
