/*
 * Drives registration through the real screens in Robolectric with a paused looper and checks the
 * outcome both on CloudServer and in the app's SharedPrefHelper. Each test starts at the login
 * screen through openRegister. The phone tests first call requestCode, which waits until the app
 * records the phone number and only then reads the code the server holds. The refusal test reuses
 * one screen and changes its input step by step, so each commit produces a single expected toast.
 * setUp clears the server before every test and tearDown stops the app, so no user carries over
 * from one test to the next.
 */
package com.galranix.auvilink.account;

import static com.galranix.auvilink.testing.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.galranix.auvilink.activity.AgreementActivity;
import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.activity.LoginActivity;
import com.galranix.auvilink.activity.RegisterActivity;
import com.galranix.auvilink.activity.RegisterEmailActivity;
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

/** Register: by phone with the app's code, by e-mail, the agreement, and the refusals. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RegisterTest {

    /**
     * The username for the phone tests and the key for CloudServer.user and verificationCode
     * lookups.
     */
    private static final String PHONE = "13800000001";

    @Before
    public void setUp() {
        CloudServer.ensureStarted();
        // Clearing here lets the refusal test assert that PHONE has no user, even when the phone
        // registration test ran earlier.
        CloudServer.clear();
    }

    @After
    public void tearDown() {
        AppDriver.stop();
    }

    private static void openRegister() {
        AccountSupport.startAtLogin();
        AppDriver.click("text_register");
        // Fails at once if the register link did not open the register screen, instead of failing
        // later on a missing view.
        assertTrue(AppDriver.current() instanceof RegisterActivity);
    }

    /** Asks for a code for PHONE and returns the one the server was asked to deliver. */
    private static String requestCode() {
        AppDriver.type("register_username", PHONE);
        AppDriver.click("re_send");
        // The phone number appearing in shared prefs is the sign that the code request went
        // through; reading the server's code any earlier could find none.
        assertTrue(AppDriver.waitFor(() -> PHONE.equals(SharedPrefHelper.getInstance(app()).getCodePhoneNumber()), 10000));
        String code = CloudServer.verificationCode(PHONE);
        // The refusal test relies on this six-character length when it builds a code that is
        // guaranteed to be wrong.
        assertEquals(6, code.length());
        return code;
    }

    /**
     * Every call sets all three fields, so each refusal step below gives its complete input.
     */
    private static void fill(String password, String again, String code) {
        AppDriver.type("register_password", password);
        AppDriver.type("register_repassword", again);
        AppDriver.type("register_code", code);
    }

    @Test
    public void registersByPhoneWithTheCodeAndLogsIn() {
        openRegister();
        String code = requestCode();
        fill("secret123", "secret123", code);
        // Without this tick, commit is refused with the check_arguement toast, as the last step of
        // the refusal test shows.
        AppDriver.click("arguement_checkbox");
        AppDriver.click("btn_commit");

        // Reaching the device list within 10 s is the sign of success; the server and prefs checks
        // follow.
        assertNotNull(AppDriver.waitForActivity(DeviceListActivity.class, 10000));
        assertEquals("secret123", CloudServer.user(PHONE).getString("user_pass"));
        assertEquals("phone_no", CloudServer.user(PHONE).getString("user_type"));
        SharedPrefHelper spfs = SharedPrefHelper.getInstance(app());
        assertTrue(spfs.getIsLogin());
        // The locally stored id must match the id the server assigned.
        assertEquals(CloudServer.user(PHONE).getString("user_id"), spfs.getUserId());
    }

    @Test
    public void registersByEmail() {
        openRegister();
        // The e-mail path asks for no code, only the address and the password twice.
        AppDriver.click("tv_register_email");
        assertTrue(AppDriver.current() instanceof RegisterEmailActivity);
        AppDriver.type("register_username", "bob@example.org");
        AppDriver.type("register_password", "secret123");
        AppDriver.type("register_repassword", "secret123");
        AppDriver.click("arguement_checkbox");
        AppDriver.click("btn_commit");

        assertNotNull(AppDriver.waitForActivity(DeviceListActivity.class, 10000));
        assertEquals("email", CloudServer.user("bob@example.org").getString("user_type"));
        assertEquals("bob@example.org", SharedPrefHelper.getInstance(app()).getUserName());
    }

    @Test
    public void showsTheAgreement() {
        openRegister();
        AppDriver.click("ll_arguement");
        assertTrue(AppDriver.current() instanceof AgreementActivity);
        WebView web = (WebView) AppDriver.view("user_arguement");
        // The shadow records the asset URL the WebView was asked to load, so no page is actually
        // rendered.
        assertEquals("file:///android_asset/GALRANIX_arguement_en.html", shadowOf(web).getLastLoadedUrl());
        AppDriver.click("common_header_left");
        assertTrue(AppDriver.current() instanceof RegisterActivity);
    }

    @Test
    public void refusesWeakOrDifferentPasswordsAWrongCodeAndNoAgreement() {
        openRegister();
        String code = requestCode();
        // Chooses a code that can never equal the real one: if the real code is "111111" it uses
        // "222222"; for any other code, such as "482913", it uses "111111".
        String wrong = code.equals("111111") ? "222222" : "111111";

        // Each step fixes the previous fault and adds a new one, so exactly one check fails each
        // time: "sec12" has only five characters.
        fill("sec12", "sec12", code);
        AppDriver.click("btn_commit");
        assertEquals(app().getString(R.string.user_password_limit), AppDriver.latestToast());

        // Long enough but has no digit.
        fill("secretsecret", "secretsecret", code);
        AppDriver.click("btn_commit");
        assertEquals(app().getString(R.string.user_password_contains_number), AppDriver.latestToast());

        // Passes the length check but has no letter.
        fill("12345678", "12345678", code);
        AppDriver.click("btn_commit");
        assertEquals(app().getString(R.string.user_password_contains_letter), AppDriver.latestToast());

        fill("secret123", "secret124", code);
        AppDriver.click("btn_commit");
        assertEquals(app().getString(R.string.password_different), AppDriver.latestToast());

        // All fields are valid except the code.
        fill("secret123", "secret123", wrong);
        AppDriver.click("btn_commit");
        assertEquals(app().getString(R.string.error_code), AppDriver.latestToast());

        fill("secret123", "secret123", code);
        AppDriver.click("btn_commit");
        // Everything is valid, but the agreement box was never ticked.
        assertEquals(app().getString(R.string.check_arguement), AppDriver.latestToast());

        // Runs pending work for 300 ms before checking that no screen moved on and no user was
        // created.
        AppDriver.pump(300);
        assertTrue(AppDriver.current() instanceof RegisterActivity);
        assertNull("nothing was registered", CloudServer.user(PHONE));
    }
}
