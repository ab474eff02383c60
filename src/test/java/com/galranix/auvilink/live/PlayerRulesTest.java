package com.galranix.auvilink.live;

import static com.galranix.auvilink.live.LiveSupport.CAM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.activity.VideoPlayActivity;
import com.galranix.auvilink.testing.AppDriver;
import com.galranix.auvilink.vscam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import standin.Cameras;

/** The rules the live view checks (recording, talk buffer, function flags, mobile data). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerRulesTest {

    @Before
    public void setUp() {
        LiveSupport.freshAccount();
    }

    @After
    public void tearDown() {
        LiveSupport.tearDown();
    }

    /**
     * Reads the text from the app's resources, so each assertion compares with the same string the
     * activity shows as a toast.
     */
    private static String text(int id) {
        return AppDriver.app().getString(id);
    }

    @Test
    public void recordingBlocksLeavingAndTheAlbum() {
        VideoPlayActivity play = LiveSupport.openPlayer(CAM, VideoPlayActivity.class);
        assertTrue(LiveSupport.playing());
        // This click starts recording and the same click further down stops it; while recording
        // runs, the player refuses each way out tried below.
        AppDriver.click("img_recording");
        AppDriver.click("img_back");
        assertEquals(text(R.string.warm_stop_recording), AppDriver.latestToast());
        // Two hardware Back presses go straight to onKeyDown, and the toast is checked again after
        // settling, so repeating Back still does not leave.
        play.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        play.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.settle();
        assertEquals(text(R.string.warm_stop_recording), AppDriver.latestToast());
        AppDriver.click("img_snapshot");
        assertEquals(text(R.string.warm_stop_recording2album), AppDriver.latestToast());
        // After 300 ms the player is still the current activity, so none of the refused actions
        // finished it.
        AppDriver.pump(300);
        assertTrue("still recording on the player", AppDriver.current() == play);

        AppDriver.click("img_recording");
        AppDriver.click("img_back");
        assertNotNull("stopped: Back leaves", AppDriver.waitForActivity(DeviceListActivity.class, 5000));
    }

    @Test
    public void cameraWithoutTalkBufferRefusesTalk() {
        // Set before the player opens, so the camera it connects to reports a talk buffer of zero.
        Cameras.get(CAM).talkBuffer = 0;
        LiveSupport.openPlayer(CAM, VideoPlayActivity.class);
        assertTrue(LiveSupport.playing());
        View mic = AppDriver.view("img_mac");
        // Holds the talk button down for 1500 ms of pumped time and then releases it; the camera's
        // received byte count must stay zero.
        LiveSupport.press(mic, true);
        AppDriver.pump(1500);
        LiveSupport.press(mic, false);
        assertEquals("nothing reaches the camera", 0, Cameras.get(CAM).talkBytes);
    }

    @Test
    public void functionFlagsHideFlipAndPanTilt() {
        // AND NOT clears only the flip and gesture bits from the default flags and keeps every
        // other function bit.
        Cameras.get(CAM).flags = Cameras.CAMERA_FLAGS & ~(Cameras.F_FLIP | Cameras.F_GESTURE);
        LiveSupport.openPlayer(CAM, VideoPlayActivity.class);
        assertTrue(LiveSupport.playing());
        assertEquals(View.GONE, AppDriver.view("img_picture_flip").getVisibility());
        assertEquals(View.GONE, AppDriver.view("set_gravity_sensor").getVisibility());
        // The first child of the video layout is the picture that takes touches; with the gesture
        // bit cleared, a drag across it must send no pan command.
        View picture = ((ViewGroup) AppDriver.view("layOutVideo")).getChildAt(0);
        AppDriver.touch(picture, 50, 100, 120, 102, 200, 104);
        AppDriver.pump(500);
        assertEquals("a swipe only moves the picture", 0, Cameras.get(CAM).panCommands);
    }

    @Test
    public void mobileDataAsksFirstAndCancelCloses() {
        // Set before opening, so the player shows the mobile-data warning with Cancel and Continue
        // instead of starting the stream.
        LiveSupport.network(ConnectivityManager.TYPE_MOBILE);
        VideoPlayActivity play = LiveSupport.openPlayer(CAM, VideoPlayActivity.class);
        View cancel = AppDriver.view("tv_cancel");
        assertNotNull("the mobile-data warning", cancel);
        AppDriver.pump(1000);
        assertEquals("no picture before the answer", View.VISIBLE, AppDriver.view("buffering_progress").getVisibility());
        AppDriver.click("tv_cancel");
        assertNotNull(AppDriver.waitForActivity(DeviceListActivity.class, 5000));
        // Either state passes, since Cancel may have finished the activity before it is destroyed.
        assertTrue(play.isFinishing() || play.isDestroyed());

        // Opening the camera again and pressing the warning's commit button shows that the stream
        // starts once the user agrees.
        LiveSupport.tap(CAM, VideoPlayActivity.class);
        AppDriver.click("tv_commit");
        assertTrue("continue: the picture plays", LiveSupport.playing());
    }
}
