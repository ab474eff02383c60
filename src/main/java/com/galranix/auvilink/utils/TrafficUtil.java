package com.galranix.auvilink.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

public class TrafficUtil {
    public static long getAppTraffic(Context ctx, String pkgName) {
        // Sums received and sent bytes for the given app's UID since boot.
        int uid;
        try {
            uid = ctx.getPackageManager().getApplicationInfo(pkgName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            return TrafficStats.UNSUPPORTED;
        }
        long result = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
        return result;
    }
}
