/*
 * Keeps a resolution string and a frame rate in one shared instance reached through Instant().
 * Both are written together and copied out together under the instance lock.
 */
package com.galranix.auvilink.bean;

public class MyVideoDPI {


    VideoDPIResult mVideoDPI = new VideoDPIResult();
    public static MyVideoDPI myVideoDPI = new MyVideoDPI();
    public static MyVideoDPI Instant(){
        return myVideoDPI;
    }
    /**
     * frameRate is a short, so a caller holding an int rate must cast it, and values above 32767
     * wrap.
     */
    public void setResult(String resolution, short frameRate)
    {
        synchronized (this){
            mVideoDPI.resolution = resolution;
            mVideoDPI.frameRate = frameRate;
        }
    }

    public VideoDPIResult getResult() {
        VideoDPIResult result = new VideoDPIResult();
        synchronized (this){
            result.resolution = mVideoDPI.resolution;
            result.frameRate = mVideoDPI.frameRate;
        }
        return result;
    }
    public class VideoDPIResult{

        public String resolution;
        public short frameRate;
    }
}
