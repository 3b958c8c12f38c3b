package com.quaravik.camera.util;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * Names derived from text: pref keys, unique ids, web tokens and the names of local copies.
 */
public class FileNameUtil {
    /**
     * The MD5 of the UTF-8 text as 32 lower-case hex digits (the same text always gives the
     * same name).
     */
    public static String encodeName(String text) {
        try {
            // A null text throws here and leaves as an IllegalStateException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // OR-ing 0x100 forces three hex digits, so substring(1) keeps a leading zero. For
                // example, byte 0x0a gives "10a", which becomes "0a".
                sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A device id as the server keys it: lower case, letters and digits only.
     */
    public static String normalize(String deviceId) {
        if (deviceId == null) {
            return "";
        }
        // Locale.US keeps lower-casing the same under every device locale. For example, "AB-12:cd"
        // gives "ab12cd".
        return deviceId.toLowerCase(Locale.US).replaceAll("[^0-9a-z]", "");
    }

    /**
     * The file name of a local copy: the encoded name plus the original extension, so the
     * original name does not show on disk.
     */
    public static String toLocalName(String name) {
        // Only the last extension is kept: "a.tar.gz" keeps ".gz". A name without a dot gets none.
        int dot = name.lastIndexOf('.');
        return encodeName(name) + (dot < 0 ? "" : name.substring(dot));
    }

    /**
     * The "/name" of the copy kept after an upload, appended to the user's folder path; the time
     * keeps two uploads of the same file name apart.
     */
    public static String buildStoredName(String fileName) {
        // The result is "/" followed by 32 hex digits and the extension.
        return "/" + toLocalName(System.currentTimeMillis() + "_" + fileName);
    }
}
