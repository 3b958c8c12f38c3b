/*
 * Mutable holder of nine payment-order strings, each read and written through a plain getter and
 * setter with no checks, conversion or defaults, so every field stays null until its setter runs.
 */
package com.quaravik.camera.data;

public class PayInfo {
    private String MoneyToken;
    private String OrderID;
    private String Partner;
    /**
     * Price is kept as a String, so nothing here parses or validates it, and callers needing
     * arithmetic must convert it and handle null or non-numeric text themselves.
     */
    private String Price;
    private String PrivateKey;
    private String Seller;
    private String WXID;
    private String WXKey;
    /**
     * No setter copies or derives values between fields, so the three WX-prefixed values and
     * Partner and Seller are set separately.
     */
    private String WXPartner;

    public String getMoneyToken() {
        return this.MoneyToken;
    }

    public String getOrderID() {
        return this.OrderID;
    }

    public String getPartner() {
        return this.Partner;
    }

    public String getPrice() {
        return this.Price;
    }

    public String getPrivateKey() {
        return this.PrivateKey;
    }

    public String getSeller() {
        return this.Seller;
    }

    public String getWXID() {
        return this.WXID;
    }

    public String getWXKey() {
        return this.WXKey;
    }

    public String getWXPartner() {
        return this.WXPartner;
    }

    public void setMoneyToken(String moneyToken) {
        this.MoneyToken = moneyToken;
    }

    public void setOrderID(String orderID) {
        this.OrderID = orderID;
    }

    public void setPartner(String partner) {
        this.Partner = partner;
    }

    public void setPrice(String price) {
        this.Price = price;
    }

    public void setPrivateKey(String privateKey) {
        this.PrivateKey = privateKey;
    }

    public void setSeller(String seller) {
        this.Seller = seller;
    }

    public void setWXID(String wXID) {
        this.WXID = wXID;
    }

    public void setWXKey(String wXKey) {
        this.WXKey = wXKey;
    }

    public void setWXPartner(String wXPartner) {
        this.WXPartner = wXPartner;
    }
}
