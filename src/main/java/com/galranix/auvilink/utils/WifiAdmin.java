package com.galranix.auvilink.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Joins the phone to a Wi-Fi network (the camera's access point in the AP-mode add).
 */
public class WifiAdmin {

    /** Security types of CreateWifiInfo. */
    public static final int TYPE_OPEN = 1;
    public static final int TYPE_WEP = 2;
    public static final int TYPE_WPA = 3;

    private WifiManager mWifiManager;

    public WifiAdmin(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * A network configuration for ssid: type 1 open, 2 WEP, 3 WPA-PSK with password. A saved
     * configuration of the same SSID is removed first, so the new password counts.
     */
    public WifiConfiguration CreateWifiInfo(String ssid, String password, int type) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        WifiConfiguration existing = isExsits(ssid);
        if (existing != null) {
            mWifiManager.removeNetwork(existing.networkId);
        }
        if (type == TYPE_OPEN) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == TYPE_WEP) {
            config.hiddenSSID = true;
            config.wepKeys[0] = "\"" + password + "\"";
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        } else if (type == TYPE_WPA) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        return config;
    }

    /** Adds the network and joins it; true when the system took it. */
    public boolean addNetwork(WifiConfiguration config) {
        int netId = mWifiManager.addNetwork(config);
        if (netId == -1) {
            LogUtils.d("WifiAdmin", "addNetwork refused: " + config.SSID);
            return false;
        }
        return mWifiManager.enableNetwork(netId, true);
    }

    private WifiConfiguration isExsits(String ssid) {
        java.util.List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration c : configs) {
                if (("\"" + ssid + "\"").equals(c.SSID)) {
                    return c;
                }
            }
        }
        return null;
    }
}
