/*
 * Computes an HMAC-SHA1 of a string under a string key and returns the MAC hex-encoded.
 */
package com.evriza.capptain.android.service;

import com.evriza.capptain.HexEncoder;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HmacSha1 {
    
    /**
     * @param key
     *            The key for the HMAC-SHA1 algorithm.
     */
    public static String hmacSha1Hex(String key, String data) {
        // Both key and data are turned into bytes with the platform default charset, so non-ASCII
        // input gives a result that depends on that charset.
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
        
        Mac mac;
        try {
            mac = Mac.getInstance("HmacSHA1");
        } catch (NoSuchAlgorithmException e) {
            // Must never happen.
            throw new RuntimeException(e);
        }
        try {
            // A key the Mac rejects surfaces as the unchecked IllegalArgumentException instead of
            // the checked InvalidKeyException.
            mac.init(signingKey);
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException("Unsuitable secret key", e);
        }
        
        return HexEncoder.encode(mac.doFinal(data.getBytes()));
    }
    
}
