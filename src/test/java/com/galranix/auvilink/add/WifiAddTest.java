/*
 * Covers three ways of giving a reset camera the home Wi-Fi: sound wave, SmartConfig and joining
 * the camera's access point from a list. Most screens are launched directly with the extras they
 * need, and WifiState sets the phone's network. noCameraOnThisNetwork hides every camera, so a
 * camera can only be found after it picks up the Wi-Fi. Results are read from Cameras, such as the
 * stored Wi-Fi password and the AP mode, and from CloudServer for the binding.
 */
package com.galranix.auvilink.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiConfiguration;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.galranix.auvilink.activity.AddByVoiceActivity1;
import com.galranix.auvilink.activity.AddByVoiceActivity2;
import com.galranix.auvilink.activity.AddCheckTypeActivity;
import com.galranix.auvilink.activity.AddConfigActivity;
import com.galranix.auvilink.activity.AddGuideActivity2;
import com.galranix.auvilink.activity.AddGuideWifiActivity;
import com.galranix.auvilink.activity.AddSuccessActivity;
import com.galranix.auvilink.testing.AppDriver;
import com.galranix.auvilink.vscam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import standin.Cameras;
import standin.CloudServer;
import standin.SmartConfigDevice;

/** Sound wave, SmartConfig and the AP list that joins the camera's Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WifiAddTest {

    /**
     * The same camera as in GuideAddTest; it is the one that hears the sound or the SmartConfig
     * broadcast.
     */
    static final String AP_CAM = "AUVI000000000004";
    static final String USER = GuideAddTest.USER;

    @Before
    public void setUp() {
        CloudServer.ensureStarted();
        CloudServer.clear();
        Cameras.reset();
    }

    @After
    public void tearDown() {
        AppDriver.stop();
    }

    /** No camera is on this network; the reset one (AP_CAM) is in AP mode. */
    private static void noCameraOnThisNetwork() {
        // Every camera, including AP_CAM, is silenced, so a camera found later must have come
        // through the sound or config path.
        for (Cameras.Camera c : Cameras.all()) {
            Cameras.setOnThisNetwork(c.id, false);
        }
    }

    @Test
    public void soundWaveNeedsWifiThenBindsTheResetCameraThatHearsIt() {
        noCameraOnThisNetwork();
        // With Wi-Fi off, the first commit shows a dialog instead of moving on.
        WifiState.off();
        AppDriver.launch(AddCheckTypeActivity.class, null);
        AppDriver.click("ll_add_voice");
        assertNotNull(AppDriver.waitForActivity(AddByVoiceActivity1.class, 5000));
        AppDriver.click("btn_commit");
        assertEquals(AppDriver.app().getString(R.string.has_not_open_wifi),
                ((TextView) AppDriver.view("tv_content")).getText().toString());
        AppDriver.click("tv_commit");
        // The dialog's button launches the system Wi-Fi settings, which AppDriver records as an
        // external start.
        assertTrue(AppDriver.externalStarts().toString().contains(Settings.ACTION_WIFI_SETTINGS));

        WifiState.join("HomeWiFi");
        AppDriver.click("btn_commit");
        assertNotNull(AppDriver.waitForActivity(AddByVoiceActivity2.class, 5000));
        assertEquals("HomeWiFi", ((TextView) AppDriver.view("tv_voice_ssid")).getText().toString());
        AppDriver.click("btn_commit");
        // The SSID is filled in, but an empty password is refused.
        assertEquals(AppDriver.app().getString(R.string.enter_wifi_psw), AppDriver.latestToast());

        AppDriver.type("edit_voice_psw", "homepass");
        AppDriver.click("btn_commit");
        assertNotNull("after the sound, the camera is searched for",
                AppDriver.waitForActivity(AddGuideActivity2.class, 10000));
        TextView uid = (TextView) AppDriver.view("tv_guide_uid");
        assertTrue("the reset camera heard the Wi-Fi and is found",
                AppDriver.waitFor(() -> uid.getText().toString().equals(AP_CAM), 5000));
        // The camera keeps the password it heard.
        assertEquals("homepass", Cameras.get(AP_CAM).wifiPassword);
    }

    @Test
    public void soundWaveWithNoCameraResetFindsNone() {
        // With AP_CAM out of AP mode, no camera can hear the sound, so after 3 s the found-device
        // row stays hidden.
        Cameras.setApMode(AP_CAM, false);
        noCameraOnThisNetwork();
        WifiState.join("HomeWiFi");
        AppDriver.launch(AddByVoiceActivity2.class, null);
        AppDriver.type("edit_voice_psw", "homepass");
        AppDriver.click("btn_commit");
        assertNotNull(AppDriver.waitForActivity(AddGuideActivity2.class, 10000));
        AppDriver.pump(3000);
        assertFalse(AppDriver.view("ll_guide_device").isShown());
    }

    @Test
    public void smartConfigBindsTheCameraThatAnswers() {
        CloudServer.addUser(USER, "secret123");
        WifiState.join("HomeWiFi");
        AppDriver.login(GuideAddTest.USER, "secret123");

        // The device starts listening, for up to 30 s, before the screen broadcasts.
        assertTrue(SmartConfigDevice.listen(30000));
        AppDriver.launch(AddConfigActivity.class, new android.content.Intent().putExtra("mLastSsid", "HomeWiFi"));
        AppDriver.type("edit_device_wifipsw", "homepass");
        AppDriver.click("btn_commit");
        assertNotNull("the announced camera is added", AppDriver.waitForActivity(AddSuccessActivity.class, 20000));
        assertEquals("homepass", Cameras.get(AP_CAM).wifiPassword);
        // Once configured, the camera has left AP mode.
        assertFalse(Cameras.get(AP_CAM).apMode);
        assertEquals(CloudServer.user(USER).getString("user_id"), CloudServer.device(AP_CAM).getString("owner_id"));
    }

    @Test
    public void apListShowsOnlyTheCamerasAndJoinsTheTappedOne() {
        WifiState.join("HomeWiFi");
        // Of the four scanned networks, only two become rows, and the first row is AUVI_0004, as
        // the joined configuration below shows.
        WifiState.scan("HomeWiFi", "AUVI_0004", "auvi", "auVi_7");
        AppDriver.launch(AddGuideWifiActivity.class, null);
        ListView list = (ListView) AppDriver.view("wifi_list");
        assertEquals(2, list.getAdapter().getCount());
        AppDriver.pick("wifi_list", 0);
        assertNotNull(AppDriver.waitForActivity(AddGuideActivity2.class, 5000));
        // The last network the app enabled leads to the configuration it saved; the SSID and key
        // are held in quotes.
        int netId = shadowOf(WifiState.wifi()).getLastEnabledNetwork().first;
        WifiConfiguration joined = shadowOf(WifiState.wifi()).getWifiConfiguration(netId);
        assertEquals("\"AUVI_0004\"", joined.SSID);
        assertEquals("\"12345678\"", joined.preSharedKey);
    }
}
