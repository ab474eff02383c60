/*
 * Tests visitor mode, where the list is built from devices stored on the phone through DBCenter
 * instead of an account. storeLocally writes the devices before visit starts the app at the login
 * screen and follows the visitor link; status reads the connection state from CameraManager.
 * Cameras.setOnline drives the device side, so offline (status 0), connected (1) and wrong
 * password (2) each show their row icon. Persistence is checked by clearing CameraManager and
 * reloading from DBCenter.
 */
package com.galranix.auvilink.list;

import static com.galranix.auvilink.list.ListSupport.BELL;
import static com.galranix.auvilink.list.ListSupport.CAM;
import static com.galranix.auvilink.list.ListSupport.rows;
import static com.galranix.auvilink.list.ListSupport.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import com.galranix.auvilink.activity.AddDeviceActivity;
import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.activity.LoginActivity;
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
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;

import standin.Cameras;

/** Visitor mode: the devices stored on the phone, deleting one, fixing a wrong device password. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VisitorTest {

    @Before
    public void setUp() {
        // Only camera state is reset; nothing here logs in, and setUp starts no server.
        Cameras.reset();
    }

    @After
    public void tearDown() {
        AppDriver.stop();
    }

    /**
     * Fails the test if the login screen or the list does not appear within five seconds each.
     */
    private static DeviceListActivity visit() {
        AppDriver.start();
        assertNotNull(AppDriver.waitForActivity(LoginActivity.class, 5000));
        AppDriver.click("text_visitor");
        DeviceListActivity list = AppDriver.waitForActivity(DeviceListActivity.class, 5000);
        assertNotNull("the visitor link opens the device list", list);
        return list;
    }

    private static void storeLocally(String id, String name, String password, String type) {
        // Every locally stored device uses the user admin; type "0" is a camera and "1" a bell, as
        // in the account tests.
        DBCenter.Instant().AddDevice(name, id, "admin", password, null, type);
    }

    /**
     * Throws NullPointerException once the device has left CameraManager, so it is only called
     * while the device is listed.
     */
    private static int status(String id) {
        return CameraManager.getCamera(id).GetCameraStatus();
    }

    @Test
    public void listsTheLocalDevicesWithoutAnAccountAndDeletesOne() {
        storeLocally(CAM, "Kitchen", "123456", "0");
        storeLocally(BELL, "Door", "123456", "1");
        visit();
        assertTrue(rows(2));
        assertTrue(titles().contains("Kitchen"));
        assertTrue(titles().contains("Door"));
        // Without an account, the header-left button is invisible and rows hide the event icon.
        assertEquals(View.INVISIBLE, AppDriver.view("common_header_left").getVisibility());
        GridView grid = (GridView) AppDriver.view("list_device");
        // no events without an account
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(AppDriver.id("img_event")).getVisibility());
        assertTrue(AppDriver.waitFor(() -> status(CAM) == 1, 10000));
        // the camera goes offline: reconnecting from the menu shows it
        Cameras.setOnline(CAM, false);
        // The row is found by rowOf rather than assumed order. Reconnecting drops the camera to
        // status 0 and its icon to selector_unconnect, while the bell keeps its bell icon.
        grid.getChildAt(DeviceListTest.rowOf(CAM)).findViewById(AppDriver.id("more")).performClick();
        AppDriver.settle();
        AppDriver.click("event_reconnect");
        assertTrue(AppDriver.waitFor(() -> status(CAM) == 0, 15000));
        assertTrue(AppDriver.waitFor(() -> ListSupport.stateIcon(((GridView) AppDriver.view("list_device"))
                .getChildAt(DeviceListTest.rowOf(CAM))) == R.drawable.selector_unconnect, 5000));
        assertEquals(R.drawable.selector_icon_bell, ListSupport.stateIcon(((GridView) AppDriver.view("list_device"))
                .getChildAt(DeviceListTest.rowOf(BELL))));

        // the device menu deletes the camera from the phone
        grid.getChildAt(DeviceListTest.rowOf(CAM)).findViewById(AppDriver.id("more")).performClick();
        AppDriver.settle();
        AppDriver.click("event_delete");
        // Deletion needs the confirmation dialog; after it the list has one row, titled Door, and
        // CameraManager no longer holds the camera.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(rows(1));
        assertEquals("Door", titles().get(0));
        assertNull(CameraManager.getCamera(CAM));

        // the add button of a visitor opens the add screen, with no overlay
        AppDriver.click("add_device");
        assertTrue(AppDriver.current() instanceof AddDeviceActivity);
        // the stored list no longer has it
        CameraManager.clearDevice();
        // Clearing and reloading from DBCenter shows that the delete reached storage and not just
        // the in-memory list.
        DBCenter.Instant().LoadDeviceList();
        assertNull(CameraManager.getCamera(CAM));
        assertNotNull(CameraManager.getCamera(BELL));
    }

    @Test
    public void fixesAWrongDevicePasswordOnlyWhenBothEntriesMatch() {
        // The stored password "wrong" makes the camera report status 2 and the errorpsw icon;
        // tapping the state area opens a dialog with new and repeat fields but no old-password
        // field.
        storeLocally(CAM, "Kitchen", "wrong", "0");
        visit();
        assertTrue(rows(1));
        assertTrue(AppDriver.waitFor(() -> status(CAM) == 2, 10000));
        GridView grid = (GridView) AppDriver.view("list_device");
        assertTrue(AppDriver.waitFor(() -> ListSupport.stateIcon(grid.getChildAt(0)) == R.drawable.selector_errorpsw, 5000));
        AppDriver.click("ll_device_state");
        assertTrue(AppDriver.view("edit_new_psw").isShown());
        assertFalse(AppDriver.view("edit_old_psw").isShown());

        // 123456 and 123457 differ, so the mismatch toast appears and the camera stays at status
        // 2.
        AppDriver.type("edit_new_psw", "123456");
        AppDriver.type("edit_renew_psw", "123457");
        AppDriver.click("child_btn1");
        assertEquals(AppDriver.app().getString(com.galranix.auvilink.vscam.R.string.password_different),
                AppDriver.latestToast());
        assertEquals(2, status(CAM));

        // Matching entries close the overlay and reconnect with the new password, reaching status
        // 1 and the play icon.
        AppDriver.type("edit_renew_psw", "123456");
        AppDriver.click("child_btn1");
        assertFalse(AppDriver.view("ll_blur").isShown());
        assertTrue("reconnects with the new password", AppDriver.waitFor(() -> status(CAM) == 1, 10000));
        assertTrue(AppDriver.waitFor(() -> ListSupport.stateIcon(
                ((GridView) AppDriver.view("list_device")).getChildAt(0)) == R.drawable.selector_play, 5000));
        // the stored device keeps the new password
        CameraManager.clearDevice();
        // Reloading from DBCenter shows that the new password was written to storage.
        DBCenter.Instant().LoadDeviceList();
        assertEquals("123456", CameraManager.getCamera(CAM).GetCameraPassword());
    }
}
