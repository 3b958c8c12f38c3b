/*
 * Holds twelve strings about a VIP offer and the user's current state, each with a plain getter
 * and setter that store values unchanged, so all fields start null.
 */
package com.quaravik.camera.data;

public class VipBuyInfo {
    /**
     * Amount, Days and VipPrice look numeric but are Strings, so parsing them, and coping with
     * null or bad text, falls to callers.
     */
    private String Amount;
    private String BuyStorage;
    private String Days;
    /**
     * NowStorage, Storage and BuyStorage are separate fields; no setter derives one from another,
     * so callers must keep them consistent.
     */
    private String NowStorage;
    private String Storage;
    /**
     * UserVipEnd is stored as text with no format enforced here.
     */
    private String UserVipEnd;
    /**
     * VipID is a String, unlike VipBuyExtInfo's int DefaultID, so comparing them needs a
     * conversion.
     */
    private String VipID;
    private String VipPrice;
    private String VipSale;
    private String VipSummary;
    private String VipTitle;
    private String VipVision;

    public String getAmount() {
        return this.Amount;
    }

    public String getBuyStorage() {
        return this.BuyStorage;
    }

    public String getDays() {
        return this.Days;
    }

    public String getNowStorage() {
        return this.NowStorage;
    }

    public String getStorage() {
        return this.Storage;
    }

    public String getUserVipEnd() {
        return this.UserVipEnd;
    }

    public String getVipID() {
        return this.VipID;
    }

    public String getVipPrice() {
        return this.VipPrice;
    }

    public String getVipSale() {
        return this.VipSale;
    }

    public String getVipSummary() {
        return this.VipSummary;
    }

    public String getVipTitle() {
        return this.VipTitle;
    }

    public String getVipVision() {
        return this.VipVision;
    }

    public void setAmount(String amount) {
        this.Amount = amount;
    }

    public void setBuyStorage(String buyStorage) {
        this.BuyStorage = buyStorage;
    }

    public void setDays(String days) {
        this.Days = days;
    }

    public void setNowStorage(String nowStorage) {
        this.NowStorage = nowStorage;
    }

    public void setStorage(String storage) {
        this.Storage = storage;
    }

    public void setUserVipEnd(String userVipEnd) {
        this.UserVipEnd = userVipEnd;
    }

    public void setVipID(String vipID) {
        this.VipID = vipID;
    }

    public void setVipPrice(String vipPrice) {
        this.VipPrice = vipPrice;
    }

    public void setVipSale(String vipSale) {
        this.VipSale = vipSale;
    }

    public void setVipSummary(String vipSummary) {
        this.VipSummary = vipSummary;
    }

    public void setVipTitle(String vipTitle) {
        this.VipTitle = vipTitle;
    }

    public void setVipVision(String vipVision) {
        this.VipVision = vipVision;
    }
}
