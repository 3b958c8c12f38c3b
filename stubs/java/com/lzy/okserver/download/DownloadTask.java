// Stands in for OkServer 2's com.lzy.okserver.download.DownloadTask: downloads one URL through
// OkGo's okhttp3 client on a worker thread into folder/fileName, continuing from the bytes already
// on disk with a Range header, and reports to its listeners on the main thread.
package com.lzy.okserver.download;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Each start runs on its own new thread, and Progress.status is never set. OkServer queues tasks
 * in a pool of limited size and moves status through waiting, loading, pause, error and finish.
 */
public class DownloadTask {
    private static final int START = 0, PROGRESS = 1, ERROR = 2, FINISH = 3;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public final Progress progress;
    private final Map<Object, DownloadListener> listeners = new ConcurrentHashMap<>();
    // The thread that may write the file; null while paused, failed or finished.
    private Thread worker;

    public DownloadTask(Progress progress) {
        this.progress = progress;
    }

    public DownloadTask fileName(String fileName) {
        progress.fileName = fileName;
        return this;
    }

    public DownloadTask folder(String folder) {
        progress.folder = folder;
        return this;
    }

    public DownloadTask save() {
        DownloadManager.getInstance().replace(progress);
        return this;
    }

    public DownloadTask register(DownloadListener listener) {
        listeners.put(listener.tag, listener);
        return this;
    }

    public void unRegister(String tag) {
        listeners.remove(tag);
    }

    // Continues from the bytes already in the file; does nothing while running.
    public synchronized void start() {
        if (worker != null) {
            return;
        }
        worker = new Thread(this::run);
        post(START, null);
        worker.start();
    }

    // Drops what is on disk and downloads from the first byte.
    public void restart() {
        synchronized (this) {
            worker = null;
            new File(progress.folder, progress.fileName).delete();
            progress.currentSize = 0;
            progress.fraction = 0;
        }
        start();
    }

    // Stops the transfer and keeps the bytes written so far.
    public synchronized void pause() {
        // Only clears the worker. No listener is called and status is left as it was, whereas
        // OkServer sets the status to pause and calls onProgress.
        worker = null;
    }

    private void run() {
        Thread me = Thread.currentThread();
        File file = new File(progress.folder, progress.fileName);
        try {
            long from;
            synchronized (this) {
                if (worker != me) {
                    return;
                }
                file.getParentFile().mkdirs();
                from = file.length();
            }
            Request.Builder builder = new Request.Builder().url(progress.url).header("Range", "bytes=" + from + "-");
            for (Map.Entry<String, String> h : OkGo.getInstance().getCommonHeaders().entrySet()) {
                builder.header(h.getKey(), h.getValue());
            }
            try (Response response = execute(builder.build())) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("HTTP " + response.code());
                }
                if (response.code() != 206) {
                    from = 0; // the whole file came back
                }
                long length = body.contentLength();
                progress.totalSize = length < 0 ? -1 : from + length;
                progress.currentSize = from;
                progress.fraction = fraction();
                post(PROGRESS, null);
                long lastTime = System.currentTimeMillis();
                long lastSize = from;
                byte[] buf = new byte[8192];
                try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(file, from > 0)) {
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        synchronized (this) {
                            if (worker != me) {
                                return;
                            }
                            out.write(buf, 0, n);
                            progress.currentSize += n;
                        }
                        long now = System.currentTimeMillis();
                        if (now - lastTime >= 300) {
                            progress.speed = (progress.currentSize - lastSize) * 1000 / (now - lastTime);
                            progress.fraction = fraction();
                            lastTime = now;
                            lastSize = progress.currentSize;
                            post(PROGRESS, null);
                        }
                    }
                }
            }
            if (progress.totalSize >= 0 && progress.currentSize != progress.totalSize) {
                throw new IOException("incomplete download");
            }
            synchronized (this) {
                if (worker != me) {
                    return;
                }
                worker = null;
            }
            progress.fraction = 1;
            progress.speed = 0;
            post(FINISH, file);
        } catch (IOException e) {
            synchronized (this) {
                if (worker != me) {
                    return;
                }
                worker = null;
            }
            progress.speed = 0;
            post(ERROR, null);
        }
    }

    // A request that cannot connect is tried again up to OkGo's retry count.
    private Response execute(Request request) throws IOException {
        for (int i = 0; ; i++) {
            try {
                return OkGo.getInstance().getOkHttpClient().newCall(request).execute();
            } catch (IOException e) {
                if (i >= OkGo.getInstance().getRetryCount()) {
                    throw e;
                }
            }
        }
    }

    private float fraction() {
        return progress.totalSize > 0 ? (float) progress.currentSize / progress.totalSize : 0;
    }

    // Errors and the finish are preceded by a last onProgress, as in OkServer.
    private void post(final int what, final File file) {
        MAIN.post(() -> {
            for (DownloadListener l : listeners.values()) {
                if (what == START) {
                    l.onStart(progress);
                    continue;
                }
                l.onProgress(progress);
                if (what == ERROR) {
                    l.onError(progress);
                } else if (what == FINISH) {
                    l.onFinish(file, progress);
                }
            }
        });
    }
}
