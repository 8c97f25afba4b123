/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns the hex digest, reusing one
 * MessageDigest created when the class loads; if MD5 is unavailable, class initialisation fails
 * with a RuntimeException.
 */
package com.evriza.capptain.android.service;

import com.evriza.capptain.HexEncoder;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import junit.framework.Assert;

public final class Md5Hasher {
    
    private static MessageDigest digest;
    
    static {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
    
    public static String md5Hex(String text) {
        /*
         * The MessageDigest instance is shared, so only call from the main
         * thread.
         */
        Assert.assertEquals("MD5 must be called in the main thread", AppContext.getMainThread(), Thread.currentThread());
        try {
            digest.update(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        // digest() both returns the hash and resets the shared instance, so each call starts from
        // an empty state and no earlier text leaks into the next hash.
        return HexEncoder.encode(digest.digest());
    }
    
}
