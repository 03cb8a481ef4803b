/*
 * verifyPurchase rejects empty input, builds the key through generatePublicKey, then checks the
 * Base64 signature over the bytes of signedData with SHA1withRSA. A wrong or malformed signature
 * gives false, while a key that cannot be decoded or parsed surfaces as IOException.
 */
package org.velritor.extension.iap.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.velritor.extension.iap.Iap;

/**
 * Checks that a purchase was signed by the store with the app's key.
 */
public class Security {

    private static final String TAG = Iap.TAG;

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * True only when signature is a valid Base64 signature of signedData under the Base64 X.509
     * RSA key; a key that does not decode throws IOException.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        // This call sits outside the try, so a bad key escapes as IOException instead of turning
        // into false.
        PublicKey key = generatePublicKey(base64PublicKey);
        try {
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            // getBytes uses the platform's default charset, so for non-ASCII data the bytes
            // checked depend on it.
            verifier.update(signedData.getBytes());
            // A malformed Base64 signature throws IllegalArgumentException, which the catch below
            // turns into false.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            // Base64 errors and key errors both become IOException, so callers handle a single
            // exception type.
            return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new IOException("Invalid key specification: " + e);
        }
    }
}
