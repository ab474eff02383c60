/*
 * Keeps a voice sensitivity number and a reserve string in one shared instance reached through
 * Instant(). Both are set together and copied out together under the instance lock.
 */
package com.galranix.auvilink.bean;

public class MyDeviceVoiceSense {


    DeviceVoiceSenseResult mBodySensityResult = new DeviceVoiceSenseResult();
    public static MyDeviceVoiceSense myDeviceVoiceSense = new MyDeviceVoiceSense();
    public static MyDeviceVoiceSense Instant(){
        return myDeviceVoiceSense;
    }
    public void setResult(int mode, String reserve)
    {
        synchronized (this){
            mBodySensityResult.sensitivity = mode;
            mBodySensityResult.reserve = reserve;
        }
    }

    public DeviceVoiceSenseResult getResult() {
        DeviceVoiceSenseResult result = new DeviceVoiceSenseResult();
        synchronized (this){
            result.sensitivity = mBodySensityResult.sensitivity;
            result.reserve = mBodySensityResult.reserve;
        }
        return result;
    }
    public class DeviceVoiceSenseResult{

        /**
         * -1 marks that no value has been set yet: a copy taken before setResult reads -1 here and
         * null for reserve.
         */
        public int sensitivity = -1;
        public String reserve;
    }
}
