package com.galranix.auvilink.push;

import static com.galranix.auvilink.testing.AppDriver.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.testing.AppDriver;
import com.galranix.auvilink.utils.UUIDUtils;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import standin.CloudServer;
import standin.PushServer;

/** What the push, event and share tests share: an account with a doorbell, logging in, the service. */
final class PushSupport {

    static final String OWNER = "owner@example.com";
    static final String SHAREE = "sharee@example.com";
    static final String PASS = "secret1";
    /** The stand-in devices (standin.Cameras): a doorbell and a camera, password 123456. */
    static final String BELL = "AUVI000000000002";
    static final String CAMERA = "AUVI000000000001";

    private static long loggedInAt;

    private PushSupport() {
    }

    /** Fresh stand-ins: the owner with a doorbell and a camera, the sharee without devices. */
    static void freshAccounts() {
        AppDriver.startStandIns();
        CloudServer.clear();
        PushServer.reset();
        CloudServer.addUser(OWNER, PASS);
        CloudServer.addUser(SHAREE, PASS);
        CloudServer.bindDevice(OWNER, BELL, "Front door", "123456", "1");
        CloudServer.bindDevice(OWNER, CAMERA, "Garden", "123456", "0");
    }

    /** Starts the app, logs in on the login screen and waits for the device list. */
    static DeviceListActivity login(String user) {
        DeviceListActivity list = AppDriver.login(user, PASS);
        loggedInAt = System.currentTimeMillis();
        ViewGroup grid = (ViewGroup) AppDriver.view("list_device");
        AppDriver.waitFor(() -> grid.getChildCount() > 0, 30000);
        return list;
    }

    /** This phone's id on the push server. */
    static String phone() {
        return PushServer.phoneId(UUIDUtils.getId(SharedPrefHelper.getInstance(app()), app()));
    }

    /** Taps a view inside a row, then lets the app run. */
    static void tap(View row, String idName) {
        row.findViewById(AppDriver.id(idName)).performClick();
        AppDriver.settle();
    }

    /** Sends command packets to the push server as another phone's app would. */
    static void sendPacket(int appid, int cmd, String id16, byte[] content) throws Exception {
        try (Socket s = new Socket("127.0.0.1", PushServer.TCP_PORT)) {
            ByteBuffer b = ByteBuffer.allocate(21 + content.length);
            b.put((byte) 1).put((byte) appid).put((byte) cmd).put(id16.getBytes(StandardCharsets.US_ASCII))
                    .putShort((short) content.length).put(content);
            s.getOutputStream().write(b.array());
            s.getOutputStream().flush();
            s.getInputStream().read();
        }
    }

    /** An account id padded with '0' to n characters, as the app's packets carry it. */
    static String pad(String userId, int n) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() + userId.length() < n) {
            sb.append('0');
        }
        return sb.append(userId).toString();
    }

    /** A small real JPEG (an event picture). */
    static byte[] jpeg() {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(30, 136, 229));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    static void stop() {
        AppDriver.stop();
        // The device list binds the phone on a thread (102, 5 s, then 100/101) and the phone id
        // stays the same for the next test: let those packets arrive before the next test starts.
        long rest = loggedInAt + 7000 - System.currentTimeMillis();
        if (rest > 0) {
            try {
                Thread.sleep(rest);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        loggedInAt = 0;
    }
}
