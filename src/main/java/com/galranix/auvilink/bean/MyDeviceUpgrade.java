/*
 * Keeps an upgrade flag, plus a marker for whether a result has arrived, in one shared instance
 * reached through Instant(). Both values are written and copied together under the instance lock.
 */
package com.galranix.auvilink.bean;

public class MyDeviceUpgrade {

    private DeviceUpgradeResult mDeviceUpgradeResult = new DeviceUpgradeResult();
    private static MyDeviceUpgrade sMyDeviceUpgrade = new MyDeviceUpgrade();

    public static MyDeviceUpgrade Instant(){
        return sMyDeviceUpgrade;
    }

    /**
     * NONE_RESULT is 0, the same value an unset int holds, so before any setResult getResult
     * reports isHasResult as NONE_RESULT.
     */
    public static int NONE_RESULT = 0;
    public static int HAS_RESULT = 1;
    public void setResult(int upgradeFlag, int isHasResult){
        synchronized (this){
            mDeviceUpgradeResult.upgradeFlag = upgradeFlag;
            mDeviceUpgradeResult.isHasResult = isHasResult;
        }
    }
    public DeviceUpgradeResult getResult(){
        DeviceUpgradeResult mResult = new DeviceUpgradeResult();
        synchronized (this){
            mResult.upgradeFlag = mDeviceUpgradeResult.upgradeFlag;
            mResult.isHasResult = mDeviceUpgradeResult.isHasResult;
        }
        return mResult;
    }
    public class DeviceUpgradeResult{
        public int upgradeFlag;
        public int isHasResult;
    }
}
