/*
 * Tests Iap against the billing library with no store present. It covers the entry points before
 * and after init, and feeds the services' callbacks by hand with built results, products and
 * purchases. reset clears Iap's statics so that no manager, product map, callback or key carries
 * over between tests.
 */
package org.velritor.extension.iap;

import static org.junit.Assert.*;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.velritor.example.HostTest;
import org.velritor.extension.iap.service.ConnectionService;
import org.velritor.extension.iap.service.ProductsRequestService;
import org.velritor.extension.iap.service.PurchaseConsumeService;
import org.velritor.extension.iap.service.PurchaseService;
import org.velritor.extension.iap.service.QueryPendingPurchasesService;
import org.velritor.extension.iap.util.Security;

public class IapTest extends HostTest {

	/**
	 * The JSON that Product.toJsonObject yields for a gem built by details with its one-time
	 * offer.
	 */
	static final String GEM = "{\"productId\":\"gem\",\"title\":\"Gem (App)\",\"description\":\"shiny\",\"price\":\"$1.00\","
			+ "\"priceAmountMicros\":1000000,\"priceCurrencyCode\":\"USD\"}";

	@Before
	public void reset() {
		Iap.billingManager = null;
		Iap.productDetailsMap = new HashMap<>();
		Iap.callback = null;
		Iap.publicKey = null;
	}

	/**
	 * Takes the first RSA public key from the JDK's cacerts store, which gives a real X.509 RSA
	 * key without generating one.
	 */
	static PublicKey caKey() throws Exception {
		KeyStore ks = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
		for (String alias : Collections.list(ks.aliases())) {
			PublicKey k = ks.getCertificate(alias).getPublicKey();
			if (k instanceof RSAPublicKey) return k;
		}
		throw new AssertionError("no RSA CA key");
	}

	static String key() throws Exception {
		return Base64.getEncoder().encodeToString(caKey().getEncoded());
	}

	static String badSig() throws Exception {
		// The signature is as long as the modulus in bytes, for example (2048 + 7) / 8 = 256 for a
		// 2048-bit key, so it has the right size for the key and simply fails to verify.
		byte[] sig = new byte[(((RSAPublicKey) caKey()).getModulus().bitLength() + 7) / 8];
		java.util.Arrays.fill(sig, (byte) 1);
		return Base64.getEncoder().encodeToString(sig);
	}

	static BillingResult result(int code) {
		return BillingResult.newBuilder().setResponseCode(code).build();
	}

	static ProductDetails details(String id, boolean offer) throws Exception {
		String json = "{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"title\":\"Gem (App)\",\"name\":\"Gem\","
				+ "\"description\":\"shiny\"" + (offer ? ",\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":1000000,"
				+ "\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$1.00\"}" : "") + "}";
		// The String constructor is opened by reflection and fed JSON shaped like a store
		// response; offer decides whether oneTimePurchaseOfferDetails is present.
		Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
		c.setAccessible(true);
		return c.newInstance(json);
	}

	static com.android.billingclient.api.Purchase storePurchase(String extra) throws Exception {
		// Every purchase built here is signed with badSig, so it never passes
		// Security.verifyPurchase.
		return new com.android.billingclient.api.Purchase("{\"productId\":\"gem\",\"orderId\":\"o1\",\"purchaseToken\":\"tok\""
				+ extra + "}", badSig());
	}

	// Robolectric echoes the library's unbind of the failed connection as a disconnect
	List<String> answers() {
		List<String> r = received();
		r.removeIf("onServiceConnected[false]"::equals);
		return r;
	}

	void init() throws Exception {
		Iap.init(key(), haxe);
		// Drains the onServiceConnected answer, so each test starts with no pending calls.
		received();
	}

	@Test
	public void entryPointsDoNothingBeforeInit() {
		// Only the callback is set and there is no init, so every call is expected to stay silent
		// and create no manager.
		Iap.callback = haxe;
		Iap.requestProductData(new String[] { "gem" });
		Iap.purchase("gem", "a1", "p2");
		Iap.consume("tok", "gem");
		Iap.queryPendingPurchases();
		assertEquals(List.of(), received());
		assertNull(Iap.billingManager);
		assertFalse(Iap.isIapEnabled());
	}

	@Test
	public void initReportsNoStoreAndKeepsManager() throws Exception {
		Iap.init(key(), haxe);
		// There is no billing service here, so the connection is expected to report false.
		assertEquals(List.of("onServiceConnected[false]"), received());
		assertFalse(Iap.isIapEnabled());
		BillingManager first = Iap.billingManager;
		// A second init keeps the first BillingManager and only replaces the public key.
		Iap.init("k2", haxe);
		assertSame(first, Iap.billingManager);
		assertEquals("k2", Iap.publicKey);
	}

	@Test
	public void productRequestAndStoreAnswers() throws Exception {
		init();
		Iap.requestProductData(new String[] { "gem" });
		// With no store, the real request ends in Failure; the service is then driven directly.
		assertEquals(List.of("onProductDataReceived[Failure]"), answers());
		ProductsRequestService s = new ProductsRequestService(Iap.billingManager, new String[] { "gem", "sub", "coin" }, "inapp");
		// Of gem, sub and coin, only sub lacks an offer. It is left out of the JSON list but still
		// stored in productDetailsMap, which gives three entries.
		s.onProductDetailsResponse(result(BillingResponseCode.OK),
				List.of(details("gem", true), details("sub", false), details("coin", true)));
		assertEquals(List.of("onProductDataReceived[[" + GEM + "," + GEM.replace("\"gem\"", "\"coin\"") + "]]"), answers());
		assertEquals(3, Iap.productDetailsMap.size());
		assertEquals("sub", Iap.productDetailsMap.get("sub").getProductId());
		// SERVICE_TIMEOUT is expected to send nothing and keep the map; ERROR below sends Failure
		// and empties it.
		s.onProductDetailsResponse(result(BillingResponseCode.SERVICE_TIMEOUT), null);
		assertEquals(List.of(), answers());
		assertEquals(3, Iap.productDetailsMap.size());
		s.onProductDetailsResponse(result(BillingResponseCode.ERROR), null);
		assertEquals(List.of("onProductDataReceived[Failure]"), answers());
		assertTrue(Iap.productDetailsMap.isEmpty());
	}

	@Test
	public void purchaseAnswersFromStore() throws Exception {
		init();
		PurchaseService s = new PurchaseService(Iap.billingManager, "gem", "a1", "p2");
		assertTrue(s.onPurchaseUpdated(result(BillingResponseCode.USER_CANCELED), null));
		assertEquals(List.of("onPurchaseCancelled[gem]"), answers());
		assertTrue(s.onPurchaseUpdated(result(BillingResponseCode.ITEM_UNAVAILABLE), null));
		// ITEM_UNAVAILABLE is code 4, which appears both as the code and in the message.
		assertEquals(List.of("onPurchaseFailed[gem, 4, Purchase failed [4]]"), answers());
		assertTrue(s.onPurchaseUpdated(result(BillingResponseCode.OK), List.of(storePurchase(""))));
		// An OK purchase whose signature fails verification is reported with code 6 and its own
		// message.
		assertEquals(List.of("onPurchaseFailed[gem, 6, Purchase verification failed]"), answers());
		assertFalse(s.onPurchaseUpdated(result(BillingResponseCode.OK), List.of()));
	}

	@Test
	public void purchaseWithoutStoreFailsAndFreesTheNext() throws Exception {
		init();
		Iap.productDetailsMap.put("coin", details("coin", true));
		// The failed gem purchase must not block the next one, so coin also gets its own failure.
		Iap.purchase("gem", "a1", "p2");
		Iap.purchase("coin", "a1", "p2");
		assertEquals(List.of("onPurchaseFailed[gem, 6, Purchase failed [6]]", "onPurchaseFailed[coin, 6, Purchase failed [6]]"), answers());
	}

	@Test
	public void connectionForAServiceReportsNoFailureOnceConnected() throws Exception {
		init();
		ConnectionService c = new ConnectionService(Iap.billingManager, new ProductsRequestService(Iap.billingManager, new String[] { "gem" }, "inapp"));
		// Once setup has finished OK, a later disconnect is expected to send no failure for the
		// waiting request.
		c.onBillingSetupFinished(result(BillingResponseCode.OK));
		answers();
		c.onBillingServiceDisconnected();
		assertEquals(List.of(), answers());
	}

	@Test
	public void consumeFailsWithoutStoreAndCompletesOnOk() throws Exception {
		init();
		// With no store, consume fails with code 6; the OK path is checked by calling the listener
		// directly.
		Iap.consume("tok", "gem");
		assertEquals(List.of("onConsumeFailed[gem, 6, Consume failed [6]]"), answers());
		new PurchaseConsumeService(Iap.billingManager, "tok", "gem").onConsumeResponse(result(BillingResponseCode.OK), "tok");
		assertEquals(List.of("onConsumeCompleted[gem]"), answers());
	}

	@Test
	public void unverifiedOrPendingOwnedPurchasesNeverReported() throws Exception {
		init();
		// One purchase only has a bad signature, the other also carries purchaseState 4; neither
		// may reach Haxe.
		List<com.android.billingclient.api.Purchase> owned = List.of(storePurchase(""), storePurchase(",\"purchaseState\":4"));
		Iap.billingManager.onPurchasesUpdated(result(BillingResponseCode.OK), owned);
		assertEquals(List.of("onOwnedPurchasesReceived[[]]"), answers());
		new QueryPendingPurchasesService(Iap.billingManager).onQueryPurchasesResponse(result(BillingResponseCode.OK), owned);
		Iap.queryPendingPurchases();
		assertEquals(List.of(), answers());
	}

	@Test
	public void accountAndProfileStandInForEmptyPayload() throws Exception {
		// This Purchase is the extension's own class in this package, not the billing library's.
		Purchase p = new Purchase();
		p.updateFrom(storePurchase(",\"obfuscatedAccountId\":\"a1\",\"obfuscatedProfileId\":\"p2\""));
		// With no developerPayload, account id a1 and profile id p2 are joined into a1p2; a real
		// payload, as below, wins over them.
		assertEquals("a1p2", p.developerPayload);
		assertEquals("gem", p.productId);
		p.updateFrom(storePurchase(",\"developerPayload\":\"dp\",\"obfuscatedAccountId\":\"a1\""));
		assertEquals("dp", p.developerPayload);
	}

	@Test
	public void securityRefusesMissingBadKeyAndWrongSignature() throws Exception {
		String key = key(), sig = badSig();
		assertFalse(Security.verifyPurchase("", "data", sig));
		assertFalse(Security.verifyPurchase(key, "", sig));
		assertFalse(Security.verifyPurchase(key, "data", ""));
		// A string that is not an X.509 key makes generatePublicKey throw, so verifyPurchase
		// throws IOException instead of returning false.
		assertThrows(IOException.class, () -> Security.verifyPurchase("bm90IGEga2V5", "data", sig));
		assertFalse(Security.verifyPurchase(key, "data", sig));
	}
}
