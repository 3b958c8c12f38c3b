/*
 * Uploads each waiting loadtype 1 LoadInfoForDB row to storage through the Qiniu upload SDK, one
 * row at a time, as a foreground service, then registers the stored file with the app server.
 * onCreate reads the user id, builds the upload manager and starts the first row. Each row then
 * goes through startNextTask (storage permission), prepareUpload (space check, key, token,
 * thumbnail, encryption), startUpload (chunked put with progress) and submitToServer, and each
 * outcome reloads the queue and starts the next row. Every status change is written to the row and
 * announced by a local broadcast on one action. currentLoad, cancelled and thumbKey are shared by
 * the main thread, the encryption thread and SDK callbacks.
 */
package com.quaravik.camera.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.quaravik.camera.R;
import com.quaravik.camera.activity.MainTabActivity;
import com.quaravik.camera.activity.PrivacyFolderActivity;
import com.quaravik.camera.application.AppConfig;
import com.quaravik.camera.application.MyApplication;
import com.quaravik.camera.data.FileInfo;
import com.quaravik.camera.data.LoadInfoForDB;
import com.quaravik.camera.data.UserInfo;
import com.quaravik.camera.util.BitmapUtil;
import com.quaravik.camera.util.CommonUtils;
import com.quaravik.camera.util.FileCipher;
import com.quaravik.camera.util.FileNameUtil;
import com.quaravik.camera.util.FileUtils;
import com.quaravik.camera.util.HttpUtil;
import com.quaravik.camera.util.PermissionConstants;
import com.quaravik.camera.util.ResponseCallback;
import com.quaravik.camera.util.TokenUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.storage.persistent.FileRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * The service is started, not bound: onBind returns null, so callers drive it only with
 * startService intents. It stops itself when the queue is empty, storage permission is denied,
 * space runs out or pause mode 2 arrives.
 */
public class UploadService extends Service {

    private UploadManager uploadManager;
    private SharedPreferences prefs;

    /**
     * The row being worked on. Every handler below reads and writes it, and only startNextTask
     * replaces it, by taking the head of a freshly loaded pendingLoads.
     */
    private LoadInfoForDB currentLoad;
    /**
     * Rebuilt from the database by loadPendingTasks after each row ends, so rows added or paused
     * in the meantime are picked up or dropped; index 0 is always the next row to run.
     */
    private List<LoadInfoForDB> pendingLoads;

    /**
     * Tokens for the current row. Each comes from the row when the row carries one and otherwise
     * from the shared preferences; video and audio rows use the video token, pictures and any
     * other type the picture token.
     */
    private String picUpToken, videoUpToken;
    /**
     * Set per row: uploadedKey by the main upload's success handler, upTokenId from the row,
     * thumbKey by uploadVideoThumb. submitToServer reads all three and clears thumbKey once the
     * server answers.
     */
    private String uploadedKey, upTokenId, thumbKey;

    /**
     * Last value of the "intent_load_pause" extra. 1 pauses the running row and moves on, 2 pauses
     * it and stops the service, and any other value changes nothing.
     */
    private int pauseMode;
    /**
     * Polled by the SDK's cancellation signal, and checked by the failure branch so that an
     * aborted put is not recorded as a failure.
     */
    private boolean cancelled;
    /**
     * Time in milliseconds of the previous progress callback; it is the base of the interval used
     * for the speed estimate.
     */
    private long lastProgressTime;
    private String userId;
    /**
     * Per-user directory under the app's private files dir. It holds encrypted copies named after
     * their storage keys and, after a successful upload, the kept copies of originals.
     */
    private File encryptDir;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForegroundNotification();
        // The notification is shown first, so the service is in the foreground before any work
        // starts. userId must be read before encryptDir is built, and the upload manager must
        // exist before startNextTask, because both the thumbnail puts and the main put use it.
        prefs = getSharedPreferences("pre_calc", MODE_PRIVATE);
        userId = prefs.getString(AppConfig.userIdKey, "");
        encryptDir = new File(getFilesDir() + "/" + userId + "/");
        if (!encryptDir.exists()) {
            encryptDir.mkdirs();
        }
        initUploadManager();
        loadPendingTasks();
        startNextTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no pause request, so the current row keeps running untouched.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // Modes 1 and 2 both set the running row to status 3 and announce it with broadcast type 2
        // before setting cancelled.
        pauseMode = intent.getIntExtra("intent_load_pause", 0);
        if (pauseMode == 1) {
            if (currentLoad != null) {
                currentLoad.setStatus(3);
                currentLoad.setUploadSpeed("");
                currentLoad.update(currentLoad.getId());
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.quaravik.camera .load").putExtra("intent_broadcast", 2));
            }
            // This must stay true until the aborted upload's completion handler has run, because
            // that handler returns early while it is set or its row is paused. startUpload clears
            // it again for the next row.
            cancelled = true;
            // The queue is reloaded after 100 ms. The paused row is now at status 3 and no longer
            // matches loadPendingTasks' queries, so the head is the next waiting row.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadPendingTasks();
                    startNextTask();
                }
            }, 100);
        } else if (pauseMode == 2) {
            if (currentLoad != null) {
                currentLoad.setStatus(3);
                currentLoad.setUploadSpeed("");
                currentLoad.update(currentLoad.getId());
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.quaravik.camera .load").putExtra("intent_broadcast", 2));
            }
            cancelled = true;
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Takes the head of pendingLoads and asks for storage permission through Acp before preparing
     * it; an empty queue stops the service.
     */
    private void startNextTask() {
        if (pendingLoads.size() > 0) {
            currentLoad = pendingLoads.get(0);
            Acp acp = Acp.getInstance(this);
            AcpOptions.Builder builder = new AcpOptions.Builder();
            builder.setPermissions(PermissionConstants.STORAGE_PERMISSIONS);
            builder.setDeniedMessage(getResources().getString(R.string.denied_msg_storage));
            builder.setRationalMessage(getResources().getString(R.string.ration_msg_storage));
            acp.request(builder.build(),
                    new AcpListener() {
                        @Override
                        public void onGranted() {
                            prepareUpload();
                        }

                        @Override
                        public void onDenied(List<String> permissions) {
                            // A denial stops the whole service and leaves this row and the rest of
                            // the queue at their current statuses.
                            stopSelf();
                        }
                    });
        } else {
            stopSelf();
        }
    }

    /**
     * Checks space, gives the row a storage key once, picks the token, starts the thumbnail, and
     * makes sure an encrypted copy exists before calling startUpload. When encryption is needed it
     * runs on its own thread, so startUpload is then called off the main thread.
     */
    private void prepareUpload() {
        UserInfo userInfo = DataSupport.findFirst(UserInfo.class);
        long userAvailableData = 0;
        if (userInfo != null) {
            // available times 1024 is compared with the row size. Example: available 1000 gives
            // 1,024,000, so a row of size 2,000,000 fails. With no UserInfo row the limit stays 0,
            // so any row with a positive size fails.
            userAvailableData = userInfo.getAvailable() * 1024L;
        }
        if (userAvailableData < currentLoad.getSize()) {
            LoadInfoForDB failedLoad = new LoadInfoForDB();
            failedLoad.setStatus(4);
            failedLoad.setFailedReason(getResources().getString(R.string.space_not_enough));
            // The failure is written to every loadtype 1 row with status 2 or 1, not just the
            // current one, so the whole waiting queue is marked failed with the space reason. Rows
            // at status 7 are not touched.
            failedLoad.updateAll("loadtype = ? and (status = ? or status = ?)", "1", "2", "1");
            cancelled = true;
            stopSelf();
            // 记录上传失败的广播
            Intent intent = new Intent("com.quaravik.camera .load");
            intent.putExtra("intent_broadcast", 1);
            intent.putExtra("intent_space_type", 1);
            // The preference mirrors the broadcast's intent_space_type: it is set to 1 here and
            // back to 0 when encryption or an upload begins.
            prefs.edit().putInt(AppConfig.spaceTypeKey, 1).commit();
            intent.putExtra("intent_typeid", currentLoad.getId());
            LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
            return;
        }
        // The key is made once and saved on the row, so a retried row keeps the same key and the
        // same encrypted file name. Example: "clip.mp4" gets "DD." plus a unique id plus ".mp4",
        // and a name with no dot gets no suffix.
        if (TextUtils.isEmpty(currentLoad.getQiuNiuKey())) {
            String fileName = currentLoad.getFileName();
            int dotIndex = fileName.lastIndexOf(".");
            String suffix = "";
            if (dotIndex >= 0) {
                suffix = currentLoad.getFileName().substring(dotIndex);
            }
            String uniqueKey = "DD." + CommonUtils.generateUniqueId() + suffix;
            currentLoad.setQiuNiuKey(uniqueKey);
            currentLoad.update(currentLoad.getId());
        }
        if (!TextUtils.isEmpty(currentLoad.getUpTokenPic())) {
            picUpToken = currentLoad.getUpTokenPic();
        } else {
            picUpToken = prefs.getString(AppConfig.uptokenPicKey, "");
        }
        if (!TextUtils.isEmpty(currentLoad.getUpTokenVideo())) {
            videoUpToken = currentLoad.getUpTokenVideo();
        } else {
            videoUpToken = prefs.getString(AppConfig.uptokenVideoKey, "");
        }
        upTokenId = currentLoad.getUpTokenID();
        final String upToken;
        // picType 0 also starts the picture thumbnail and picType 1 the video thumbnail; picType 2
        // uploads without a thumbnail. Thumbnail puts run alongside the main upload and do not
        // block it.
        if (currentLoad.getPicType() == 0) {
            upToken = picUpToken;
            uploadPicThumb();
        } else if (currentLoad.getPicType() == 1) {
            upToken = videoUpToken;
            uploadVideoThumb();
        } else if (currentLoad.getPicType() == 2) {
            upToken = videoUpToken;
        } else {
            upToken = picUpToken;
        }
        // The encrypted copy is named after the row's storage key inside encryptDir, so each row
        // gets its own file.
        final String encryptPath = encryptDir.getAbsolutePath() + "/" +
                currentLoad.getQiuNiuKey();
        // An encrypted copy left from an earlier attempt is uploaded directly. Otherwise the
        // original must exist to be encrypted; a missing original fails the row and the queue
        // moves on.
        if (!new File(currentLoad.getFileEncryptPath()).exists()) {
            //文件不存在
            if (!new File(currentLoad.getFilePath()).exists()) {
                //文件不存在
                currentLoad.setStatus(4);
                currentLoad.setFailedReason(getResources()
                        .getString(R.string.local_file_no_exist));
                currentLoad.update(currentLoad.getId());
                Intent intent = new Intent("com.quaravik.camera .load");
                intent.putExtra("intent_broadcast", 1);
                intent.putExtra("intent_typeid", currentLoad.getId());
                LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
                loadPendingTasks();
                startNextTask();
            } else {
                // Status 7 is set while encrypting. It is one of the statuses loadPendingTasks
                // queues, so a row that was interrupted here is picked up again later.
                currentLoad.setStatus(7);
                currentLoad.update(currentLoad.getId());
                Intent intent = new Intent("com.quaravik.camera .load");
                intent.putExtra("intent_broadcast", 1);
                intent.putExtra("intent_space_type", 0);
                intent.putExtra("intent_typeid", currentLoad.getId());
                prefs.edit().putInt(AppConfig.spaceTypeKey, 0).commit();
                LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
                //加密
                final LoadInfoForDB load = currentLoad;
                // The row is captured as load so that this thread writes the path to, and checks
                // the status of, the row it encrypts even if currentLoad changes.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FileCipher.encryptFile(new File(load.getFilePath()), new File(encryptPath));
                            load.setFileEncryptPath(encryptPath);
                            // A pause while encrypting (status 3) leaves the row as the pause set
                            // it; the pause path moves the queue on.
                            if (load.getStatus() == 3) {
                                return;
                            }
                            startUpload(upToken);
                        } catch (Exception e) {
                            Intent intent = new Intent("com.quaravik.camera .load");
                            currentLoad.setStatus(4);
                            currentLoad.setFailedReason(getResources()
                                    .getString(R.string.load_encrypt_failed));
                            currentLoad.update(currentLoad.getId());
                            intent.putExtra("intent_broadcast", 1);
                            intent.putExtra("intent_typeid", currentLoad.getId());
                            LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
                            loadPendingTasks();
                            startNextTask();
                        }
                    }
                }).start();
            }
        } else {
            startUpload(upToken);
        }
    }

    /**
     * Uploads an encrypted thumbnail of a picture, at most once per row object. Success is
     * recorded only on the in-memory row, and a null result from the decode and scale skips the
     * thumbnail silently. Key example: "DD.abc.jpg" becomes "DD.320abc.jpg", and replace changes
     * every "DD." in the key.
     */
    private void uploadPicThumb() {
        if (currentLoad.isThumb_Success()) {
            return;
        }
        String key = currentLoad.getQiuNiuKey().replace("DD.", "DD.320");
        Bitmap decoded = BitmapUtil.decodeBitmap(currentLoad.getFilePath());
        final Bitmap thumb_bm = BitmapUtil.scale(decoded, 320);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (thumb_bm == null) {
            return;
        }
        // The JPEG at quality 60 is encrypted with FileCipher, like the main file, and is put with
        // the picture token.
        thumb_bm.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        byte[] bytes = FileCipher.encrypt(baos.toByteArray());
        uploadManager.put(bytes, key, picUpToken, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                if (info.isOK()) {
                    // Only a successful put sets the flag and recycles the bitmap.
                    currentLoad.setThumb_Success(true);
                    thumb_bm.recycle();
                }
            }
        }, null);
    }

    /**
     * The video thumbnail key is the main key with its extension swapped. Example: "DD.x.mp4"
     * becomes "DD.x.jpg". thumbKey, which submitToServer sends for videos, is set only here,
     * when a thumbnail is made or when its upload already succeeded earlier.
     */
    private void uploadVideoThumb() {
        String fileKey = currentLoad.getQiuNiuKey();
        int dotIndex = fileKey.lastIndexOf(".");
        String key = currentLoad.getQiuNiuKey();
        if (dotIndex > 0) {
            key = key.substring(0, dotIndex) + ".jpg";
        }
        if (currentLoad.isThumb_Success()) {
            thumbKey = key;
            return;
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // MINI_KIND asks the platform for a small frame of the video. A null result skips the
        // thumbnail and leaves thumbKey as it was.
        Bitmap thumb_bm = ThumbnailUtils.createVideoThumbnail(currentLoad.getFilePath(), MediaStore.Images.Thumbnails.MINI_KIND);
        if (thumb_bm == null) {
            return;
        }
        thumb_bm.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        byte[] bytes = FileCipher.encrypt(baos.toByteArray());
        // Set now, as the main upload may finish and register the video before this one does.
        thumbKey = key;
        uploadManager.put(bytes, key, videoUpToken, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + response);
                if (info.isOK()) {
                    thumbKey = key;
                    currentLoad.setThumb_Success(true);
                }
            }
        }, null);
    }

    /**
     * Queues loadtype 1 rows in a fixed order: status 2 first, then 1, then 7. Rows with any other
     * status, such as 3, 4 or 6, are left out, and within each status the order is whatever
     * LitePal returns.
     */
    private void loadPendingTasks() {
        pendingLoads = new ArrayList();
        List<LoadInfoForDB> tempLoads = DataSupport.where("loadtype = ? and status = ?", "1", "2")
                .find(LoadInfoForDB.class);
        pendingLoads.addAll(tempLoads);
        tempLoads = DataSupport.where("loadtype = ? and status = ?", "1", "1")
                .find(LoadInfoForDB.class);
        pendingLoads.addAll(tempLoads);
        tempLoads = DataSupport.where("loadtype = ? and status = ?", "1", "7")
                .find(LoadInfoForDB.class);
        pendingLoads.addAll(tempLoads);
    }

    /**
     * A FileRecorder in the system temp directory keeps the progress of chunked uploads. If the
     * temp file or the recorder can't be made, recorder stays null and uploads run without saved
     * progress.
     */
    private void initUploadManager() {
        FileRecorder recorder = null;
        try {
            // createTempFile is used only to learn the temp directory's path through getParent.
            String tmp_path = File.createTempFile("load_cache", ".tmp").getParent();
            if (!new File(tmp_path).exists()) {
                new File(tmp_path).mkdirs();
            }
            recorder = new FileRecorder(tmp_path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The 2 MiB threshold and chunk size are 2,097,152 bytes. Files above the threshold go up
        // in chunks, and the recorder keeps their progress.
        // Uploads go to the server's host:port; the SDK's own statistics upload is off.
        com.qiniu.android.collect.Config.isUpload = false;
        Configuration config = new Configuration.Builder()
                .zone(new com.qiniu.android.common.FixedZone(new String[]{Uri.parse(HttpUtil.getBaseUrl()).getAuthority()}))
                .recorder(recorder, null)
                .chunkSize(2 * 1024 * 1024)
                .putThreshhold(2 * 1024 * 1024)
                .build();
        uploadManager = new UploadManager(config);
    }

    /**
     * Sets the row to status 2, announces it, clears cancelled and puts the encrypted file under
     * the row's key. The completion handler, the progress handler and the cancellation signal all
     * check the captured load rather than currentLoad.
     */
    private void startUpload(String upToken) {
        // The first progress interval is measured from here, the start of the put.
        lastProgressTime = new Date().getTime();
        currentLoad.setStatus(2);
        currentLoad.update(currentLoad.getId());
        Intent intent = new Intent("com.quaravik.camera .load");
        intent.putExtra("intent_broadcast", 1);
        intent.putExtra("intent_space_type", 0);
        intent.putExtra("intent_typeid", currentLoad.getId());
        prefs.edit().putInt(AppConfig.spaceTypeKey, 0).commit();
        LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
        cancelled = false;
        // A row that a pause set to 3 stays cancelled, and its handlers leave the rows alone,
        // after the next row's upload has cleared the flag.
        final LoadInfoForDB load = currentLoad;
        uploadManager.put(currentLoad.getFileEncryptPath(), currentLoad.getQiuNiuKey(), upToken,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + response);
                        // A paused row stays at status 3 whether or not its put finished. On
                        // success, the key the SDK reports becomes uploadedKey for submitToServer.
                        if (load.getStatus() == 3) {
                            return;
                        }
                        if (info.isOK()) {
                            uploadedKey = key;
                            submitToServer();
                        } else {
                            // A put stopped by the cancellation signal reports failure, and
                            // cancelled keeps that from marking the row failed. Any other failure
                            // stores info.error as the reason and moves to the next row.
                            if (cancelled) {
                                return;
                            }
                            currentLoad.setStatus(4);
                            currentLoad.setFailedReason(info.error);
                            currentLoad.update(currentLoad.getId());
                            Intent intent = new Intent("com.quaravik.camera .load");
                            intent.putExtra("intent_broadcast", 1);
                            intent.putExtra("intent_typeid", currentLoad.getId());
                            LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
                            loadPendingTasks();
                            startNextTask();
                        }
                    }
                }, new UploadOptions(null, null, false,
                        new UpProgressHandler() {
                            public void progress(String key, double percent) {
                                Log.i("qiniu", key + ": " + percent);
                                if (load.getStatus() == 3) {
                                    return;
                                }
                                // Progress is kept in tenths of a percent. Example: percent 0.4567
                                // gives 456.
                                int progress = (int) (percent * 1000);
                                long currentProgressTime = new Date().getTime();
                                // The interval runs from the previous callback, not from the
                                // start, because lastProgressTime is reset on every call.
                                long timeElapsed = currentProgressTime - lastProgressTime;
                                lastProgressTime = new Date().getTime();
                                if (timeElapsed >= 200 && progress > currentLoad.getProgress()) {
                                    // Example: size 10,000,000 with progress going from 100 to 150
                                    // in 500 ms gives 10,000,000 × 50 / 500 = 1,000,000 bytes per
                                    // second, formatted with "/s" appended. Intervals under 200
                                    // ms, or no forward progress, keep the previous speed.
                                    long bytesPerSecond = currentLoad.getSize() * (progress - currentLoad.getProgress()) / timeElapsed;
                                    String strLoadSpeed = FileUtils.formatFileSize(bytesPerSecond) + "/s";
                                    currentLoad.setUploadSpeed(strLoadSpeed);
                                }
                                // Progress is saved and broadcast on every callback, even when the
                                // speed is not refreshed.
                                currentLoad.setProgress(progress);
                                currentLoad.update(currentLoad.getId());
                                Intent intent = new Intent("com.quaravik.camera .load");
                                intent.putExtra("intent_broadcast", 1);
                                intent.putExtra("intent_typeid", currentLoad.getId());
                                LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
                            }
                        }, new UpCancellationSignal() {
                    @Override
                    public boolean isCancelled() {
                        return cancelled || load.getStatus() == 3;
                    }
                }));
    }

    /**
     * Registers the stored file with the app server through one of three endpoints chosen by
     * picType, signing the request with a token made from the timestamp and userId. Pictures send
     * their key as "key"; videos send thumbKey as "key" and the file as "key2"; audio sends
     * "key3". Sizes are divided by 1024, so 5,000,000 becomes 4882.
     */
    private void submitToServer() {

        Date dateNow = new Date();
        long timestamp = dateNow.getTime();
        Map<String, String> params = new HashMap<String, String>();
        String api = "";
        params.put("timestamp", timestamp + "");
        params.put("userid", userId);
        params.put("key1", currentLoad.getFileName());
        params.put("folderid", currentLoad.getFolderID() + "");
        params.put("uptokenid", upTokenId);
        if (currentLoad.getPicType() == 0) {
            params.put("key", uploadedKey);
            params.put("picsize", currentLoad.getSize() / 1024 + "");
            api = "DDAXMAddPic.ashx";
        } else if (currentLoad.getPicType() == 1) {
            params.put("key", thumbKey);
            params.put("key2", uploadedKey);
            params.put("videosize", currentLoad.getSize() / 1024 + "");
            // The duration is divided by 1000 and raised to at least 1: 800 gives 0 and then 1,
            // and 65,400 gives 65.
            int durationSec = currentLoad.getDuration() / 1000;
            durationSec = durationSec == 0 ? 1 : durationSec;
            params.put("videosec", durationSec + "");
            api = "DDAXMAddVideo.ashx";
        } else if (currentLoad.getPicType() == 2) {
            params.put("key3", uploadedKey);
            params.put("audiosize", currentLoad.getSize() / 1024 + "");
            int durationSec = currentLoad.getDuration() / 1000;
            durationSec = durationSec == 0 ? 1 : durationSec;
            params.put("audiosec", durationSec + "");
            api = "DDAXMAddAudio.ashx";
        }

        // The token uses the same instant as the "timestamp" parameter, so the two always match.
        params.put("token", TokenUtil.makeToken(dateNow.getTime() + "", userId));
        HttpUtil.request(UploadService.this, api, params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                // thumbKey is cleared as soon as any response arrives, so the next video row does
                // not reuse it.
                thumbKey = "";
                // code stays -999 when the body isn't JSON, which takes the failure branch. A JSON
                // body without "code" yields 1 and is treated as success.
                int code = -999;
                String des = "";

                long available = 0;
                String availableToken = "";

                int fileID = 0, folderID = 0;
                String fileName = "", pictureUrl = "";
                try {
                    JSONObject json = new JSONObject(response);
                    code = json.optInt("code", 1);
                    availableToken = "";
                    des = json.optString("des");
                    JSONObject jsonResult = json.optJSONObject("result");
                    if (jsonResult != null) {
                        available = jsonResult.optLong("Available");
                        availableToken = jsonResult.optString("AvailableToken");
                        fileID = jsonResult.optInt("FileID");
                        folderID = jsonResult.optInt("FolderID");
                        fileName = jsonResult.optString("FileName");
                        pictureUrl = jsonResult.optString("Pic");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // On success the row becomes status 6, and the matching folder screen flag is
                    // raised so that screen reloads: pictures set picNeedRefresh, video and audio
                    // set videoNeedRefresh.
                    if (code > 0) {
                        currentLoad.setStatus(6);
                        currentLoad.update(currentLoad.getId());
                        if (currentLoad.getPicType() == 0) {
                            PrivacyFolderActivity.picNeedRefresh = true;
                        } else if (currentLoad.getPicType() == 1 ||
                                currentLoad.getPicType() == 2) {
                            PrivacyFolderActivity.videoNeedRefresh = true;
                        }
                        //上传成功后删除加密文件
                        if (new File(currentLoad.getFileEncryptPath()).exists()) {
                            new File(currentLoad.getFileEncryptPath()).delete();
                        }
                        //移动上传文件至检索
                        String storedName = FileNameUtil.buildStoredName(currentLoad.getFileName());
                        String newPath = encryptDir.toString() + storedName;
                        boolean isCopySucc = FileUtils.copyFile(currentLoad.getFilePath(), newPath);
                        if (isCopySucc) {
                            SharedPreferences prefs = getSharedPreferences("pre_calc", MODE_PRIVATE);
                            // The original is deleted only after a successful copy, and only if
                            // the "is_del_pic" preference or the row's own flag asks for it. The
                            // scanner broadcast that follows lets the media store drop the deleted
                            // file.
                            boolean isDeletePic = prefs.getBoolean("is_del_pic", false);
                            //判断是否要删除
                            if (isDeletePic || currentLoad.isMustDelLocalPath()) {
                                //真删除本地文件
                                boolean isDeleted = new File(currentLoad.getFilePath()).delete();
                                if (isDeleted) { // 通知文件系统删除该文件
                                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                            Uri.parse("file://" + (currentLoad.getFilePath()))));
                                }
                            }
                        }
                        currentLoad.setFilePath(newPath);
                        currentLoad.update(currentLoad.getId());
                        // The returned space value is stored only when the token made from userId
                        // and that value equals AvailableToken; otherwise UserInfo keeps its old
                        // value.
                        String checkToken = TokenUtil
                                .makeToken(userId, available + "");
                        if (checkToken.equals(availableToken)) {
                            UserInfo userInfo = DataSupport.findFirst(UserInfo.class);
                            userInfo.setAvailable(available);
                            userInfo.update(userInfo.getID());
                        }
                        // A FileInfo row links the server's id, name, picture URL and folder with
                        // the local name and the new local path.
                        FileInfo fileInfo = new FileInfo();
                        fileInfo.setFileID(fileID);
                        fileInfo.setFileNameNew(fileName);
                        fileInfo.setPicNew(pictureUrl);
                        fileInfo.setFolderID(folderID);
                        fileInfo.setFileSize(currentLoad.getSize() / 1024);
                        fileInfo.setLocalName(currentLoad.getFileName());
                        fileInfo.setSaveLocalName(currentLoad.getFilePath());
                        fileInfo.save();
                        //准备刷新缓存
                        String refreshUrl = "";
                        // Pictures load FileNameNew and videos PicNew into an empty Glide target,
                        // which only fetches the image into Glide's cache; audio rows pass an
                        // empty string.
                        if (currentLoad.getPicType() == 0) {
                            refreshUrl = fileInfo.getFileNameNew();
                        } else if (currentLoad.getPicType() == 1) {
                            refreshUrl = fileInfo.getPicNew();
                        }
                        Glide.with(MyApplication.getInstance()).load(refreshUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            }
                        });
                        // Broadcast type 2 carries no row id; it is the same signal the pause path
                        // sends.
                        Intent intent = new Intent("com.quaravik.camera .load");
                        intent.putExtra("intent_broadcast", 2);
                        LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
                        loadPendingTasks();
                        startNextTask();
                    } else {
                        // The server's des text is preferred as the failure reason, with a fixed
                        // string when it is empty.
                        currentLoad.setStatus(4);
                        if (!TextUtils.isEmpty(des)) {
                            currentLoad.setFailedReason(des);
                        } else {
                            currentLoad.setFailedReason(getResources().getString(R.string.load_upload_failed2));
                        }
                        currentLoad.update(currentLoad.getId());
                        Intent intent = new Intent("com.quaravik.camera .load");
                        intent.putExtra("intent_broadcast", 1);
                        intent.putExtra("intent_typeid", currentLoad.getId());
                        LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
                        loadPendingTasks();
                        startNextTask();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the persistent upload notification and puts the service in the foreground with id 1.
     * On Android O and later the notification needs a channel, so "UPLOAD_01" is created each time
     * with high importance but no sound or vibration; creating a channel with an existing id does
     * not add a second one.
     */
    private void showForegroundNotification() {
        String channelName = getResources().getString(R.string.notification_upload_foreground);
        Intent intent = new Intent(this, MainTabActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification brings MainTabActivity up as single top. Request code 0 with
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for it.
        PendingIntent mainIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = null;
            String CHANNELID = "UPLOAD_01";
            mChannel = new NotificationChannel(CHANNELID, channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableVibration(false);
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
            Notification.Builder notifyBuilder = new Notification.Builder(this, CHANNELID)
                    .setContentText(getResources().getString(R.string.notification_being_upload))
                    .setContentTitle(getResources().getString(R.string.notification_upload))
                    .setSmallIcon(this.getApplicationInfo().icon)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(mainIntent);
            notification = notifyBuilder.build();
        } else {
            Notification.Builder notifyBuilder = new Notification.Builder(this.getApplicationContext())
                    .setContentText(getResources().getString(R.string.notification_being_upload))
                    .setContentTitle(getResources().getString(R.string.notification_upload))
                    .setSmallIcon(this.getApplicationInfo().icon)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(mainIntent);
            notification = notifyBuilder.build();
        }
        startForeground(1, notification);
    }

}
