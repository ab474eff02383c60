/*
 * Wraps android.util.Log: each overload calls the four-argument log, which picks the Log method
 * from the priority constant in type and from whether a Throwable was given; tagless overloads use
 * the "Debug" tag.
 */
package com.galranix.auvilink.utils;

import android.util.Log;

public class LogUtil {

    private static final String DEFAULT_TAG = "Debug";
    private static final boolean isLog = true;

    public static void log(String tag, int type, String msg,
                            Throwable throwable) {
        // Nothing is written only when both message and throwable are null; a null message with a
        // throwable still logs.
        if (msg == null && throwable == null) {
            return;
        }
        // A type other than the five listed Log priorities matches no case and logs nothing.
        switch (type) {
            case Log.INFO:
                if (throwable != null) {
                    Log.i(tag, msg, throwable);
                } else {
                    Log.i(tag, msg);
                }
                break;
            case Log.DEBUG:
                if (throwable != null) {
                    Log.d(tag, msg, throwable);
                } else {
                    Log.d(tag, msg);
                }
                break;
            case Log.WARN:
                if (throwable != null) {
                    Log.w(tag, msg, throwable);
                } else {
                    Log.w(tag, msg);
                }
                break;
            case Log.ERROR:
                if (throwable != null) {
                    Log.e(tag, msg, throwable);
                } else {
                    Log.e(tag, msg, throwable);
                }
                break;
            case Log.VERBOSE:
                if (throwable != null) {
                    Log.v(tag, msg, throwable);
                } else {
                    Log.v(tag, msg);
                }
                break;
        }
    }

    public static void log(String tag, int type, String msg) {
        log(tag, Log.ERROR, msg, null);
    }

    /**
     * Tagged messages given without a type are logged at ERROR priority.
     */
    public static void log(final String tag, final String msg) {
        log(tag, Log.ERROR, msg, null);
    }

    public static void log(String msg) {
        log(DEFAULT_TAG, Log.INFO, msg, null);
    }

    /**
     * An empty message is passed so the throwable alone is logged, at INFO under the default tag.
     */
    public static void log(Throwable throwable) {
        log(DEFAULT_TAG, Log.INFO, "", throwable);
    }

}
