/*
 * Plain value holder pairing an activity class name with a display name and an image resource id.
 * Unlike the DataSupport classes, it is not a LitePal table. Its fields are set in the constructor
 * and can be replaced through the setters.
 */
package com.quaravik.camera.data;

public class ChangeAppInfo {
    private String ActivityClassName;
    private String name;
    private int PicResId;

    public ChangeAppInfo(String activityClassName, String name, int picResId) {
        ActivityClassName = activityClassName;
        this.name = name;
        // picResId is an Android resource id, an int rather than a file path.
        PicResId = picResId;
    }

    public String getActivityClassName() {
        return ActivityClassName;
    }

    public String getName() {
        return name;
    }

    public int getPicResId() {
        return PicResId;
    }

    public void setActivityClassName(String activityClassName) {
        ActivityClassName = activityClassName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPicResId(int picResId) {
        PicResId = picResId;
    }
}
