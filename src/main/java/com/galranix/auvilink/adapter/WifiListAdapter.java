package com.galranix.auvilink.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;

import java.util.List;

/**
 * The Wi-Fi scan list of the add and settings screens: GuideWifiListAdapter, given its list at
 * construction. Item i is scan result i, as the callers read it back.
 */
public class WifiListAdapter extends GuideWifiListAdapter {

    public WifiListAdapter(Context context, List<ScanResult> scanList) {
        super(context);
        setWifiList(scanList);
    }
}
