package com.galranix.auvilink.list;

import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;

import com.galranix.auvilink.testing.AppDriver;

import java.util.List;

import standin.PushServer;

/** Steps shared by the device list tests: log in from the app's start, rows, push packets. */
final class ListSupport {

    static final String CAM = "AUVI000000000001";
    static final String BELL = "AUVI000000000002";
    static final String FISHEYE = "AUVI000000000003";

    private ListSupport() {
    }

    /** Waits until the device grid shows n rows. */
    static boolean rows(int n) {
        return AppDriver.waitFor(() -> {
            GridView grid = (GridView) AppDriver.view("list_device");
            return grid != null && grid.getAdapter().getCount() == n && grid.getChildCount() == n;
        }, 10000);
    }

    /** The drawable resource of a row's status icon (play, offline, wrong password, doorbell). */
    static int stateIcon(android.view.View row) {
        android.graphics.drawable.Drawable bg = row.findViewById(AppDriver.id("img_device_state")).getBackground();
        return bg == null ? 0 : shadowOf(bg).getCreatedFromResId();
    }

    static List<String> titles() {
        return AppDriver.texts("title");
    }

    /** A push-server TCP packet with this command, waiting up to ms while the app runs. */
    static PushServer.Packet packet(int cmd, long ms) {
        PushServer.Packet[] found = new PushServer.Packet[1];
        AppDriver.waitFor(() -> {
            for (PushServer.Packet p : PushServer.packets()) {
                if (p.cmd == cmd) {
                    found[0] = p;
                    return true;
                }
            }
            return false;
        }, ms);
        return found[0];
    }
}
