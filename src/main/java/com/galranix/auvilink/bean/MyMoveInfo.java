/*
 * Keeps a sensitivity string and a reserve string in one shared instance reached through
 * Instant(). Both are written together and copied out together under the instance lock.
 */
package com.galranix.auvilink.bean;

public class MyMoveInfo {


    BodySensityResult mBodySensityResult = new BodySensityResult();
    public static MyMoveInfo myRecodeMode = new MyMoveInfo();
    public static MyMoveInfo Instant(){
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
        BodySensityResult result = new BodySensityResult();
        synchronized (this){
            result.sensitivity = mBodySensityResult.sensitivity;
            result.reserve = mBodySensityResult.reserve;
        }
        return result;
    }
    /**
     * This is a different type from MyBodySensity.BodySensityResult despite the same name, so one
     * cannot be assigned to the other.
     */
    public class BodySensityResult{

        public String sensitivity;
        public String reserve;
    }
}
