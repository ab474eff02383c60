package com.galranix.auvilink.live;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.bean.DeviceInfo;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.testing.AppDriver;
import com.galranix.auvilink.utils.UUIDUtils;

import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import standin.Cameras;
import standin.CloudServer;
import standin.PushServer;

/**
 * What the player tests share: a phone on Wi-Fi with storage, an account with a camera, a doorbell
 * and a fisheye camera, logging in and tapping a device in the list, presses, sound played.
 */
final class LiveSupport {

    static final String USER = "live@example.org";
    static final String PASS = "secret123";
    static final String CAM = "AUVI000000000001";
    static final String BELL = "AUVI000000000002";
    static final String FISHEYE = "AUVI000000000003";

    /** Bytes of sound the app has written to its AudioTracks. */
    static final AtomicLong soundBytes = new AtomicLong();
    private static final ShadowAudioTrack.OnAudioDataWrittenListener SOUND =
            (track, data, format) -> soundBytes.addAndGet(data.length);

    private LiveSupport() {
    }

    /** Fresh stand-ins and phone: Wi-Fi, storage mounted, permissions given, an orientation sensor. */
    static void freshAccount() {
        AppDriver.startStandIns();
        CloudServer.clear();
        PushServer.reset();
        Cameras.reset();
        CloudServer.addUser(USER, PASS);
        CloudServer.bindDevice(USER, CAM, "Garden", "123456", "0");
        CloudServer.bindDevice(USER, BELL, "Front door", "123456", "1");
        CloudServer.bindDevice(USER, FISHEYE, "Hall", "123456", "0");
        network(ConnectivityManager.TYPE_WIFI);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        SensorManager sm = (SensorManager) AppDriver.app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        soundBytes.set(0);
        ShadowAudioTrack.addAudioDataListener(SOUND);
    }

    static void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(SOUND);
        AppDriver.stop();
    }

    /** The phone's active network: TYPE_WIFI, or TYPE_MOBILE (LTE). */
    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
                type == ConnectivityManager.TYPE_MOBILE ? TelephonyManager.NETWORK_TYPE_LTE : 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(net);
    }

    /** Logs in, waits for the device in the list (online, or a doorbell) and taps it until the player opens. */
    static <T extends Activity> T openPlayer(String id, Class<T> player) {
        AppDriver.login(USER, PASS);
        return tap(id, player);
    }

    /** On the device list: taps the device (once online, doorbells at once) until the player opens. */
    static <T extends Activity> T tap(String id, Class<T> player) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            View row = AppDriver.deviceRow(id);
            View cell = row == null ? null : row.findViewById(AppDriver.id("ll_device_state"));
            if (cell != null && AppDriver.current() instanceof DeviceListActivity) {
                DeviceInfo info = (DeviceInfo) cell.getTag();
                if (info.status == 1 || "1".equals(info.deviceType)) {
                    cell.performClick();
                }
            }
            AppDriver.pump(300);
            if (player.isInstance(AppDriver.current())) {
                return player.cast(AppDriver.current());
            }
        }
        throw new AssertionError("no " + player.getSimpleName() + ":\n" + AppDriver.screen());
    }

    /** Waits until the player's picture plays (its buffering spinner is gone). */
    static boolean playing() {
        return AppDriver.waitFor(() -> AppDriver.view("buffering_progress").getVisibility() == View.GONE, 10000);
    }

    /** Presses (down = true) or lets go of a push-to-talk button. */
    static void press(View v, boolean down) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 5, 5, 0));
        AppDriver.settle();
    }

    /** The app's album folder (/sdcard/JJhome). */
    static File album() {
        return new File(Environment.getExternalStorageDirectory(), "JJhome");
    }

    /** Files in the album with this ending. */
    static List<File> albumFiles(String ending) {
        List<File> found = new ArrayList<>();
        File[] files = album().listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(ending) && f.length() > 0) {
                    found.add(f);
                }
            }
        }
        return found;
    }

    /** The picture in a file (JPEG), or null. */
    static android.graphics.Bitmap picture(File f) {
        try {
            byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
            return android.graphics.BitmapFactory.decodeByteArray(b, 0, b.length);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** Waits until the push service the app started (AppDriver runs it) listens for the device. */
    static void runPushService(String device) {
        String phone = phone();
        if (!AppDriver.waitFor(() -> PushServer.listeningPhones() > 0 && PushServer.phonesOf(device).contains(phone), 20000)) {
            throw new AssertionError("the push service does not listen");
        }
    }

    private static String phone() {
        return PushServer.phoneId(UUIDUtils.getId(SharedPrefHelper.getInstance(AppDriver.app()), AppDriver.app()));
    }

    /** Pushes a share command (103 share, 104 unshare, 105 unbind) about a device to this phone. */
    static void push(int cmd, String deviceId) {
        if (!PushServer.push(phone(), cmd, deviceId.getBytes(StandardCharsets.US_ASCII))) {
            throw new AssertionError("push not sent");
        }
    }
}
