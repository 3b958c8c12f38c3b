package com.quaravik.camera.util;

/**
 * Request and value tokens: the MD5 hex of a fixed app key and the values, each joined by '|'.
 * The server computes the same to check what the app sends and to sign what it returns.
 */
public class TokenUtil {
    private static final String APP_KEY = "quaravik-album-7c1e";

    /**
     * Even an empty value adds its separator. makeToken("123", "") hashes APP_KEY + "|123|".
     */
    public static String makeToken(String a, String b) {
        return FileNameUtil.encodeName(APP_KEY + "|" + a + "|" + b);
    }

    public static String makeToken(String a, String b, String c) {
        return FileNameUtil.encodeName(APP_KEY + "|" + a + "|" + b + "|" + c);
    }

    /**
     * The server sends upload tokens encrypted like its URLs; this gives the cloud-storage token.
     */
    public static String convertToken(String serverToken) {
        // Running the keystream over the hex gives the plain token text. A null gives "".
        return StringCipher.decrypt(serverToken);
    }
}
