/*
 * Opens the event list for the device id carried by a notification broadcast. If the app's own
 * process is alive, it starts WelcomeActivity with EventListActivity stacked above it. Otherwise
 * it starts the package's launch intent with the device id attached.
 */
package com.galranix.auvilink.ddpush.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galranix.auvilink.activity.EventListActivity;
import com.galranix.auvilink.activity.WelcomeActivity;
import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.utils.SystemUtils;

public class NotificationReceiver extends BroadcastReceiver {

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        // This is null when the broadcast lacks the extra, and it is passed on unchanged either
        // way.
        String deviceId = intent.getStringExtra("deviceId");
        if (SystemUtils.isAppAlive(context, context.getPackageName())) {
            LogUtils.i("NotificationReceiver", "the app process is alive");

            Intent intent1 = new Intent(context, WelcomeActivity.class);
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent intent2 = new Intent(context, EventListActivity.class);
            intent2.putExtra("deviceId", deviceId);

            Intent[] intents = new Intent[]{intent1, intent2};
            // Array order sets the back stack, with EventListActivity on top and WelcomeActivity
            // beneath it.
            context.startActivities(intents);
        } else {
            LogUtils.i("NotificationReceiver",
                    "BootAlarmReceiver the app process is dead");

            Intent launchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            launchIntent
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            launchIntent.putExtra("deviceId", deviceId);
            context.startActivity(launchIntent);
        }

    }

}
