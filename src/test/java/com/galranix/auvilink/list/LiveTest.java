/*
 * Covers publishing a camera to the public live list, browsing that list and removing a camera
 * from it. The first test goes through AddLiveActivity's checks (agreement box, blank name), then
 * verifies the server's live_broadcast flag and title, that a bell offers no live option, that the
 * public list shows the camera, and that removal clears the flag. The second test publishes
 * another account's camera by posting straight to the CloudServer's /live/add endpoint, then
 * checks that leaving the public list drops that camera from CameraManager.
 */
package com.galranix.auvilink.list;

import static com.galranix.auvilink.list.ListSupport.BELL;
import static com.galranix.auvilink.list.ListSupport.CAM;
import static com.galranix.auvilink.testing.AppDriver.login;
import static com.galranix.auvilink.list.ListSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.GridView;

import com.galranix.auvilink.activity.AddLiveActivity;
import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.activity.DeviceLiveListActivity;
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

/** Public live: publish a camera (AddLiveActivity), browse the public list as the guest, remove it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LiveTest {

    @Before
    public void setUp() {
        CloudServer.ensureStarted();
        CloudServer.clear();
        Cameras.reset();
        CloudServer.addUser("ann@example.org", "secret123");
    }

    @After
    public void tearDown() {
        AppDriver.stop();
    }

    /**
     * Unlike the menu helper in DeviceMenuTest, this one does not check that the menu opened.
     */
    private static void menu(String deviceId) {
        GridView grid = (GridView) AppDriver.view("list_device");
        grid.getChildAt(DeviceListTest.rowOf(deviceId)).findViewById(AppDriver.id("more")).performClick();
        AppDriver.settle();
    }

    @Test
    public void publishesACameraBrowsesThePublicListAndRemovesIt() {
        CloudServer.bindDevice("ann@example.org", CAM, "Garden", "123456", "0");
        CloudServer.bindDevice("ann@example.org", BELL, "Door", "123456", "1");
        login("ann@example.org", "secret123");
        assertTrue(rows(2));

        menu(CAM);
        AppDriver.click("event_add_live");
        assertTrue(AppDriver.current() instanceof AddLiveActivity);
        // Commit is tried three times: without the agreement, with a name of two spaces, and then
        // valid. Each rejection has its own toast, so a whitespace-only name is refused like an
        // empty one.
        AppDriver.type("live_name_edit", "My garden");
        AppDriver.click("commit");
        assertEquals("the agreement comes first", AppDriver.app().getString(R.string.read_live_arguement),
                AppDriver.latestToast());
        AppDriver.click("arguement_checkbox");
        AppDriver.type("live_name_edit", "  ");
        AppDriver.click("commit");
        assertEquals(AppDriver.app().getString(R.string.toast_add_live_name), AppDriver.latestToast());
        AppDriver.type("live_name_edit", "My garden");
        AppDriver.click("commit");
        // A valid commit returns to the device list and sets live_broadcast to 1 and the typed
        // title on the server.
        assertNotNull(AppDriver.waitForActivity(DeviceListActivity.class, 10000));
        assertEquals(1, CloudServer.device(CAM).getIntValue("live_broadcast"));
        assertEquals("My garden", CloudServer.device(CAM).getString("title"));

        // a doorbell cannot go live
        assertTrue(AppDriver.waitFor(() -> CameraManager.getCamera(CAM).getLive_broadcast() == 1, 10000));
        AppDriver.click("ll_blur");
        menu(BELL);
        assertEquals(android.view.View.GONE, AppDriver.view("event_add_live").getVisibility());
        AppDriver.click("ll_blur");

        // the public list, logged in as the guest account
        AppDriver.click("common_header_left");
        // The public list shows the published title, marks the camera with isShowPoint and
        // connects it; header left then returns to the device list, which still has both rows.
        assertNotNull(AppDriver.waitForActivity(DeviceLiveListActivity.class, 5000));
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts("title").contains("My garden"), 10000));
        assertTrue(CameraManager.getCamera(CAM).isShowPoint());
        assertTrue(AppDriver.waitFor(() -> CameraManager.getCamera(CAM).GetCameraStatus() == 1, 10000));
        AppDriver.click("common_header_left");
        assertNotNull(AppDriver.waitForActivity(DeviceListActivity.class, 5000));
        assertTrue(rows(2));

        // remove it from the public list
        assertTrue(AppDriver.waitFor(() -> CameraManager.getCamera(CAM) != null
                && CameraManager.getCamera(CAM).getLive_broadcast() == 1, 10000));
        // Removal is confirmed through the latest AlertDialog and shows up as live_broadcast 0 on
        // the server and as the remove-success toast.
        menu(CAM);
        AppDriver.click("event_remove_live");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.waitFor(() -> CloudServer.device(CAM).getIntValue("live_broadcast") == 0, 10000));
        assertTrue(AppDriver.waitFor(() -> AppDriver.app().getString(R.string.toast_remove_success)
                .equals(AppDriver.latestToast()), 5000));
    }

    @Test
    public void leavingThePublicListRemovesItsCameras() throws Exception {
        // The camera belongs to a second account, so the logged-in account has no rows and sees
        // the camera only in the public list.
        String bobId = CloudServer.addUser("bob@example.org", "secret123");
        CloudServer.bindDevice("bob@example.org", CAM, "Bob's", "123456", "0");
        // bob publishes his camera (the request AddLiveActivity sends)
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL("http://127.0.0.1:" + CloudServer.PORT + "/live/add").openConnection();
        // The JSON body carries the owner's id and password, the device id and the title; errcode
        // 0 in the reply is taken as acceptance.
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"user_id\":\"" + bobId + "\",\"user_pass\":\"secret123\",\"device_id\":\""
                + CAM + "\",\"title\":\"Street\"}").getBytes("UTF-8"));
        assertTrue(new String(c.getInputStream().readAllBytes(), "UTF-8").contains("\"errcode\":0"));

        login("ann@example.org", "secret123");
        assertTrue(rows(0));
        AppDriver.click("common_header_left");
        assertNotNull(AppDriver.waitForActivity(DeviceLiveListActivity.class, 5000));
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts("title").contains("Street"), 10000));
        // The public camera is in CameraManager with isShowPoint set only while the public list is
        // open; going back removes it, and the account's own list stays empty.
        assertTrue(CameraManager.getCamera(CAM).isShowPoint());
        AppDriver.back();
        assertNotNull(AppDriver.waitForActivity(DeviceListActivity.class, 5000));
        assertNull("leaving removes the public cameras", CameraManager.getCamera(CAM));
        assertTrue(rows(0));
    }
}
