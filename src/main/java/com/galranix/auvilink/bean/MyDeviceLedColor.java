/*
 * Keeps an LED color string in one shared instance reached through Instant(). setResult and
 * getResult lock the instance, and getResult returns a new copy.
 */
package com.galranix.auvilink.bean;

public class MyDeviceLedColor {


    DeviceLedResult mBodySensityResult = new DeviceLedResult();
    public static MyDeviceLedColor myLedColor = new MyDeviceLedColor();
    public static MyDeviceLedColor Instant(){
        return myLedColor;
    }
    public void setResult(String mode)
    {
        synchronized (this){
            mBodySensityResult.color = mode;
        }
    }

    public DeviceLedResult getResult() {
        DeviceLedResult result = new DeviceLedResult();
        synchronized (this){
            // color is null until setResult runs.
            result.color = mBodySensityResult.color;
        }
        return result;
    }
    public class DeviceLedResult{

        public String color;
    }
}
