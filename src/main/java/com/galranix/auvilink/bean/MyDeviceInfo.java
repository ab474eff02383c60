/*
 * Keeps device details in one shared instance reached through Instant(): type, firmware version,
 * maker, total and free space, and battery, all as strings. setResult replaces all six under the
 * instance lock, and getResult copies all six under that same lock, so one read never mixes two
 * calls.
 */
package com.galranix.auvilink.bean;

public class MyDeviceInfo {


    DeviceResult mDeviceResult = new DeviceResult();
    public static MyDeviceInfo mDeviceList = new MyDeviceInfo();
    public static MyDeviceInfo Instant(){
        return mDeviceList;
    }
    /**
     * All six parameters are Strings, so swapped arguments still compile; keep this parameter
     * order at every call.
     */
    public void setResult(String deviceType, String firmVersion,
                               String manuFacture, String totalSpace,
                               String freeSpace,String battery)
    {
        synchronized (this){
            mDeviceResult.deviceType = deviceType;
            mDeviceResult.firmVersion = firmVersion;
            mDeviceResult.manuFacture = manuFacture;
            mDeviceResult.totalSpace = totalSpace;
            mDeviceResult.freeSpace = freeSpace;
            mDeviceResult.battery = battery;
        }
    }

    public DeviceResult getResult() {
        // Until the first setResult, every field of this copy is null.
        DeviceResult result = new DeviceResult();
        synchronized (this){
            result.deviceType = mDeviceResult.deviceType;
            result.firmVersion = mDeviceResult.firmVersion;
            result.manuFacture = mDeviceResult.manuFacture;
            result.totalSpace = mDeviceResult.totalSpace;
            result.freeSpace = mDeviceResult.freeSpace;
            result.battery = mDeviceResult.battery;
        }
        return result;
    }
    public class DeviceResult{

        public String deviceType;
        public String firmVersion;
        public String manuFacture;
        public String totalSpace;
        public String freeSpace;
        public String battery;
    }
}
