/*
 * Drives the fisheye player, the doorbell player, the doorbell's incoming-call screen and the
 * decode test screen through the running app. Results are checked on the camera objects Cameras
 * returns, on SharedPrefHelper, in the album folder and in the toasts. Before each test
 * LiveSupport.freshAccount resets the servers and cameras, binds the three devices and prepares
 * the phone. After each test, tearDown removes the sound listener and stops the app. The main
 * looper is paused, so UI work runs only while AppDriver pumps, settles or waits, and native
 * graphics give bitmaps real pixels.
 */
package com.galranix.auvilink.live;

import static com.galranix.auvilink.live.LiveSupport.BELL;
import static com.galranix.auvilink.live.LiveSupport.CAM;
import static com.galranix.auvilink.live.LiveSupport.FISHEYE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;

import com.galranix.auvilink.activity.BellCallActivity;
import com.galranix.auvilink.activity.BellCallPlayActivity;
import com.galranix.auvilink.activity.PhotoActivity;
import com.galranix.auvilink.activity.TestDecodeActivity;
import com.galranix.auvilink.activity.VideoFEPlayActivity;
import com.galranix.auvilink.bean.DeviceInfo;
import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.testing.AppDriver;
import com.galranix.auvilink.vscam.R;
import com.galranix.auvilink.widget.MySurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;
import standin.Cameras;

/** The fisheye player, the doorbell player and the decode test screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FisheyeAndDoorbellTest {

    @Before
    public void setUp() {
        LiveSupport.freshAccount();
    }

    @After
    public void tearDown() {
        LiveSupport.tearDown();
    }

    private static String text(int id) {
        return AppDriver.app().getString(id);
    }

    /**
     * Reads, through the Robolectric shadow, the resource id the ImageView's current drawable was
     * built from, so a test can tell which selector icon a button shows; a view that is not an
     * ImageView throws ClassCastException.
     */
    private static int icon(String idName) {
        return shadowOf(((ImageView) AppDriver.view(idName)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void fisheyeCorrectionMountAndCruise() {
        LiveSupport.openPlayer(FISHEYE, VideoFEPlayActivity.class);
        assertTrue(LiveSupport.playing());
        SharedPrefHelper spfs = SharedPrefHelper.getInstance(AppDriver.app());

        // In the display-mode popup, radio_mode1 stores mode 1 and shows the wall icon, and the
        // fish-mode popup then offers group rg1, where radio_mode2 selects the mode6 icon.
        AppDriver.click("img_display_mode");
        AppDriver.click("radio_mode1");
        assertEquals("wall mount", 1, spfs.getLastDisplayMode());
        assertEquals(R.drawable.selector_tab_wall, icon("img_display_mode"));
        AppDriver.click("img_fish_mode");
        assertEquals(View.VISIBLE, AppDriver.view("rg1").getVisibility());
        AppDriver.click("radio_mode2");
        assertEquals("360 degree fisheye", R.drawable.selector_mode6_tab, icon("img_fish_mode"));

        // Choosing radio_mode2 in the same popup stores mode 2, and the fish-mode popup then
        // offers group rg2 instead; its radio_mode7 shows the mode5 icon.
        AppDriver.click("img_display_mode");
        AppDriver.click("radio_mode2");
        assertEquals("ceiling mount", 2, spfs.getLastDisplayMode());
        AppDriver.click("img_fish_mode");
        assertEquals(View.VISIBLE, AppDriver.view("rg2").getVisibility());
        AppDriver.click("radio_mode7");
        assertEquals("crystal ball", R.drawable.selector_mode5_tab, icon("img_fish_mode"));

        // Cruising is a toggle kept in SharedPrefHelper: the first tap stores true and shows the
        // open icon, the second stores false.
        AppDriver.click("img_cruising");
        assertTrue(spfs.getCruseState());
        assertEquals(R.drawable.selector_fe_video_cruise_open, icon("img_cruising"));
        AppDriver.click("img_cruising");
        assertFalse(spfs.getCruseState());
    }

    @Test
    public void fisheyeSoundTalkSnapshotRecordResolutionAndAlbum() {
        LiveSupport.openPlayer(FISHEYE, VideoFEPlayActivity.class);
        assertTrue(LiveSupport.playing());
        // Unlike VideoPlayActivity, this player starts muted, so the first tap turns sound on;
        // more than 8000 bytes written to AudioTracks shows it is playing.
        AppDriver.click("img_voice");
        assertEquals("sound starts muted", text(R.string.open_voice), AppDriver.latestToast());
        assertTrue(AppDriver.waitFor(() -> LiveSupport.soundBytes.get() > 8000, 5000));

        Cameras.Camera cam = Cameras.get(FISHEYE);
        // Holding img_mac sends the microphone to the camera, which must receive more than 1000
        // bytes before the button is let go.
        LiveSupport.press(AppDriver.view("img_mac"), true);
        assertTrue(AppDriver.waitFor(() -> cam.talkBytes > 1000, 5000));
        LiveSupport.press(AppDriver.view("img_mac"), false);

        // albumFiles counts only non-empty files, so each wait also covers the file being written;
        // the recording gets 1.5 s of pumping between its two taps.
        AppDriver.click("img_screen_shot");
        assertTrue(AppDriver.waitFor(() -> LiveSupport.albumFiles(".jpg").size() == 1, 5000));
        AppDriver.click("img_video_recording");
        AppDriver.pump(1500);
        AppDriver.click("img_video_recording");
        assertTrue(AppDriver.waitFor(() -> LiveSupport.albumFiles(".mp4").size() == 1, 5000));

        // Choosing tv_dpi_smooth in the resolution popup must set the camera's resolution field to
        // 2.
        AppDriver.click("tv_device_dip");
        AppDriver.click("tv_dpi_smooth");
        assertTrue(AppDriver.waitFor(() -> cam.resolution == 2, 5000));

        AppDriver.click("img_snapshot");
        assertNotNull(AppDriver.waitForActivity(PhotoActivity.class, 5000));
    }

    @Test
    public void doorbellFromTheListWakesPlaysAndTalks() {
        // The doorbell starts asleep; opening its player from the list (tap clicks a doorbell even
        // when not online) must wake it.
        Cameras.Camera bell = Cameras.get(BELL);
        assertTrue(bell.asleep);
        LiveSupport.openPlayer(BELL, BellCallPlayActivity.class);
        assertTrue(LiveSupport.playing());
        assertFalse("woken", bell.asleep);
        assertTrue(AppDriver.waitFor(() -> LiveSupport.soundBytes.get() > 8000, 5000));
        assertEquals("it opens in full screen", View.VISIBLE, AppDriver.view("live_control").getVisibility());
        // Here the microphone is img_mac0, which toggles on each tap with a toast, instead of
        // being held as on the other players.
        AppDriver.click("img_mac0");
        assertEquals(text(R.string.open_mac), AppDriver.latestToast());
        assertTrue(AppDriver.waitFor(() -> bell.talkBytes > 1000, 5000));
        AppDriver.click("img_mac0");
        assertEquals(text(R.string.close_mac), AppDriver.latestToast());

        // Back while img_recording0 records only warns and keeps the player open; the second tap
        // stops the recording again.
        AppDriver.click("img_recording0");
        AppDriver.back();
        assertEquals(text(R.string.warm_stop_recording), AppDriver.latestToast());
        assertTrue("Back while recording stays", AppDriver.current() instanceof BellCallPlayActivity);
        AppDriver.click("img_recording0");
    }

    @Test
    public void answeringTheDoorbellOpensTheMicrophone() {
        AppDriver.login(LiveSupport.USER, LiveSupport.PASS);
        // runPushService waits until the push server lists this phone for the doorbell, so the
        // ring that pressButton raises can reach the app.
        LiveSupport.runPushService(BELL);
        Cameras.pressButton(BELL);
        BellCallActivity ring = AppDriver.waitForActivity(BellCallActivity.class, 10000);
        assertNotNull("the doorbell rings", ring);
        // Answering with btn_call opens the call player with the microphone already on, shown by
        // the open_mac toast; the doorbell must then get over 1000 bytes of talk within 8 s.
        AppDriver.click("btn_call");
        assertNotNull(AppDriver.waitForActivity(BellCallPlayActivity.class, 5000));
        assertEquals(text(R.string.open_mac), AppDriver.latestToast());
        Cameras.Camera bell = Cameras.get(BELL);
        assertTrue("the visitor hears the phone", AppDriver.waitFor(() -> bell.talkBytes > 1000, 8000));
    }

    /** Counts the app's flow-rate events (one a second while a live stream comes in). */
    public static class FlowCounter {
        /**
         * An AtomicInteger, because the greenrobot EventBus calls onEvent on the posting thread,
         * which need not be the test thread reading the count.
         */
        final AtomicInteger count = new AtomicInteger();

        /**
         * EventBus finds this subscriber method by its public name onEvent; events carrying any
         * other string are ignored.
         */
        public void onEvent(TestEvent event) {
            if ("com.auvilink.flow.rate".equals(event.get_string())) {
                count.incrementAndGet();
            }
        }
    }

    @Test
    public void decodeTestScreenStartsTheStreamOnItsSurface() {
        AppDriver.login(LiveSupport.USER, LiveSupport.PASS);
        // A hand-built DeviceInfo with the camera's id and type "0", passed as the "deviceInfo"
        // extra, opens the decode screen directly without the device list.
        DeviceInfo info = new DeviceInfo();
        info.strUUID = CAM;
        info.deviceType = "0";
        Intent intent = new Intent(AppDriver.app(), TestDecodeActivity.class).putExtra("deviceInfo", info);
        AppDriver.current().startActivity(intent);
        TestDecodeActivity screen = AppDriver.waitForActivity(TestDecodeActivity.class, 5000);
        assertNotNull(screen);
        FlowCounter flow = new FlowCounter();
        // Registered before the surface exists so no flow-rate event is missed; the finally block
        // unregisters it so it does not stay on the default bus for later tests.
        EventBus.getDefault().register(flow);
        try {
            MySurfaceView surface = (MySurfaceView) AppDriver.view("surface_view");
            // Robolectric never creates the surface on its own, so each registered callback is
            // told it was created and is given the view's size, as the framework would do.
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback c : holder.getCallbacks()) {
                c.surfaceCreated(holder);
                c.surfaceChanged(holder, 0, surface.getWidth(), surface.getHeight());
            }
            // At least two flow-rate events within 8 s show the stream has kept running past a
            // single report.
            assertTrue("the camera's stream comes in", AppDriver.waitFor(() -> flow.count.get() >= 2, 8000));
        } finally {
            EventBus.getDefault().unregister(flow);
        }
    }
}
