/*
 * Covers adding a camera as a visitor, who skips login and stores devices only in the app's local
 * database. openAddAsVisitor goes from app start through the visitor button to AddDeviceActivity,
 * where a method (LAN search, manual UID or QR scan) and then "camera" are chosen. A result is
 * checked by reading the Device table of DBCenter.db through storedPassword, and, for success, by
 * reaching AddSuccessActivity. setUp clears CloudServer and resets Cameras before each test, and
 * the QR test feeds its frame through QrCamera.
 */
package com.galranix.auvilink.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;

import com.galranix.auvilink.activity.AddDeviceActivity;
import com.galranix.auvilink.activity.AddDeviceNormalActivity;
import com.galranix.auvilink.activity.AddNearbyActivity;
import com.galranix.auvilink.activity.AddSuccessActivity;
import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.activity.LoginActivity;
import com.galranix.auvilink.activity.MipcaActivityCapture;
import com.galranix.auvilink.bean.NearbyDeviceBean;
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

/** Visitor: choose how to add, LAN search, add by UID, QR scan. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VisitorAddTest {

    /**
     * The camera each test adds; it answers with the password "123456".
     */
    static final String CAM = "AUVI000000000001";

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

    /** From the app's start as a visitor to the add-device screen. */
    static AddDeviceActivity openAddAsVisitor() {
        AppDriver.start();
        assertNotNull(AppDriver.waitForActivity(LoginActivity.class, 5000));
        AppDriver.click("text_visitor");
        assertNotNull(AppDriver.waitForActivity(DeviceListActivity.class, 5000));
        AppDriver.click("add_device");
        AddDeviceActivity add = AppDriver.waitForActivity(AddDeviceActivity.class, 5000);
        assertNotNull("a visitor's add opens the add-device screen", add);
        return add;
    }

    /**
     * Opens DBCenter.db read-only and returns UserPassword from the first row with this DeviceID,
     * or null when there is none. The cursor is closed by try-with-resources and the database in
     * finally, even if the query throws.
     */
    static String storedPassword(String uid) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                AppDriver.app().getDatabasePath("DBCenter.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT UserPassword FROM Device WHERE DeviceID = ?", new String[] {uid})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    @Test
    public void nearbyCameraIsAddedByUidAndStored() {
        openAddAsVisitor();
        // Picks the LAN search method, then camera as the kind of device.
        AppDriver.click("add_location");
        AppDriver.click("add_camera");
        AddNearbyActivity nearby = AppDriver.waitForActivity(AddNearbyActivity.class, 5000);
        assertNotNull(nearby);
        ListView list = (ListView) AppDriver.view("nearby_device_list");
        AppDriver.pump(4500); // the four scans
        int online = 0;
        int index = -1;
        // The expected row count is the number of cameras that are both online and on the LAN.
        for (Cameras.Camera c : Cameras.all()) {
            online += c.online && c.lan ? 1 : 0;
        }
        assertEquals("one row a camera, however often it answers", online, list.getAdapter().getCount());
        // Finds CAM's row; index stays -1 when CAM is absent, which fails the next assertion.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (CAM.equals(((NearbyDeviceBean) list.getAdapter().getItem(i)).getDeviceUid())) {
                index = i;
            }
        }
        assertTrue(index >= 0);
        // Picking a row opens the manual form with that row's UID already filled in.
        AppDriver.pick("nearby_device_list", index);
        AddDeviceNormalActivity form = AppDriver.waitForActivity(AddDeviceNormalActivity.class, 5000);
        assertNotNull(form);
        assertEquals(CAM, ((EditText) AppDriver.view("edit_device_uid")).getText().toString());
        AppDriver.type("edit_device_name", "Garden");
        AppDriver.type("edit_device_psw", "123456");
        AppDriver.click("btn_commit");
        assertNotNull("online with the right password", AppDriver.waitForActivity(AddSuccessActivity.class, 15000));
        assertEquals("123456", storedPassword(CAM));

        // Commit on the success screen returns straight to the device list.
        AppDriver.click("btn_commit");
        assertTrue("the success screen closes every add screen",
                AppDriver.waitFor(() -> AppDriver.current() instanceof DeviceListActivity, 5000));
    }

    @Test
    public void wrongPasswordIsReportedAndNothingStored() {
        openAddAsVisitor();
        AppDriver.click("add_nomal");
        AppDriver.click("add_camera");
        assertNotNull(AppDriver.waitForActivity(AddDeviceNormalActivity.class, 5000));
        AppDriver.type("edit_device_uid", CAM);
        AppDriver.type("edit_device_name", "Garden");
        // Differs from the "123456" the camera accepts in the first test.
        AppDriver.type("edit_device_psw", "654321");
        AppDriver.click("btn_commit");
        String wrong = AppDriver.app().getString(R.string.psw_error);
        // The refusal arrives asynchronously, so the test waits up to 15 s for the toast.
        assertTrue(AppDriver.waitFor(() -> wrong.equals(AppDriver.latestToast()), 15000));
        assertTrue(AppDriver.current() instanceof AddDeviceNormalActivity);
        assertEquals(null, storedPassword(CAM));
    }

    @Test
    public void formRejectsShortUidAndMissingPasswordOrName() {
        // Opened directly, since only the form's checks are tested.
        AppDriver.launch(AddDeviceNormalActivity.class, null);
        // This UID has 12 characters, against the 16 of CAM, so the UID length check fails first.
        AppDriver.type("edit_device_uid", "AUVI00000001");
        AppDriver.type("edit_device_name", "Garden");
        AppDriver.type("edit_device_psw", "123456");
        AppDriver.click("btn_commit");
        assertEquals(AppDriver.app().getString(R.string.device_uid_limit), AppDriver.latestToast());

        AppDriver.type("edit_device_uid", CAM);
        AppDriver.type("edit_device_psw", "");
        AppDriver.click("btn_commit");
        assertEquals(AppDriver.app().getString(R.string.enter_device_psw), AppDriver.latestToast());

        AppDriver.type("edit_device_psw", "123456");
        AppDriver.type("edit_device_name", "");
        AppDriver.click("btn_commit");
        assertEquals(AppDriver.app().getString(R.string.pls_enter_dev_name), AppDriver.latestToast());
        // Waits 3.5 s to show that no refused submit later reaches the success screen.
        AppDriver.pump(3500);
        assertFalse(AppDriver.current() instanceof AddSuccessActivity);
    }

    @Test
    public void qrCodeInThePreviewOpensTheAddFormWithItsUid() throws Exception {
        // Granted before the capture screen opens, so it can open the camera.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA);
        openAddAsVisitor();
        AppDriver.click("btn_decode");
        AppDriver.click("add_camera");
        MipcaActivityCapture capture = AppDriver.waitForActivity(MipcaActivityCapture.class, 5000);
        assertNotNull(capture);

        // Supplies a preview frame showing CAM as a QR code.
        QrCamera.show(CAM);

        AddDeviceNormalActivity form = AppDriver.waitForActivity(AddDeviceNormalActivity.class, 5000);
        assertNotNull("a read code opens the add form", form);
        assertEquals(CAM, ((EditText) AppDriver.view("edit_device_uid")).getText().toString());
    }
}
