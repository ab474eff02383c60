package com.galranix.auvilink.utils;

import android.util.Log;

/**
 * Static logger used across the app; the output goes through LogUtil.log with the level asked for.
 */
public class LogUtils {

    public static void d(String tag, String msg) {
        LogUtil.log(tag, Log.DEBUG, msg, null);
    }

    public static void e(String tag, String msg) {
        LogUtil.log(tag, Log.ERROR, msg, null);
    }

    public static void i(String tag, String msg) {
        LogUtil.log(tag, Log.INFO, msg, null);
    }

    public static void v(String tag, String msg) {
        LogUtil.log(tag, Log.VERBOSE, msg, null);
    }
}
