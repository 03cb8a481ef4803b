/*
 * Requests details for a list of product ids from Play and reports them to Haxe as
 * onProductDataReceived. start builds one query that holds every id with the given type. The
 * asynchronous answer, or onServiceError when connecting fails, goes through handleProductDetails.
 * A successful answer replaces Iap.productDetailsMap, which later purchases depend on. Any other
 * answer clears the map and sends the string "Failure" instead of a JSON array.
 */
package org.velritor.extension.iap.service;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.velritor.extension.iap.BillingManager;
import org.velritor.extension.iap.Iap;
import org.velritor.extension.iap.Product;
import org.json.JSONArray;

public class ProductsRequestService extends Service implements ProductDetailsResponseListener {
    private final String type;
    private final String[] productIds;
    public ProductsRequestService(BillingManager billingManager, String[] productIds, String type) {
        super(billingManager);
        this.type = type;
        this.productIds = productIds;
    }

    @Override
    public void start() {

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        // For example, ids {"a","b"} with INAPP give two product entries in a single query.
        for(final String productId : productIds) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(type)
                            .build());
        }
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        getBillingClient().queryProductDetailsAsync(queryProductDetailsParams, this);
    }

    private void handleProductDetails(int responseCode, List<ProductDetails> productDetailsList) {
        // On a timeout nothing is sent and the map is left as it was; this service makes no retry.
        if(responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT)return;//timed out -> wait for a later callback

        String sProducts;
        if (responseCode == BillingClient.BillingResponseCode.OK && productDetailsList != null) {

            HashMap<String, ProductDetails> newProductDetails = new HashMap<>();
            JSONArray array = new JSONArray();
            for (ProductDetails productDetails : productDetailsList) {
                // Every returned product goes into the map, even one whose Product.updateFrom
                // returns false and is therefore left out of the JSON array.
                newProductDetails.put(productDetails.getProductId(), productDetails);

                Product pProduct = new Product();
                if (pProduct.updateFrom(productDetails)) {
                    array.put(pProduct.toJsonObject());
                }
            }
            // The map is swapped rather than merged, so a product absent from this request can no
            // longer be purchased until it is requested again.
            Iap.productDetailsMap = newProductDetails;

            sProducts = array.toString();
        } else {
            // clear() empties the map in place, so every later PurchaseService finds no details
            // and fails.
            Iap.productDetailsMap.clear();

            sProducts = "Failure";
        }

        callHaxe1("onProductDataReceived", sProducts);
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        handleProductDetails(billingResult.getResponseCode(), productDetailsList);
    }

    @Override
    public void onServiceError() {
        // A failed connection is handled like an ERROR answer: the map is cleared and "Failure" is
        // sent.
        handleProductDetails(BillingClient.BillingResponseCode.ERROR, null);
    }
}
