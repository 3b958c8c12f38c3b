/*
 * Plain data holder for one message board entry: client id and name, the posted content and time,
 * a record id, and the reply text with its color. It has nothing beyond getters and setters and is
 * not a LitePal table.
 */
package com.quaravik.camera.data;

public class MsgBoardInfo {
    private int ClientID;
    private String ClientName;
    private String Content;
    /**
     * PostTime is kept as a string, not parsed into a date.
     */
    private String PostTime;
    private int RecID;
    /**
     * ReplyColor is also a string; the class does not parse it.
     */
    private String ReplyColor;
    private String ReplyContent;

    public int getClientID() {
        return ClientID;
    }

    public String getClientName() {
        return ClientName;
    }

    public String getContent() {
        return Content;
    }

    public String getPostTime() {
        return PostTime;
    }

    public int getRecID() {
        return RecID;
    }

    public String getReplyColor() {
        return ReplyColor;
    }

    public String getReplyContent() {
        return ReplyContent;
    }

    public void setClientID(int clientID) {
        ClientID = clientID;
    }

    public void setClientName(String clientName) {
        ClientName = clientName;
    }

    public void setContent(String content) {
        Content = content;
    }

    public void setPostTime(String postTime) {
        PostTime = postTime;
    }

    public void setRecID(int recID) {
        RecID = recID;
    }

    public void setReplyColor(String replyColor) {
        ReplyColor = replyColor;
    }

    public void setReplyContent(String replyContent) {
        ReplyContent = replyContent;
    }
}
