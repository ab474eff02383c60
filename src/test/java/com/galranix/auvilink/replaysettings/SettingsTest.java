/*
 * Drives the device settings screen against CloudServer and the Cameras devices. Most tests open
 * the settings entry of a device's menu through RsSupport.fromMenu, act on a row's dialog, then
 * check the screen's text and the camera fields the app's requests change; one test enters as a
 * visitor, launches the screen directly and checks the local database. The looper is paused and
 * the app only runs while AppDriver waits, so shows, endsWith and toast poll for up to 10 s; shows
 * and endsWith fail with the screen dumped.
 */
package com.galranix.auvilink.replaysettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.View;
import android.widget.SeekBar;

import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.activity.EventSettingActivity;
import com.galranix.auvilink.activity.LoginActivity;
import com.galranix.auvilink.add.WifiState;
import com.galranix.auvilink.bean.DeviceInfo;
import com.galranix.auvilink.network.CameraItem;
import com.galranix.auvilink.network.CameraManager;
import com.galranix.auvilink.network.DBCenter;
import com.galranix.auvilink.testing.AppDriver;
import com.galranix.auvilink.vscam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.TimeZone;

import standin.Cameras;
import standin.CloudServer;

/** The device settings screen (EventSettingActivity), from the device menu's settings. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsTest {

    /**
     * The CAM device, fetched after the reset in setUp; tests set its fields to shape what the app
     * reads, then check the fields the app writes.
     */
    private Cameras.Camera cam;

    @Before
    public void setUp() {
        RsSupport.freshAccount();
        cam = Cameras.get(RsSupport.CAM);
    }

    @After
    public void tearDown() {
        AppDriver.stop();
    }

    private static EventSettingActivity openSettings(String id) {
        AppDriver.login(RsSupport.USER, RsSupport.PASS);
        return RsSupport.fromMenu(id, "event_setting", EventSettingActivity.class);
    }

    private static String s(int res) {
        return AppDriver.app().getString(res);
    }

    private static boolean shows(String idName, String text) {
        boolean ok = AppDriver.waitFor(() -> text.equals(RsSupport.text(idName)), 10000);
        if (!ok) {
            // Throws with the text shown and a screen dump instead of returning false, so true is
            // the only result returned.
            throw new AssertionError(idName + " shows \"" + RsSupport.text(idName) + "\", not \"" + text + "\"\n" + AppDriver.screen());
        }
        return true;
    }

    private static boolean endsWith(String idName, String text) {
        // Like shows, but only the end of the text must match.
        boolean ok = AppDriver.waitFor(() -> RsSupport.text(idName).endsWith(text), 10000);
        if (!ok) {
            throw new AssertionError(idName + " shows \"" + RsSupport.text(idName) + "\", not ...\"" + text + "\"\n" + AppDriver.screen());
        }
        return true;
    }

    private static boolean toast(int res) {
        // Unlike shows, returns false on timeout instead of throwing.
        return AppDriver.waitFor(() -> s(res).equals(AppDriver.latestToast()), 10000);
    }

    private static int visibility(String idName) {
        return AppDriver.view(idName).getVisibility();
    }

    @Test
    public void rowsFollowTheFlagsAndShowTheCamerasValues() {
        openSettings(RsSupport.CAM);
        assertTrue(shows("tv_video_dpi", "HD"));
        assertTrue(shows("tv_recode_mode", s(R.string.btn_video_model1)));
        assertTrue(shows("tv_move_senser", s(R.string.btn_middle1)));
        assertTrue(shows("tv_device_wifi", "HomeWiFi"));
        assertTrue(shows("tv_voice_sensity", "120 " + s(R.string.text_db)));
        assertTrue(endsWith("tv_time_zone", ")UTC"));
        assertTrue(shows("tv_device_upgrade", s(R.string.has_new_version)));
        assertEquals("no PIR on this camera", View.GONE, visibility("ll_body_sensity"));
        assertEquals("the LED row is always hidden", View.GONE, visibility("ll_led_color"));
        assertEquals(View.VISIBLE, visibility("ll_device_psw"));
        assertEquals(View.VISIBLE, visibility("ll_voice_sensity"));

        // Opens the device info dialog; its four lines and the hidden battery row are checked.
        AppDriver.click("ll_device_info");
        assertEquals("IPC", RsSupport.text("info_text1"));
        assertEquals("V1.0.0", RsSupport.text("info_text2"));
        assertEquals("Stand-in device", RsSupport.text("info_text3"));
        assertEquals("15000 MB", RsSupport.text("info_text4"));
        assertEquals("a camera shows no battery", View.GONE, visibility("ll_battery"));
    }

    @Test
    public void renameWhenLoggedInGoesToTheCloud() {
        openSettings(RsSupport.CAM);
        AppDriver.click("ll_device_name");
        AppDriver.type("edit_device_name", "Porch");
        AppDriver.click("child_btn1");
        // When logged in, the rename changes the cloud's name, then the row and the CameraManager
        // entry.
        assertTrue(AppDriver.waitFor(() -> "Porch".equals(CloudServer.device(RsSupport.CAM).getString("device_name")), 10000));
        assertTrue(shows("tv_device_name", "Porch"));
        assertEquals("Porch", CameraManager.getCamera(RsSupport.CAM).GetCameraName());
    }

    @Test
    public void renameAsVisitorGoesToTheLocalDatabase() {
        // Starts without logging in; the device goes into the local database first so the
        // visitor's list shows it.
        AppDriver.start();
        assertNotNull(AppDriver.waitForActivity(LoginActivity.class, 5000));
        DBCenter.Instant().AddDevice("Garden", RsSupport.CAM, "admin", "123456", null, "0");
        AppDriver.click("text_visitor");
        assertNotNull(AppDriver.waitForActivity(DeviceListActivity.class, 5000));
        // Waits for the row to exist and its DeviceInfo tag to report status 1, the online state.
        assertTrue(AppDriver.waitFor(() -> {
            View cell = AppDriver.deviceRow(RsSupport.CAM);
            return cell != null && ((DeviceInfo) cell.findViewById(AppDriver.id("ll_device_state")).getTag()).status == 1;
        }, 15000));
        // The row's tag is the DeviceInfo that the screen takes as its deviceInfo extra.
        DeviceInfo info = (DeviceInfo) AppDriver.deviceRow(RsSupport.CAM).findViewById(AppDriver.id("ll_device_state")).getTag();
        // the device menu keeps visitors out of the settings; the screen itself renames locally
        AppDriver.launch(EventSettingActivity.class, new Intent().putExtra("deviceInfo", info));
        AppDriver.click("ll_device_name");
        AppDriver.type("edit_device_name", "Porch");
        AppDriver.click("child_btn1");
        assertEquals("Porch", RsSupport.text("tv_device_name"));
        assertEquals("Porch", storedName(RsSupport.CAM));
        assertEquals("Porch", CameraManager.getCamera(RsSupport.CAM).GetCameraName());
        assertEquals("the cloud is not asked", "Garden", CloudServer.device(RsSupport.CAM).getString("device_name"));
    }

    private static String storedName(String uid) {
        // Opens the app's database file read-only and reads the stored name, or null when no row
        // has the id; the cursor closes by try-with-resources, the database in finally.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                AppDriver.app().getDatabasePath("DBCenter.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT DeviceName FROM Device WHERE DeviceID = ?", new String[] {uid})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    private static void changePassword(String old) {
        // The old password, the new one twice, then confirm.
        AppDriver.click("ll_device_psw");
        AppDriver.type("edit_old_psw", old);
        AppDriver.type("edit_new_psw", "abcd1234");
        AppDriver.type("edit_renew_psw", "abcd1234");
        AppDriver.click("child_btn1");
    }

    @Test
    public void passwordIsChangedOnCameraAndCloudAndUsedToReconnect() {
        openSettings(RsSupport.CAM);
        changePassword("123456");
        // In turn: the camera takes the new password, the success toast shows, the cloud's record
        // follows.
        assertTrue(AppDriver.waitFor(() -> "abcd1234".equals(cam.password), 10000));
        assertTrue(toast(R.string.modify_succeed));
        assertTrue(AppDriver.waitFor(() -> "abcd1234".equals(CloudServer.device(RsSupport.CAM).getString("device_pass")), 10000));
        // The CameraManager entry must then hold the new password and reach status 1, so the new
        // password was used to reconnect.
        assertTrue("the camera is added again with the new password and comes online", AppDriver.waitFor(() -> {
            CameraItem item = CameraManager.getCamera(RsSupport.CAM);
            return item != null && "abcd1234".equals(item.GetCameraPassword()) && item.GetCameraStatus() == 1;
        }, 15000));
    }

    @Test
    public void wrongOldPasswordIsRefused() {
        openSettings(RsSupport.CAM);
        changePassword("654321");
        // The toast is checked at once; after a further second the camera still has 123456.
        assertEquals(s(R.string.old_password_unmatch), AppDriver.latestToast());
        AppDriver.pump(1000);
        assertEquals("123456", cam.password);
    }

    private static void chooseWifi(String password) {
        // The phone is on Phone and its scan finds Office and Cellar; position 1 of the list is
        // expected to be Cellar.
        WifiState.join("Phone");
        WifiState.scan("Office", "Cellar");
        AppDriver.click("ll_wifi_setting");
        AppDriver.pick("wifi_list", 1);
        AppDriver.type("wifi_password", password);
        AppDriver.click("wifi_btn_commit");
    }

    @Test
    public void wifiIsChosenFromThePhonesScan() {
        openSettings(RsSupport.CAM);
        chooseWifi("cellarpass");
        assertTrue(AppDriver.waitFor(() -> "Cellar".equals(cam.wifiSsid), 10000));
        assertEquals("cellarpass", cam.wifiPassword);
    }

    @Test
    public void shortWifiPasswordIsRefused() {
        openSettings(RsSupport.CAM);
        chooseWifi("short");
        // Five characters are refused at once; a second later the camera is still on HomeWiFi.
        assertEquals(s(R.string.wifi_psw_biger_8), AppDriver.latestToast());
        AppDriver.pump(1000);
        assertEquals("HomeWiFi", cam.wifiSsid);
    }

    @Test
    public void resolutionAndRecordModeAreSetAndReadBack() {
        openSettings(RsSupport.CAM);
        assertTrue(shows("tv_video_dpi", "HD"));
        AppDriver.click("ll_video_dpi");
        // child_btn3 must set resolution 2, and child_btn2 below recording mode 1, each shown
        // again in its row.
        AppDriver.click("child_btn3");
        assertTrue(shows("tv_video_dpi", s(R.string.btn_video_bpi3)));
        assertEquals(2, cam.resolution);

        AppDriver.click("ll_video_model");
        AppDriver.click("child_btn2");
        assertTrue(shows("tv_recode_mode", s(R.string.btn_video_model2)));
        assertEquals(1, cam.recordMode);
    }

    @Test
    public void formattingEmptiesTheSdCard() {
        openSettings(RsSupport.CAM);
        AppDriver.click("ll_format_sdcard");
        AppDriver.click("child_btn1");
        // After the success toast the camera's recordings must be gone.
        assertTrue(toast(R.string.set_success));
        assertTrue(cam.recordings.isEmpty());
    }

    @Test
    public void motionAndSoundTriggerSensitivity() {
        openSettings(RsSupport.CAM);
        AppDriver.click("ll_move_senser");
        // child_btn4 must give the btn_low1 label and motion level 1.
        AppDriver.click("child_btn4");
        assertTrue(shows("tv_move_senser", s(R.string.btn_low1)));
        assertEquals(1, cam.motion);

        AppDriver.click("ll_voice_sensity");
        SeekBar bar = (SeekBar) AppDriver.view("sb_voice_sense_level");
        bar.setProgress(30);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called by hand;
        // progress 30 must become 80 dB on the camera and in the row.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        AppDriver.settle();
        assertTrue(AppDriver.waitFor(() -> cam.soundLevel == 80, 10000));
        assertTrue(shows("tv_voice_sensity", "80 " + s(R.string.text_db)));
    }

    @Test
    public void deviceTimeAndTimeZoneFollowThePhone() {
        // The camera's clock starts an hour ahead; syncing must bring it within 5 s of the phone.
        cam.clockOffsetMs = 3600_000L;
        openSettings(RsSupport.CAM);
        AppDriver.click("ll_device_time");
        // the phone's clock that android.text.format.Time reads is Robolectric's: it is set to now
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        AppDriver.click("child_btn1");
        assertTrue(AppDriver.waitFor(() -> Math.abs(cam.clockOffsetMs) < 5000, 10000));

        AppDriver.click("ll_device_time_zone");
        AppDriver.click("child_btn1");
        String zone = TimeZone.getDefault().getID();
        assertTrue(AppDriver.waitFor(() -> zone.equals(cam.tzName), 10000));
        // The raw offset in minutes, e.g. 3600000 ms / 60000 = 60 for a zone one hour east of UTC.
        assertEquals(TimeZone.getDefault().getRawOffset() / 60000, cam.tzMinutes);
        assertTrue(endsWith("tv_time_zone", ")" + zone));
    }

    @Test
    public void firmwareUpgradeRunsToTheEnd() {
        openSettings(RsSupport.CAM);
        assertTrue(shows("tv_device_upgrade", s(R.string.has_new_version)));
        AppDriver.back(); // the prompt that a check with a new version raises
        AppDriver.click("ll_device_upgrade");
        AppDriver.click("firmware_upgrade_confirm");
        // Two toasts in order: the upgrade starting, then finished.
        assertTrue(toast(R.string.device_upgrading));
        assertTrue(toast(R.string.upgrading_succeed));
        // Afterwards the firmware is no longer V1.0.0 and no upgrade is offered.
        assertNotEquals("the camera runs the new firmware", "V1.0.0", cam.firmware);
        assertEquals(0, cam.upgradeAvailable);
    }

    @Test
    public void noUpgradeAvailable() {
        // Set before opening, so the screen's first check finds no new version.
        cam.upgradeAvailable = 0;
        openSettings(RsSupport.CAM);
        assertTrue(shows("tv_device_upgrade", s(R.string.not_has_new_version)));
        AppDriver.click("ll_device_upgrade");
        assertEquals(s(R.string.none_upgrade), AppDriver.latestToast());
    }

    @Test
    public void doorbellIsWokenShowsItsRowsSetsPirAndIsStoppedOnLeaving() {
        Cameras.Camera bell = Cameras.get(RsSupport.BELL);
        openSettings(RsSupport.BELL);
        // The doorbell must be logged in and awake.
        assertTrue("started on resume and woken", AppDriver.waitFor(() -> bell.loggedIn() > 0 && !bell.asleep, 15000));
        assertTrue(shows("tv_body_sensity", s(R.string.btn_middle)));
        assertEquals(View.VISIBLE, visibility("ll_body_sensity"));
        assertEquals("no motion detection on this doorbell\n" + AppDriver.screen(), View.GONE, visibility("ll_move_senser"));
        AppDriver.click("ll_body_sensity");
        // child_btn1 is the highest PIR level, stored as 4 on the doorbell.
        AppDriver.click("child_btn1");
        assertTrue(shows("tv_body_sensity", s(R.string.btn_highest)));
        assertEquals(4, bell.pir);

        // Leaving the screen must end the app's login to the doorbell within 10 s.
        AppDriver.back();
        assertTrue("stopped on leaving", AppDriver.waitFor(() -> bell.loggedIn() == 0, 10000));
    }
}
