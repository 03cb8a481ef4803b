package org.velritor.extension.iap;

import com.android.billingclient.api.AccountIdentifiers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the state of a single in-app product that was purchased.
 */
public class Purchase {

	public String productId = "";
	// Server-defined order ID. This may not be a 'number' exactly.
	public String orderId = "";
	// Application package from which the purchase has been initiated.
	public String packageName = "";
	// Quantity of the purchased item, as was returned by the BillingClient.
	public int quantity = 1;
	// Time the product was purchased, in milliseconds since the epoch (January 1, 1970).
	public long purchaseTime = -1;
	// A token that uniquely identifies the purchase.
	public String purchaseToken = "";
	public int purchaseState = -1;
	// Whether the purchase was acknowledged.
	public boolean acknowledged = false;
	// Whether the subscription purchase will renew at the next billing period.
	public boolean autoRenewing = false;
	// Information provided by the calling app.
	public String developerPayload = "";

	// The original JSON of the purchase.
	public String json = "";
	// The signature for the json.
	public String signature = "";

	public JSONObject toJsonObject() {
		// Stays null and is returned as null if a put throws JSONException.
		JSONObject jo = null;
		try {
			jo = new JSONObject()
					.put("productId",productId).put("orderId",orderId).put("packageName",packageName)
					.put("quantity",quantity).put("purchaseTime",purchaseTime).put("purchaseToken",purchaseToken)
					.put("purchaseState",purchaseState).put("acknowledged",acknowledged)
					.put("autoRenewing",autoRenewing)
					.put("developerPayload",developerPayload)
					.put("json",json).put("signature",signature);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	/**
	 * Copies the library purchase into this object. Only the first product id is kept, so a
	 * purchase holding several products reports just one.
	 */
	public void updateFrom(com.android.billingclient.api.Purchase pParsed) {
		orderId = pParsed.getOrderId();
		productId = pParsed.getProducts().get(0);
		packageName = pParsed.getPackageName();
		quantity = pParsed.getQuantity();
		purchaseTime = pParsed.getPurchaseTime();
		purchaseToken = pParsed.getPurchaseToken();
		acknowledged = pParsed.isAcknowledged();
		autoRenewing = pParsed.isAutoRenewing();
		purchaseState = pParsed.getPurchaseState();
		json = pParsed.getOriginalJson();
		signature = pParsed.getSignature();

		// When the developer payload is empty, it is replaced by the account id followed by the
		// profile id, with no separator. For example, account "a1" and profile "p2" give "a1p2". A
		// null id counts as empty.
		developerPayload = pParsed.getDeveloperPayload();

		// fall back to the obfuscated account and profile ids
		if(developerPayload == null || developerPayload.isEmpty()) {
			final AccountIdentifiers accountIdentifiers = pParsed.getAccountIdentifiers();
			if (accountIdentifiers != null) {
				String obfuscatedAccountId = accountIdentifiers.getObfuscatedAccountId();
				String obfuscatedProfileId = accountIdentifiers.getObfuscatedProfileId();
				developerPayload = obfuscatedAccountId == null ? "" : obfuscatedAccountId;
				developerPayload+= obfuscatedProfileId == null ? "" : obfuscatedProfileId;
			}
		}
	}

}
