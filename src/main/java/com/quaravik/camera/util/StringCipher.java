package com.quaravik.camera.util;

import java.nio.charset.StandardCharsets;

/**
 * Server-sent URL fields: the hex of the text's UTF-8 bytes run through FileCipher's keystream.
 * Running the keystream again over them gives the text back; null gives "".
 */
public class StringCipher {
    public static String decrypt(String hex) {
        if (hex == null) {
            return "";
        }
        // Two hex digits per byte. An odd trailing digit is dropped, and a non-hex pair throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // For example, "4a" is one byte, 0x4a, before the keystream is applied.
        return new String(FileCipher.encrypt(bytes), StandardCharsets.UTF_8);
    }
}
