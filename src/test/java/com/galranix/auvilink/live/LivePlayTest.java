/*
 * Checks the camera live view end to end: each test logs in, taps the camera in the device list
 * and drives the player's buttons, sliders, touches, sensor events, Back key and pushed commands.
 * Results are checked on the camera object Cameras returns, the AudioManager, the album folder,
 * the xUtils capture database and the toasts. setUp and tearDown use LiveSupport to reset the
 * servers, cameras and phone around each test. With the main looper paused, UI work happens only
 * while AppDriver pumps, settles or waits.
 */
package com.galranix.auvilink.live;

import static com.galranix.auvilink.live.LiveSupport.CAM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.activity.LoginActivity;
import com.galranix.auvilink.activity.PhotoActivity;
import com.galranix.auvilink.activity.VideoPlayActivity;
import com.galranix.auvilink.bean.ScreenCaptureBean;
import com.galranix.auvilink.network.DBCenter;
import com.galranix.auvilink.testing.AppDriver;
import com.galranix.auvilink.vscam.R;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;

import standin.Cameras;

/** The camera live view (VideoPlayActivity), opened from the device list. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivePlayTest {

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

    @Test
    public void showsThePictureAndPlaysTheSoundWhichMuteSilences() {
        LiveSupport.openPlayer(CAM, VideoPlayActivity.class);
        assertTrue("the picture plays", LiveSupport.playing());
        assertTrue("the sound plays", AppDriver.waitFor(() -> LiveSupport.soundBytes.get() > 8000, 5000));
        AudioManager audio = (AudioManager) AppDriver.app().getSystemService(Context.AUDIO_SERVICE);
        // The speakerphone flag mirrors the sound switch: it is on once the player opens, and each
        // img_voice tap flips it and shows close_voice or open_voice.
        assertTrue(audio.isSpeakerphoneOn());

        AppDriver.click("img_voice");
        assertEquals(text(R.string.close_voice), AppDriver.latestToast());
        assertFalse("muted: the speaker is off", audio.isSpeakerphoneOn());
        AppDriver.click("img_voice");
        assertEquals(text(R.string.open_voice), AppDriver.latestToast());
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void pushToTalkSendsTheMicrophoneToTheCamera() {
        LiveSupport.openPlayer(CAM, VideoPlayActivity.class);
        assertTrue(LiveSupport.playing());
        Cameras.Camera cam = Cameras.get(CAM);
        View mic = AppDriver.view("img_mac");
        LiveSupport.press(mic, true);
        // Holding the button shows the img_record_am animation while audio is sent; letting go
        // hides it.
        assertEquals(View.VISIBLE, AppDriver.view("img_record_am").getVisibility());
        assertTrue("the camera hears the phone", AppDriver.waitFor(() -> cam.talkBytes > 1000, 5000));
        LiveSupport.press(mic, false);
        assertEquals(View.GONE, AppDriver.view("img_record_am").getVisibility());
        // The 300 ms pump lets audio already in flight arrive, so the following 500 ms must add no
        // talk bytes at all.
        AppDriver.pump(300);
        int heard = cam.talkBytes;
        AppDriver.pump(500);
        assertEquals("letting go ends the talk", heard, cam.talkBytes);
    }

    @Test
    public void halfDuplexCameraIsSilentWhileTalking() {
        // duplex = 1 is set before the player opens, so the app sees this camera as half duplex
        // from the start.
        Cameras.get(CAM).duplex = 1;
        LiveSupport.openPlayer(CAM, VideoPlayActivity.class);
        assertTrue(LiveSupport.playing());
        assertTrue(AppDriver.waitFor(() -> LiveSupport.soundBytes.get() > 8000, 5000));
        LiveSupport.press(AppDriver.view("img_mac"), true);
        assertTrue(AppDriver.waitFor(() -> Cameras.get(CAM).talkBytes > 1000, 5000));
        // Sound written must not grow during 800 ms of pumping while the button is held, and after
        // letting go it must grow by more than 4000 bytes.
        long sound = LiveSupport.soundBytes.get();
        AppDriver.pump(800);
        assertEquals("no sound while talking", sound, LiveSupport.soundBytes.get());
        LiveSupport.press(AppDriver.view("img_mac"), false);
        assertTrue("sound again", AppDriver.waitFor(() -> LiveSupport.soundBytes.get() > sound + 4000, 5000));
    }

    @Test
    public void snapshotGoesToTheAlbum() throws Exception {
        VideoPlayActivity play = LiveSupport.openPlayer(CAM, VideoPlayActivity.class);
        assertTrue(LiveSupport.playing());
        AppDriver.click("img_screen_shot");
        // Waiting for the screen_shot_saved toast ensures the jpg, the thumbnail and the database
        // row exist before they are checked.
        assertTrue(AppDriver.waitFor(() -> text(R.string.screen_shot_saved).equals(AppDriver.latestToast()), 5000));
        assertEquals(1, LiveSupport.albumFiles(".jpg").size());
        File jpg = LiveSupport.albumFiles(".jpg").get(0);
        assertNotNull("a picture of the camera's frame", LiveSupport.picture(jpg));
        assertNotNull("the thumbnail shows it", ((ImageView) AppDriver.view("img_snapshot")).getDrawable());
        // The first row for this camera in the "captureimginfo" database must point at the jpg and
        // carry file type 1; a recording's row carries 0.
        ScreenCaptureBean row = DbUtils.create(play, "captureimginfo")
                .findFirst(Selector.from(ScreenCaptureBean.class).where("deviceId", "==", CAM));
        assertEquals(jpg.getPath(), row.getImgPath());
        assertEquals(1, row.getFileType());
    }

    @Test
    public void recordsAnMp4() throws Exception {
        VideoPlayActivity play = LiveSupport.openPlayer(CAM, VideoPlayActivity.class);
        assertTrue(LiveSupport.playing());
        // Recording shows the start toast and the ll_record_time counter; 2 s of pumping gives it
        // frames before the second tap stops it.
        AppDriver.click("img_recording");
        assertEquals(text(R.string.start_recording), AppDriver.latestToast());
        assertEquals(View.VISIBLE, AppDriver.view("ll_record_time").getVisibility());
        AppDriver.pump(2000);
        AppDriver.click("img_recording");
        assertEquals(text(R.string.stop_recording), AppDriver.latestToast());
        assertTrue(AppDriver.waitFor(() -> LiveSupport.albumFiles(".mp4").size() == 1, 5000));
        ScreenCaptureBean row = DbUtils.create(play, "captureimginfo")
                .findFirst(Selector.from(ScreenCaptureBean.class).where("deviceId", "==", CAM));
        assertEquals(LiveSupport.albumFiles(".mp4").get(0).getPath(), row.getImgPath());
        assertEquals(0, row.getFileType());
    }

    @Test
    public void albumOpensFromTheThumbnail() {
        LiveSupport.openPlayer(CAM, VideoPlayActivity.class);
        AppDriver.click("img_snapshot");
        assertNotNull(AppDriver.waitForActivity(PhotoActivity.class, 5000));
    }

    @Test
    public void resolutionPopupSetsTheCameraAndShowsItsAnswer() {
        LiveSupport.openPlayer(CAM, VideoPlayActivity.class);
        TextView dpi = (TextView) AppDriver.view("tv_device_dip");
        // The label first shows btn_video_bpi1; after choosing SD, the camera's resolution becomes
        // 0 and the label turns to btn_video_bpi2 as the app reads the setting back.
        assertTrue(AppDriver.waitFor(() -> text(R.string.btn_video_bpi1).equals(dpi.getText().toString()), 5000));
        AppDriver.click("tv_device_dip");
        AppDriver.click("tv_dpi_sd");
        assertTrue(AppDriver.waitFor(() -> Cameras.get(CAM).resolution == 0, 5000));
        assertTrue("read back from the camera",
                AppDriver.waitFor(() -> text(R.string.btn_video_bpi2).equals(dpi.getText().toString()), 5000));
    }

    @Test
    public void flipButtonFlipsThePicture() {
        LiveSupport.openPlayer(CAM, VideoPlayActivity.class);
        assertTrue(LiveSupport.playing());
        assertEquals(View.VISIBLE, AppDriver.view("img_picture_flip").getVisibility());
        AppDriver.click("img_picture_flip");
        Cameras.Camera cam = Cameras.get(CAM);
        // One tap sets both flip and mirror to 1 and shows set_success; a second tap sets both
        // back to 0.
        assertTrue(AppDriver.waitFor(() -> cam.flip == 1 && cam.mirror == 1, 5000));
        assertTrue(AppDriver.waitFor(() -> text(R.string.set_success).equals(AppDriver.latestToast()), 5000));
        AppDriver.click("img_picture_flip");
        assertTrue(AppDriver.waitFor(() -> cam.flip == 0 && cam.mirror == 0, 5000));
    }

    @Test
    public void swipeAndTiltTurnTheCamera() {
        LiveSupport.openPlayer(CAM, VideoPlayActivity.class);
        assertTrue(LiveSupport.playing());
        Cameras.Camera cam = Cameras.get(CAM);
        View picture = ((android.view.ViewGroup) AppDriver.view("layOutVideo")).getChildAt(0);
        // A touch from (50,100) through (120,102) to (200,104) moves 150 px sideways and 4 px
        // down, and must send exactly one pan command.
        AppDriver.touch(picture, 50, 100, 120, 102, 200, 104);
        assertTrue("a swipe turns it", AppDriver.waitFor(() -> cam.panCommands == 1, 3000));

        // set_gravity_sensor turns on tilt control; orientation events then reach the app's
        // listener through the shadow SensorManager.
        AppDriver.click("set_gravity_sensor");
        SensorManager sm = (SensorManager) AppDriver.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[] {40, 0, 0}).build());
        assertTrue("tilting the phone turns it", AppDriver.waitFor(() -> cam.panCommands == 2, 3000));
        // Moving only from 40 to 45 degrees on the first axis must send no further command within
        // 300 ms.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[] {45, 0, 0}).build());
        AppDriver.pump(300);
        assertEquals("a small tilt does not", 2, cam.panCommands);

        // Opening the album and coming back takes the player away and returns to it; an event at 0
        // degrees must still turn the camera afterwards.
        AppDriver.click("img_snapshot");
        assertNotNull(AppDriver.waitForActivity(PhotoActivity.class, 5000));
        AppDriver.back();
        assertNotNull(AppDriver.waitForActivity(VideoPlayActivity.class, 5000));
        assertTrue(LiveSupport.playing());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[] {0, 0, 0}).build());
        assertTrue("back from the album, tilting still turns it", AppDriver.waitFor(() -> cam.panCommands == 3, 3000));
    }

    @Test
    public void slidersSetBrightnessAndVolume() {
        LiveSupport.openPlayer(CAM, VideoPlayActivity.class);
        assertTrue(LiveSupport.playing());
        View volume = AppDriver.view("seekbar_right");
        // Touching seekbar_right just above its bottom padding gives STREAM_MUSIC volume 0, and
        // touching at its top padding gives the maximum.
        AppDriver.touch(volume, 5, volume.getHeight() - volume.getPaddingBottom());
        AudioManager audio = (AudioManager) AppDriver.app().getSystemService(Context.AUDIO_SERVICE);
        assertEquals("bottom of the slider: silent", 0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        AppDriver.touch(volume, 5, volume.getPaddingTop());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        View light = AppDriver.view("seekbar_left");
        // seekbar_left sets brightness; each setting gets 500 ms to reach the picture before a
        // snapshot, dark first, then bright.
        AppDriver.touch(light, 5, light.getHeight() - light.getPaddingBottom());
        AppDriver.pump(500);
        AppDriver.click("img_screen_shot");
        assertTrue(AppDriver.waitFor(() -> LiveSupport.albumFiles(".jpg").size() == 1, 5000));
        AppDriver.touch(light, 5, light.getPaddingTop());
        AppDriver.pump(500);
        AppDriver.click("img_screen_shot");
        assertTrue(AppDriver.waitFor(() -> LiveSupport.albumFiles(".jpg").size() == 2, 5000));
        java.util.List<File> shots = LiveSupport.albumFiles(".jpg");
        // The check takes the second file by name as the bright shot, so it relies on album names
        // sorting in capture order; its mean must exceed the dark one's by more than 40.
        shots.sort(java.util.Comparator.comparing(File::getName));
        assertTrue("the brightness slider lightens the picture", luma(shots.get(1)) > luma(shots.get(0)) + 40);
    }

    /** Mean brightness (0-255) of a picture file. */
    private static int luma(File jpg) {
        // LiveSupport.picture returns null when the file cannot be read, and the loop below then
        // throws a NullPointerException.
        android.graphics.Bitmap b = LiveSupport.picture(jpg);
        long sum = 0;
        // Samples every fourth pixel in each direction; for a height of 10 that is rows 0, 4 and
        // 8.
        for (int y = 0; y < b.getHeight(); y += 4) {
            for (int x = 0; x < b.getWidth(); x += 4) {
                int c = b.getPixel(x, y);
                // Weights red 3, green 6 and blue 1 out of 10: a grey pixel 0xFF808080 gives
                // (128*3 + 128*6 + 128) / 10 = 128.
                sum += (((c >> 16) & 0xff) * 3 + ((c >> 8) & 0xff) * 6 + (c & 0xff)) / 10;
            }
        }
        // (n + 3) / 4 is the number of sampled rows or columns, for example (10 + 3) / 4 = 3; the
        // sum is divided by both counts in two integer steps.
        return (int) (sum / ((b.getHeight() + 3) / 4) / ((b.getWidth() + 3) / 4));
    }

    @Test
    public void fullScreenAndBack() {
        VideoPlayActivity play = LiveSupport.openPlayer(CAM, VideoPlayActivity.class);
        // Full screen requests landscape, shows live_control and hides play_top; Back sent
        // straight to onKeyDown must undo all three and keep the same activity.
        AppDriver.click("img_change_oriention");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, play.getRequestedOrientation());
        assertEquals(View.VISIBLE, AppDriver.view("live_control").getVisibility());
        assertEquals(View.GONE, AppDriver.view("play_top").getVisibility());
        play.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.settle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, play.getRequestedOrientation());
        assertEquals(View.GONE, AppDriver.view("live_control").getVisibility());
        assertEquals(View.VISIBLE, AppDriver.view("play_top").getVisibility());
        assertTrue("Back in full screen only leaves full screen", AppDriver.current() == play);
    }

    @Test
    public void backTwiceLeavesAndKeepsTheLastFrame() {
        // a visitor's list reads the thumbnails on Back, before the player has saved the last frame
        DBCenter.Instant().AddDevice("Garden", CAM, "admin", "123456", null, "0");
        // The camera goes only into the app's local database, and the app is entered as a visitor
        // without logging in to the account.
        AppDriver.start();
        assertNotNull(AppDriver.waitForActivity(LoginActivity.class, 30000));
        AppDriver.click("text_visitor");
        VideoPlayActivity play = LiveSupport.tap(CAM, VideoPlayActivity.class);
        assertTrue(LiveSupport.playing());
        AppDriver.pump(500);
        // The first Back only shows enter_again_logout and keeps the player; the second leaves for
        // the device list.
        play.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.settle();
        assertEquals(text(R.string.enter_again_logout), AppDriver.latestToast());
        assertTrue(AppDriver.current() == play);
        play.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNotNull(AppDriver.waitForActivity(DeviceListActivity.class, 5000));
        // The last frame is saved as LastBmp/<device id> under the album folder and must decode as
        // a picture.
        File last = new File(LiveSupport.album(), "LastBmp/" + CAM);
        assertTrue("the list's thumbnail is the last frame", AppDriver.waitFor(last::isFile, 5000));
        assertNotNull(LiveSupport.picture(last));
        // The row's image may be a TransitionDrawable fading to the new picture; its layer 1 is
        // then the one that must be the Glide bitmap.
        assertTrue("the device's row shows it", AppDriver.waitFor(() -> {
            Drawable d = ((ImageView) AppDriver.deviceRow(CAM).findViewById(AppDriver.id("img_default"))).getDrawable();
            return (d instanceof TransitionDrawable ? ((TransitionDrawable) d).getDrawable(1) : d) instanceof GlideBitmapDrawable;
        }, 5000));
    }

    @Test
    public void closesWhenTheDeviceIsUnsharedOrTakenOver() {
        LiveSupport.openPlayer(CAM, VideoPlayActivity.class);
        LiveSupport.runPushService(CAM);
        // Command 104 (unshare) about another device leaves the player open through a second of
        // pumping; the same command about this camera sends the app back to the list.
        LiveSupport.push(104, "AUVI000000000009");
        AppDriver.pump(1000);
        assertTrue("another device's unshare leaves it open", AppDriver.current() instanceof VideoPlayActivity);
        LiveSupport.push(104, CAM);
        assertNotNull("unshared", AppDriver.waitForActivity(DeviceListActivity.class, 5000));

        // After reopening from the list, command 105 (unbind) about the camera closes the player
        // again.
        LiveSupport.tap(CAM, VideoPlayActivity.class);
        LiveSupport.push(105, CAM);
        assertNotNull("taken over", AppDriver.waitForActivity(DeviceListActivity.class, 5000));
    }
}
