/*
 * Builds acknowledge parameters from the purchase's token and passes them to the billing client
 * from Service, with itself as the listener. The response only leads to a log line, and only when
 * it is not OK.
 */
package org.velritor.extension.iap.service;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.velritor.extension.iap.BillingManager;
import org.velritor.extension.iap.Iap;

/**
 * Acknowledges a completed purchase, so the store does not refund it; nothing goes to Haxe.
 */
public class PurchaseAcknowledgeService extends Service implements AcknowledgePurchaseResponseListener {

    final Purchase purchase;

    public PurchaseAcknowledgeService(BillingManager billingManager, Purchase purchase) {
        super(billingManager);
        this.purchase = purchase;
    }

    @Override
    public void start() {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        getBillingClient().acknowledgePurchase(params, this);
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // Any code but OK is logged with the library's debug message and then dropped, with no
        // retry.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(Iap.TAG, "Acknowledging a purchase failed: " + billingResult.getDebugMessage());
        }
    }
}
