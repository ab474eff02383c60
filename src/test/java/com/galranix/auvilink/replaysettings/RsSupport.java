/*
 * Fixtures shared by the playback and settings tests: freshAccount resets CloudServer and Cameras
 * and binds three devices to one account; fromMenu goes from the device list to a device's screen;
 * text and field read what a screen shows or keeps in private fields. Tests call freshAccount in
 * setUp and log in with USER and PASS before fromMenu.
 */
package com.galranix.auvilink.replaysettings;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.bean.DeviceInfo;
import com.galranix.auvilink.testing.AppDriver;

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
        AppDriver.startStandIns();
        CloudServer.clear();
        Cameras.reset();
        CloudServer.addUser(USER, PASS);
        CloudServer.bindDevice(USER, CAM, "Garden", "123456", "0");
        // Only the doorbell is bound with type "1", which lets fromMenu open it without waiting
        // for it to come online.
        CloudServer.bindDevice(USER, BELL, "Front door", "123456", "1");
        CloudServer.bindDevice(USER, FISHEYE, "Hall", "123456", "0");
    }

    /**
     * On the device list: once the device is online (doorbells at once), opens its menu ("more")
     * and taps the menu entry (event_history / event_setting); returns the screen that opens.
     */
    static <T extends Activity> T fromMenu(String id, String entry, Class<T> screen) {
        // Polls every 300 ms for up to 20 s: a row may be missing or offline at first, and taps
        // repeat until the wanted screen is current.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            View cell = AppDriver.deviceRow(id);
            if (cell != null && AppDriver.current() instanceof DeviceListActivity) {
                DeviceInfo info = (DeviceInfo) cell.findViewById(AppDriver.id("ll_device_state")).getTag();
                // Status 1 marks an online device; a doorbell (type "1") is tapped whatever its
                // status.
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

    static String text(String idName) {
        View v = AppDriver.view(idName);
        // Null when no view has that id; otherwise the view is read as a TextView.
        return v == null ? null : ((TextView) v).getText().toString();
    }

    static Object field(Object o, String name) {
        try {
            Class<?> c = o.getClass();
            // Climbs from the runtime class until one declares the name. If none does, the climb
            // stops at Object, where getDeclaredField throws and the error is rethrown as an
            // AssertionError.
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
