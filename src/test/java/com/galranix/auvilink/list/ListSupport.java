package com.galranix.auvilink.list;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.KeyEvent;

import android.widget.GridView;

import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.activity.LoginActivity;
import com.galranix.auvilink.testing.AppDriver;

import java.util.Collections;
import java.util.List;

import standin.PushServer;

/** Steps shared by the device list tests: log in from the app's start, rows, push packets. */
final class ListSupport {

    static final String CAM = "AUVI000000000001";
    static final String BELL = "AUVI000000000002";
    static final String FISHEYE = "AUVI000000000003";

    private ListSupport() {
    }

    static DeviceListActivity login(String user, String password) {
        AppDriver.start();
        assertNotNull(AppDriver.waitForActivity(LoginActivity.class, 5000));
        // what ActivityUtil.isActivityForeground reads (Robolectric has no task list)
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(AppDriver.app(), LoginActivity.class.getName());
        shadowOf((ActivityManager) AppDriver.app().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        AppDriver.type("login_username", user);
        AppDriver.type("login_password", password);
        AppDriver.click("btn_commit");
        DeviceListActivity list = AppDriver.waitForActivity(DeviceListActivity.class, 10000);
        assertNotNull("login opens the device list", list);
        return list;
    }

    /** Waits until the device grid shows n rows. */
    static boolean rows(int n) {
        return AppDriver.waitFor(() -> {
            GridView grid = (GridView) AppDriver.view("list_device");
            return grid != null && grid.getAdapter().getCount() == n && grid.getChildCount() == n;
        }, 10000);
    }

    /** The Back key as the system delivers it (the screens of this job handle it in onKeyDown). */
    static void keyBack() {
        android.app.Activity a = AppDriver.current();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppDriver.settle();
    }

    /** The drawable resource of a row's status icon (play, offline, wrong password, doorbell). */
    static int stateIcon(android.view.View row) {
        android.graphics.drawable.Drawable bg = row.findViewById(AppDriver.id("img_device_state")).getBackground();
        return bg == null ? 0 : shadowOf(bg).getCreatedFromResId();
    }

    static List<String> titles() {
        return AppDriver.texts("title");
    }

    /** A push-server TCP packet with this command, waiting up to ms while the app runs. */
    static PushServer.Packet packet(int cmd, long ms) {
        PushServer.Packet[] found = new PushServer.Packet[1];
        AppDriver.waitFor(() -> {
            for (PushServer.Packet p : PushServer.packets()) {
                if (p.cmd == cmd) {
                    found[0] = p;
                    return true;
                }
            }
            return false;
        }, ms);
        return found[0];
    }
}
