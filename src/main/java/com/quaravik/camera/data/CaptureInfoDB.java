/*
 * LitePal table row for a capture, holding an id, name, file path and time. Extending DataSupport
 * gives it the library's save and query methods, with each field mapped to a column.
 */
package com.quaravik.camera.data;

import org.litepal.crud.DataSupport;

public class CaptureInfoDB extends DataSupport {
    private int ID;
    private String Name;
    private String Path;
    /**
     * Stored as a long; the class itself fixes no unit.
     */
    private long Time;

    public int getID() {
        return ID;
    }

    public String getName() {
        return Name;
    }

    public String getPath() {
        return Path;
    }

    public long getTime() {
        return Time;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setPath(String path) {
        Path = path;
    }

    public void setTime(long time) {
        Time = time;
    }
}
