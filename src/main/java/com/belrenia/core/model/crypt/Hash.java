package com.belrenia.core.model.crypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Digests as lowercase hex.
 */
public class Hash {

    public static String sha1(String text) throws Exception {
        return digest("SHA-1", text);
    }

    public static String md5(String text) throws Exception {
        return digest("MD5", text);
    }

    private static String digest(String algorithm, String text) throws Exception {
        byte[] bytes = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
