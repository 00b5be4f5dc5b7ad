/*
 * Verifies a purchase signature. Empty inputs fail at once; otherwise the key is Base64-decoded
 * into an RSA public key, and the signature is checked over the UTF-8 bytes of the signed data.
 * Every failure, from missing data to malformed Base64 or bad key bytes, is logged and returns
 * false, so callers only ever get a boolean.
 */
package com.common.android.iap.billing;

import android.text.TextUtils;
import android.util.Base64;

import com.common.android.utils.TLog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature with the app's Base64 X.509 RSA public key (SHA1withRSA over the
 * purchase's original JSON).
 */
public class Security {
    private static final String TAG = "SSCIAPHelper-Security";

    /**
     * @return true only when signature is a valid signature of signedData under base64PublicKey
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(signature)) {
            TLog.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            // verify() returns false for a well-formed but wrong signature. Malformed Base64 or a
            // bad key throws instead and ends in the catch.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            TLog.w(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }
}
