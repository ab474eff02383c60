/*
 * Looks up this app's own PackageInfo through the package manager for its version code and name,
 * falling back to 0 and "" when the lookup fails. It also reports the SDK level of the running
 * platform.
 */
package com.galranix.auvilink.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The installed app's version code and name, and the Android SDK level.
 */
public class VersionUtil {

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks for no extra data; a NameNotFoundException is logged and becomes null,
            // which both getters turn into their defaults.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e("VersionUtil", "package info: " + e.getMessage());
            return null;
        }
    }
}
