/*
 * Holds a device state map in one process-wide instance reached through Instant(), and locks it in
 * both setResult and getResult.
 */
package com.galranix.auvilink.bean;

import java.util.Map;

public class DeviceState {


    DeviceStateResule mRecodeModeResult = new DeviceStateResule();
    public static DeviceState mdDeviceState = new DeviceState();
    public static DeviceState Instant(){
        return mdDeviceState;
    }
    public void setResult(Map<String,Integer> state)
    {
        synchronized (this){
            mRecodeModeResult.map = state;
        }
    }

    public DeviceStateResule getResult() {
        DeviceStateResule result = new DeviceStateResule();
        synchronized (this){
            // Only the map reference is copied, so the result shares the very Map passed to
            // setResult, and any later change to that map shows through.
            result.map = mRecodeModeResult.map;
        }
        return result;
    }
    public class DeviceStateResule{
        public Map<String,Integer> map;
    }
}
