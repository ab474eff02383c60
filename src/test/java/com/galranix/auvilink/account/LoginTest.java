/*
 * Robolectric tests of the login screen against CloudServer, which is cleared before each test,
 * and each test adds its own account. They cover login by phone number with a picked country code,
 * login by e-mail with the password remembered, refusals shown as toasts, and being sent back to
 * login once the account logs in on another phone. The tests check the values saved in
 * SharedPrefHelper as well as the screens.
 */
package com.galranix.auvilink.account;

import static com.galranix.auvilink.testing.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import com.galranix.auvilink.activity.CountryCodeActivity;
import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.activity.LoginActivity;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.testing.AppDriver;
import com.galranix.auvilink.vscam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import standin.CloudServer;

/** Log in: by phone with a country code, by e-mail with remembered password, and the refusals. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LoginTest {

    @Before
    public void setUp() {
        CloudServer.ensureStarted();
        CloudServer.clear();
    }

    @After
    public void tearDown() {
        AppDriver.stop();
    }

    @Test
    public void logsInByPhoneWithThePickedCountryCode() {
        // The account is stored with the code in front; the test types only "79460001", so the
        // login matches only if the picked "+44" is joined to it.
        String userId = CloudServer.addUser("+4479460001", "secret123");
        AccountSupport.startAtLogin();
        AppDriver.type("login_username", "79460001");
        AppDriver.click("ll_country");
        assertTrue(AppDriver.current() instanceof CountryCodeActivity);
        String[] countries = app().getResources().getStringArray(R.array.country_codes);
        // The row is found by its label in the country_codes array, so the test does not depend on
        // the order of that list.
        int uk = java.util.Arrays.asList(countries).indexOf("United Kingdom +44");
        AppDriver.pick("lv_country_code", uk);
        assertTrue(AppDriver.current() instanceof LoginActivity);
        assertEquals("+44", ((TextView) AppDriver.view("tv_country_code")).getText().toString());

        AppDriver.type("login_password", "secret123");
        AppDriver.click("btn_commit");

        // Up to 10 s for the login reply to open the device list.
        assertNotNull(AppDriver.waitForActivity(DeviceListActivity.class, 10000));
        SharedPrefHelper spfs = SharedPrefHelper.getInstance(app());
        assertTrue(spfs.getIsLogin());
        assertEquals(userId, spfs.getUserId());
        assertEquals("+44", spfs.getCountryCode());
        // The saved token must be the one the server issued for this account.
        assertEquals(CloudServer.user("+4479460001").getString("token"), spfs.getLoginToken());
        // The push address comes from the login and must be the loopback address.
        assertEquals("127.0.0.1", spfs.getPushIp());
    }

    @Test
    public void logsInByEmailAndRemembersThePassword() {
        CloudServer.addUser("ann@example.org", "secret123");
        AccountSupport.startAtLogin();
        AppDriver.type("login_username", "ann@example.org");
        AppDriver.type("login_password", "secret123");
        // The box starts ticked, so the password is kept without any extra step.
        assertTrue("remembering is on unless unticked", ((CheckBox) AppDriver.view("remember_checkbox")).isChecked());
        AppDriver.click("btn_commit");
        assertNotNull(AppDriver.waitForActivity(DeviceListActivity.class, 10000));

        // the next time the login screen opens, both fields are filled in
        AppDriver.launch(LoginActivity.class, null);
        // A fresh login screen fills both fields from what the last login stored.
        assertEquals("ann@example.org", ((TextView) AppDriver.view("login_username")).getText().toString());
        assertEquals("secret123", ((TextView) AppDriver.view("login_password")).getText().toString());
        assertTrue(((CheckBox) AppDriver.view("remember_checkbox")).isChecked());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefused() {
        CloudServer.addUser("ann@example.org", "secret123");
        LoginActivity login = AccountSupport.startAtLogin();

        // An empty user name is refused first, then an empty password, each with its own toast.
        AppDriver.click("btn_commit");
        assertEquals(app().getString(R.string.warn_empty_username), AppDriver.latestToast());
        AppDriver.type("login_username", "ann@example.org");
        AppDriver.click("btn_commit");
        assertEquals(app().getString(R.string.input_userpsw), AppDriver.latestToast());

        AppDriver.type("login_password", "secret999");
        AppDriver.click("btn_commit");
        // The wrong-password text comes from the server reply, so the test polls for the toast
        // instead of reading it at once.
        assertTrue(AppDriver.waitFor(() -> "wrong password".equals(AppDriver.latestToast()), 10000));
        // Same instance: a refused login neither opens nor recreates a screen.
        assertSame(login, AppDriver.current());
        assertTrue(!SharedPrefHelper.getInstance(app()).getIsLogin());
    }

    @Test
    public void loginOnAnotherPhoneSendsThisOneBackToLogin() {
        CloudServer.addUser("ann@example.org", "secret123");
        AppDriver.login("ann@example.org", "secret123");
        CloudServer.loginElsewhere("ann@example.org");

        // the device list reloads when it comes back to the front; the server answers 1100
        AppDriver.click("common_header_right");
        // Opening the account screen and going back brings the device list to the front again,
        // which triggers the reload.
        AppDriver.back();
        assertNotNull(AppDriver.waitForActivity(LoginActivity.class, 10000));
        // After the return to login only one screen is left.
        assertEquals("every other screen was closed", 1, AppDriver.screens().size());
    }
}
