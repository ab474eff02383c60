package com.integrity_project.smartconfiglib;

/**
 * Stand-in for the listener of the SmartConfig sender library (not served): told when sending
 * the Wi-Fi settings ends with an error, a timeout or success.
 */
public interface FirstTimeConfigListener {

    enum FtcEvent {
        FTC_SUCCESS, FTC_ERROR, FTC_TIMEOUT
    }

    void onFirstTimeConfigEvent(FtcEvent ftcEvent, Exception ex);
}
