/*
 * Runs a single purchase: it launches the Play billing flow for one product and turns the
 * resulting update into one Haxe callback. The constructor captures the product details from
 * Iap.productDetailsMap, so the product must have been requested before the purchase is made.
 * BillingManager keeps the running instance and passes it each purchase update. onPurchaseUpdated
 * returns true once it has reported an outcome, and the instance is then dropped. A completed
 * purchase is verified, reported and then acknowledged.
 */
package org.velritor.extension.iap.service;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.velritor.extension.Extension;
import org.velritor.extension.iap.BillingManager;
import org.velritor.extension.iap.Iap;

public class PurchaseService extends Service {

    ProductDetails productDetails;
    String productId;
    String obfuscatedAccountId, obfuscatedProfileId;

    public PurchaseService(BillingManager billingManager, String productId, String obfuscatedAccountId, String obfuscatedProfileId) {
        super(billingManager);
        this.productId = productId;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;

        // The details are looked up once, here; a product request made later doesn't change them.
        productDetails = Iap.productDetailsMap.get(productId);
    }

    @Override
    public void start() {

        // An unknown product gets onServiceError, which reports the purchase as failed.
        if(productDetails == null) {
            onServiceError();//no details no purchase
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
        );

        // Each flow carries exactly one product. Empty or null account and profile ids are left
        // unset on the builder.
        BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList);

        if(obfuscatedAccountId != null && !obfuscatedAccountId.isEmpty())
            flowParamsBuilder.setObfuscatedAccountId(obfuscatedAccountId);

        if(obfuscatedProfileId != null && !obfuscatedProfileId.isEmpty())
            flowParamsBuilder.setObfuscatedProfileId(obfuscatedProfileId);
        // The outcome doesn't return here; it arrives later through
        // BillingManager.onPurchasesUpdated.
        getBillingClient().launchBillingFlow(Extension.mainActivity,flowParamsBuilder.build());
    }

    @Override
    public void onServiceError() {
        super.onServiceError();
        // Answered as a failed purchase update, which also ends this purchase in billingManager.
        billingManager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build(), null);
    }

    /**
     * Returns the first purchase that lists this product id, or null for a null list or when
     * nothing matches.
     */
    private Purchase getMyPurchase(List<Purchase> purchases) {
        if(purchases != null) {
            for (Purchase purchase : purchases) {
                for (String product : purchase.getProducts()) {
                    if(product.equals(productId))return purchase;
                }
            }
        }
        return null;
    }

    /**
     * Called by billingManager when a purchase or purchase cancel is detected
     * @return true to remove the proxy
     */
    public boolean onPurchaseUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        Purchase ourPurchase = getMyPurchase(purchases);

        // The owned-purchase query is started, and the update then still falls through to
        // onPurchaseFailed below, because its code isn't OK.
        if(responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {//Hm did we miss a restore earlier?
            billingManager.queryPendingPurchases();
        }

        if (ourPurchase != null && responseCode == BillingClient.BillingResponseCode.OK) {//Hey we found the item we bought
            // An unspecified state or a bad signature ends the purchase as failed with code ERROR,
            // and it isn't retried.
            if(ourPurchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE || !billingManager.verifyValidSignature(ourPurchase.getOriginalJson(), ourPurchase.getSignature())) {
                callHaxe3("onPurchaseFailed", productId, BillingClient.BillingResponseCode.ERROR, "Purchase verification failed");
                return true;//we don't reattempt
            }

            org.velritor.extension.iap.Purchase pPurchase = new org.velritor.extension.iap.Purchase();
            pPurchase.updateFrom(ourPurchase);
            // A pending purchase is reported here too, carrying its purchaseState in the JSON, but
            // it is not acknowledged.
            callHaxe1("onPurchaseCompleted", pPurchase.toJsonObject().toString());

            if (ourPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {//only completed purchases get acknowledged
                // A completed purchase is handed to PurchaseAcknowledgeService after Haxe has been
                // told of it.
                new PurchaseAcknowledgeService(billingManager, ourPurchase).run();
            }
        } else if(responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            callHaxe1("onPurchaseCancelled", productId);
        }else if(responseCode != BillingClient.BillingResponseCode.OK) {
            // Any other non-OK code goes into both the arguments and the message; for example,
            // code 3 gives "Purchase failed [3]".
            callHaxe3("onPurchaseFailed", productId, responseCode, "Purchase failed " + "[" + responseCode + "]");
        }else {//not ours: leave it to the pending purchase handling
            // An OK update without this product isn't claimed. The purchase stays active, and
            // BillingManager processes the update as pending purchases.
            return false;
        }

        return true;
    }

    /**
     * Used by BillingManager to refuse a second concurrent purchase. It only reports to Haxe and
     * launches nothing.
     */
    public final void cancel() {
        callHaxe1("onPurchaseCancelled", productId);
    }
}
