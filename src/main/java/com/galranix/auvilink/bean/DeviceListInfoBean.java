/*
 * Carries a user's device list: the device ids as one string, the device count and the user id,
 * through getter and setter pairs.
 */
package com.galranix.auvilink.bean;

public class DeviceListInfoBean extends EntityBase {

    private String deviceIds;
    /**
     * The count is set on its own; nothing here keeps it in step with deviceIds.
     */
    private int devicelistNum;
    private String userId;

    public String getDeviceIds() {
        return deviceIds;
    }

    public void setDeviceIds(String deviceIds) {
        this.deviceIds = deviceIds;
    }

    public int getDevicelistNum() {
        return devicelistNum;
    }

    public void setDevicelistNum(int devicelistNum) {
        this.devicelistNum = devicelistNum;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
