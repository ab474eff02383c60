/*
 * Robolectric tests of the password flows against CloudServer: recovering with a verification
 * code, changing the password from the account menu, and the find-password screen. sendCode types
 * a user name and asks for a code, waits until the server holds one for that name, and returns it
 * so the test can type the real code. Refusals are checked by the toast text and by the server's
 * stored password staying the same. Each test starts from a cleared server, and the driver is
 * stopped after it.
 */
package com.galranix.auvilink.account;

import static com.galranix.auvilink.testing.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.activity.FindPasswordActivity;
import com.galranix.auvilink.activity.LoginActivity;
import com.galranix.auvilink.activity.ModifyPasswordActivity;
import com.galranix.auvilink.activity.RecoverPasswordActivity;
import com.galranix.auvilink.activity.UserInfoActivity;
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

/** Passwords: recover with a code, change from the account menu, the find-password screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PasswordTest {

    @Before
    public void setUp() {
        CloudServer.ensureStarted();
        CloudServer.clear();
    }

    @After
    public void tearDown() {
        AppDriver.stop();
    }

    private static String sendCode(String userName) {
        AppDriver.type("register_username", userName);
        AppDriver.click("re_send");
        // The code request is asynchronous, so the test polls the server for up to 10 s instead of
        // reading the code right away.
        assertTrue(AppDriver.waitFor(() -> CloudServer.verificationCode(userName) != null, 10000));
        return CloudServer.verificationCode(userName);
    }

    @Test
    public void recoversThePasswordWithTheMailedCode() {
        String userId = CloudServer.addUser("ann@example.org", "secret123");
        AccountSupport.startAtLogin();
        AppDriver.click("tv_repassword");
        assertTrue(AppDriver.current() instanceof RecoverPasswordActivity);

        String code = sendCode("ann@example.org");
        AppDriver.type("register_code", code);
        AppDriver.type("register_password", "newpass456");
        AppDriver.type("register_repassword", "newpass456");
        AppDriver.click("btn_commit");

        // Success returns to login and stores the new password both on the server and in the
        // preferences, next to the user id.
        assertNotNull(AppDriver.waitForActivity(LoginActivity.class, 10000));
        assertEquals(app().getString(R.string.modify_success), AppDriver.latestToast());
        assertEquals("newpass456", CloudServer.user("ann@example.org").getString("user_pass"));
        SharedPrefHelper spfs = SharedPrefHelper.getInstance(app());
        assertEquals(userId, spfs.getUserId());
        assertEquals("newpass456", spfs.getPassword());
    }

    @Test
    public void recoverRefusesAWrongCodeAndDifferentPasswords() {
        CloudServer.addUser("13800000002", "secret123");
        AccountSupport.startAtLogin();
        AppDriver.click("tv_repassword");
        String code = sendCode("13800000002");

        // Picks a six-digit code that differs from the real one, so the first try is always wrong:
        // if the server sent "111111", "222222" is typed.
        AppDriver.type("register_code", code.equals("111111") ? "222222" : "111111");
        AppDriver.type("register_password", "newpass456");
        AppDriver.type("register_repassword", "newpass456");
        AppDriver.click("btn_commit");
        assertEquals(app().getString(R.string.error_code), AppDriver.latestToast());

        // Each attempt has exactly one fault, so each toast points to one check: first the code,
        // now the mismatched confirmation.
        AppDriver.type("register_code", code);
        AppDriver.type("register_repassword", "newpass457");
        AppDriver.click("btn_commit");
        assertEquals(app().getString(R.string.password_different), AppDriver.latestToast());

        // Gives pending work 300 ms, then checks that the screen stayed open and the server
        // password is still the old one.
        AppDriver.pump(300);
        assertTrue(AppDriver.current() instanceof RecoverPasswordActivity);
        assertEquals("secret123", CloudServer.user("13800000002").getString("user_pass"));
    }

    private static void openModifyPassword() {
        AppDriver.click("common_header_right");
        assertTrue(AppDriver.current() instanceof UserInfoActivity);
        AppDriver.click("ll_modify_psw");
        assertTrue(AppDriver.current() instanceof ModifyPasswordActivity);
    }

    @Test
    public void changesTheAccountPassword() {
        CloudServer.addUser("ann@example.org", "secret123");
        AppDriver.login("ann@example.org", "secret123");
        openModifyPassword();
        AppDriver.type("modify_old_pass", "secret123");
        AppDriver.type("modify_new_pass", "newpass456");
        AppDriver.type("modify_renew_pass", "newpass456");
        AppDriver.click("btn_commit");

        // Success goes back to the account screen, and the new password is on the server and in
        // the preferences.
        assertNotNull(AppDriver.waitForActivity(UserInfoActivity.class, 10000));
        assertEquals(app().getString(R.string.modify_success), AppDriver.latestToast());
        assertEquals("newpass456", CloudServer.user("ann@example.org").getString("user_pass"));
        assertEquals("newpass456", SharedPrefHelper.getInstance(app()).getPassword());
    }

    @Test
    public void changeRefusesAWrongOldPasswordAWeakOneAndAMismatch() {
        CloudServer.addUser("ann@example.org", "secret123");
        AppDriver.login("ann@example.org", "secret123");
        openModifyPassword();

        // Each attempt clears the previous fault and brings a new one: a wrong old password, then
        // a password without a digit, then a mismatch, then an empty confirmation.
        AppDriver.type("modify_old_pass", "secret999");
        AppDriver.type("modify_new_pass", "newpass456");
        AppDriver.type("modify_renew_pass", "newpass456");
        AppDriver.click("btn_commit");
        assertEquals(app().getString(R.string.old_password_unmatch), AppDriver.latestToast());

        AppDriver.type("modify_old_pass", "secret123");
        // "newpassword" has letters but no digit, so the digit rule refuses it even though both
        // fields agree.
        AppDriver.type("modify_new_pass", "newpassword");
        AppDriver.type("modify_renew_pass", "newpassword");
        AppDriver.click("btn_commit");
        assertEquals(app().getString(R.string.user_password_contains_number), AppDriver.latestToast());

        AppDriver.type("modify_new_pass", "newpass456");
        AppDriver.type("modify_renew_pass", "newpass457");
        AppDriver.click("btn_commit");
        assertEquals(app().getString(R.string.password_different), AppDriver.latestToast());

        // An empty confirmation gives the prompt to type the new password again, not the mismatch
        // toast.
        AppDriver.type("modify_renew_pass", "");
        AppDriver.click("btn_commit");
        assertEquals(app().getString(R.string.hint_new_psw_again), AppDriver.latestToast());

        AppDriver.pump(300);
        assertTrue(AppDriver.current() instanceof ModifyPasswordActivity);
        assertEquals("secret123", CloudServer.user("ann@example.org").getString("user_pass"));
    }

    @Test
    public void findPasswordScreenChecksTheFormAndOpensTheDeviceList() {
        // The screen is opened directly, with no account on the server and no login.
        AppDriver.launch(FindPasswordActivity.class, null);
        AppDriver.type("register_username", "13800000003");
        AppDriver.type("register_password", "newpass456");
        AppDriver.click("btn_commit");
        assertEquals(app().getString(R.string.edit_userpsw_again), AppDriver.latestToast());

        AppDriver.type("register_repassword", "newpass457");
        AppDriver.click("btn_commit");
        assertEquals(app().getString(R.string.password_different), AppDriver.latestToast());
        // 2.5 s after the mismatch toast the screen must still be open.
        AppDriver.pump(2500);
        assertTrue(AppDriver.current() instanceof FindPasswordActivity);

        AppDriver.type("register_repassword", "newpass456");
        AppDriver.click("btn_commit");
        // With matching passwords the screen opens the device list and shows the login_self toast.
        assertNotNull(AppDriver.waitForActivity(DeviceListActivity.class, 5000));
        assertEquals(app().getString(R.string.login_self), AppDriver.latestToast());
    }
}
