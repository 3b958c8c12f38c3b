/*
 * LitePal row tracking one upload or download task. It covers the file, its local and encrypted
 * paths, progress and size counters, status, storage keys and upload tokens, thumbnail state and,
 * for videos, duration. LoadType takes one of the two LOADTYPE constants and Status one of the
 * STATUS constants, and the class stores these ints without checking them. setDuration fills
 * DurationStr as a side effect, and the two path getters never return null.
 */
package com.quaravik.camera.data;

import android.text.TextUtils;

import com.quaravik.camera.util.CommonUtils;

import org.litepal.crud.DataSupport;

public class LoadInfoForDB extends DataSupport {
    /**
     * Load types: upload is 1 and download is 2.
     */
    public static final int LOADTYPE_DOWN = 2;
    public static final int LOADTYPE_UPLOAD = 1;
    /**
     * The status codes are not a gapless sequence: waiting 1, loading 2, pause 3, failed 4,
     * complete 6, encrypting 7, decrypting 8. No constant uses 5.
     */
    public static final int STATUS_COMPLETE = 6;
    public static final int STATUS_DECRYPTING = 8;
    public static final int STATUS_ENCRYPTING = 7;
    public static final int STATUS_FAILED = 4;
    public static final int STATUS_LOADING = 2;
    public static final int STATUS_PAUSE = 3;
    public static final int STATUS_WAITTING = 1;
    private int Id;
    private String FileName;
    private int Status;
    /**
     * A plain int set by callers; nothing here derives it from CurrentSize and Size.
     */
    private int Progress;
    /**
     * Size and CurrentSize are longs, so values beyond the int range fit.
     */
    private long Size;
    private long CurrentSize;
    /**
     * Starts as an empty string, and getFilePath keeps it non-null even after it is set to null.
     */
    private String FilePath = "";
    private boolean IsDelLocalPic;
    private boolean IsOnlyAppCache;
    private int LoadType;
    private long CreateTime;
    private String QiuNiuKey;
    private String Thumb_QiuNiuKey;
    /**
     * A flag stored alongside the thumbnail key; no code here sets it from the key.
     */
    private boolean Thumb_Success;
    private String FailedReason;
    private int Duration;
    private String DurationStr;
    /**
     * Upload tokens for picture and video are kept per task, with upTokenID beside them; each is
     * stored exactly as set.
     */
    private String UpTokenPic;
    private String UpTokenVideo;
    private boolean IsMustDelLocalPath;
    /**
     * Starts empty, like FilePath, and its getter applies the same null-to-empty rule.
     */
    private String FileEncryptPath = "";
    private int FileID;
    private int FolderID;
    private int PicType;
    private String UploadSpeed;
    private String VideoPicPath;
    private String upTokenID;


    public long getCreateTime() {
        return CreateTime;
    }

    public long getCurrentSize() {
        return CurrentSize;
    }

    public int getDuration() {
        return Duration;
    }

    public String getDurationStr() {
        return DurationStr;
    }

    public String getFailedReason() {
        return FailedReason;
    }

    public String getFileEncryptPath() {
        // Null becomes an empty string and is stored back, so later reads see the same empty
        // value.
        if (TextUtils.isEmpty(FileEncryptPath)) {
            FileEncryptPath = "";
        }
        return FileEncryptPath;
    }

    public int getFileID() {
        return FileID;
    }

    public String getFileName() {
        return FileName;
    }

    public String getFilePath() {
        if (TextUtils.isEmpty(FilePath)) {
            FilePath = "";
        }
        return FilePath;
    }

    public int getFolderID() {
        return FolderID;
    }

    public int getId() {
        return Id;
    }

    public int getLoadType() {
        return LoadType;
    }

    public int getPicType() {
        return PicType;
    }

    public int getProgress() {
        return Progress;
    }

    public String getQiuNiuKey() {
        return QiuNiuKey;
    }

    public long getSize() {
        return Size;
    }

    public int getStatus() {
        return Status;
    }

    public String getThumb_QiuNiuKey() {
        return Thumb_QiuNiuKey;
    }

    public String getUpTokenID() {
        return upTokenID;
    }

    public String getUpTokenPic() {
        return UpTokenPic;
    }

    public String getUpTokenVideo() {
        return UpTokenVideo;
    }

    public String getUploadSpeed() {
        return UploadSpeed;
    }

    public String getVideoPicPath() {
        return VideoPicPath;
    }

    public boolean isDelLocalPic() {
        return IsDelLocalPic;
    }

    public boolean isMustDelLocalPath() {
        return IsMustDelLocalPath;
    }

    public boolean isOnlyAppCache() {
        return IsOnlyAppCache;
    }

    public boolean isThumb_Success() {
        return Thumb_Success;
    }

    public void setCreateTime(long createTime) {
        CreateTime = createTime;
    }

    public void setCurrentSize(long currentSize) {
        CurrentSize = currentSize;
    }

    public void setDelLocalPic(boolean delLocalPic) {
        IsDelLocalPic = delLocalPic;
    }

    public void setDuration(int duration) {
        Duration = duration;
        // Integer division drops the remainder: an input of 90500 becomes 90 before
        // CommonUtils.formatDuration. This setter also writes DurationStr, and a later
        // setDurationStr call replaces that text.
        DurationStr = CommonUtils.formatDuration(duration / 1000);
    }

    public void setDurationStr(String durationStr) {
        // Replaces the text that setDuration produced, while Duration stays unchanged.
        DurationStr = durationStr;
    }

    public void setFailedReason(String failedReason) {
        FailedReason = failedReason;
    }

    public void setFileEncryptPath(String fileEncryptPath) {
        FileEncryptPath = fileEncryptPath;
    }

    public void setFileID(int fileID) {
        FileID = fileID;
    }


    public void setFileName(String fileName) {
        FileName = fileName;
    }

    public void setFilePath(String filePath) {
        FilePath = filePath;
    }

    public void setFolderID(int folderID) {
        FolderID = folderID;
    }

    public void setId(int id) {
        Id = id;
    }

    public void setIsMustDelLocalPath(boolean isMustDelLocalPath) {
        IsMustDelLocalPath = isMustDelLocalPath;
    }

    public void setLoadType(int loadType) {
        LoadType = loadType;
    }

    public void setOnlyAppCache(boolean onlyAppCache) {
        IsOnlyAppCache = onlyAppCache;
    }

    public void setPicType(int picType) {
        PicType = picType;
    }

    public void setProgress(int progress) {
        Progress = progress;
    }

    public void setQiuNiuKey(String qiuNiuKey) {
        QiuNiuKey = qiuNiuKey;
    }

    public void setSize(long size) {
        Size = size;
    }

    /**
     * Meant to take one of the STATUS constants, but any int is stored as given.
     */
    public void setStatus(int status) {
        Status = status;
    }

    public void setThumb_QiuNiuKey(String thumb_QiuNiuKey) {
        Thumb_QiuNiuKey = thumb_QiuNiuKey;
    }

    public void setThumb_Success(boolean thumb_Success) {
        Thumb_Success = thumb_Success;
    }

    public void setUpTokenID(String upTokenID) {
        this.upTokenID = upTokenID;
    }

    public void setUpTokenPic(String upTokenPic) {
        UpTokenPic = upTokenPic;
    }

    public void setUpTokenVideo(String upTokenVideo) {
        UpTokenVideo = upTokenVideo;
    }

    public void setUploadSpeed(String uploadSpeed) {
        UploadSpeed = uploadSpeed;
    }

    public void setVideoPicPath(String videoPicPath) {
        VideoPicPath = videoPicPath;
    }
}
