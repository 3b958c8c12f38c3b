/*
 * Describes one file by id, path, size and duration, plus a selection flag; the four-argument
 * constructor derives the file name from the path.
 */
package com.quaravik.camera.data;

public class PicInfo {
    private int Duration;
    private String FileName;
    private int ID;
    private String LocalPath;
    private long Size;
    private boolean isSelect;

    /**
     * Leaves both strings null and all numbers zero.
     */
    public PicInfo() {
    }

    public PicInfo(int ID, String localPath, long Size, int Duration) {
        this.LocalPath = localPath;
        // The name is the text after the last '/': for "/sdcard/DCIM/a.jpg" lastIndexOf gives 12,
        // so FileName is "a.jpg". A path with no '/' gives -1 + 1 = 0 and keeps the whole path,
        // and a null path throws NullPointerException.
        this.FileName = localPath.substring(localPath.lastIndexOf("/") + 1);
        this.ID = ID;
        this.Size = Size;
        this.Duration = Duration;
    }

    public int getDuration() {
        return this.Duration;
    }

    public String getFileName() {
        return this.FileName;
    }

    public int getID() {
        return this.ID;
    }

    public String getLocalPath() {
        return this.LocalPath;
    }

    public long getSize() {
        return this.Size;
    }

    public boolean isSelect() {
        return this.isSelect;
    }

    public void setDuration(int duration) {
        this.Duration = duration;
    }

    public void setFileName(String fileName) {
        this.FileName = fileName;
    }

    public void setID(int iD) {
        this.ID = iD;
    }

    public void setLocalPath(String localPath) {
        // FileName is not updated here, so call setFileName too if both must agree.
        this.LocalPath = localPath;
    }

    public void setSelect(boolean isSelect) {
        this.isSelect = isSelect;
    }

    public void setSize(long size) {
        this.Size = size;
    }
}
