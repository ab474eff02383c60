/*
 * Keeps a door-switch state and a reserve int in one shared instance reached through Instant().
 * Both are written together and copied out together under the instance lock.
 */
package com.galranix.auvilink.bean;

public class MyLockStatus {


    LockStatusResult mVideoDPI = new LockStatusResult();
    public static MyLockStatus myVideoDPI = new MyLockStatus();
    public static MyLockStatus Instant(){
        return myVideoDPI;
    }
    public void setResult(int door_switch, int reserve)
    {
        synchronized (this){
            mVideoDPI.door_switch = door_switch;
            mVideoDPI.reserve = reserve;
        }
    }

    public LockStatusResult getResult() {
        LockStatusResult result = new LockStatusResult();
        synchronized (this){
            result.door_switch = mVideoDPI.door_switch;
            result.reserve = mVideoDPI.reserve;
        }
        return result;
    }
    public class LockStatusResult{
        public  int reserve;
        /**
         * -1 means no status has been set yet; reserve starts at 0 instead, so only door_switch
         * shows that the store is unset.
         */
        public int door_switch = -1;
    }
}
