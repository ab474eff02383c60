/*
 * Keeps a sensitivity string and a reserve string in one shared instance reached through
 * Instant(). setResult writes both values under the instance lock, and getResult copies both under
 * that same lock.
 */
package com.galranix.auvilink.bean;

public class MyBodySensity {


    BodySensityResult mBodySensityResult = new BodySensityResult();
    public static MyBodySensity myRecodeMode = new MyBodySensity();
    public static MyBodySensity Instant(){
        return myRecodeMode;
    }
    public void setResult(String mode, String reserve)
    {
        synchronized (this){
            mBodySensityResult.sensitivity = mode;
            mBodySensityResult.reserve = reserve;
        }
    }

    public BodySensityResult getResult() {
        // Each call builds a new result object, so callers may change it without touching the
        // stored values.
        BodySensityResult result = new BodySensityResult();
        synchronized (this){
            result.sensitivity = mBodySensityResult.sensitivity;
            result.reserve = mBodySensityResult.reserve;
        }
        return result;
    }
    public class BodySensityResult{

        public String sensitivity;
        public String reserve;
    }
}
