package com.galranix.auvilink.replaysettings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.activity.LoginActivity;
import com.galranix.auvilink.bean.DeviceInfo;
import com.galranix.auvilink.testing.AppDriver;

import java.util.Collections;

import de.greenrobot.event.EventBus;

import standin.Cameras;
import standin.CloudServer;

/** What the playback and settings tests share: an account with a camera and a doorbell; the device menu. */
final class RsSupport {

    static final String USER = "rs@example.org";
    static final String PASS = "secret123";
    static final String CAM = "AUVI000000000001";
    static final String BELL = "AUVI000000000002";
    static final String FISHEYE = "AUVI000000000003";

    private RsSupport() {
    }

    static void freshAccount() {
        mainThreadEventsFlow();
        AppDriver.startStandIns();
        CloudServer.clear();
        Cameras.reset();
        CloudServer.addUser(USER, PASS);
        CloudServer.bindDevice(USER, CAM, "Garden", "123456", "0");
        CloudServer.bindDevice(USER, BELL, "Front door", "123456", "1");
        CloudServer.bindDevice(USER, FISHEYE, "Hall", "123456", "0");
    }

    /**
     * EventBus keeps one main-thread poster for the whole JVM. When a test ends while it has a
     * message queued, Robolectric drops the message but the poster still believes one is on its
     * way, and from then on no onEventMainThread is ever called. This clears that belief.
     */
    static void mainThreadEventsFlow() {
        try {
            Object poster = field(EventBus.getDefault(), "mainThreadPoster");
            java.lang.reflect.Field active = poster.getClass().getDeclaredField("handlerActive");
            active.setAccessible(true);
            active.set(poster, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app and logs in; returns the device list. */
    static DeviceListActivity login() {
        AppDriver.start();
        if (AppDriver.waitForActivity(LoginActivity.class, 5000) == null) {
            throw new AssertionError("no login screen:\n" + AppDriver.screen());
        }
        AppDriver.type("login_username", USER);
        AppDriver.type("login_password", PASS);
        front(LoginActivity.class);
        AppDriver.click("btn_commit");
        DeviceListActivity list = AppDriver.waitForActivity(DeviceListActivity.class, 15000);
        if (list == null) {
            throw new AssertionError("no device list:\n" + AppDriver.screen());
        }
        return list;
    }

    /** Says which screen is in front (what ActivityUtil.isActivityForeground asks the system). */
    static void front(Class<?> activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(AppDriver.app(), activity.getName());
        ActivityManager am = (ActivityManager) AppDriver.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /**
     * On the device list: once the device is online (doorbells at once), opens its menu ("more")
     * and taps the menu entry (event_history / event_setting); returns the screen that opens.
     */
    static <T extends Activity> T fromMenu(String id, String entry, Class<T> screen) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            View cell = cell(id);
            if (cell != null && AppDriver.current() instanceof DeviceListActivity) {
                DeviceInfo info = (DeviceInfo) cell.findViewById(AppDriver.id("ll_device_state")).getTag();
                if (info.status == 1 || "1".equals(info.deviceType)) {
                    cell.findViewById(AppDriver.id("more")).performClick();
                    AppDriver.settle();
                    AppDriver.click(entry);
                }
            }
            AppDriver.pump(300);
            if (screen.isInstance(AppDriver.current())) {
                return screen.cast(AppDriver.current());
            }
        }
        throw new AssertionError("no " + screen.getSimpleName() + ":\n" + AppDriver.screen());
    }

    /** The device's cell in the list, or null. */
    static View cell(String id) {
        View grid = AppDriver.view("list_device");
        if (!(grid instanceof GridView)) {
            return null;
        }
        int state = AppDriver.id("ll_device_state");
        ViewGroup g = (ViewGroup) grid;
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i).findViewById(state);
            if (v != null && v.getTag() instanceof DeviceInfo && id.equals(((DeviceInfo) v.getTag()).strUUID)) {
                return g.getChildAt(i);
            }
        }
        return null;
    }

    static String text(String idName) {
        View v = AppDriver.view(idName);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    static Object field(Object o, String name) {
        try {
            Class<?> c = o.getClass();
            while (c.getSuperclass() != null && !hasField(c, name)) {
                c = c.getSuperclass();
            }
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean hasField(Class<?> c, String name) {
        for (java.lang.reflect.Field f : c.getDeclaredFields()) {
            if (f.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
