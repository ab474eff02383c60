/*
 * Keeps a Wi-Fi SSID in one shared instance reached through Instant(). setResult and getResult
 * lock the instance, and getResult returns a new copy.
 */
package com.galranix.auvilink.bean;

public class MyDeviceWifi {


    DeviceWifiResult mBodySensityResult = new DeviceWifiResult();
    public static MyDeviceWifi myRecodeMode = new MyDeviceWifi();
    public static MyDeviceWifi Instant(){
        return myRecodeMode;
    }
    public void setResult(String ssid)
    {
        synchronized (this){
            mBodySensityResult.sSID = ssid;
        }
    }

    public DeviceWifiResult getResult() {
        DeviceWifiResult result = new DeviceWifiResult();
        synchronized (this){
            // sSID is null until setResult is called.
            result.sSID = mBodySensityResult.sSID;
        }
        return result;
    }
    public class DeviceWifiResult{

        public String sSID;
    }
}
