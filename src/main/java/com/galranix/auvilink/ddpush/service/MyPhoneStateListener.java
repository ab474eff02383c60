/*
 * Tracks whether the phone is ringing. isCall becomes true on the ringing state and false on idle,
 * and other code reads it through isCall().
 */
package com.galranix.auvilink.ddpush.service;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class MyPhoneStateListener extends PhoneStateListener {
	/*
	 * 
	 * 电话状态： 0. 空闲  1. 响铃
	 */

    private boolean isCall;

    public boolean isCall() {
        return isCall;
    }

    public void setCall(boolean isCall) {
        this.isCall = isCall;
    }


    //电话状态
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // Any other state, such as off-hook, leaves isCall at its last value.
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                setCall(false);
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                setCall(true);
                break;
        }
        super.onCallStateChanged(state, incomingNumber);
    }
}
