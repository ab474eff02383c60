/*
 * Exercises the per-row "more" menu of the device list for a logged-in account: deleting an owned
 * device that is shared, leaving a device shared to the account, and the reconnect, share, events
 * and live entries. menu opens a row's menu and asserts it is shown; confirm presses the positive
 * button of the newest AlertDialog. Push packets are cleared after login, so the packet lookups
 * see only what the menu actions send.
 */
package com.galranix.auvilink.list;

import static com.galranix.auvilink.list.ListSupport.BELL;
import static com.galranix.auvilink.list.ListSupport.CAM;
import static com.galranix.auvilink.testing.AppDriver.login;
import static com.galranix.auvilink.list.ListSupport.packet;
import static com.galranix.auvilink.list.ListSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;

import com.galranix.auvilink.activity.AddLiveActivity;
import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.activity.EventListActivity;
import com.galranix.auvilink.activity.ShareActivity;
import com.galranix.auvilink.network.CameraManager;
import com.galranix.auvilink.testing.AppDriver;
import com.galranix.auvilink.vscam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import standin.Cameras;
import standin.CloudServer;
import standin.PushServer;

/** The device menu ("more") of a logged-in account: delete own / shared, leave, live, open screens. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeviceMenuTest {

    /**
     * User id of the second account, as returned by addUser; the unshare packet's id must end with
     * it.
     */
    private String bobId;

    @Before
    public void setUp() {
        CloudServer.ensureStarted();
        CloudServer.clear();
        PushServer.ensureStarted();
        Cameras.reset();
        CloudServer.addUser("ann@example.org", "secret123");
        bobId = CloudServer.addUser("bob@example.org", "secret123");
    }

    @After
    public void tearDown() {
        AppDriver.stop();
    }

    /**
     * Uses DeviceListTest.rowOf as a child index, so all rows must be laid out; settle lets the
     * menu appear before the visible event_delete entry is taken as proof that it opened.
     */
    private static void menu(String deviceId) {
        GridView grid = (GridView) AppDriver.view("list_device");
        grid.getChildAt(DeviceListTest.rowOf(deviceId)).findViewById(AppDriver.id("more")).performClick();
        AppDriver.settle();
        assertTrue(AppDriver.view("event_delete").isShown());
    }

    /**
     * Takes the latest dialog that Robolectric recorded, so it must be called right after the
     * action that opens the confirmation.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
    }

    @Test
    public void deletingAnOwnSharedDeviceUnsharesItThenUnbindsIt() {
        CloudServer.bindDevice("ann@example.org", CAM, "Garden", "123456", "0");
        CloudServer.bindDevice("ann@example.org", BELL, "Door", "123456", "1");
        CloudServer.shareDevice(CAM, "bob@example.org", "Ann's garden");
        login("ann@example.org", "secret123");
        assertTrue(rows(2));
        // Resetting after login drops packets sent while the list loaded, so the 104 and 107
        // lookups below match only what the delete sends.
        PushServer.reset();

        menu(CAM);
        AppDriver.click("event_delete");
        confirm();
        // Deleting an owned shared device removes it from the server, the list and CameraManager.
        // Packet 104 carries an id ending in the sharee's user id, and packet 107 carries the
        // device id.
        assertTrue(AppDriver.waitFor(() -> CloudServer.device(CAM) == null, 10000));
        assertTrue(rows(1));
        assertNull(CameraManager.getCamera(CAM));
        PushServer.Packet unshare = packet(104, 10000);
        assertNotNull("the sharee is told", unshare);
        assertTrue(unshare.id, unshare.id.endsWith(bobId));
        PushServer.Packet unbind = packet(107, 10000);
        assertNotNull("the phones are unbound from the device", unbind);
        assertEquals(CAM, unbind.id);
    }

    @Test
    public void deletingADeviceSharedToMeOnlyLeavesIt() {
        CloudServer.bindDevice("bob@example.org", BELL, "Door", "123456", "1");
        CloudServer.shareDevice(BELL, "ann@example.org", "Bob's door");
        login("ann@example.org", "secret123");
        assertTrue(rows(1));
        // The same reset as in the test above, so the absence check for 104 is not spoiled by
        // packets sent during login.
        PushServer.reset();

        menu(BELL);
        // a shared device: no live options, no share, no settings
        assertEquals(View.GONE, AppDriver.view("event_add_live").getVisibility());
        // A device shared to this account refuses share and settings with a toast each, and the
        // menu stays open, so delete is clicked next without reopening it.
        AppDriver.click("event_share");
        assertEquals(AppDriver.app().getString(R.string.no_permission_share), AppDriver.latestToast());
        AppDriver.click("event_setting");
        assertEquals(AppDriver.app().getString(R.string.no_permission_setting), AppDriver.latestToast());
        AppDriver.click("event_delete");
        confirm();
        // Leaving empties the device's share list but keeps the device and its owner on the
        // server; no 104 packet arrives within half a second, while a 107 still does.
        assertTrue(AppDriver.waitFor(() -> CloudServer.device(BELL).getJSONArray("shares").isEmpty(), 10000));
        assertEquals("bob's device stays", CloudServer.user("bob@example.org").getString("user_id"),
                CloudServer.device(BELL).getString("owner_id"));
        assertTrue(rows(0));
        assertNull(packet(104, 500));
        assertNotNull(packet(107, 10000));
    }

    @Test
    public void menuOpensShareEventsAndLiveScreensAndReconnects() {
        CloudServer.bindDevice("ann@example.org", CAM, "Garden", "123456", "0");
        DeviceListActivity list = login("ann@example.org", "secret123");
        assertTrue(rows(1));
        // Waits for status 1 so the reconnect starts from a connected camera; afterwards the
        // overlay is closed and the status must return to 1.
        assertTrue(AppDriver.waitFor(() -> CameraManager.getCamera(CAM).GetCameraStatus() == 1, 10000));

        menu(CAM);
        AppDriver.click("event_reconnect");
        AppDriver.pump(500);
        assertFalse(AppDriver.view("ll_blur").isShown());
        assertTrue(AppDriver.waitFor(() -> CameraManager.getCamera(CAM).GetCameraStatus() == 1, 10000));

        menu(CAM);
        AppDriver.click("event_share");
        assertTrue(AppDriver.current() instanceof ShareActivity);
        // ShareActivity receives the device id as deviceUid, and EventListActivity receives it as
        // deviceId.
        assertEquals(CAM, AppDriver.current().getIntent().getStringExtra("deviceUid"));
        AppDriver.back();
        assertNotNull(AppDriver.waitForActivity(DeviceListActivity.class, 5000));

        menu(CAM);
        AppDriver.click("event_check_event");
        assertTrue(AppDriver.current() instanceof EventListActivity);
        assertEquals(CAM, AppDriver.current().getIntent().getStringExtra("deviceId"));
        // The event screen is pumped and then finished directly, not through back, before the list
        // must be current again.
        AppDriver.pump(1000);
        AppDriver.current().finish();
        assertNotNull(AppDriver.waitForActivity(DeviceListActivity.class, 5000));

        menu(CAM);
        // The live entry of an owned camera opens AddLiveActivity.
        AppDriver.click("event_add_live");
        assertTrue(AppDriver.current() instanceof AddLiveActivity);
    }
}
