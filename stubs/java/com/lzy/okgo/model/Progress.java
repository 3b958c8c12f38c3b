// Stands in for OkGo 3's com.lzy.okgo.model.Progress: the state of one download as OkServer
// reports it to its listeners and keeps it in DownloadManager.
package com.lzy.okgo.model;

public class Progress {
    public String tag;
    public String url;
    public String folder;
    public String fileName;
    public float fraction;
    public long currentSize;
    public long totalSize = -1;
    // Bytes per second.
    public long speed;
}
