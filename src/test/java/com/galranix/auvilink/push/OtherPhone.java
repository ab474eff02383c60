package com.galranix.auvilink.push;

import static com.galranix.auvilink.testing.AppDriver.app;

import com.galranix.auvilink.spfs.SharedPrefHelper;

import java.nio.charset.StandardCharsets;

import standin.Cameras;
import standin.CloudServer;

/**
 * The start command's "other" action: another phone, signed in to account other@example.org, does
 * through the cloud stand-in what its app does, then sends the push packet its app sends for that,
 * naming the account signed in on this phone:
 *   other share ID      it adds device ID to its account (if not yet) and shares it with this account (103)
 *   other unshare ID    it stops sharing device ID with this account (104)
 *   other takeover ID   it adds device ID, bound to this account, to its own (add_device, 105)
 */
public final class OtherPhone {

    static final String ACCOUNT = "other@example.org";

    private OtherPhone() {
    }

    public static void action(String[] a) throws Exception {
        SharedPrefHelper me = SharedPrefHelper.getInstance(app());
        String id = a[2];
        switch (a[1]) {
            case "share":
                addDevice(id);
                CloudServer.shareDevice(id, me.getUserName(), me.getUserName());
                send(2, 103, id);
                break;
            case "unshare":
                CloudServer.unshareDevice(id, me.getUserName());
                send(2, 104, id);
                break;
            case "takeover":
                addDevice(id);
                send(1, 105, id);
                break;
            default:
                throw new IllegalArgumentException("other share|unshare|takeover <device-id>");
        }
    }

    /** The other phone's account adds the device (the stand-in camera's password and type); it keeps its shares. */
    private static void addDevice(String id) {
        Cameras.Camera c = Cameras.get(id);
        CloudServer.addUser(ACCOUNT, PushSupport.PASS);
        CloudServer.bindDevice(ACCOUNT, id, id, c.password, c.isDoorbell() ? "1" : "0");
    }

    /** The packet the other phone's app sends about the device to this phone's account. */
    private static void send(int appid, int cmd, String id) throws Exception {
        String account = PushSupport.pad(SharedPrefHelper.getInstance(app()).getUserId(), 16);
        PushSupport.sendPacket(appid, cmd, account, id.getBytes(StandardCharsets.US_ASCII));
    }
}
