/*
 * Persistent user record stored through LitePal: extending DataSupport gives it save and query
 * methods, and every field not marked @Column(ignore = true) maps to a table column. The three
 * ignored token fields live only in memory, so after loading a row they hold null until set again.
 * Both upload-token setters pass their input through TokenUtil.convertToken before storing it,
 * while the other setters store arguments unchanged.
 */
package com.quaravik.camera.data;

import com.quaravik.camera.util.TokenUtil;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

public class UserInfo extends DataSupport {
    /**
     * Available is a long, unlike the int flags below, and is persisted as its own column.
     */
    private long Available;
    @Column(ignore = true)
    private String AvailableToken;
    private int ID;
    /**
     * IsExpired and IsReal are ints, not booleans; nothing here limits them to particular values.
     */
    private int IsExpired;
    private int IsReal;
    @Column(ignore = true)
    private String UpTokenPic;
    @Column(ignore = true)
    private String UpTokenVideo;
    /**
     * UserID is a String kept apart from the int ID, and nothing in this class links the two.
     */
    private String UserID;
    private int UserVip;
    /**
     * Word1 and Word2 carry no annotation, so both are saved with the row.
     */
    private String Word1;
    private String Word2;

    public long getAvailable() {
        return this.Available;
    }

    public String getAvailableToken() {
        return this.AvailableToken;
    }

    public int getID() {
        return this.ID;
    }

    public int getIsExpired() {
        return this.IsExpired;
    }

    public int getIsReal() {
        return this.IsReal;
    }

    public String getUpTokenPic() {
        return this.UpTokenPic;
    }

    public String getUpTokenVideo() {
        return this.UpTokenVideo;
    }

    public String getUserID() {
        return this.UserID;
    }

    public int getUserVip() {
        return this.UserVip;
    }

    public String getWord1() {
        return this.Word1;
    }

    public String getWord2() {
        return this.Word2;
    }

    public void setAvailable(long available) {
        this.Available = available;
    }

    public void setAvailableToken(String availableToken) {
        this.AvailableToken = availableToken;
    }

    public void setID(int iD) {
        this.ID = iD;
    }

    public void setIsExpired(int isExpired) {
        this.IsExpired = isExpired;
    }

    public void setIsReal(int isReal) {
        this.IsReal = isReal;
    }

    /**
     * Stores the result of TokenUtil.convertToken rather than the argument, so the getter may return
     * a different string than was passed in. setAvailableToken stores its argument unchanged.
     */
    public void setUpTokenPic(String upTokenPic) {
        this.UpTokenPic = TokenUtil.convertToken(upTokenPic);
    }

    /**
     * Stores TokenUtil.convertToken's result too, as setUpTokenPic does.
     */
    public void setUpTokenVideo(String upTokenVideo) {
        this.UpTokenVideo = TokenUtil.convertToken(upTokenVideo);
    }

    public void setUserID(String userID) {
        this.UserID = userID;
    }

    public void setUserVip(int userVip) {
        this.UserVip = userVip;
    }

    public void setWord1(String word1) {
        this.Word1 = word1;
    }

    public void setWord2(String word2) {
        this.Word2 = word2;
    }
}
