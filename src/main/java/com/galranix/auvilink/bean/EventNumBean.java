/*
 * Pairs a device id with its event count through getters and setters; eventNum reads 0 until set.
 */
package com.galranix.auvilink.bean;

public class EventNumBean extends EntityBase {
    private String deviceId;
    private int eventNum;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getEventNum() {
        return eventNum;
    }

    public void setEventNum(int eventNum) {
        this.eventNum = eventNum;
    }
}
