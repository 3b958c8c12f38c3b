package com.quaravik.camera.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cloud bytes: AES in counter mode with a fixed key and start block. The output has the input's
 * length, and running the cipher again over it gives the plain bytes back.
 */
public class FileCipher {
    private static final byte[] KEY = "quaravik-album-k".getBytes();
    private static final byte[] IV = "quaravik-album-v".getBytes();

    /**
     * A new Cipher per call, each starting its counter at IV. Every array or file is therefore
     * ciphered from the same keystream start, which makes encrypting twice return the plain bytes.
     */
    private static Cipher cipher() throws GeneralSecurityException {
        // CTR with no padding keeps the output the same length as the input.
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return c;
    }

    public static byte[] encrypt(byte[] data) {
        try {
            return cipher().doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void encryptFile(File src, File dst) throws IOException, GeneralSecurityException {
        Cipher c = cipher();
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                byte[] o = c.update(buf, 0, n);
                // update may return null when it has no output ready yet.
                if (o != null) {
                    out.write(o);
                }
            }
            // doFinal writes out anything still held back by update.
            out.write(c.doFinal());
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Decrypts in place (through a temp file beside it, renamed over it). A failure is only
     * logged.
     */
    public static void decryptFile(File file) {
        File tmp = new File(file.getPath() + ".dec");
        try {
            // Because CTR is its own inverse, encrypting the encrypted file decrypts it.
            encryptFile(file, tmp);
            if (!tmp.renameTo(file)) {
                throw new IOException("rename failed: " + tmp);
            }
        } catch (Exception e) {
            // On any failure the temp file is removed and the original file is left as it was.
            tmp.delete();
            e.printStackTrace();
        }
    }
}
