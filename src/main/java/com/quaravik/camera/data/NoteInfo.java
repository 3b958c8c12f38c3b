/*
 * Plain holder for one note with a title, content, a post time and a record id; it has only
 * getters and setters and no LitePal mapping.
 */
package com.quaravik.camera.data;

public class NoteInfo {
    private String Content;
    /**
     * PostTime stays a string, with no date parsing.
     */
    private String PostTime;
    private int RecID;
    private String Title;

    public String getContent() {
        return Content;
    }

    public String getPostTime() {
        return PostTime;
    }

    public int getRecID() {
        return RecID;
    }

    public String getTitle() {
        return Title;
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

    public void setTitle(String title) {
        Title = title;
    }
}
