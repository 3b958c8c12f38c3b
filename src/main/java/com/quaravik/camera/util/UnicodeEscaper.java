package com.quaravik.camera.util;

/**
 * Writes each UTF-16 surrogate (the two halves of an emoji or any character beyond the BMP) as
 * the text \\uXXXX, so user text reaches the server as plain BMP characters; the server turns
 * such pairs back into the character.
 */
public class UnicodeEscaper {
    public static String escapeSurrogates(String text) {
        // null gives "", not null.
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isSurrogate(c)) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
