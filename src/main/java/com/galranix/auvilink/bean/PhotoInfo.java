package com.galranix.auvilink.bean;

/**
 * One local snapshot (.jpg) or recording (.mp4) of the album. strName is the file's time in
 * milliseconds as text, time the hour label it is grouped under, section the header id.
 */
public class PhotoInfo {
    private String path;
    private String strName;
    private String time;
    private int section;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getStrName() {
        return strName;
    }

    public void setStrName(String strName) {
        this.strName = strName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }
}
