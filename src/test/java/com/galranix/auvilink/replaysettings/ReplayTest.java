/*
 * Exercises the SD-card playback screen against the Cameras devices: each test logs in, opens the
 * history entry of a device's menu through RsSupport.fromMenu, and watches what the screen does
 * with the recordings. The looper is paused, so the app's queued work runs only while AppDriver
 * settles, pumps or waits, and most checks are bounded polls. Progress is read from three places:
 * the label's date and time text; the timeline's horizontal scroll offset, at 1 px per 10 s of the
 * day; and, by reflection, the screen's private recording list, play flag and audio player.
 */
package com.galranix.auvilink.replaysettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.media.AudioTrack;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.galranix.auvilink.activity.VideoReplayActivity;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.testing.AppDriver;
import com.galranix.auvilink.vscam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.Cameras;

/** Playback of the camera's SD-card recordings (VideoReplayActivity), from the device menu's history. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReplayTest {

    @Before
    public void setUp() {
        // A new account with camera, doorbell and fisheye, and the Cameras devices reset, so
        // changes such as an added recording do not carry over between tests.
        RsSupport.freshAccount();
    }

    @After
    public void tearDown() {
        AppDriver.stop();
    }

    private static String today() {
        // Today's date formatted as the label shows it, in the default time zone, for building the
        // label regexes.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private static VideoReplayActivity openReplay(String id) {
        AppDriver.login(RsSupport.USER, RsSupport.PASS);
        return RsSupport.fromMenu(id, "event_history", VideoReplayActivity.class);
    }

    private static int bars(VideoReplayActivity replay) {
        // Reads the screen's private list of the chosen day's recordings, one entry per bar on the
        // timeline.
        return ((List<?>) RsSupport.field(replay, "mVideoListBeans")).size();
    }

    private static String label() {
        return RsSupport.text("device_name");
    }

    private static boolean labelMatches(String regex, long ms) {
        // Polls until the label fully matches the regex or the time runs out.
        return AppDriver.waitFor(() -> label().matches(regex), ms);
    }

    /** Picks a day in the replay's date picker (month 1-based). */
    private static void pickDay(int year, int month, int day) {
        AppDriver.click("img_search");
        DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The dialog's months are 0-based, so June is passed as 5.
        dlg.updateDate(year, month - 1, day);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
    }

    /** Pauses playback and waits until the frames already on their way have been shown. */
    private static void pauseAndDrain() {
        AppDriver.click("img_pause");
        // One-element arrays let the lambda keep the last text seen and the time it changed.
        String[] last = {label()};
        long[] since = {System.currentTimeMillis()};
        assertTrue(AppDriver.waitFor(() -> {
            if (!label().equals(last[0])) {
                last[0] = label();
                since[0] = System.currentTimeMillis();
            }
            // Done once the label has stayed the same for over 2 s, so frames sent before the
            // pause have been shown; the whole wait gives up after 20 s.
            return System.currentTimeMillis() - since[0] > 2000;
        }, 20000));
    }

    /**
     * Drags the timeline to this offset (1 px = 10 s) as a finger does: the touch listener sees the
     * move first, then the scroll view scrolls.
     */
    private static void drag(int scrollX) {
        HorizontalScrollView seek = (HorizontalScrollView) AppDriver.view("scroll_seek");
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 10, 0);
        seek.dispatchTouchEvent(move);
        move.recycle();
        seek.scrollTo(scrollX, 0);
        // Checks that the timeline is wide enough to scroll that far.
        assertEquals(scrollX, seek.getScrollX());
        AppDriver.settle();
    }

    @Test
    public void listsTodaysRecordingsAsBarsAndPlaysFromTheFirst() {
        VideoReplayActivity replay = openReplay(RsSupport.CAM);
        assertTrue("the day's three recordings become bars", AppDriver.waitFor(() -> bars(replay) == 3, 10000));
        assertTrue("playback starts at the first recording and the label follows the frames: " + label(),
                labelMatches(today() + " 08:00:0[1-9]", 10000));
        // 08:00 is 28800 s into the day, and at 10 s per pixel the timeline sits at 2880.
        assertEquals(2880, ((HorizontalScrollView) AppDriver.view("scroll_seek")).getScrollX());
    }

    @Test
    public void anotherDayIsListedAndPlayed() {
        // Adds a recording of length 60 at 72000 s, i.e. 20:00, on Cameras.FIXED_DAY before the
        // app lists anything.
        Cameras.addRecording(Cameras.get(RsSupport.CAM), Cameras.FIXED_DAY, 20 * 3600, 60);
        VideoReplayActivity replay = openReplay(RsSupport.CAM);
        assertTrue(AppDriver.waitFor(() -> bars(replay) == 3, 10000));
        pickDay(2024, 6, 1);
        // The picked day must list one bar more than today's three.
        assertTrue("the picked day has four recordings", AppDriver.waitFor(() -> bars(replay) == 4, 10000));
        assertTrue(label(), labelMatches("2024-06-01 08:00:0[1-9]", 10000));
    }

    @Test
    public void dragPlaysFromTheTimeReached() {
        VideoReplayActivity replay = openReplay(RsSupport.CAM);
        assertTrue(labelMatches(today() + " 08:00:0[1-9]", 15000));
        pauseAndDrain();
        // 12:35 is 45300 s into the day, so the offset is 4530 px.
        drag((12 * 3600 + 35 * 60) / 10);
        // Right after the drag, and before any frame arrives, the label shows the reached time
        // exactly.
        assertTrue("the label shows the time reached", labelMatches(today() + " 12:35:00", 1000));
        assertTrue("after the pause playback goes on from 12:35: " + label(),
                labelMatches(today() + " 12:35:0[1-9]", 10000));
    }

    @Test
    public void dragPastTheLastRecordingPlaysNothing() {
        VideoReplayActivity replay = openReplay(RsSupport.CAM);
        assertTrue(labelMatches(today() + " 08:00:0[1-9]", 15000));
        pauseAndDrain();
        // 7200 px is 72000 s, i.e. 20:00, which is past the day's last recording.
        drag(20 * 360);
        assertTrue("play is asked for 20:00", AppDriver.waitFor(() -> (Boolean) RsSupport.field(replay, "isPlaying"), 5000));
        // Three seconds in which no frame may move the label or the timeline.
        AppDriver.pump(3000);
        assertEquals("no frame moves the timeline after 18:05", today() + " 20:00:00", label());
        assertEquals(20 * 360, ((HorizontalScrollView) AppDriver.view("scroll_seek")).getScrollX());
    }

    @Test
    public void pauseHoldsThePositionAndResumeGoesOn() {
        VideoReplayActivity replay = openReplay(RsSupport.CAM);
        assertTrue(labelMatches(today() + " 08:00:0[1-9]", 15000));
        pauseAndDrain();
        // The screen's private play flag, read by reflection.
        assertFalse((Boolean) RsSupport.field(replay, "isPlaying"));
        String held = label();
        AppDriver.pump(2500);
        assertEquals("paused: the device sends no frames", held, label());
        AppDriver.click("img_pause");
        assertTrue((Boolean) RsSupport.field(replay, "isPlaying"));
        assertTrue("resumed", AppDriver.waitFor(() -> !label().equals(held), 10000));
    }

    @Test
    public void soundOffAndOnAndSnapshot() {
        VideoReplayActivity replay = openReplay(RsSupport.CAM);
        assertTrue(labelMatches(today() + " 08:00:0[1-9]", 15000));
        Object player = RsSupport.field(replay, "audioPlayer");
        // The audio player's private AudioTrack, reached in two reflective steps.
        AudioTrack track = (AudioTrack) RsSupport.field(player, "m_AudioTrack");
        assertEquals("sound plays", AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        AppDriver.click("img_voice");
        assertEquals("sound off", AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        AppDriver.click("img_voice");
        // Read again, because turning sound back on may leave a different AudioTrack in the field.
        AudioTrack again = (AudioTrack) RsSupport.field(player, "m_AudioTrack");
        assertEquals("sound on again", AudioTrack.PLAYSTATE_PLAYING, again.getPlayState());

        // External storage is reported mounted so the snapshot can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppDriver.click("img_screen_shot");
        String saved = AppDriver.app().getString(R.string.screen_shot_saved);
        assertTrue("the playback picture is saved", AppDriver.waitFor(() -> saved.equals(AppDriver.latestToast()), 10000));
        String[] files = new File(Environment.getExternalStorageDirectory(), "JJhome").list();
        // The picture must be in JJhome on external storage, named with 13 digits and then .jpg.
        assertTrue(files != null && Arrays.asList(files).toString().matches(".*\\d{13}\\.jpg.*"));
    }

    @Test
    public void fisheyeCameraOffersItsDisplayModes() {
        openReplay(RsSupport.FISHEYE);
        assertEquals(View.VISIBLE, AppDriver.view("img_display_mode").getVisibility());
        assertEquals(View.VISIBLE, AppDriver.view("img_fish_mode").getVisibility());
        AppDriver.click("img_display_mode");
        AppDriver.click("radio_mode2");
        // Choosing radio_mode2 stores display mode 2 in the shared preferences.
        assertEquals(2, SharedPrefHelper.getInstance(AppDriver.app()).getLastDisplayMode());
    }

    @Test
    public void doorbellIsStartedListedAndStoppedOnBackTwice() {
        VideoReplayActivity replay = openReplay(RsSupport.BELL);
        assertTrue("the doorbell is woken and searched", AppDriver.waitFor(() -> bars(replay) == 3, 15000));
        // loggedIn counts the doorbell's open logins; above zero means the app connected to it.
        assertTrue(Cameras.get(RsSupport.BELL).loggedIn() > 0);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // onKeyDown is called directly; the first back press only shows a toast and leaves the
        // screen open.
        replay.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AppDriver.settle();
        assertEquals(AppDriver.app().getString(R.string.enter_again_logout), AppDriver.latestToast());
        assertFalse(replay.isFinishing());
        replay.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AppDriver.settle();
        assertTrue(replay.isFinishing() || replay.isDestroyed());
        // After the second press the screen ends, and the doorbell's logins drop to zero within 5
        // s.
        assertTrue("leaving stops the doorbell", AppDriver.waitFor(() -> Cameras.get(RsSupport.BELL).loggedIn() == 0, 5000));
    }

    @Test
    public void noSdCardIsReported() {
        // Set before the screen opens, so the first query already finds no card.
        Cameras.get(RsSupport.CAM).sdCard = false;
        VideoReplayActivity replay = openReplay(RsSupport.CAM);
        String none = AppDriver.app().getString(R.string.none_sd_card);
        assertTrue(AppDriver.waitFor(() -> none.equals(AppDriver.latestToast()), 10000));
        assertEquals(0, bars(replay));
    }

    @Test
    public void dayWithoutRecordingsIsReported() {
        VideoReplayActivity replay = openReplay(RsSupport.CAM);
        assertTrue(AppDriver.waitFor(() -> bars(replay) == 3, 10000));
        // A day with no recordings on the camera.
        pickDay(2020, 1, 1);
        String none = AppDriver.app().getString(R.string.none_replay_data);
        assertTrue(AppDriver.waitFor(() -> none.equals(AppDriver.latestToast()), 10000));
    }
}
