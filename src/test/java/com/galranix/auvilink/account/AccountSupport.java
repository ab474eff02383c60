package com.galranix.auvilink.account;

import static com.galranix.auvilink.testing.AppDriver.app;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.activity.LoginActivity;
import com.galranix.auvilink.testing.AppDriver;

import java.util.Collections;

/** Shared steps of the account tests. */
final class AccountSupport {

    private AccountSupport() {
    }

    /** Says which activity is in front (what ActivityUtil.isActivityForeground asks). */
    static void front(Class<?> activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), activity.getName());
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /** Starts the app and waits for the login screen. */
    static LoginActivity startAtLogin() {
        AppDriver.start();
        LoginActivity login = AppDriver.waitForActivity(LoginActivity.class, 5000);
        assertNotNull("the app opens the login screen", login);
        front(LoginActivity.class);
        return login;
    }

    /** Starts the app and logs in through the login screen; returns on the device list. */
    static DeviceListActivity loginThroughScreen(String userName, String password) {
        startAtLogin();
        AppDriver.type("login_username", userName);
        AppDriver.type("login_password", password);
        AppDriver.click("btn_commit");
        DeviceListActivity list = AppDriver.waitForActivity(DeviceListActivity.class, 10000);
        assertNotNull("logged in", list);
        front(DeviceListActivity.class);
        return list;
    }
}
