package org.velritor.extension.iap;

import com.android.billingclient.api.ProductDetails;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a single in-app product offered for purchase.
 */
public class Product {

	/**
	 * Fields start empty rather than null, so a product that was never updated still yields every
	 * key from toJsonObject.
	 */
	public String productId = "";
	public String title = "";
	public String description = "";
	// Formatted price, including the currency sign.
	public String price = "";
	// Price in micro-units, where 1,000,000 micro-units equal one unit of the currency.
	public long priceAmountMicros = 0;
	// ISO 4217 currency code of the price.
	public String priceCurrencyCode = "";

	public JSONObject toJsonObject() {
		// Stays null and is returned as null if a put throws JSONException.
		JSONObject jo = null;
		try {
			// With the tests' one-time offer this gives price "$1.00", priceAmountMicros 1000000
			// and priceCurrencyCode "USD".
			jo = new JSONObject()
					.put("productId",productId).put("title",title).put("description",description)
					.put("price",price).put("priceAmountMicros",priceAmountMicros)
					.put("priceCurrencyCode",priceCurrencyCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	/**
	 * Copies the library details into this object from their one-time purchase offer. Returns
	 * false when the details have no such offer.
	 */
	public boolean updateFrom(ProductDetails pDetails) {
		ProductDetails.OneTimePurchaseOfferDetails offer = pDetails.getOneTimePurchaseOfferDetails();
		// The check comes before any assignment, so a false return leaves the product as it was.
		if(offer == null) return false;

		productId = pDetails.getProductId();
		title = pDetails.getTitle();
		description = pDetails.getDescription();
		price = offer.getFormattedPrice();
		priceAmountMicros = offer.getPriceAmountMicros();
		priceCurrencyCode = offer.getPriceCurrencyCode();
		return true;
	}

}
