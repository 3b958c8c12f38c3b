/*
 * Plain holder for an account summary: phone number and picture, storage figures, several int
 * flags, description texts, share and link URLs, and VIP level details. No field is derived from
 * another. Percent, Used, Available and TotalStorage are stored independently, so setting one does
 * not update the others. The class is not a LitePal table and has only getters and setters.
 */
package com.quaravik.camera.data;

public class MyInfo {
    private String Pic;
    private String PhoneNumber;
    /**
     * Available is a long, while TotalStorage and Used are ints, so only Available can hold values
     * beyond the int range.
     */
    private long Available;
    private String AvailableToken;
    private String BuyDes;
    private String Des1;
    private String Des2;
    private String ExpiredDes;
    /**
     * The Is fields are ints, not booleans; the class stores any value and defines no mapping to
     * true or false.
     */
    private int IsExpand;
    private int IsExpired;
    private int IsReal;
    private int IsRenew;
    private int IsVip;
    /**
     * A double; this class does not fix whether it is a fraction or a value out of a hundred.
     */
    private double Percent;
    private String ShareTitle;
    /**
     * ShareUrl, Url, Url1 and Url2 are plain strings; none are checked or combined here.
     */
    private String ShareUrl;
    private int TotalStorage;
    private String Url;
    private String Url1;
    private String Url2;
    private int Used;
    private int UserID2;
    private int UserVip;
    private String UserVipDes;
    /**
     * Held as text; nothing here parses or compares it.
     */
    private String UserVipEnd;

    public long getAvailable() {
        return Available;
    }

    public String getAvailableToken() {
        return AvailableToken;
    }

    public String getBuyDes() {
        return BuyDes;
    }

    public String getDes1() {
        return Des1;
    }

    public String getDes2() {
        return Des2;
    }

    public String getExpiredDes() {
        return ExpiredDes;
    }

    public int getIsExpand() {
        return IsExpand;
    }

    public int getIsExpired() {
        return IsExpired;
    }

    public int getIsReal() {
        return IsReal;
    }

    public int getIsRenew() {
        return IsRenew;
    }

    public int getIsVip() {
        return IsVip;
    }

    public double getPercent() {
        return Percent;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public String getPic() {
        return Pic;
    }

    public String getShareTitle() {
        return ShareTitle;
    }

    public String getShareUrl() {
        return ShareUrl;
    }

    public int getTotalStorage() {
        return TotalStorage;
    }

    public String getUrl() {
        return Url;
    }

    public String getUrl1() {
        return Url1;
    }

    public String getUrl2() {
        return Url2;
    }

    public int getUsed() {
        return Used;
    }

    public int getUserID2() {
        return UserID2;
    }

    public int getUserVip() {
        return UserVip;
    }

    public String getUserVipDes() {
        return UserVipDes;
    }

    public String getUserVipEnd() {
        return UserVipEnd;
    }

    public void setAvailable(long available) {
        Available = available;
    }

    public void setAvailableToken(String availableToken) {
        AvailableToken = availableToken;
    }

    public void setBuyDes(String buyDes) {
        BuyDes = buyDes;
    }

    public void setDes1(String des1) {
        Des1 = des1;
    }

    public void setDes2(String des2) {
        Des2 = des2;
    }

    public void setExpiredDes(String expiredDes) {
        ExpiredDes = expiredDes;
    }

    public void setIsExpand(int isExpand) {
        IsExpand = isExpand;
    }

    public void setIsExpired(int isExpired) {
        IsExpired = isExpired;
    }

    public void setIsReal(int isReal) {
        IsReal = isReal;
    }

    public void setIsRenew(int isRenew) {
        IsRenew = isRenew;
    }

    public void setIsVip(int isVip) {
        IsVip = isVip;
    }

    public void setPercent(double percent) {
        Percent = percent;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }

    public void setPic(String pic) {
        Pic = pic;
    }

    public void setShareTitle(String shareTitle) {
        ShareTitle = shareTitle;
    }

    public void setShareUrl(String shareUrl) {
        ShareUrl = shareUrl;
    }

    public void setTotalStorage(int totalStorage) {
        TotalStorage = totalStorage;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public void setUrl1(String url1) {
        Url1 = url1;
    }

    public void setUrl2(String url2) {
        Url2 = url2;
    }

    public void setUsed(int used) {
        Used = used;
    }

    public void setUserID2(int userID2) {
        UserID2 = userID2;
    }

    public void setUserVip(int userVip) {
        UserVip = userVip;
    }

    public void setUserVipDes(String userVipDes) {
        UserVipDes = userVipDes;
    }

    public void setUserVipEnd(String userVipEnd) {
        UserVipEnd = userVipEnd;
    }
}
