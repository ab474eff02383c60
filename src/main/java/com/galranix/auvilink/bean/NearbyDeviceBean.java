package com.galranix.auvilink.bean;

/**
 * A camera found by the LAN scan (message 3): its id and IP address.
 */
public class NearbyDeviceBean {
    private String deviceUid;
    private String deviceIp;

    public String getDeviceUid() {
        return deviceUid;
    }

    public void setDeviceUid(String deviceUid) {
        this.deviceUid = deviceUid;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }
}
