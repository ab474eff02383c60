package com.galranix.auvilink.bean;

/**
 * App update check reply: the newest version code (as text) and the APK's download URL.
 */
public class VersionBean {

    private String ver;
    private String url;

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
