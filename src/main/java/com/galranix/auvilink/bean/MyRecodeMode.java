/*
 * Keeps a mode string and a reserve string in one shared instance reached through Instant().
 * setResult writes both under the instance lock, and getResult copies both under it.
 */
package com.galranix.auvilink.bean;

public class MyRecodeMode {


    RecodeModeResult mRecodeModeResult = new RecodeModeResult();
    public static MyRecodeMode myRecodeMode = new MyRecodeMode();
    public static MyRecodeMode Instant(){
        return myRecodeMode;
    }
    public void setResult(String mode, String reserve)
    {
        synchronized (this){
            mRecodeModeResult.mode = mode;
            mRecodeModeResult.reserve = reserve;
        }
    }

    public RecodeModeResult getResult() {
        RecodeModeResult result = new RecodeModeResult();
        synchronized (this){
            // Both values are null until the first setResult.
            result.mode = mRecodeModeResult.mode;
            result.reserve = mRecodeModeResult.reserve;
        }
        return result;
    }
    public class RecodeModeResult{

        public String mode;
        public String reserve;
    }
}
