package com.quaravik.camera.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

/** The rules of the protocol classes: tokens, ciphers, file names, escaping, failed requests. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProtocolRulesTest {

    @Test
    public void tokensAreFixedAndTellTheirValuesApart() {
        String token = TokenUtil.makeToken("1700000000000", "10001");
        assertEquals(token, TokenUtil.makeToken("1700000000000", "10001"));
        assertTrue(token.matches("[0-9a-f]{32}"));
        // "1"+"23" and "12"+"3" join to the same text, so the token must keep the values apart
        // rather than simply concatenate them.
        assertNotEquals(TokenUtil.makeToken("1", "23"), TokenUtil.makeToken("12", "3"));
        // An extra empty value must still change the token.
        assertNotEquals(TokenUtil.makeToken("1", "2"), TokenUtil.makeToken("1", "2", ""));
    }

    @Test
    public void fileCipherRoundTripsALargeFileInPlace() throws Exception {
        // 3 MiB plus 7 bytes, so the last read of any power-of-two buffer is short.
        byte[] plain = new byte[3 * 1024 * 1024 + 7];
        new Random(1).nextBytes(plain);
        File src = File.createTempFile("plain", ".bin");
        File enc = File.createTempFile("enc", ".bin");
        Files.write(src.toPath(), plain);
        FileCipher.encryptFile(src, enc);
        byte[] encrypted = Files.readAllBytes(enc.toPath());
        assertEquals(plain.length, encrypted.length);
        assertFalse(Arrays.equals(plain, encrypted));
        // Encrypting the file must give the same bytes as encrypting it all at once, with the
        // length unchanged.
        assertArrayEquals(FileCipher.encrypt(plain), encrypted);

        FileCipher.decryptFile(enc);
        assertArrayEquals(plain, Files.readAllBytes(enc.toPath()));
        // A file that does not exist must be ignored without an exception.
        FileCipher.decryptFile(new File(enc.getPath() + ".missing"));
    }

    @Test
    public void stringCipherReadsTheServersHex() {
        String url = "http://127.0.0.1:8765/files/DD.320abc.jpg";
        StringBuilder hex = new StringBuilder();
        for (byte b : FileCipher.encrypt(url.getBytes())) {
            // b & 0xff turns a negative byte into 0..255, e.g. -1 into 255, written "ff".
            hex.append(String.format("%02x", b & 0xff));
        }
        assertEquals(url, StringCipher.decrypt(hex.toString()));
        // convertToken must agree with StringCipher.decrypt on the same hex.
        assertEquals(url, TokenUtil.convertToken(hex.toString()));
        assertEquals("", StringCipher.decrypt(null));
        assertEquals("", StringCipher.decrypt(""));
    }

    @Test
    public void sizeMarkedUrlsLoseTheirTokenOnlyWhenLongEnough() {
        String head = "DD.320abcdefghijklm", token = "0123456789abcdef";
        // The "_" and the 16-character token after the 35 characters of "DD." part are dropped,
        // and so is the query string.
        assertEquals("http://h/x" + head + ".jpg", CommonUtils.stripUrlSuffix("http://h/x_" + head + token + ".jpg?e=1"));
        String shortPart = "http://h/x_DD.320" + token + "0123456789a";
        // Here only 33 characters follow "x_", so the URL must come back unchanged.
        assertEquals(shortPart, CommonUtils.stripUrlSuffix(shortPart));
    }

    @Test
    public void fileNamesAreEncodedAndKeepTheExtension() {
        assertEquals(FileNameUtil.encodeName("userid"), FileNameUtil.encodeName("userid"));
        assertTrue(FileNameUtil.encodeName("userid").matches("[0-9a-f]{32}"));
        assertEquals(FileNameUtil.encodeName("42_a.jpg") + ".jpg", FileNameUtil.toLocalName("42_a.jpg"));
        // Without an extension the local name is the encoded name alone.
        assertEquals(FileNameUtil.encodeName("noext"), FileNameUtil.toLocalName("noext"));
        String stored = FileNameUtil.buildStoredName("3.mp4");
        assertTrue(stored.matches("/[0-9a-f]{32}\\.mp4"));
        // Spaces, '-', ':' and '_' are dropped here and letters lower-cased.
        assertEquals("ab12cd34", FileNameUtil.normalize(" AB-12:cd_34 "));
        assertEquals("", FileNameUtil.normalize(null));
    }

    @Test
    public void onlySurrogatesAreEscaped() {
        // Only the UTF-16 surrogate pair of U+1F600 is escaped; the CJK characters are single
        // units and stay as they are.
        assertEquals("相册a\\ud83d\\ude00b", UnicodeEscaper.escapeSurrogates("相册a\uD83D\uDE00b"));
        assertEquals("", UnicodeEscaper.escapeSurrogates(null));
    }

    @Test
    public void aFailedRequestCallsBackOnTheMainThreadWithUnparsableText() throws Exception {
        // Port 1 on loopback normally refuses connections, so the request fails.
        System.setProperty("album.server", "http://127.0.0.1:1/");
        final String[] got = new String[1];
        final Thread[] on = new Thread[1];
        try {
            HttpUtil.request(null, "XMGetMeCount.ashx", new HashMap<String, String>(), new ResponseCallback() {
                @Override
                public void onResponse(String response) {
                    got[0] = response;
                    on[0] = Thread.currentThread();
                }
            });
            // Waits up to 100 x 50 ms = 5 s, idling the main looper so a callback posted there can
            // run.
            for (int i = 0; i < 100 && got[0] == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Cleared in finally so the address never leaks into later tests.
            System.clearProperty("album.server");
        }
        // A failed request is reported as the empty string, not null.
        assertEquals("", got[0]);
        assertEquals(Looper.getMainLooper().getThread(), on[0]);
    }
}
