package com.galranix.auvilink.testing;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start command (./run-app): runs the app in Robolectric as Android would (the Application,
 * then the launcher activity), with the stand-in servers, and takes one action a line from
 * standard input; after each action it prints the screen. Not a test of the suite (its name does
 * not match surefire's patterns): main() runs it with JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ForgivingContextImpl.class, RecordingToast.class})
public class AppHost {

    /** One action: args[0] is its name, the rest the words after it. */
    public interface Action {
        void run(String[] args) throws Exception;
    }

    /** Actions by name. Add yours with one line here (e.g. a camera's doorbell button). */
    public static final Map<String, Action> ACTIONS = new LinkedHashMap<>();

    static {
        ACTIONS.put("click", ScreenActions::click); // click ID [N]: the N-th shown view with that id
        ACTIONS.put("type", a -> AppDriver.type(a[1], a.length > 2 ? a[2] : ""));
        ACTIONS.put("pick", a -> AppDriver.pick(a[1], Integer.parseInt(a[2])));
        ACTIONS.put("tap", ScreenActions::tap); // tap TEXT: the shown view with that text or description
        ACTIONS.put("swipe", ScreenActions::swipe); // swipe ID DX DY
        ACTIONS.put("slide", ScreenActions::slide); // slide SEEKBAR-ID PERCENT
        ACTIONS.put("scroll", ScreenActions::scroll); // scroll LIST-ID end
        ACTIONS.put("date", ScreenActions::date); // date YYYY-MM-DD (the shown dialog's date picker)
        ACTIONS.put("back", a -> AppDriver.back());
        ACTIONS.put("wait", a -> AppDriver.pump((long) (Double.parseDouble(a[1]) * 1000)));
        ACTIONS.put("allow", a -> AppDriver.answerPermissions(true));
        ACTIONS.put("deny", a -> AppDriver.answerPermissions(false));
        ACTIONS.put("screen", a -> { });
        ACTIONS.put("shot", a -> {
            File f = new File(a[1]);
            AppDriver.shot(f);
            System.out.println("saved " + f.getAbsolutePath());
        });
        ACTIONS.put("log", a -> ShadowLog.stream = "on".equals(a[1]) ? System.out : null);
        ACTIONS.put("wifi", com.galranix.auvilink.add.WifiState::action); // wifi join SSID | off | scan SSID... | smartconfig
        ACTIONS.put("camera", com.galranix.auvilink.device.CameraActions::action); // camera list | on|off|press|ap|lan|nolan ID | reset
        ACTIONS.put("alarm", a -> standin.PushServer.raiseAlarm(a[1], Integer.parseInt(a[2]))); // alarm ID TYPE (1 visitor, 2 battery, 3 motion, 4 PIR, 5 sound)
        ACTIONS.put("live", com.galranix.auvilink.live.LiveActions::action); // live phone | talk on|off | swipe left|right|up|down | tilt X Z (players)
        ACTIONS.put("qr", a -> com.galranix.auvilink.add.QrCamera.show(a[1])); // qr TEXT: the QR screen's camera sees a QR code of TEXT
        ACTIONS.put("version", a -> standin.CloudServer.setAppVersion(Integer.parseInt(a[1]))); // version N: the newest app version the cloud offers
        ACTIONS.put("other", com.galranix.auvilink.push.OtherPhone::action); // other share|unshare|takeover ID: another phone, to this account
        ACTIONS.put("elsewhere", a -> standin.CloudServer.loginElsewhere(com.galranix.auvilink.spfs.SharedPrefHelper
                .getInstance(AppDriver.app()).getUserName())); // this account logs in on another phone
        ACTIONS.put("notification", a -> AppDriver.tapNotification(Integer.parseInt(a[1]))); // notification N: taps the N-th printed one
        ACTIONS.put("user", a -> System.out.println("cloud account " + a[1] + ": user_id " + standin.CloudServer.addUser(a[1], a[2]))); // user NAME PASSWORD
        ACTIONS.put("help", a -> System.out.println("actions: " + String.join(", ", ACTIONS.keySet())
                + "\n  click <id> [<n>], tap <text>, swipe <id> <dx> <dy>, slide <seekbar-id> <percent>, scroll <list-id> end,"
                + " date <yyyy-mm-dd>, qr <text>, version <n>, other share|unshare|takeover <device-id>, elsewhere,"
                + "\n  type <id> <text>, pick <list-id> <index>, back, wait <seconds>,"
                + " allow|deny (a permission request), screen, shot <file.png>, log on|off,"
                + " notification <n> (taps the n-th printed notification), quit"));
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppDriver.start();
        AppDriver.pump(300);
        System.out.print(AppDriver.screen());
        System.out.println("(type help for the actions)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("quit") || line.equals("exit")) {
                break;
            }
            System.out.println("> " + line);
            // type, tap and qr keep the rest of the line as one text
            String[] words = line.startsWith("type ") ? line.split("\\s+", 3)
                    : line.matches("(tap|qr) .*") ? line.split("\\s+", 2) : line.split("\\s+");
            Action action = ACTIONS.get(words[0]);
            if (action == null) {
                System.out.println("unknown action " + words[0] + " (help lists them)");
                continue;
            }
            try {
                action.run(words);
                AppDriver.pump(200);
            } catch (Exception | Error e) {
                System.out.println("error: " + e);
                e.printStackTrace(); // to standard error
            }
            System.out.print(AppDriver.screen());
            System.out.flush();
        }
        AppDriver.stop();
    }
}
