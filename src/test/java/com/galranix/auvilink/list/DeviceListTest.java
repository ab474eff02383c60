/*
 * Drives the device list screen of a logged-in account against local CloudServer, PushServer and
 * Cameras services, checking rows, connection icons, event badges, thumbnails, column count,
 * header buttons and the add overlay. Each test seeds accounts and devices on the server, writes
 * any phone-side data such as event counts and last frames before login, then logs in and polls
 * the UI with AppDriver.waitFor, because the looper is paused and the work runs asynchronously.
 * rowOf and idOf are also used by the other list tests to find a device's grid row and to resolve
 * view ids by name.
 */
package com.galranix.auvilink.list;

import static com.galranix.auvilink.list.ListSupport.BELL;
import static com.galranix.auvilink.list.ListSupport.CAM;
import static com.galranix.auvilink.list.ListSupport.FISHEYE;
import static com.galranix.auvilink.testing.AppDriver.login;
import static com.galranix.auvilink.list.ListSupport.rows;
import static com.galranix.auvilink.list.ListSupport.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.GridView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.galranix.auvilink.activity.AddCheckTypeActivity;
import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.activity.DeviceLiveListActivity;
import com.galranix.auvilink.activity.UserInfoActivity;
import com.galranix.auvilink.bean.EventNumBean;
import com.galranix.auvilink.bean.HttpDeviceImageBean;
import com.galranix.auvilink.network.CameraManager;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.testing.AppDriver;
import com.galranix.auvilink.vscam.R;

import com.lidroid.xutils.DbUtils;

import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import standin.Cameras;
import standin.CloudServer;
import standin.PushServer;

/** The device list after login: rows, state, badges, refresh, columns, header and add buttons. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeviceListTest {

    @Before
    public void setUp() {
        // ensureStarted starts each server only if needed; clear and reset then drop what earlier
        // tests left, so each test begins with just the two accounts added below.
        CloudServer.ensureStarted();
        CloudServer.clear();
        PushServer.ensureStarted();
        PushServer.reset();
        Cameras.reset();
        CloudServer.addUser("ann@example.org", "secret123");
        CloudServer.addUser("bob@example.org", "secret123");
    }

    @After
    public void tearDown() {
        // Stops the app AppDriver started, so the next test's login begins a new run.
        AppDriver.stop();
    }

    @Test
    public void listsOwnAndSharedDevicesWithStateAndEventBadge() {
        // One device belongs to the logged-in account and one belongs to the other account and is
        // shared with it. The last argument is the device type: "0" for the camera and "1" for the
        // bell, the same values the add buttons store in headerAndAddButtonsOpenTheirScreens.
        CloudServer.bindDevice("ann@example.org", CAM, "Garden", "123456", "0");
        CloudServer.bindDevice("bob@example.org", BELL, "Front door", "123456", "1");
        CloudServer.shareDevice(BELL, "ann@example.org", "Door");

        // Event counts and the last frame are written before login so the list finds them when it
        // first builds its rows; the bell's 120 is above the badge limit checked below.
        storeEventCount(CAM, 3);
        File frame = storeLastFrame(CAM);
        storeEventCount(BELL, 120);

        login("ann@example.org", "secret123");
        // Both the owned and the shared device appear, and CameraManager holds one camera per row.
        assertTrue(rows(2));
        assertEquals(2, CameraManager.GetCameraCount());
        assertTrue(titles().contains("Garden"));
        // The shared row's title includes the owner's e-mail, so the joined title list is searched
        // and also used as the failure message.
        assertTrue(titles().toString(), titles().toString().contains("bob@example.org"));
        GridView grid = (GridView) AppDriver.view("list_device");
        // Two devices fit in a single column; the refresh test shows three switching to two
        // columns.
        assertEquals(1, grid.getNumColumns());
        // the camera connects: its row shows the play icon
        assertTrue(AppDriver.waitFor(() -> CameraManager.getCamera(CAM).GetCameraStatus() == 1, 10000));
        // rowOf returns an adapter position that is used here as a child index, which holds only
        // while every row is laid out, as rows() checks by comparing getCount with getChildCount.
        View camRow = grid.getChildAt(rowOf(CAM));
        assertTrue(AppDriver.waitFor(() -> camRow.findViewById(idOf("img_device_state")).getVisibility() == View.VISIBLE, 5000));
        assertEquals(R.drawable.selector_play, ListSupport.stateIcon(camRow));
        // A one-element array lets the lambda keep the icon it saw, since locals captured by a
        // lambda must be effectively final; the grid and the row are fetched again on every poll
        // rather than reused.
        int[] bellIcon = new int[1];
        AppDriver.waitFor(() -> (bellIcon[0] = ListSupport.stateIcon(((GridView) AppDriver.view("list_device"))
                .getChildAt(rowOf(BELL)))) != 0, 8000);
        // A bell shows its bell icon where a connected camera shows play.
        assertEquals(R.drawable.selector_icon_bell, bellIcon[0]);
        // img_share marks the row of a device shared with this account.
        assertEquals(View.VISIBLE, grid.getChildAt(rowOf(BELL)).findViewById(idOf("img_share")).getVisibility());
        // the phone is bound to the devices' alarms on the push server
        assertNotNull(ListSupport.packet(100, 15000));

        // the unread events counted on the phone (as the push service stores them) show as badges
        TextView camBadge = (TextView) camRow.findViewById(idOf("event_tips_num"));
        // A count of 3 is shown as the number itself.
        assertEquals(View.VISIBLE, camBadge.getVisibility());
        assertEquals("3", camBadge.getText().toString());
        View bellRow = grid.getChildAt(rowOf(BELL));
        // A count of 120 shows only the small dot and hides the number.
        assertEquals("99 and more: only the dot", View.VISIBLE,
                bellRow.findViewById(idOf("img_small_tip")).getVisibility());
        assertEquals(View.GONE, bellRow.findViewById(idOf("event_tips_num")).getVisibility());

        // the camera's last frame shows as its thumbnail
        assertTrue(frame.exists());
        // img_default holds the thumbnail that Glide loads from the frame stored before login.
        ImageView thumb = (ImageView) camRow.findViewById(idOf("img_default"));
        assertTrue(String.valueOf(thumb.getDrawable()), AppDriver.waitFor(() -> {
            Drawable d = thumb.getDrawable();
            // Glide may wrap the image in a TransitionDrawable for its fade; the second layer
            // (index 1) is the incoming image, so it is unwrapped before checking for a bitmap
            // with non-zero width.
            if (d instanceof TransitionDrawable) {
                d = ((TransitionDrawable) d).getDrawable(1);
            }
            return d instanceof GlideBitmapDrawable && ((GlideBitmapDrawable) d).getBitmap().getWidth() > 0;
        }, 10000));
    }

    @Test
    public void pullToRefreshShowsNewDevicesInTwoColumnsWhenMoreThanTwo() {
        CloudServer.bindDevice("ann@example.org", CAM, "Garden", "123456", "0");
        CloudServer.bindDevice("ann@example.org", FISHEYE, "Hall", "123456", "0");
        DeviceListActivity list = login("ann@example.org", "secret123");
        assertTrue(rows(2));
        assertEquals(1, ((GridView) AppDriver.view("list_device")).getNumColumns());

        // A third device bound on the server is not shown until onRefresh is called directly on
        // the activity, as the pull gesture would call it.
        CloudServer.bindDevice("ann@example.org", BELL, "Door", "123456", "1");
        list.onRefresh();
        assertTrue(rows(3));
        assertEquals(2, ((GridView) AppDriver.view("list_device")).getNumColumns());
        // CameraManager picks up the new device along with its row. In grid mode the info text
        // keeps the first four and the last four characters of the id, so AUVI000000000002 becomes
        // AUVI****0002.
        assertEquals(3, CameraManager.GetCameraCount());
        // grid cells show the id shortened
        assertTrue(AppDriver.texts("info").contains("AUVI****0002"));
    }

    @Test
    public void headerAndAddButtonsOpenTheirScreens() {
        // Header right opens user info and header left opens the public live list; after each back
        // the device list must be current again before the next click.
        login("ann@example.org", "secret123");
        AppDriver.click("common_header_right");
        assertTrue(AppDriver.current() instanceof UserInfoActivity);
        AppDriver.back();
        assertNotNull(AppDriver.waitForActivity(DeviceListActivity.class, 5000));

        AppDriver.click("common_header_left");
        assertNotNull(AppDriver.waitForActivity(DeviceLiveListActivity.class, 5000));
        AppDriver.back();
        assertNotNull(AppDriver.waitForActivity(DeviceListActivity.class, 5000));

        // add_device opens the ll_blur overlay. Choosing bell or camera opens AddCheckTypeActivity
        // after storing device type "1" or "0" in shared preferences, and going back closes the
        // overlay.
        AppDriver.click("add_device");
        assertTrue(AppDriver.view("ll_blur").isShown());
        AppDriver.click("add_bell");
        assertTrue(AppDriver.current() instanceof AddCheckTypeActivity);
        assertEquals("1", SharedPrefHelper.getInstance(AppDriver.app()).getDeviceType());
        AppDriver.back();
        assertNotNull(AppDriver.waitForActivity(DeviceListActivity.class, 5000));
        assertFalse(AppDriver.view("ll_blur").isShown());
        AppDriver.click("add_device");
        AppDriver.click("add_camera");
        assertTrue(AppDriver.current() instanceof AddCheckTypeActivity);
        assertEquals("0", SharedPrefHelper.getInstance(AppDriver.app()).getDeviceType());
    }

    /**
     * Finds the adapter position of a device by its strUUID. It throws AssertionError instead of
     * returning -1, so a missing row fails the test and names the device id.
     */
    static int rowOf(String deviceId) {
        GridView grid = (GridView) AppDriver.view("list_device");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (deviceId.equals(((com.galranix.auvilink.bean.DeviceInfo) grid.getAdapter().getItem(i)).strUUID)) {
                return i;
            }
        }
        throw new AssertionError("no row for " + deviceId);
    }

    static int idOf(String name) {
        return AppDriver.id(name);
    }

    /** The last frame a player saved for the device (file and "lastimg" row, as OpenGLRender does). */
    private static File storeLastFrame(String deviceId) {
        // The file is named after the device id under JJhome/LastBmp on external storage, and its
        // absolute path is saved as the image URL in the lastimg database, so the list can find
        // both.
        File dir = new File(Environment.getExternalStorageDirectory(), "JJhome/LastBmp");
        dir.mkdirs();
        File file = new File(dir, deviceId);
        // A 64x48 bitmap in one colour, compressed as JPEG at quality 80, is enough for the
        // thumbnail check to see a non-zero width.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 80, out);
            HttpDeviceImageBean bean = new HttpDeviceImageBean();
            bean.setDeviceId(deviceId);
            bean.setImageUrl(file.getAbsolutePath());
            DbUtils.create(AppDriver.app(), "lastimg").save(bean);
        } catch (Exception e) {
            // Any I/O or database failure becomes an AssertionError, so a setup problem fails the
            // test.
            throw new AssertionError(e);
        }
        return file;
    }

    /**
     * Saves an unread event count for the device in the eventNum database, from which the list
     * reads its badge numbers.
     */
    private static void storeEventCount(String deviceId, int n) {
        EventNumBean bean = new EventNumBean();
        bean.setDeviceId(deviceId);
        bean.setEventNum(n);
        try {
            DbUtils.create(AppDriver.app(), "eventNum").save(bean);
        } catch (DbException e) {
            throw new AssertionError(e);
        }
    }
}
