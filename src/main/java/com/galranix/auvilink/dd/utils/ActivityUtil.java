/*
 * Helpers that inspect the foreground task and open the event list from a push message. Both
 * foreground checks take the top activity of the single front task from ActivityManager and
 * compare its package name or class name. handlePushMessage stacks WelcomeActivity under
 * EventListActivity when the app process is alive. Otherwise it starts the launch intent with the
 * device id attached.
 */
package com.galranix.auvilink.dd.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.galranix.auvilink.activity.EventListActivity;
import com.galranix.auvilink.activity.WelcomeActivity;
import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.utils.SystemUtils;

import java.util.List;

public class ActivityUtil {

    /**
     * 判断该包名的activity是否在在最前端
     *
     * @return true:位于最前端　ｆａｌｓｅ:不在最前端
     */
    public static boolean isAppForeground(Context context,
                                          String packageName) {

        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks(1) returns at most the front task, and index 0 is that task. On newer
        // Android releases this call reports only the caller's own tasks.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
        ComponentName cn = runningTaskInfos.get(0).topActivity;

        LogUtils.d("Debug", "pkg:" + cn.getPackageName());
        LogUtils.d("Debug", "cls:" + cn.getClassName());

        // Only the reported name is trimmed. The argument is compared as given, case-sensitively.
        return packageName.equals(cn.getPackageName().trim());
    }

    /**
     * 判断此activity是否在最前端
     */
    public static boolean isActivityForeground(Context context,
                                               String className) {

        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
        ComponentName cn = runningTaskInfos.get(0).topActivity;

        LogUtils.d("Debug", "pkg:" + cn.getPackageName());
        LogUtils.d("Debug", "cls:" + cn.getClassName());
        LogUtils.d("Debug", "className:" + className);

        // This compares fully qualified class names, so callers pass Class.getName(), as
        // checkPlayActivity does.
        return className.equals(cn.getClassName().trim());
    }

    public static void checkPlayActivity(Context context) {
        String className = EventListActivity.class.getName();
        // The instance from getInstance is finished only while the event list is the front
        // activity.
        if (isActivityForeground(context, className)) {
            EventListActivity activity = new EventListActivity().getInstance();
            activity.finish();
        }
    }

    @SuppressLint("NewApi")
    public static void handlePushMessage(Context context, String deviceId) {
        if (SystemUtils.isAppAlive(context, "com.yijian.auvilink")) {
            LogUtils.i("NotificationReceiver", "the app process is alive");
            Intent intent = new Intent(context, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent intent2 = new Intent(context, EventListActivity.class);
            intent2.putExtra("deviceId", deviceId);

            // startActivities builds the back stack in array order, so EventListActivity lands on
            // top and Back returns to WelcomeActivity. FLAG_ACTIVITY_NEW_TASK on the first intent
            // lets a non-activity context start them.
            Intent[] intents = new Intent[]{intent, intent2};
            context.startActivities(intents);
        } else {
            LogUtils.i("NotificationReceiver", "the app process is dead");

            // When the process is dead, the app starts from its launcher entry, with the device id
            // added as an extra on that intent.
            Intent launchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage("com.yijian.auvilink");
            launchIntent
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            launchIntent.putExtra("deviceId", deviceId);
            context.startActivity(launchIntent);
        }
    }

}
