/*
 * Runs a foreground service that downloads the queued records of load type 2 one at a time and
 * keeps each record's status, progress and path in the local database in step. onCreate shows the
 * notification, restores saved download tasks, reads the queue and starts its head; each load ends
 * in finishDownload, onError or the local-copy branch, and every one of these re-reads the queue
 * and starts the next, so the service stops itself once nothing is pending. The currentLoad,
 * pendingLoads and downloader fields are shared by these steps, the listener callbacks and
 * background threads. Every state change is broadcast locally so screens can refresh.
 */
package com.quaravik.camera.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadListener;
import com.lzy.okserver.download.DownloadTask;

import com.quaravik.camera.R;
import com.quaravik.camera.activity.MainTabActivity;
import com.quaravik.camera.application.AppConfig;
import com.quaravik.camera.data.FileInfo;
import com.quaravik.camera.data.LoadInfoForDB;
import com.quaravik.camera.util.FileCipher;
import com.quaravik.camera.util.FileNameUtil;
import com.quaravik.camera.util.FileUtils;
import com.quaravik.camera.util.PermissionConstants;
import com.lzy.okgo.model.Progress;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class DownloadService extends Service {
    /**
     * The task for the load in progress; kept so pause, stop and onDestroy can detach the listener
     * and pause it.
     */
    private DownloadTask downloader;
    /**
     * Rebuilt from the database by each queryPendingLoads call; its first element is the next load
     * to start.
     */
    private List<LoadInfoForDB> pendingLoads;
    /**
     * The record being worked on; the listener callbacks and worker threads read it when they run,
     * not when they were created.
     */
    private LoadInfoForDB currentLoad;
    /**
     * Last pause value read from a start intent: 1 pauses and moves on, 2 pauses and stops the
     * service, 0 or a missing extra changes nothing.
     */
    private int pauseMode;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification comes first so the service is in the foreground before any slow
        // database or network work.
        showDownloadNotification();
        // Reloads tasks saved by earlier downloadTask.save calls so OkDownload can resume them
        // under the same tag.
        OkDownload.restore(DownloadManager.getInstance().getAll());
        queryPendingLoads();
        startNextLoad();
    }

    @Override
    public void onDestroy() {
        if (downloader != null) {
            downloader.unRegister("DesListener");
        }
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no pause request, so only the default result is returned.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        pauseMode = intent.getIntExtra("intent_load_pause", 0);
        // A record in status 8 is downloaded and being decrypted, and one whose file is local is
        // being copied: nothing is left to pause, and their worker completes them and starts the
        // next load.
        if (pauseMode == 1 && currentLoad != null && (currentLoad.getStatus() == 8 || new File(currentLoad.getFilePath()).exists())) {
            return super.onStartCommand(intent, flags, startId);
        }
        if (pauseMode == 1) {//暂停下载
            if (downloader != null) {
                if (currentLoad != null) {
                    // Status 3 is not among the statuses queryPendingLoads reads, so the paused
                    // record drops out of the queue.
                    currentLoad.setStatus(3);
                    currentLoad.setUploadSpeed("");
                    currentLoad.update(currentLoad.getId());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.quaravik.camera .load").putExtra("intent_broadcast", 2));
                }
                // Detaching before pausing stops a late callback from this task writing into
                // currentLoad after it moves to the next record.
                downloader.unRegister("DesListener");
                downloader.pause();
            }
            // After 100 ms the queue is re-read and its head started; the paused record is no
            // longer in it, so the next pending load starts.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryPendingLoads();
                    startNextLoad();
                }
            }, 100);
        } else if (pauseMode == 2) {//强制停止下载
            if (downloader != null) {
                if (currentLoad != null) {
                    currentLoad.setStatus(3);
                    currentLoad.setUploadSpeed("");
                    currentLoad.update(currentLoad.getId());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.quaravik.camera .load").putExtra("intent_broadcast", 2));
                }
                downloader.unRegister("DesListener");
                downloader.pause();
            }
            // Stopping calls onDestroy, which detaches the listener again and removes the
            // notification.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 初始化下载
     */
    private void startNextLoad() {
        // The head is taken without removing it; the list is rebuilt before every later call, so
        // records leave the queue only by changing status.
        if (pendingLoads.size() > 0) {
            currentLoad = pendingLoads.get(0);
            Acp acp = Acp.getInstance(this);
            AcpOptions.Builder builder = new AcpOptions.Builder();
            builder.setPermissions(PermissionConstants.STORAGE_PERMISSIONS);
            builder.setDeniedMessage(getResources().getString(R.string.denied_msg_storage));
            builder.setRationalMessage(getResources().getString(R.string.ration_msg_storage));
            // Storage permission is asked for each load; if denied, the whole service stops and
            // the remaining records stay queued.
            acp.request(builder.build(), new AcpListener() {
                @Override
                public void onGranted() {
                    startDownload();
                }

                @Override
                public void onDenied(List<String> list) {
                    stopSelf();
                }
            });
        } else {
            this.stopSelf();
        }
    }

    /**
     * 获取下载列表
     */
    private void queryPendingLoads() {
        // Order matters: status 2 records come first, so a load that was in progress when the
        // service last ended is resumed before any other, then status 1, then status 8.
        pendingLoads = new ArrayList<>();
        pendingLoads.addAll(DataSupport.where("loadtype = ? and status = ?", "2", "2").find(LoadInfoForDB.class));
        pendingLoads.addAll(DataSupport.where("loadtype = ? and status = ?", "2", "1").find(LoadInfoForDB.class));
        pendingLoads.addAll(DataSupport.where("loadtype = ? and status = ?", "2", "8").find(LoadInfoForDB.class));
    }

    /**
     * The "DesListener" tag is the same string passed to downloader.unRegister when pausing, stopping or
     * destroying.
     */
    private class ProgressListener extends DownloadListener {
        public ProgressListener(Object tag) {
            super(tag);
        }

        @Override
        public void onError(Progress progress) {
            // The task is found by the record's file path, which startDownload used as the task
            // tag.
            OkDownload.getInstance().getTask(currentLoad.getFilePath()).pause();
            // Status 4 with a reason marks the record failed; it leaves the queue and the next
            // load starts.
            currentLoad.setStatus(4);
            currentLoad.setFailedReason(getResources().getString(R.string.load_down_failed));
            currentLoad.update(currentLoad.getId());
            Intent broadcast = new Intent("com.quaravik.camera .load").putExtra("intent_broadcast", 1).putExtra("intent_typeid", currentLoad.getId());
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(broadcast);
            queryPendingLoads();
            startNextLoad();
        }

        @Override
        public void onProgress(Progress progress) {
            // The fraction from 0 to 1 is kept in thousandths, for example 0.257 is saved as 257.
            currentLoad.setProgress((int) (progress.fraction * 1000));
            currentLoad.setCurrentSize(progress.currentSize);
            currentLoad.setSize(progress.totalSize);
            // Speed is in bytes per second, formatted for display, for example a formatted size
            // followed by "/s".
            currentLoad.setUploadSpeed(FileUtils.formatFileSize(progress.speed) + "/s");
            currentLoad.update(currentLoad.getId());
            Intent broadcast = new Intent("com.quaravik.camera .load").putExtra("intent_broadcast", 1).putExtra("intent_typeid", currentLoad.getId());
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(broadcast);
        }

        @Override
        public void onStart(Progress progress) {

        }

        @Override
        public void onRemove(Progress progress) {

        }

        /**
         * Four branches: file saved in the private folder or the camera folder, each either
         * encrypted (path contains "DD.") or plain. Encrypted files get status 8 and a broadcast,
         * then are decrypted on a new thread, so finishDownload runs on that thread.
         */
        @Override
        public void onFinish(final File file, Progress progress) {
            if (currentLoad.isOnlyAppCache()) {//下载到App私有文件夹
                if (currentLoad.getFilePath().contains("DD.")) {//解密文件
                    currentLoad.setStatus(8);
                    currentLoad.update(currentLoad.getId());
                    Intent broadcast = new Intent("com.quaravik.camera .load").putExtra("intent_broadcast", 1).putExtra("intent_typeid", currentLoad.getId());
                    LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(broadcast);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            FileCipher.decryptFile(file);
                            //写入数据库
                            FileInfo fileInfo = new FileInfo();
                            fileInfo.setSaveLocalName(file.getAbsolutePath());
                            // Updates every FileInfo row with this file id so they point at the
                            // decrypted file in the private folder.
                            fileInfo.updateAll("fileid= ?", "" + currentLoad.getFileID());
                            finishDownload(file);
                        }
                    }).start();
                } else {
                    //写入数据库
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setSaveLocalName(file.getAbsolutePath());
                    fileInfo.updateAll("fileid= ?", "" + currentLoad.getFileID());
                    finishDownload(file);
                }
            } else {//下载到相机目录
                // In the camera folder the file is decrypted in place, and copyToAppCache then
                // places a copy in the private folder.
                if (currentLoad.getFilePath().contains("DD.")) {//解密文件
                    currentLoad.setStatus(8);
                    currentLoad.update(currentLoad.getId());
                    Intent broadcast = new Intent("com.quaravik.camera .load").putExtra("intent_broadcast", 1).putExtra("intent_typeid", currentLoad.getId());
                    LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(broadcast);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            FileCipher.decryptFile(file);//解密回复原文件
                            //保存到APP沙盒中
                            copyToAppCache(file);
                            finishDownload(file);
                        }
                    }).start();
                } else {
                    //复制到APP沙盒中
                    copyToAppCache(file);
                    finishDownload(file);
                }

            }
        }
    }

    /**
     * Copies a finished file into the private per-user folder under the name given by
     * FileNameUtil.toLocalName, for example file id 42 and name a.jpg give the local name of
     * 42_a.jpg. Only a successful copy updates the FileInfo rows; either way the caller still
     * finishes the record.
     */
    private void copyToAppCache(File file) {
        SharedPreferences sharedPreferences = getSharedPreferences("pre_calc", MODE_PRIVATE);
        // The user id read from preferences picks the subfolder, the same folder startDownload
        // uses for private downloads.
        String userId = sharedPreferences.getString(AppConfig.userIdKey, "");
        File saveFile = new File(getFilesDir() + "/" + userId);
        if (!saveFile.exists()) {
            saveFile.mkdirs();//创建文件夹
        }
        String targetPath = saveFile.toString() + "/" + FileNameUtil.toLocalName(currentLoad.getFileID() + "_" + currentLoad.getFileName());
        if (FileUtils.copyFile(file.getAbsolutePath(), targetPath)) {
            //写入数据库
            FileInfo fileInfo = new FileInfo();
            fileInfo.setSaveLocalName(targetPath);
            // The camera-folder path is stored as well as the private copy, so both locations are
            // recorded for the file.
            fileInfo.setDownloadPath(file.getAbsolutePath());
            fileInfo.updateAll("fileid= ?", "" + currentLoad.getFileID());//通过条件更新
        }
    }

    /**
     * Marks the current record as status 2, then either completes it from a file already on the
     * device or starts a network download. The file path field holds a remote address before
     * download and the local path after finishDownload, so the existence check tells which case
     * applies.
     */
    private void startDownload() {
        currentLoad.setStatus(2);
        currentLoad.update(currentLoad.getId());
        Intent broadcast = new Intent("com.quaravik.camera .load").putExtra("intent_broadcast", 1).putExtra("intent_typeid", currentLoad.getId());
        LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(broadcast);
        if (currentLoad.getFilePath() != null && new File(currentLoad.getFilePath()).exists()) {
            if (currentLoad.isOnlyAppCache()) {
                // A private-folder record whose file already exists needs no work and is completed
                // at once.
                currentLoad.setStatus(6);
                currentLoad.update(currentLoad.getId());
                Intent intent = new Intent("com.quaravik.camera .load").putExtra("intent_broadcast", 2);
                LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);
                queryPendingLoads();
                startNextLoad();
            } else {
                File saveFile = new File(AppConfig.cameraDir);
                if (!saveFile.exists()) {
                    saveFile.mkdirs();
                }
                final String fileName = currentLoad.getFileID() + "_" + currentLoad.getFileName();
                // The camera folder path is concatenated directly with the name, so it must
                // already end with a separator.
                final String cachePath = AppConfig.cameraDir + fileName;
                // The copy runs on a new thread, and the next load starts from that thread once
                // the record is updated.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed copy fails the record, as a failed download does.
                        if (FileUtils.copyFile(currentLoad.getFilePath(), cachePath)) {
                            currentLoad.setFilePath(cachePath);
                            // Asks the media scanner to index the copy so it appears in galleries.
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + cachePath)));
                            currentLoad.setStatus(6);
                        } else {
                            currentLoad.setStatus(4);
                            currentLoad.setFailedReason(getResources().getString(R.string.load_down_failed));
                        }
                        currentLoad.update(currentLoad.getId());
                        Intent intent = new Intent("com.quaravik.camera .load").putExtra("intent_broadcast", 2);
                        LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);
                        queryPendingLoads();
                        startNextLoad();
                    }
                }).start();
            }
            return;
        }

        final String saveName;
        final String savePath;
        if (currentLoad.isOnlyAppCache()) {//保存到APP私有目录
            // Private files get the name from FileNameUtil.toLocalName; camera-folder files keep
            // the plain id_name form, for example 42_a.jpg.
            saveName = FileNameUtil.toLocalName(currentLoad.getFileID() + "_" + currentLoad.getFileName());
            SharedPreferences sharedPreferences = getSharedPreferences("pre_calc", MODE_PRIVATE);
            String userId = sharedPreferences.getString(AppConfig.userIdKey, "");
            savePath = getFilesDir() + "/" + userId + "/";
        } else {//保存到相机目录
            saveName = currentLoad.getFileID() + "_" + currentLoad.getFileName();
            savePath = AppConfig.cameraDir;
        }
        // The file path doubles as the task tag, which is how onError looks the task up again.
        DownloadTask downloadTask = OkDownload.request(currentLoad.getFilePath(), OkGo.<File>get(currentLoad.getFilePath()));
        downloadTask.fileName(saveName);
        downloadTask.folder(savePath);
        // Saving the task lets OkDownload.restore find it after the service restarts.
        downloadTask.save();
        downloadTask.register(new ProgressListener("DesListener"));
        downloader = downloadTask;
        // If nothing exists at the target, restart fetches from the beginning; if a partial or
        // whole file exists, start lets OkDownload continue with it.
        if (!new File(savePath, saveName).exists()) {//文件不存在
            downloader.restart();
        } else {//文件存在
            downloader.start();
        }
    }

    /**
     * Builds the tap-to-open notification for MainTabActivity and moves the service to the
     * foreground under id 2. From Android O a channel is needed; it is high importance but silent
     * and without vibration.
     */
    private void showDownloadNotification() {
        String channelName = getResources().getString(R.string.notification_download_foreground);
        Intent i = new Intent(this, MainTabActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT lets later calls replace the extras of an existing pending intent
        // with request code 0.
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("DOWNLOAD_01", channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(false);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
            notification = new Notification.Builder(this, "DOWNLOAD_01")
                    .setContentText(getResources().getString(R.string.notification_being_download))
                    .setContentTitle(getResources().getString(R.string.notification_download))
                    .setSmallIcon(getApplicationInfo().icon)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pi)
                    .build();
        } else {
            notification = new Notification.Builder(getApplicationContext())
                    .setContentText(getResources().getString(R.string.notification_being_download))
                    .setContentTitle(getResources().getString(R.string.notification_download))
                    .setSmallIcon(getApplicationInfo().icon)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pi)
                    .build();
        }
        startForeground(2, notification);
    }

    /**
     * Completes the current record: status 6, the local absolute path replaces the download
     * address, a media scan and a broadcast follow, then the queue is re-read and the next load
     * starts.
     */
    private void finishDownload(File file) {
        currentLoad.setStatus(6);
        currentLoad.setFilePath(file.getAbsolutePath());
        currentLoad.update(currentLoad.getId());
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
        Intent intent = new Intent("com.quaravik.camera .load").putExtra("intent_broadcast", 2);
        LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);
        queryPendingLoads();
        startNextLoad();
    }
}
