/*
 * LitePal row for a folder, with its item count, ids, name, default flag, cover picture value,
 * picture type and a Used count. Every field is stored as given except PicNew.
 */
package com.quaravik.camera.data;

import com.quaravik.camera.util.CommonUtils;
import com.quaravik.camera.util.StringCipher;

import org.litepal.crud.DataSupport;

public class FolderInfo extends DataSupport {
    private int Count;
    private int FolderID;
    private int ID;
    private String FolderName;
    private int IsDefault;
    private String PicNew;
    private int PicType;
    private int Used;

    public int getCount() {
        return Count;
    }

    public int getFolderID() {
        return FolderID;
    }

    public String getFolderName() {
        return FolderName;
    }

    public int getID() {
        return ID;
    }

    public int getIsDefault() {
        return IsDefault;
    }

    public String getPicNew() {
        return PicNew;
    }

    public int getPicType() {
        return PicType;
    }

    public int getUsed() {
        return Used;
    }

    public void setCount(int count) {
        Count = count;
    }

    public void setFolderID(int folderID) {
        FolderID = folderID;
    }

    public void setFolderName(String folderName) {
        FolderName = folderName;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public void setIsDefault(int isDefault) {
        IsDefault = isDefault;
    }

    /**
     * Runs the input through StringCipher.decrypt and then CommonUtils.stripUrlSuffix, the same
     * steps FileInfo applies to its PicNew.
     */
    public void setPicNew(String picNew) {
        PicNew = CommonUtils.stripUrlSuffix(StringCipher.decrypt(picNew));
    }

    public void setPicType(int picType) {
        PicType = picType;
    }

    public void setUsed(int used) {
        Used = used;
    }
}
