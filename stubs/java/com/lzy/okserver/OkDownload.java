// Stands in for OkServer 2's com.lzy.okserver.OkDownload: the download tasks by tag.
package com.lzy.okserver;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.download.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OkDownload {
    private static final OkDownload INSTANCE = new OkDownload();
    private final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();

    public static OkDownload getInstance() {
        return INSTANCE;
    }

    // The task already known under this tag, else a new one for the request.
    public static DownloadTask request(String tag, GetRequest<File> request) {
        // Folder stays null here; the library fills in OkDownload's default folder.
        Progress progress = new Progress();
        progress.tag = tag;
        progress.url = request.url;
        return INSTANCE.tasks.computeIfAbsent(tag, t -> new DownloadTask(progress));
    }

    // Makes tasks of saved records that have none yet.
    public static List<DownloadTask> restore(List<Progress> records) {
        List<DownloadTask> restored = new ArrayList<>();
        for (Progress p : records) {
            restored.add(INSTANCE.tasks.computeIfAbsent(p.tag, t -> new DownloadTask(p)));
        }
        return restored;
    }

    public DownloadTask getTask(String tag) {
        return tasks.get(tag);
    }
}
