/*
 * Exercises the app's camera connection against the simulated cameras in standin.Cameras. Tests
 * add cameras through CameraManager and watch the outcome in two streams: three broadcast actions
 * caught by a receiver, and TestEvent posts caught on the EventBus, both kept in copy-on-write
 * lists. Helpers scan those lists for the last matching state, response or report, and
 * AppDriver.waitFor polls them with a timeout. Commands are packed into byte bodies with BufferOut
 * and sent with CameraManager.SendCameraCMD, and the replies then show whether the device took
 * them. setUp resets the cameras and registers both listeners; tearDown removes the listeners and
 * deletes the four camera IDs.
 */
package com.galranix.auvilink.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galranix.auvilink.bean.MyTimeZone;
import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.network.BufferOut;
import com.galranix.auvilink.network.CameraItem;
import com.galranix.auvilink.network.CameraManager;
import com.galranix.auvilink.network.FileList;
import com.galranix.auvilink.network.ImageDrawerManager;
import com.galranix.auvilink.network.fisheye.AudioProcess;
import com.galranix.auvilink.testing.AppDriver;
import com.galranix.auvilink.utils.ByteUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;
import p2ptran.sdk.p2ptransdk;
import standin.Cameras;

/**
 * The camera connection as the app joins it: AppConst starts CameraManager, CameraItem talks to
 * the stand-in devices through the SDK stand-in, AppConst turns the messages into broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CameraConnectionTest {
    /**
     * The four simulated camera IDs; tearDown deletes all of them whether or not a test added
     * them.
     */
    static final String CAM = "AUVI000000000001";
    static final String BELL = "AUVI000000000002";
    static final String FISHEYE = "AUVI000000000003";
    static final String AP = "AUVI000000000004";

    /**
     * Copy-on-write so helpers can iterate while the receiver appends: each loop reads a snapshot
     * and never throws ConcurrentModificationException.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final Events events = new Events();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /** EventBus subscriber: the TestEvent actions posted. */
    public static class Events {
        public final List<String> seen = new CopyOnWriteArrayList<>();
        public volatile int[] replayTime;

        public void onEvent(TestEvent event) {
            seen.add(event.get_string());
            if ("com.auvilink.replay.seek".equals(event.get_string())) {
                // Keeps the seek time as {highTime, lowTime}, the order in which HL2Time takes it
                // in the playback test.
                replayTime = new int[] {event.get_bundle().getInt("highTime"), event.get_bundle().getInt("lowTime")};
            }
        }
    }

    @Before
    public void setUp() {
        // Resets the simulated cameras before each test, since tests change their online, LAN and
        // SD-card state.
        Cameras.reset();
        IntentFilter filter = new IntentFilter("com.auvilink.updateState");
        filter.addAction("com.auvilink.responsemsg");
        filter.addAction("com.auvilink.nearby.device");
        // One receiver covers state changes, command responses and LAN scan reports; the exported
        // flag is the one newer Android levels demand for runtime-registered receivers.
        AppDriver.app().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
        AppDriver.app().unregisterReceiver(receiver);
        for (String id : new String[] {CAM, BELL, FISHEYE, AP}) {
            CameraManager.DeleteCamera(id);
        }
        AppDriver.stop();
    }

    private int lastState(String id) {
        // Returns the clientState of the last updateState broadcast for that ID. It gives -1 when
        // none has arrived, and also when the extra is missing.
        int state = -1;
        for (Intent i : broadcasts) {
            if ("com.auvilink.updateState".equals(i.getAction()) && id.equals(i.getStringExtra("clientStrId"))) {
                state = i.getIntExtra("clientState", -1);
            }
        }
        return state;
    }

    private boolean waitState(String id, int state) {
        // Polls up to 8000 ms for the latest state to equal the wanted one; an earlier broadcast
        // with that value does not count once a later one differs.
        return AppDriver.waitFor(() -> lastState(id) == state, 8000);
    }

    private Integer response(int msgType) {
        // Uses the same last-wins scan for responsemsg by msgType, returning null until a reply
        // arrives, which lets callers wait for != null.
        Integer value = null;
        for (Intent i : broadcasts) {
            if ("com.auvilink.responsemsg".equals(i.getAction()) && i.getIntExtra("msgType", 0) == msgType) {
                value = i.getIntExtra("msgResponse", -1);
            }
        }
        return value;
    }

    private static BufferOut emptyQuery() {
        // A query body of two zero shorts, exactly filling the 4-byte buffer.
        BufferOut out = new BufferOut(4);
        out.SetShortToByteBuffer((short) 0);
        out.SetShortToByteBuffer((short) 0);
        return out;
    }

    @Test
    public void rightPasswordComesOnline_wrongPasswordReports2_offlineAndBack() {
        // CAM and FISHEYE are added with different passwords. CAM reaches state 1 while FISHEYE
        // settles in state 2, seen both in the broadcast and in GetCameraStatus.
        CameraManager.AddCamera(CAM, "Garden", "123456", "0", false, "");
        CameraManager.AddCamera(FISHEYE, "Hall", "654321", "0", false, "");

        assertTrue(waitState(CAM, 1));
        assertTrue(waitState(FISHEYE, 2));
        assertEquals(2, CameraManager.getCamera(FISHEYE).GetCameraStatus());
        // the login reply's capability block reaches the screens as function flags
        byte[] functions = ByteUtils.getFunctionBytes(CameraManager.getCamera(CAM).getFunctions());
        // Only the first and twelfth function flags are checked, expecting 1 and 0 from CAM's
        // login reply.
        assertEquals(1, functions[0]);
        assertEquals(0, functions[11]);

        // Taking CAM offline must broadcast state 0, and bringing it back must reach 1 again
        // without re-adding it.
        Cameras.setOnline(CAM, false);
        assertTrue(waitState(CAM, 0));
        Cameras.setOnline(CAM, true);
        assertTrue(waitState(CAM, 1));
    }

    @Test
    public void doorbellConnectsOnlyWhenStartedAndWakesUp() {
        CameraManager.AddCamera(BELL, "Door", "123456", "1", false, "");
        // Added with "1" as the fourth argument, the doorbell sends no state broadcast within 600
        // ms; only startCamera makes it connect.
        AppDriver.pump(600);
        assertEquals(-1, lastState(BELL));

        CameraManager.startCamera(BELL, "1");
        assertTrue(waitState(BELL, 1));
        assertTrue(events.seen.contains("com.auvilink.bell.wake.up"));
        // Connecting the doorbell must post both the wake-up and check-function events and leave
        // duplex model 1.
        assertTrue(events.seen.contains("com.auvilink.checkfunction"));
        assertEquals(1, CameraManager.getCamera(BELL).getDuplexModel());
    }

    @Test
    public void settingIsAnsweredAndReadBack_devicePasswordNeedsTheOldOne() {
        CameraManager.AddCamera(CAM, "Garden", "123456", "0", false, "");
        assertTrue(waitState(CAM, 1));

        // time zone as EventSettingActivity sends it, then the query
        BufferOut out = new BufferOut(300);
        // The time-zone body is int 330, the zone name in a 256-byte field, then 10 zero bytes.
        out.SetIntToByteBuffer(330);
        out.SetStringToByteBuffer("Asia/Kolkata", 256);
        out.SetByteArrayToByteBuffer(new byte[10]);
        // SendCameraCMD returns 0 for a known ID; the device's own answer comes separately as
        // response 1001, here 0.
        assertEquals(0, CameraManager.SendCameraCMD(CAM, 2018, 100, out.m_pBuffer, out.m_nPos));
        assertTrue(AppDriver.waitFor(() -> response(1001) != null, 5000));
        assertEquals(Integer.valueOf(0), response(1001));
        // The stored result is reset to offset 0 and an empty name first, so the wait below passes
        // only once the query reply has filled in the zone.
        MyTimeZone.Instant().setResult(0, "");
        BufferOut query = emptyQuery();
        CameraManager.SendCameraCMD(CAM, 2016, 100, query.m_pBuffer, query.m_nPos);
        assertTrue(AppDriver.waitFor(() -> "Asia/Kolkata".equals(MyTimeZone.Instant().getResult().szTimeZoneString), 5000));
        assertEquals(330, MyTimeZone.Instant().getResult().nGMTDiff);

        // device password: a wrong old one is refused (1003 = 1), the right one changes it
        BufferOut wrong = new BufferOut(100);
        // Each password goes through ByteUtils.enCrypt into a 32-byte field, the old one first and
        // the new one second.
        wrong.SetStringToByteBuffer(ByteUtils.enCrypt("000000"), 32);
        wrong.SetStringToByteBuffer(ByteUtils.enCrypt("abcdef"), 32);
        CameraManager.SendCameraCMD(CAM, 2014, 100, wrong.m_pBuffer, wrong.m_nPos);
        assertTrue(AppDriver.waitFor(() -> response(1003) != null, 5000));
        assertEquals(Integer.valueOf(1), response(1003));
        // response() keeps the last matching reply, so the earlier refusal is cleared away;
        // otherwise the next wait would pass at once on that stale 1.
        broadcasts.clear();
        BufferOut right = new BufferOut(100);
        right.SetStringToByteBuffer(ByteUtils.enCrypt("123456"), 32);
        right.SetStringToByteBuffer(ByteUtils.enCrypt("abcdef"), 32);
        CameraManager.SendCameraCMD(CAM, 2014, 100, right.m_pBuffer, right.m_nPos);
        assertTrue(AppDriver.waitFor(() -> response(1003) != null, 5000));
        assertEquals(Integer.valueOf(0), response(1003));
        // Re-adding CAM with the new password and reaching state 1 shows the device took the
        // change.
        CameraManager.DeleteCamera(CAM);
        CameraManager.AddCamera(CAM, "Garden", "abcdef", "0", false, "");
        assertTrue(waitState(CAM, 1));
        // a command to a camera the app does not know is refused
        assertEquals(1, CameraManager.SendCameraCMD("AUVI999999999999", 2016, 100, query.m_pBuffer, query.m_nPos));
    }

    @Test
    public void recordingSearchFillsFileList_noSdCardIsReported() {
        CameraManager.AddCamera(CAM, "Garden", "123456", "0", false, "");
        assertTrue(waitState(CAM, 1));

        // The first search expects a success event with three recordings for CAM, and the first
        // file's begin and end fields are checked one by one.
        sendSearch(2024, 6, 1);
        assertTrue(AppDriver.waitFor(() -> events.seen.contains("com.auvilink.getreplay.success"), 5000));
        FileList.SearchResult result = FileList.Instant().GetSearchResult();
        assertEquals(CAM, result.strDeviceID);
        assertEquals(3, result.fileItem.size());
        FileList.FileItem first = result.fileItem.get(0);
        assertEquals(2024, first.fileBeginTime.year);
        assertEquals(8, first.fileBeginTime.hour);
        assertEquals(10, first.fileEndTime.minute);

        // A different day yields the no-replay event, and with the SD card removed the first day
        // yields the no-SD-card event instead.
        sendSearch(2024, 6, 2);
        assertTrue(AppDriver.waitFor(() -> events.seen.contains("com.auvilink.none_replay"), 5000));
        Cameras.get(CAM).sdCard = false;
        sendSearch(2024, 6, 1);
        assertTrue(AppDriver.waitFor(() -> events.seen.contains("com.auvilink.none_sdcard"), 5000));
    }

    /**
     * Packs a search body: the ID in a 24-byte field, an int 0, then index 1 and index 0 of the
     * start and end values from Time2HL. For these 16-character IDs that is 16 bytes plus 8 zeros,
     * 44 bytes in all within a 100-byte buffer. The range spans the whole day, 00:00:00.000 to
     * 23:59:59.999.
     */
    private static void sendSearch(int year, int month, int day) {
        int[] begin = new int[2];
        int[] end = new int[2];
        p2ptransdk.Time2HL(year, month, day, 0, 0, 0, 0, begin);
        p2ptransdk.Time2HL(year, month, day, 23, 59, 59, 999, end);
        BufferOut out = new BufferOut(100);
        out.SetByteArrayToByteBuffer(CAM.getBytes());
        // The pad length counts characters as bytes, which holds for these ASCII IDs.
        out.SetByteArrayToByteBuffer(new byte[24 - CAM.length()]);
        out.SetIntToByteBuffer(0);
        out.SetIntToByteBuffer(begin[1]);
        out.SetIntToByteBuffer(begin[0]);
        out.SetIntToByteBuffer(end[1]);
        out.SetIntToByteBuffer(end[0]);
        CameraManager.SendCameraCMD(CAM, 2002, 100, out.m_pBuffer, out.m_nPos);
    }

    @Test
    public void lanScanReportsTheCamerasOnThisNetwork() {
        // FISHEYE is moved off this network before the scan, so only the other three should
        // report.
        Cameras.setOnThisNetwork(FISHEYE, false);
        CameraManager.Scan();
        AppDriver.waitFor(() -> nearby().size() >= 3, 5000);
        // After three reports the looper runs 300 ms more, so a late fourth report would still be
        // caught by the exact count of 3.
        AppDriver.pump(300);
        List<String> found = nearby();
        assertTrue(found.contains(CAM));
        assertTrue(found.contains(BELL));
        assertTrue(found.contains(AP));
        assertFalse(found.contains(FISHEYE));
        assertEquals(3, found.size());
    }

    private List<String> nearby() {
        List<String> ids = new ArrayList<>();
        for (Intent i : broadcasts) {
            if ("com.auvilink.nearby.device".equals(i.getAction())) {
                ids.add(i.getStringExtra("nearbyUid"));
                assertEquals("127.0.0.1", i.getStringExtra("nearbyIp"));
            }
        }
        return ids;
    }

    @Test
    public void liveSessionDeliversDecodedFramesAndSound() throws Exception {
        CameraManager.AddCamera(CAM, "Garden", "123456", "0", false, "");
        assertTrue(waitState(CAM, 1));
        // Drawer slot 0 is created and started before StartLive, and the finally block undoes
        // both.
        ImageDrawerManager.Instant().CreateAllDrawer(AppDriver.app(), 0);
        ImageDrawerManager.Instant().m_imageDrawer[0].Start(false, "0", false);
        try {
            assertEquals(0, CameraManager.StartLive(CAM, 0, 0, 0));
            // m_hAEC must be nonzero once the live session has started.
            assertTrue(AudioProcess.m_hAEC != 0);
            assertTrue(AppDriver.waitFor(() -> events.seen.contains("com.auvilink.playing"), 8000));
            // the decoded picture reached the renderer: the bright square of the stand-in's frame
            Field yuv = Class.forName("com.galranix.auvilink.network.OpenGLRender").getDeclaredField("m_yuv");
            yuv.setAccessible(true);
            byte[] picture = (byte[]) yuv.get(null);
            int bright = 0;
            for (int x = 0; x < Cameras.WIDTH; x++) {
                // Java bytes are signed, so & 0xff turns 235 (stored as -21) back into 235; the
                // test counts such pixels across row 120 and expects 40.
                if ((picture[120 * Cameras.WIDTH + x] & 0xff) == 235) {
                    bright++;
                }
            }
            assertEquals(40, bright);
            // the talk uplink: captured audio is encoded and taken by the camera
            CameraManager.startRecord(CAM, 0, 0, 0);
            assertTrue(AppDriver.waitFor(() -> Cameras.get(CAM).talkBytes > 0, 5000));
            CameraManager.stopRecord(CAM);
            assertNotNull(ImageDrawerManager.Instant().m_audioPlayer[0]);
        } finally {
            // Runs even on failure: live stops first, then the drawer is stopped and all drawers
            // deleted, then the audio player stops.
            CameraManager.StopLive(CAM, 0, 0);
            ImageDrawerManager.Instant().m_imageDrawer[0].Stop();
            ImageDrawerManager.Instant().DeleteAllDrawer();
            ImageDrawerManager.Instant().m_audioPlayer[0].Stop();
        }
    }

    @Test
    public void playbackStartsAtTheTimeAskedWithTheRecordingsDeviceTimes() {
        CameraManager.AddCamera(CAM, "Garden", "123456", "0", false, "");
        assertTrue(waitState(CAM, 1));
        int[] at = new int[2];
        // Time2HL fills at with the asked time, and Play takes index 1 then index 0, the same
        // order the search body uses.
        p2ptransdk.Time2HL(2024, 6, 1, 12, 40, 0, 0, at);
        CameraManager.StartPlayback(CAM, 0, 0, 0);
        try {
            CameraManager.Play(CAM, null, at[1], at[0]);
            // Decoded with HL2Time, the seek event's time must keep the year, hour and minute of
            // the request.
            assertTrue(AppDriver.waitFor(() -> events.replayTime != null, 5000));
            int[] time = new int[7];
            p2ptransdk.HL2Time(events.replayTime[0], events.replayTime[1], time);
            assertEquals(2024, time[0]);
            assertEquals(12, time[3]);
            assertEquals(40, time[4]);
            // pause holds the time, the next toggle goes on
            CameraManager.Pause(CAM);
            AppDriver.pump(300);
            events.replayTime = null;
            AppDriver.pump(1500);
            assertEquals(null, events.replayTime);
            CameraManager.Pause(CAM);
            assertTrue(AppDriver.waitFor(() -> events.replayTime != null, 5000));
        } finally {
            // Stop then StopPlayback run in finally, so a failed assertion still ends the session.
            CameraManager.Stop(CAM);
            CameraManager.StopPlayback(CAM, 0, 0);
        }
    }
}
