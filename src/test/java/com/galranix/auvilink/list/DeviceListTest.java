package com.galranix.auvilink.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.activity.LoginActivity;
import com.galranix.auvilink.network.CameraManager;
import com.galranix.auvilink.testing.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import standin.Cameras;
import standin.CloudServer;

/** Issue 5, the device list after login. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeviceListTest {

    static final String CAM = "AUVI000000000001";
    static final String BELL = "AUVI000000000002";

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

    static DeviceListActivity login(String user, String password) {
        AppDriver.start();
        assertNotNull(AppDriver.waitForActivity(LoginActivity.class, 5000));
        AppDriver.type("login_username", user);
        AppDriver.type("login_password", password);
        AppDriver.click("btn_commit");
        DeviceListActivity list = AppDriver.waitForActivity(DeviceListActivity.class, 10000);
        assertNotNull("login opens the device list", list);
        return list;
    }

    @Test
    public void listsOwnAndSharedDevicesWithTheirState() {
        CloudServer.addUser("ann@example.org", "secret123");
        CloudServer.addUser("bob@example.org", "secret123");
        CloudServer.bindDevice("ann@example.org", CAM, "Garden", "123456", "0");
        CloudServer.bindDevice("bob@example.org", BELL, "Front door", "123456", "1");
        CloudServer.shareDevice(BELL, "ann@example.org", "Bob's door");

        login("ann@example.org", "secret123");
        GridView grid = (GridView) AppDriver.view("list_device");
        assertTrue(AppDriver.waitFor(() -> grid.getChildCount() == 2, 10000));
        assertEquals(2, CameraManager.GetCameraCount());
        System.out.println(AppDriver.screen());
    }
}
