/*
 * Keeps two mode strings set together in one shared instance reached through Instant(). Both are
 * written under the instance lock and copied out under it, so the pair always comes from one call.
 */
package com.galranix.auvilink.bean;

//外层是1级嵌套，里层时2级嵌套
public class MyDeviceLevelHomeMode {


    DeviceLevelHomeModeResult levelHomeModeResult = new DeviceLevelHomeModeResult();
    /**
     * This field is not public, so outside this package Instant() is the only way to reach the
     * instance.
     */
    static MyDeviceLevelHomeMode myDeviceLevelHomeMode = new MyDeviceLevelHomeMode();
    public static MyDeviceLevelHomeMode Instant(){
        return myDeviceLevelHomeMode;
    }
    public void setResult(String mode1,String mode2)
    {
        synchronized (this){
            levelHomeModeResult.model = mode1;
            levelHomeModeResult.model2 = mode2;
        }
    }

    public DeviceLevelHomeModeResult getResult() {
        DeviceLevelHomeModeResult result = new DeviceLevelHomeModeResult();
        synchronized (this){
            result.model = levelHomeModeResult.model;
            result.model2 = levelHomeModeResult.model2;
        }
        return result;
    }
    public class DeviceLevelHomeModeResult{

        public String model;
        public String model2;
    }
}
