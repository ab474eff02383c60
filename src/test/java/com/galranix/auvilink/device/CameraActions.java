/*
 * Runs one command against the simulated cameras and then prints every camera's ID, type,
 * password, online flag, LAN and AP-mode flags, doorbell sleep and logged-in count.
 */
package com.galranix.auvilink.device;

import standin.Cameras;

/**
 * The start command's "camera" action: the simulated cameras (stubs/standin/Cameras.java).
 * camera list | on ID | off ID | press ID (doorbell button) | ap ID | lan ID | nolan ID | reset
 */
public final class CameraActions {
    private CameraActions() {
    }

    public static void action(String[] a) {
        // With no action word it falls back to "list", which changes nothing and only prints.
        String what = a.length > 1 ? a[1] : "list";
        // The ID is null when absent; every action except list and reset passes it on.
        String id = a.length > 2 ? a[2] : null;
        switch (what) {
            case "on":
            case "off":
                // "on" and "off" share one call, and the flag is true only for "on"; "lan" and
                // "nolan" below work the same way.
                Cameras.setOnline(id, "on".equals(what));
                break;
            case "press":
                Cameras.pressButton(id);
                break;
            case "ap":
                Cameras.setApMode(id, true);
                break;
            case "lan":
            case "nolan":
                Cameras.setOnThisNetwork(id, "lan".equals(what));
                break;
            case "reset":
                Cameras.reset();
                break;
            default:
                break;
        }
        // Printing follows every action, so each command shows the resulting state; "asleep"
        // appears only for a doorbell.
        for (Cameras.Camera c : Cameras.all()) {
            System.out.println("camera " + c.id + " type " + c.type + " password " + c.password
                    + (c.online ? " online" : " offline") + (c.lan ? " lan" : "") + (c.apMode ? " ap-mode" : "")
                    + (c.isDoorbell() && c.asleep ? " asleep" : "") + " clients " + c.loggedIn());
        }
    }
}
