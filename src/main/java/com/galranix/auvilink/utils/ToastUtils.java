/*
 * Shows short or long toasts from text or a resource id. Each static overload ends in the
 * three-argument String showToast, which reuses one Toast. showToastOnUiThread routes background
 * callers to that method through an Activity.
 */
package com.galranix.auvilink.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {
    /**
     * One shared Toast is reused so a new message replaces the one on screen instead of queueing
     * behind it. It keeps the application Context from its first creation.
     */
    private static Toast mToast;

    public static void showToast(final Context ctx, final int resID) {
        showToast(ctx, Toast.LENGTH_SHORT, resID);
    }

    public static void showToast(final Context ctx, final String text) {
        showToast(ctx, Toast.LENGTH_SHORT, text);
    }

    public static void show(final Context ctx, final String text) {
        showToast(ctx, Toast.LENGTH_SHORT, text);
    }

    public static void showLongToast(final Context ctx, final int resID) {
        showToast(ctx, Toast.LENGTH_LONG, resID);
    }

    public static void showLongToast(final Context ctx, final String text) {
        showToast(ctx, Toast.LENGTH_LONG, text);
    }

    public static void showToast(final Context ctx, final int duration, final int resID) {
        // The id is resolved to text here, so an unknown id throws Resources.NotFoundException
        // before any toast is touched.
        showToast(ctx, duration, ctx.getString(resID));
    }
    public void showToast(String cameraDescribe){

    }

    public static void showToast(final Context context, final int duration, final String text) {
        // Later calls only update the existing Toast's text, duration and gravity and show it
        // again; Toast calls belong on the UI thread, which showToastOnUiThread provides for
        // background callers.
        if (null == mToast) {
            mToast = Toast.makeText(context.getApplicationContext(), text, duration);
            mToast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            // 设置文本
            mToast.setText(text);
            // 设置持续时间
            mToast.setDuration(duration);
            mToast.setGravity(Gravity.CENTER, 0, 0);
        }
        mToast.show();
    }

    /**
     * 在UI线程显示Toast
     *
     * @param ctx
     * @param text
     */
    public static void showToastOnUiThread(final Activity ctx, final String text) {
        // A null Activity shows nothing; runOnUiThread runs the toast at once when already on the
        // UI thread, and otherwise posts it there.
        if (ctx != null) {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(ctx, text);
                }
            });
        }
    }
}
