/*
 * LitePal row for one stored file, with ids linking it to a folder, names, size, type and local
 * paths. Two setters decrypt their input with StringCipher and strip a URL suffix before storing
 * it, so those fields hold the processed text, not the text the caller passed. The two path
 * getters turn null into an empty string, so callers can test them without null checks.
 */
package com.quaravik.camera.data;

import android.text.TextUtils;

import com.quaravik.camera.util.CommonUtils;
import com.quaravik.camera.util.StringCipher;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

public class FileInfo extends DataSupport {
    private int FileID;
    private int FolderID;
    private int ID;
    private String LocalName;
    private String FileNameNew;
    private String PicNew;
    private String FileSec;
    private long FileSize;
    private String SaveLocalName = "";
    private int Type;

    private String DownloadPath = "";

    /**
     * Marked ignore, so LitePal keeps no column for it; it tracks selection state only in memory.
     */
    @Column(ignore = true)
    private boolean isSelect;

    public String getDownloadPath() {
        // TextUtils.isEmpty is true for null as well as for an empty string, so a null field is
        // replaced by an empty one and written back; this getter never returns null.
        if (TextUtils.isEmpty(DownloadPath)) {
            DownloadPath = "";
        }
        return DownloadPath;
    }

    public int getFileID() {
        return FileID;
    }


    public String getFileNameNew() {
        return FileNameNew;
    }

    public String getFileSec() {
        return FileSec;
    }

    public long getFileSize() {
        return FileSize;
    }

    public int getFolderID() {
        return FolderID;
    }

    public int getID() {
        return ID;
    }

    public String getLocalName() {
        return LocalName;
    }

    public String getPicNew() {
        return PicNew;
    }

    public String getSaveLocalName() {
        if (TextUtils.isEmpty(SaveLocalName)) {
            SaveLocalName = "";
        }
        return SaveLocalName;
    }

    public int getType() {
        return Type;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setDownloadPath(String downloadPath) {
        DownloadPath = downloadPath;
    }

    public void setFileID(int fileID) {
        FileID = fileID;
    }


    public void setFileNameNew(String fileNameNew) {
        // Decrypts first, then strips the suffix. The stored value is the result, so
        // getFileNameNew does not return the argument that was passed in.
        FileNameNew = CommonUtils.stripUrlSuffix(StringCipher.decrypt(fileNameNew));
    }

    public void setFileSec(String fileSec) {
        FileSec = fileSec;
    }

    public void setFileSize(long fileSize) {
        FileSize = fileSize;
    }

    public void setFolderID(int folderID) {
        FolderID = folderID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public void setLocalName(String localName) {
        LocalName = localName;
    }

    public void setPicNew(String picNew) {
        // The same decrypt-then-strip step as setFileNameNew.
        PicNew = CommonUtils.stripUrlSuffix(StringCipher.decrypt(picNew));
    }

    /**
     * Stores null as given; getSaveLocalName converts it on the next read.
     */
    public void setSaveLocalName(String saveLocalName) {
        SaveLocalName = saveLocalName;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public void setType(int type) {
        Type = type;
    }
}
