/*
 * Checks the app's launch routing under a paused looper. WelcomeActivity opens first and, after
 * its delay, hands over to LoginActivity or DeviceListActivity according to the login flags saved
 * through SharedPrefHelper. A posted finish-all event collapses the stack back to a single login
 * screen. Time is driven with pump and waitFor, and the app is stopped after each test.
 */
package com.galranix.auvilink.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.activity.LoginActivity;
import com.galranix.auvilink.activity.RegisterActivity;
import com.galranix.auvilink.activity.WelcomeActivity;
import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.testing.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import de.greenrobot.event.EventBus;

/** The app's start: Welcome, then the screen its stored login decides, after one second. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartTest {

    @After
    public void tearDown() {
        AppDriver.stop();
    }

    private static SharedPrefHelper prefs() {
        return SharedPrefHelper.getInstance(AppDriver.app());
    }

    @Test
    public void freshStartShowsWelcomeThenLoginAfterOneSecond() {
        Activity welcome = AppDriver.start();
        assertTrue(welcome instanceof WelcomeActivity);
        // At 600 ms Welcome is still showing. waitForActivity then allows up to 5 s for Login,
        // after which Welcome is destroyed and Login is the only screen.
        AppDriver.pump(600);
        assertTrue("still Welcome before its delay", AppDriver.current() instanceof WelcomeActivity);

        assertNotNull(AppDriver.waitForActivity(LoginActivity.class, 5000));
        assertTrue(welcome.isDestroyed());
        assertEquals(1, AppDriver.screens().size());
        assertNotNull(AppDriver.view("btn_commit"));
    }

    @Test
    public void backOnWelcomeOpensNoOtherScreen() {
        AppDriver.start();
        AppDriver.pump(300);
        // Back during the delay, then 1500 ms past it, leaves no screen, so the pending hand-over
        // opens nothing once Welcome has gone.
        AppDriver.back();
        AppDriver.pump(1500);
        assertTrue(AppDriver.screens().isEmpty());
    }

    @Test
    public void rememberedLoginOpensDeviceListButForgottenPasswordOpensLogin() {
        // The flags are written before start so the launch sees them; with isLogin true the app
        // goes straight to the device list.
        prefs().setIsLogin(true);
        AppDriver.start();
        assertNotNull(AppDriver.waitForActivity(DeviceListActivity.class, 5000));
        AppDriver.stop();

        // The flags are written again after stop; isLogin with rememberPsw false sends the launch
        // to Login instead.
        prefs().setIsLogin(true);
        prefs().setRememberPsw(false);
        AppDriver.start();
        assertNotNull(AppDriver.waitForActivity(LoginActivity.class, 5000));
    }

    @Test
    public void finishAllEventClosesEveryScreenAndOpensLogin() {
        AppDriver.start();
        AppDriver.waitForActivity(LoginActivity.class, 5000);
        AppDriver.click("text_register");
        assertTrue(AppDriver.current() instanceof RegisterActivity);

        // From Register above Login, the event must leave exactly one screen, and that screen a
        // Login.
        EventBus.getDefault().post(new TestEvent("com.auvilink.finishallactivity"));
        assertTrue(AppDriver.waitFor(() -> AppDriver.screens().size() == 1
                && AppDriver.current() instanceof LoginActivity, 5000));
    }
}
