/*
 * Static helpers for random tokens, keyed hashing and byte-wise comparison, all sharing one
 * SecureRandom.
 */
package com.elretra.gatepass.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HashUtil {
    /**
     * One generator shared by every call; SecureRandom may be used from several threads.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private HashUtil() {
    }

    /**
     * Base64 of n random bytes gives 4*ceil(n/3) characters with padding: 16 bytes become 24
     * characters ending in ==.
     */
    public static String randomBase64(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getEncoder().encodeToString(value);
    }

    /**
     * Lower-case hex of HMAC-SHA256 over the UTF-8 text, keyed with the UTF-8 secret.
     */
    public static String hmacSha256(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException ex) {
            // Every Java platform must provide HmacSHA256, so callers get an unchecked exception
            // instead of a checked one they would have to handle.
            throw new IllegalStateException("HmacSHA256 is unavailable", ex);
        }
    }

    /**
     * Compares without stopping at the first difference; a null on either side never matches.
     */
    public static boolean constantTimeEquals(String a, String b) {
        // isEqual also answers false when the two byte arrays differ in length.
        return a != null && b != null
                && MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }
}
