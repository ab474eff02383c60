package com.galranix.auvilink.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.galranix.auvilink.activity.AddGuideWifiActivity;

/**
 * Network state for the live screens (Wi-Fi or cellular) and the add screens (Wi-Fi joined).
 */
public class NetworkUtil {

    /** No network or an unknown type. */
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_4G = 2;
    public static final int NETWORK_3G = 3;
    public static final int NETWORK_2G = 4;
    /** Connected by something else (Ethernet, Bluetooth, ...). */
    public static final int NETWORK_OTHER = 5;

    public static boolean isConnected(ConnectivityManager cm) {
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The kind of the active network: 1 Wi-Fi, 2 4G, 3 3G, 4 2G (2 to 4 are cellular data), 5
     * other, 0 none.
     */
    public static int getNetWorkTypeName(ConnectivityManager cm) {
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_WIFI;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NETWORK_OTHER;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return NETWORK_4G;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NETWORK_2G;
            default:
                return NETWORK_3G;
        }
    }

    /** True when the phone is joined to a Wi-Fi network (AddGuideWifiActivity's check). */
    public static boolean isWifiConnected(Context context) {
        return AddGuideWifiActivity.isWifiConnected(context);
    }
}
