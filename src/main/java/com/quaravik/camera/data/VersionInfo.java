/*
 * Plain holder for version data (name, number, download address, phone type and a string array),
 * read and written through getters and setters with no checks.
 */
package com.quaravik.camera.data;

public class VersionInfo {
    private String DownUrl;
    private String[] Expression;
    private int PhoneType;
    private String VersionName;
    private int VersionNum;

    public String getDownUrl() {
        return this.DownUrl;
    }

    public String[] getExpression() {
        // Returns the stored array itself, so element changes by a caller are seen here;
        // setExpression likewise keeps the caller's reference rather than a copy.
        return this.Expression;
    }

    public int getPhoneType() {
        return this.PhoneType;
    }

    public String getVersionName() {
        return this.VersionName;
    }

    public int getVersionNum() {
        return this.VersionNum;
    }

    public void setDownUrl(String downUrl) {
        this.DownUrl = downUrl;
    }

    public void setExpression(String[] expression) {
        this.Expression = expression;
    }

    public void setPhoneType(int phoneType) {
        this.PhoneType = phoneType;
    }

    public void setVersionName(String versionName) {
        this.VersionName = versionName;
    }

    public void setVersionNum(int versionNum) {
        this.VersionNum = versionNum;
    }
}
