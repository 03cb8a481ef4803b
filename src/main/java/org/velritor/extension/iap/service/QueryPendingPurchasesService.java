/*
 * Asks Play for the owned in-app purchases and reports the completed, verified ones to Haxe as
 * onOwnedPurchasesReceived. run connects first when the client isn't ready. The answer then
 * arrives asynchronously in onQueryPurchasesResponse. If connecting fails, only the empty base
 * onServiceError runs, so no callback is sent.
 */
package org.velritor.extension.iap.service;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

import org.velritor.extension.iap.BillingManager;
import org.json.JSONArray;

public class QueryPendingPurchasesService extends Service implements PurchasesResponseListener {

    public QueryPendingPurchasesService(BillingManager billingManager) {
        super(billingManager);
    }

    @Override
    public void start() {
        QueryPurchasesParams queryParams =
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        getBillingClient().queryPurchasesAsync(queryParams, this);
    }

    @Override
    public void onServiceError()
    {
        super.onServiceError();
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        // A non-OK result ends the query with no callback.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)return;
        if (purchases.isEmpty())return;

        JSONArray array = new JSONArray();
        for (com.android.billingclient.api.Purchase purchase : purchases) {
            // Uses the same filter as the purchase-update path: only PURCHASED entries with a
            // valid signature are sent.
            if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            if(!billingManager.verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature()))continue;

            org.velritor.extension.iap.Purchase pPurchase = new org.velritor.extension.iap.Purchase();
            pPurchase.updateFrom(purchase);
            array.put(pPurchase.toJsonObject());
        }

        // Unlike ProcessPendingPurchasesService, this sends nothing when every entry was filtered
        // out.
        if(array.length() > 0)callHaxe1("onOwnedPurchasesReceived", array.toString());
    }
}
