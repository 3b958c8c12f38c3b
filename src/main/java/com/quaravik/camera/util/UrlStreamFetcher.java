package com.quaravik.camera.util;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.quaravik.camera.application.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Fetches a URL for Glide. Cloud files (URL containing "DD.", as in DownloadService) are stored
 * encrypted, so they are saved to a temporary file and decrypted with FileCipher first.
 */
public class UrlStreamFetcher implements DataFetcher<InputStream> {
    private final GlideUrl url;
    private HttpURLConnection connection;
    private InputStream stream;
    private File tempFile;
    private volatile boolean cancelled;

    public UrlStreamFetcher(GlideUrl url) {
        this.url = url;
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        // Runs on a Glide background thread.
        connection = (HttpURLConnection) url.toURL().openConnection();
        for (Map.Entry<String, String> header : url.getHeaders().entrySet()) {
            connection.addRequestProperty(header.getKey(), header.getValue());
        }
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // Cancellation is checked only before the response is requested. After that the load runs
        // to the end.
        if (cancelled) {
            return null;
        }
        int code = connection.getResponseCode();
        // Any non-2xx code throws, so Glide reports a failed load instead of decoding an error
        // page.
        if (code / 100 != 2) {
            throw new IOException("Request failed " + code + ": " + url.toStringUrl());
        }
        stream = connection.getInputStream();
        if (!url.toStringUrl().contains("DD.")) {
            return stream;
        }
        // The whole body is written to disk first, because FileCipher decrypts files, not streams.
        tempFile = File.createTempFile("glide", ".tmp", MyApplication.getInstance().getCacheDir());
        try (OutputStream out = new FileOutputStream(tempFile)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = stream.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
        // Closed here because stream is reassigned below. cleanup() closes the replacement.
        stream.close();
        FileCipher.decryptFile(tempFile);
        stream = new FileInputStream(tempFile);
        return stream;
    }

    @Override
    public void cleanup() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
        if (connection != null) {
            connection.disconnect();
        }
        if (tempFile != null) {
            // The temp file lives in the cache dir and is removed once Glide is done with the
            // stream.
            tempFile.delete();
        }
    }

    @Override
    public String getId() {
        // The GlideUrl cache key, so the same URL shares one cache entry.
        return url.getCacheKey();
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
