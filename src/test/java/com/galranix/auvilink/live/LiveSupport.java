package com.galranix.auvilink.live;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.activity.LoginActivity;
import com.galranix.auvilink.bean.DeviceInfo;
import com.galranix.auvilink.testing.AppDriver;

import java.util.Collections;

import standin.Cameras;
import standin.CloudServer;

/** What the player tests share: an account with a camera, a doorbell and a fisheye camera; opening a player. */
final class LiveSupport {

    static final String USER = "live@example.org";
    static final String PASS = "secret123";
    static final String CAM = "AUVI000000000001";
    static final String BELL = "AUVI000000000002";
    static final String FISHEYE = "AUVI000000000003";

    private LiveSupport() {
    }

    static void freshAccount() {
        AppDriver.startStandIns();
        CloudServer.clear();
        Cameras.reset();
        CloudServer.addUser(USER, PASS);
        CloudServer.bindDevice(USER, CAM, "Garden", "123456", "0");
        CloudServer.bindDevice(USER, BELL, "Front door", "123456", "1");
        CloudServer.bindDevice(USER, FISHEYE, "Hall", "123456", "0");
    }

    /** Starts the app, logs in, waits for the device online in the list and taps it. */
    static <T extends Activity> T openPlayer(String id, Class<T> player) {
        AppDriver.start();
        if (AppDriver.waitForActivity(LoginActivity.class, 5000) == null) {
            throw new AssertionError("no login screen:\n" + AppDriver.screen());
        }
        AppDriver.type("login_username", USER);
        AppDriver.type("login_password", PASS);
        front(LoginActivity.class);
        AppDriver.click("btn_commit");
        if (AppDriver.waitForActivity(DeviceListActivity.class, 15000) == null) {
            throw new AssertionError("no device list:\n" + AppDriver.screen());
        }
        T screen = null;
        long end = System.currentTimeMillis() + 20000;
        while (screen == null && System.currentTimeMillis() < end) {
            View row = row(id);
            if (row != null && AppDriver.current() instanceof DeviceListActivity) {
                DeviceInfo info = (DeviceInfo) row.getTag();
                if (info.status == 1 || "1".equals(info.deviceType)) {
                    row.performClick();
                }
            }
            AppDriver.pump(300);
            front(AppDriver.current().getClass());
            if (player.isInstance(AppDriver.current())) {
                screen = player.cast(AppDriver.current());
            }
        }
        if (screen == null) {
            throw new AssertionError("no " + player.getSimpleName() + ":\n" + AppDriver.screen());
        }
        return screen;
    }

    /** Says which screen is in front (what ActivityUtil.isActivityForeground asks the system). */
    static void front(Class<?> activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(AppDriver.app(), activity.getName());
        ActivityManager am = (ActivityManager) AppDriver.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /** The clickable part of the device's cell in the list, or null. */
    private static View row(String id) {
        View grid = AppDriver.view("list_device");
        if (!(grid instanceof GridView)) {
            return null;
        }
        int cell = AppDriver.id("ll_device_state");
        ViewGroup g = (ViewGroup) grid;
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i).findViewById(cell);
            if (v != null && v.getTag() instanceof DeviceInfo && id.equals(((DeviceInfo) v.getTag()).strUUID)) {
                return v;
            }
        }
        return null;
    }
}
