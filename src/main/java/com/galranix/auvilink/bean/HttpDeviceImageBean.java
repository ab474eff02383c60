package com.galranix.auvilink.bean;

/**
 * The last frame saved for one device: imageUrl is the path of its JPEG file.
 */
public class HttpDeviceImageBean extends EntityBase {
    private String deviceId;
    private String imageUrl;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
