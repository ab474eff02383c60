/*
 * Keeps a GMT offset int and a time-zone string in one shared instance reached through Instant().
 * Both are written and copied together under the instance lock, so the two always match.
 */
package com.galranix.auvilink.bean;

public class MyTimeZone {


    TimeZoneResult mTimeZoneResult = new TimeZoneResult();
    public static MyTimeZone mTimeZone = new MyTimeZone();
    public static MyTimeZone Instant(){
        return mTimeZone;
    }
    public void setResult(int nGMTDiff, String szTimeZoneString)
    {
        synchronized (this){
            mTimeZoneResult.nGMTDiff = nGMTDiff;
            mTimeZoneResult.szTimeZoneString = szTimeZoneString;
        }
    }

    public TimeZoneResult getResult() {
        TimeZoneResult result = new TimeZoneResult();
        synchronized (this){
            // nGMTDiff reads 0 before any setResult, which looks the same as a stored offset of 0.
            result.nGMTDiff = mTimeZoneResult.nGMTDiff;
            result.szTimeZoneString = mTimeZoneResult.szTimeZoneString;
        }
        return result;
    }
    public class TimeZoneResult{

        public int nGMTDiff;
        public String szTimeZoneString;
    }
}
