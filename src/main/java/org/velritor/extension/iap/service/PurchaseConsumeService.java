/*
 * Consumes a purchase by its token and tells Haxe the result, keyed by the product's sku. The
 * billing response and a service error both end in handleConsume, so each path yields exactly one
 * Haxe call.
 */
package org.velritor.extension.iap.service;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;

import org.velritor.extension.iap.BillingManager;

public class PurchaseConsumeService extends Service implements ConsumeResponseListener {

    final String purchaseToken;
    /**
     * sku is never sent to the store; it only names the product in the Haxe callbacks.
     */
    final String sku;

    public PurchaseConsumeService(BillingManager billingManager, String purchaseToken, String sku) {
        super(billingManager);
        this.purchaseToken = purchaseToken;
        this.sku = sku;
    }

    @Override
    public void start() {
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        getBillingClient().consumeAsync(consumeParams, this);
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        handleConsume(billingResult.getResponseCode());
    }

    @Override
    public void onServiceError() {
        // A service error is turned into ERROR, so Haxe still gets onConsumeFailed.
        handleConsume(BillingClient.BillingResponseCode.ERROR);
    }

    private void handleConsume(int responseCode) {
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            callHaxe1("onConsumeCompleted", sku);
        } else {
            // For code 6, Haxe receives the sku, 6 and the text Consume failed [6].
            callHaxe3("onConsumeFailed", sku, responseCode, "Consume failed " + "[" + responseCode + "]");
        }
    }
}
