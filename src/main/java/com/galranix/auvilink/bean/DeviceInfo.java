/*
 * Describes one camera device: name, UID and UUID, type, password, status, sharing, push IP,
 * counts and a feature byte array. Most fields are public and also have getter and setter pairs,
 * so code may use either. eventNums, lastBmp and onLineNums are private and reachable only through
 * their accessors. Implementing Serializable lets a whole instance go through standard Java
 * serialization.
 */
package com.galranix.auvilink.bean;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
    public String  strCameraName;
    public String  strUID;
    public String strUUID;
    public String deviceType;
    public String devicePsw;
    public int status;
    public int clientType;//设备类型，1表示4gebltecam，0表示一般设备
    /**
     * Reads 0 until setEventNums is called.
     */
    private int eventNums;
    private String lastBmp;
    public boolean isShare;
    /**
     * Starts as an empty string rather than null, so reading it before setShareBy gives "" instead
     * of null.
     */
    public String shareBy = "";
    public int live_broadcast;
    /**
     * The online count is kept as text, not as a number.
     */
    private String onLineNums;
    public String pushIp;
    /**
     * Raw bytes whose length is not checked anywhere in this class.
     */
    public byte[] functions;

    /**
     * Returns the stored array itself, not a copy, so a caller that changes its bytes changes this
     * device's bytes too.
     */
    public byte[] getFunctions() {
        return functions;
    }

    /**
     * Keeps the caller's array reference, so the caller's later edits to that array also show up
     * here.
     */
    public void setFunctions(byte[] functions) {
        this.functions = functions;
    }

    public String getPushIp() {
        return pushIp;
    }

    public void setPushIp(String pushIp) {
        this.pushIp = pushIp;
    }

    public String getOnLineNums() {
        return onLineNums;
    }

    public void setOnLineNums(String onLineNums) {
        this.onLineNums = onLineNums;
    }

    public int getLive_broadcast() {
        return live_broadcast;
    }

    public void setLive_broadcast(int live_broadcast) {
        this.live_broadcast = live_broadcast;
    }

    public String getLastBmp() {
        return lastBmp;
    }

    public void setLastBmp(String lastBmp) {
        this.lastBmp = lastBmp;
    }

    public int getEventNums() {
        return eventNums;
    }

    public void setEventNums(int eventNums) {
        this.eventNums = eventNums;
    }

    public String getStrUUID() {
        return strUUID;
    }

    public void setStrUUID(String strUUID) {
        this.strUUID = strUUID;
    }

    public  String getStrCameraName() {
        return strCameraName;
    }

    public void setStrCameraName( String strCameraName) {
        this.strCameraName = strCameraName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDevicePsw() {
        return devicePsw;
    }

    public void setDevicePsw(String devicePsw) {
        this.devicePsw = devicePsw;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public boolean isShare() {
        return isShare;
    }

    /**
     * The field is isShare, but this setter is named setShare.
     */
    public void setShare(boolean share) {
        isShare = share;
    }

    public String getShareBy() {
        return shareBy;
    }

    public void setShareBy(String shareBy) {
        this.shareBy = shareBy;
    }
}
