/*
 * Covers adding a camera by the AP-mode guide as a logged-in user, then setting a new device
 * password and binding the camera on CloudServer. setUp makes AP_CAM the only camera that answers,
 * puts the phone on HomeWiFi, creates USER and grants coarse location. The main test walks the
 * whole guide, switching WifiState to the camera's access point and back, and checks the camera
 * and the cloud record. openNewPassword skips the guide by connecting the camera through
 * CameraManager and opening the password screen directly; the takeover and refusal tests use it.
 * openAddAsUser and dialogSaying are package-visible statics, and WifiAddTest reuses USER.
 */
package com.galranix.auvilink.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.galranix.auvilink.activity.AddCheckTypeActivity;
import com.galranix.auvilink.activity.AddGuideActivity1;
import com.galranix.auvilink.activity.AddGuideActivity2;
import com.galranix.auvilink.activity.AddGuideActivity3;
import com.galranix.auvilink.activity.AddGuideWifiActivity2;
import com.galranix.auvilink.activity.AddSuccessActivity;
import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.activity.ModifyDevicePasswordActivity;
import com.galranix.auvilink.network.CameraManager;
import com.galranix.auvilink.testing.AppDriver;
import com.galranix.auvilink.testing.ForgivingContextImpl;
import com.galranix.auvilink.vscam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import standin.Cameras;
import standin.CloudServer;
import standin.PushServer;

/** Account: the AP-mode guide, its new device password and the binding on the cloud. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = ForgivingContextImpl.class)
public class GuideAddTest {

    /**
     * The camera the guide finds on its access point.
     */
    static final String AP_CAM = "AUVI000000000004";
    /**
     * WifiAddTest reuses this account.
     */
    static final String USER = "ann@example.org";

    @Before
    public void setUp() {
        CloudServer.ensureStarted();
        CloudServer.clear();
        Cameras.reset();
        for (Cameras.Camera c : Cameras.all()) {
            // Every other camera is silenced, so a search can only ever report AP_CAM.
            Cameras.setOnThisNetwork(c.id, c.id.equals(AP_CAM)); // on the camera's AP only it answers
        }
        CloudServer.addUser(USER, "secret123");
        // This starting network is what the guide later offers as the home Wi-Fi name.
        WifiState.join("HomeWiFi");
        // Granted through the application's shadow before any screen opens.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        AppDriver.stop();
    }

    /** From the app's start: log in, then the list's add button, camera. */
    static AddCheckTypeActivity openAddAsUser() {
        AppDriver.login(USER, "secret123");
        AppDriver.click("add_device");
        AppDriver.click("add_camera");
        AddCheckTypeActivity check = AppDriver.waitForActivity(AddCheckTypeActivity.class, 5000);
        assertNotNull("a user's add opens the choice of the way", check);
        return check;
    }

    /** The shown dialog that says text, or null. */
    static AlertDialog dialogSaying(int text) {
        String message = AppDriver.app().getString(text);
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && message.contentEquals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void apModeGuideBindsTheCameraWithItsNewPassword() {
        openAddAsUser();
        AppDriver.click("ll_add_guide");
        assertNotNull(AppDriver.waitForActivity(AddGuideActivity1.class, 5000));
        AppDriver.click("btn_commit");
        assertNotNull(AppDriver.waitForActivity(AddGuideWifiActivity2.class, 5000));
        // The AP must be joined before commit, since the next screen searches that network for the
        // camera.
        WifiState.join("AUVI_0004"); // the person joins the camera's access point
        AppDriver.click("btn_commit");
        assertNotNull(AppDriver.waitForActivity(AddGuideActivity2.class, 5000));
        TextView uid = (TextView) AppDriver.view("tv_guide_uid");
        // Waits up to 5 s for the search to fill in AP_CAM's UID.
        assertTrue("the camera on the AP is found", AppDriver.waitFor(() -> AP_CAM.equals(uid.getText().toString()), 5000));
        AppDriver.click("ll_guide_device");
        assertNotNull(AppDriver.waitForActivity(AddGuideActivity3.class, 5000));
        // Pre-filled with HomeWiFi, the network the phone was on before it joined the AP.
        assertEquals("HomeWiFi", ((TextView) AppDriver.view("edit_device_wifiname")).getText().toString());
        AppDriver.type("edit_device_wifipsw", "homepass");
        AppDriver.click("btn_commit");
        // The 1200 ms lets the add countdown start before Back is pressed.
        AppDriver.pump(1200); // the countdown's first tick
        AppDriver.back();
        AlertDialog leave = dialogSaying(R.string.tips_adding_device);
        assertNotNull("Back while adding asks first", leave);
        // The negative answer keeps the add screen open, as the next assertion checks.
        leave.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppDriver.current() instanceof AddGuideActivity3);

        // Up to 20 s for the camera to receive the home credentials.
        assertTrue("the camera takes the home Wi-Fi",
                AppDriver.waitFor(() -> "homepass".equals(Cameras.get(AP_CAM).wifiPassword), 20000));
        assertEquals("HomeWiFi", Cameras.get(AP_CAM).wifiSsid);
        // The password screen only appears once the phone is back on the camera's new network,
        // which is why the wait below allows 30 s.
        WifiState.join("HomeWiFi"); // the phone falls back to its own network
        ModifyDevicePasswordActivity modify = AppDriver.waitForActivity(ModifyDevicePasswordActivity.class, 30000);
        assertNotNull("back online on the home network, the new password is asked", modify);
        AppDriver.type("modify_new_pass", "Garden2024");
        AppDriver.type("modify_renew_pass", "Garden2024");
        AppDriver.click("btn_commit");
        assertNotNull(AppDriver.waitForActivity(AddSuccessActivity.class, 15000));

        // The camera, the cloud's device_pass and the owner_id must all agree after success.
        assertEquals("Garden2024", Cameras.get(AP_CAM).password);
        JSONObject dev = CloudServer.device(AP_CAM);
        assertNotNull("bound on the cloud", dev);
        assertEquals(CloudServer.user(USER).getString("user_id"), dev.getString("owner_id"));
        assertEquals("Garden2024", dev.getString("device_pass"));
        AppDriver.click("btn_commit");
        assertTrue(AppDriver.waitFor(() -> AppDriver.current() instanceof DeviceListActivity, 5000));
    }

    /** The new-password screen with the camera connected (as the guide leaves it). */
    private static void openNewPassword() {
        CameraManager.AddCamera(AP_CAM, "My Camera", "admin", "0", false, "");
        assertTrue(AppDriver.waitFor(() -> Cameras.get(AP_CAM).loggedIn() > 0, 10000));
        Intent i = new Intent();
        i.putExtra("deviceId", AP_CAM);
        i.putExtra("deviceName", "My Camera");
        AppDriver.launch(ModifyDevicePasswordActivity.class, i);
    }

    @Test
    public void weakOrDifferingNewPasswordIsRefused() {
        openAddAsUser();
        openNewPassword();
        // Six characters of letters and digits are still refused by the length limit.
        AppDriver.type("modify_new_pass", "abc123");
        AppDriver.type("modify_renew_pass", "abc123");
        AppDriver.click("btn_commit");
        assertEquals(AppDriver.app().getString(R.string.user_password_limit), AppDriver.latestToast());
        AppDriver.type("modify_new_pass", "Garden2024");
        AppDriver.type("modify_renew_pass", "Garden2025");
        AppDriver.click("btn_commit");
        assertEquals(AppDriver.app().getString(R.string.password_different), AppDriver.latestToast());
        // After both refusals the camera must keep "admin"; the pump lets any stray send run
        // first.
        AppDriver.pump(1000);
        assertEquals("admin", Cameras.get(AP_CAM).password);
    }

    @Test
    public void deviceOfAnotherAccountIsTakenOverOnlyAfterAsking() throws Exception {
        CloudServer.addUser("bob@example.org", "secret123");
        // Bob owns the camera before USER tries to add it.
        CloudServer.bindDevice("bob@example.org", AP_CAM, "Bob's", "123456", "0");
        String bob = CloudServer.user("bob@example.org").getString("user_id");
        PushServer.ensureStarted();
        // Resetting the push server means only packets from this test are counted.
        PushServer.reset();
        openAddAsUser();
        openNewPassword();
        AppDriver.type("modify_new_pass", "Garden2024");
        AppDriver.type("modify_renew_pass", "Garden2024");
        AppDriver.click("btn_commit");
        assertTrue("it asks before taking the device",
                AppDriver.waitFor(() -> dialogSaying(R.string.tips_add_device_confirm) != null, 15000));
        // While the confirm dialog is open, the cloud still lists Bob as owner.
        assertEquals(bob, CloudServer.device(AP_CAM).getString("owner_id"));
        dialogSaying(R.string.tips_add_device_confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(AppDriver.waitForActivity(AddSuccessActivity.class, 10000));
        assertEquals(CloudServer.user(USER).getString("user_id"), CloudServer.device(AP_CAM).getString("owner_id"));
        assertNotNull("the old owner's phones are told (105)", PushServer.waitForPacket(105, 5000));
        assertNotNull("the device's push binding is dropped (107)", PushServer.waitForPacket(107, 5000));
    }

    @Test
    public void guideChecksTheAccessPointAndTheWifiForm() {
        // Launched without extras to test only its network check.
        AppDriver.launch(AddGuideWifiActivity2.class, null);
        AppDriver.click("btn_commit"); // still on HomeWiFi
        assertEquals(AppDriver.app().getString(R.string.tip_connect_wifi), AppDriver.latestToast());
        // The lower-case "yj_cam" keeps the screen in place, while "YJ_cam" below moves on, so the
        // name check is case-sensitive for this name.
        WifiState.join("yj_cam");
        AppDriver.click("btn_commit");
        assertTrue(AppDriver.current() instanceof AddGuideWifiActivity2);
        WifiState.join("YJ_cam");
        AppDriver.click("btn_commit");
        assertNotNull(AppDriver.waitForActivity(AddGuideActivity2.class, 5000));

        // Opens the Wi-Fi form directly with the extras the guide would pass.
        Intent i = new Intent();
        i.putExtra("deviceUid", AP_CAM);
        i.putExtra("mLastSsid", "HomeWiFi");
        AppDriver.launch(AddGuideActivity3.class, i);
        // The checks run in this order: device name, then Wi-Fi name, then Wi-Fi password, each
        // with its own toast.
        AppDriver.type("edit_device_name", "");
        AppDriver.click("btn_commit");
        assertEquals(AppDriver.app().getString(R.string.hint_enter_device_name), AppDriver.latestToast());
        AppDriver.type("edit_device_name", "Hall");
        AppDriver.type("edit_device_wifiname", "");
        AppDriver.click("btn_commit");
        assertEquals(AppDriver.app().getString(R.string.enter_wifi_name), AppDriver.latestToast());
        AppDriver.type("edit_device_wifiname", "HomeWiFi");
        AppDriver.click("btn_commit");
        assertEquals(AppDriver.app().getString(R.string.enter_wifi_psw), AppDriver.latestToast());
        // An enabled button and no device on the cloud show that a refused form sends nothing.
        assertTrue("nothing is sent to the camera", AppDriver.view("btn_commit").isEnabled());
        assertNull(CloudServer.device(AP_CAM));
    }
}
