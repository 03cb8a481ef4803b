/*
 * Turns a purchase update that the active purchase didn't claim into an onOwnedPurchasesReceived
 * report. It never connects first, because the update already came from the client. Purchases that
 * pass the checks are converted to the plugin's Purchase JSON and sent as one array.
 */
package org.velritor.extension.iap.service;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

import org.velritor.extension.iap.BillingManager;
import org.json.JSONArray;

public class ProcessPendingPurchasesService extends Service {

    final BillingResult billingResult;
    final List<Purchase> purchases;
    public ProcessPendingPurchasesService(BillingManager billingManager,
                                          BillingResult billingResult,
                                          List<com.android.billingclient.api.Purchase> purchases) {
        super(billingManager);
        autoConnect = false;
        this.billingResult = billingResult;
        this.purchases = purchases;
    }

    @Override
    public void start() {
        processPendingPurchases();
    }

    private void processPendingPurchases() {
        // A non-OK result, a null list or an empty list ends the service with no callback.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
            return;
        if (purchases == null)
            return;
        if (purchases.isEmpty())
            return;

        JSONArray array = new JSONArray();
        for (com.android.billingclient.api.Purchase purchase : purchases) {
            // Pending or unverifiable entries are skipped; if all of them are skipped, "[]" is
            // still sent.
            if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            if(!billingManager.verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature()))continue;

            org.velritor.extension.iap.Purchase pPurchase = new org.velritor.extension.iap.Purchase();
            pPurchase.updateFrom(purchase);
            array.put(pPurchase.toJsonObject());
        }

        callHaxe1("onOwnedPurchasesReceived", array.toString());
    }
}
