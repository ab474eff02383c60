package com.galranix.auvilink.utils;

import android.content.Context;
import android.net.TrafficStats;

public class TrafficUtil {
    public static long getAppTraffic(Context ctx, String pkgName) {
        // Sums received and sent bytes for the whole device since boot.
        long result = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
        return result;
    }
}
