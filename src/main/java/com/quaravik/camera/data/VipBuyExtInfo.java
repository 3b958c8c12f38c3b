/*
 * Holds seven purchase-screen values, four description strings and three ints, with unchecked
 * getters and setters.
 */
package com.quaravik.camera.data;

public class VipBuyExtInfo {
    /**
     * DefaultID is an int while VipBuyInfo's VipID is a String, so matching them needs a
     * conversion.
     */
    private int DefaultID;
    private String Des1;
    private String Des2;
    private String Des3;
    private String Des4;
    /**
     * IsSVIP and WXPay are ints, not booleans, and any value is accepted.
     */
    private int IsSVIP;
    private int WXPay;

    public int getDefaultID() {
        return this.DefaultID;
    }

    public String getDes1() {
        return this.Des1;
    }

    public String getDes2() {
        return this.Des2;
    }

    public String getDes3() {
        return this.Des3;
    }

    public String getDes4() {
        return this.Des4;
    }

    public int getIsSVIP() {
        return this.IsSVIP;
    }

    public int getWXPay() {
        return this.WXPay;
    }

    public void setDefaultID(int defaultID) {
        this.DefaultID = defaultID;
    }

    public void setDes1(String des1) {
        this.Des1 = des1;
    }

    public void setDes2(String des2) {
        this.Des2 = des2;
    }

    public void setDes3(String des3) {
        this.Des3 = des3;
    }

    public void setDes4(String des4) {
        this.Des4 = des4;
    }

    public void setIsSVIP(int isSVIP) {
        this.IsSVIP = isSVIP;
    }

    public void setWXPay(int wXPay) {
        this.WXPay = wXPay;
    }
}
