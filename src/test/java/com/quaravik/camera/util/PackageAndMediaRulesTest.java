package com.quaravik.camera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.quaravik.camera.application.AppConfig;
import com.quaravik.camera.openudid.DeviceIdUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PackageAndMediaRulesTest {
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            // Stops with no delay so each test's server is gone before the next starts.
            server.stop(0);
        }
    }

    /** A loopback server: cloud bytes (encrypted under "DD." paths). */
    private String startServer() throws Exception {
        // Port 0 lets the system pick a free port; the URL below reads the real one back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Only paths containing "DD." are served encrypted. A loader that decrypted every
            // response would therefore break the plain "b.jpg" case.
            byte[] body = path.contains("DD.") ? FileCipher.encrypt("plain".getBytes()) : "plain".getBytes();
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void packageCheckAcceptsOnlyThisInstalledApp() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(PackageChecker.check(app, app.getPackageName()));
        assertFalse(PackageChecker.check(app, "com.other.app"));
    }

    @Test
    public void deviceIdIsStableAndWhereOpenUdidServiceReadsIt() {
        String id = DeviceIdUtil.getDeviceId();
        assertFalse(id.isEmpty());
        assertEquals(id, DeviceIdUtil.getDeviceId());
        Application app = RuntimeEnvironment.getApplication();
        // The id must also be stored under key "openudid" in "openudid_prefs", so both names must
        // change together or not at all.
        assertEquals(id, app.getSharedPreferences("openudid_prefs", 0).getString("openudid", null));
    }

    @Test
    public void savedBitmapDecodesAndScalesToThumbnail() {
        String path = BitmapUtil.saveBitmap(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888), 60, "t.jpg");
        Bitmap decoded = BitmapUtil.decodeBitmap(path);
        assertEquals(800, decoded.getWidth());
        Bitmap thumb = BitmapUtil.scale(decoded, 320);
        assertEquals(320, thumb.getWidth());
        // 800x400 scaled to width 320 keeps the 2:1 ratio, giving height 160.
        assertEquals(160, thumb.getHeight());
    }

    @Test
    public void recorderReportsFileOnStopAndNothingOnCancel() {
        final List<String> finished = new ArrayList<>();
        AudioRecorder recorder = AudioRecorder.getInstance();
        recorder.setListener(new AudioRecorder.RecorderListener() {
            @Override
            public void onAmplitude(double amplitude, int duration) {
            }

            @Override
            public void onRecordFinished(String filePath, int duration) {
                finished.add(filePath);
            }
        });
        recorder.start();
        recorder.stop();
        assertEquals(1, finished.size());
        assertTrue(finished.get(0).startsWith(AppConfig.recordDir));
        recorder.start();
        // Cancel before stop means stop must report nothing; the count stays at 1.
        recorder.cancel();
        recorder.stop();
        assertEquals(1, finished.size());
    }

    @Test
    public void glideLoadsCloudFilesDecrypted() throws Exception {
        String base = startServer();
        Context app = RuntimeEnvironment.getApplication();
        ModelLoader<GlideUrl, InputStream> loader = Glide.buildStreamModelLoader(GlideUrl.class, app);
        // The GlideUrl loader must be UrlStreamLoader. Both the encrypted "DD." file and the plain
        // one must then read back as "plain".
        assertTrue(loader instanceof UrlStreamLoader);
        for (String name : new String[]{"DD.a.jpg", "b.jpg"}) {
            InputStream in = loader.getResourceFetcher(new GlideUrl(base + name), 0, 0).loadData(Priority.NORMAL);
            assertEquals("plain", new Scanner(in).next());
        }
    }
}
