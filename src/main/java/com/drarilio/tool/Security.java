package com.drarilio.tool;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks Google Play purchase signatures (SHA1withRSA over the purchase data) against the
 * app's Base64 encoded public key.
 */
public class Security {
    private static final String TAG = "IABUtil/Security";
    private static String base64PublicKey;

    public static void setKey(String key){
        base64PublicKey = key;
    }

    /**
     * False when no key is set, the key or signature cannot be decoded, or the signature does
     * not match the data.
     */
    public static boolean verifyPurchase(String signedData, String signature){
        if(base64PublicKey == null || base64PublicKey.isEmpty()){
            Log.e(TAG, "No public key set: purchase signature not verified");
            return false;
        }
        try {
            byte[] keyBytes = java.util.Base64.getDecoder().decode(base64PublicKey);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            if(!sig.verify(java.util.Base64.getDecoder().decode(signature))){
                Log.e(TAG, "Signature verification failed");
                return false;
            }
            return true;
        }catch (Exception ex){
            Log.e(TAG, "Signature check error : " + ex.toString());
            return false;
        }
    }
}
