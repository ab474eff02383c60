/*
 * Robolectric tests that drive the app through AppDriver against CloudServer, with one account
 * added before each test and the driver stopped after it. openMenu logs in and opens the account
 * screen. From there the tests go through about, the notification settings and log out. A last
 * test covers the first-run guide. Each test checks both the screen reached and the values in
 * SharedPrefHelper. In paused looper mode, queued main-thread work waits until the test lets the
 * looper run.
 */
package com.galranix.auvilink.account;

import static com.galranix.auvilink.testing.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import com.galranix.auvilink.activity.AboutActivity;
import com.galranix.auvilink.activity.GuideActivity;
import com.galranix.auvilink.activity.LoginActivity;
import com.galranix.auvilink.activity.UseGuideActivity;
import com.galranix.auvilink.activity.UserInfoActivity;
import com.galranix.auvilink.activity.UserSettingActivity;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.testing.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import standin.CloudServer;
import standin.PushServer;

/** The account menu (about, use guide, notification settings, log out) and the first-run guide. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AccountMenuTest {

    @Before
    public void setUp() {
        CloudServer.ensureStarted();
        // The server is shared between tests; clearing it first means each test starts from just
        // the account added next.
        CloudServer.clear();
        CloudServer.addUser("ann@example.org", "secret123");
    }

    @After
    public void tearDown() {
        AppDriver.stop();
    }

    private static void openMenu() {
        AppDriver.login("ann@example.org", "secret123");
        AppDriver.click("common_header_right");
        assertTrue(AppDriver.current() instanceof UserInfoActivity);
        // For an e-mail account, the shown nickname is the login name itself.
        assertEquals("ann@example.org", ((TextView) AppDriver.view("nickname")).getText().toString());
    }

    @Test
    public void aboutShowsTheVersionAndTheUseGuide() {
        openMenu();
        AppDriver.click("ll_user_about");
        assertTrue(AppDriver.current() instanceof AboutActivity);
        assertTrue(((TextView) AppDriver.view("tv_version")).getText().toString().endsWith(" V1.0"));
        AppDriver.click("ll_use_guide");
        assertTrue(AppDriver.current() instanceof UseGuideActivity);
        WebView web = (WebView) AppDriver.view("use_guide_web");
        // The guide is an HTML page bundled in the assets and loaded by file URL; the English page
        // is expected here.
        assertEquals("file:///android_asset/faq_en.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void settingsToggleTheNotificationChoices() {
        openMenu();
        AppDriver.click("ll_setting");
        assertTrue(AppDriver.current() instanceof UserSettingActivity);
        SharedPrefHelper spfs = SharedPrefHelper.getInstance(app());
        AppDriver.click("set_notification");
        AppDriver.click("set_shock");
        // From the defaults, one click on set_notification turns accept-notify off and one click
        // on set_shock turns shock off, while the bell choice stays on.
        assertFalse(spfs.getAcceptNotify());
        assertTrue(spfs.getOpenBelly());
        assertFalse(spfs.getOpenShock());

        // the screen opens again with the stored choices
        AppDriver.back();
        AppDriver.click("ll_setting");
        // A second click turns shock back on, which shows that the reopened switch started from
        // the stored false; accept-notify stays off.
        AppDriver.click("set_shock");
        assertFalse(spfs.getAcceptNotify());
        assertTrue(spfs.getOpenShock());
    }

    @Test
    public void logOutAsksThenReturnsToLoginAndTellsThePushServer() throws Exception {
        PushServer.ensureStarted();
        PushServer.reset();
        openMenu();
        AppDriver.click("exit_login");
        AppDriver.click("tv_click_cancel");
        // Cancel in the confirm dialog keeps the user on the account screen; only commit logs out.
        assertTrue(AppDriver.current() instanceof UserInfoActivity);

        AppDriver.click("exit_login");
        AppDriver.click("tv_click_commit");
        assertNotNull(AppDriver.waitForActivity(LoginActivity.class, 5000));
        assertFalse(SharedPrefHelper.getInstance(app()).getIsLogin());
        // Waits up to 5 s for a packet of type 106 at PushServer; its id must end with the user id
        // the cloud server gave this account.
        PushServer.Packet logout = PushServer.waitForPacket(106, 5000);
        assertNotNull("logout packet reached the push server", logout);
        assertTrue(logout.id.endsWith(CloudServer.user("ann@example.org").getString("user_id")));
    }

    @Test
    public void guidePagesLeadToLoginOnFirstRun() {
        GuideActivity guide = AppDriver.launch(GuideActivity.class, null);
        ViewPager pager = (ViewPager) AppDriver.view("guide_pager");
        // Two guide pages; the test jumps to the last one without animation before clicking it.
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1, false);
        AppDriver.settle();
        pager.getChildAt(1).performClick();
        assertNotNull(AppDriver.waitForActivity(LoginActivity.class, 5000));
        assertTrue(guide.isFinishing() || guide.isDestroyed());
        // Going through the guide clears the first-login flag, so the guide is expected only on
        // the first run.
        assertFalse(SharedPrefHelper.getInstance(app()).getFirstLogin());
    }
}
