package com.galranix.auvilink.push;

import static com.galranix.auvilink.testing.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import com.galranix.auvilink.activity.BellCallActivity;
import com.galranix.auvilink.activity.BellCallPlayActivity;
import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.activity.EventListActivity;
import com.galranix.auvilink.activity.LoginActivity;
import com.galranix.auvilink.activity.UserInfoActivity;
import com.galranix.auvilink.activity.UserSettingActivity;
import com.galranix.auvilink.activity.WelcomeActivity;
import com.galranix.auvilink.bean.EventBean;
import com.galranix.auvilink.ddpush.receiver.NotificationReceiver;
import com.galranix.auvilink.ddpush.receiver.TickAlarmReceiver;
import com.galranix.auvilink.ddpush.service.OnlineService;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.testing.AppDriver;
import com.lidroid.xutils.DbUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import standin.CloudServer;
import standin.PushServer;

/** The push service, alarms, the ring screen, sharing notices and the receivers. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    /**
     * Set by online(); it stays null in a test that does not call online().
     */
    private String phone;

    @Before
    public void setUp() {
        PushSupport.freshAccounts();
    }

    @After
    public void tearDown() {
        PushSupport.stop();
    }

    /** Logs in, runs the push service the device list starts and waits until the phone is bound. */
    private OnlineService online(String user, String device) {
        PushSupport.login(user);
        OnlineService service = AppDriver.service(OnlineService.class);
        assertNotNull("the device list starts the push service", service);
        // Read only after login and the service start, so it holds the id this phone uses with the
        // push server.
        phone = PushSupport.phone();
        assertTrue("heartbeats reach the push server and the device list binds the phone",
                AppDriver.waitFor(() -> PushServer.phonesOf(device).contains(phone)
                        && PushServer.listeningPhones() > 0, 30000));
        return service;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification notification(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    private static List<EventBean> storedEvents() throws Exception {
        // The app's "event" database is opened through xUtils DbUtils and its EventBean rows are
        // read; stored() also handles the case where findAll returns null.
        List<EventBean> all = DbUtils.create(app(), "event").findAll(EventBean.class);
        return all;
    }

    private static String badge(String deviceId) {
        TextView badge = (TextView) AppDriver.deviceRow(deviceId).findViewById(AppDriver.id("event_tips_num"));
        // Gives an empty string while the badge is hidden, so a wait for "1" passes only once the
        // badge is both shown and set.
        return badge.isShown() ? badge.getText().toString() : "";
    }

    private static int stored() {
        try {
            List<EventBean> e = storedEvents();
            // A null result counts as 0 and a read failure as -1, so a waitFor on stored() keeps
            // polling instead of throwing.
            return e == null ? 0 : e.size();
        } catch (Exception ex) {
            return -1;
        }
    }

    @Test
    public void pushServiceBindsPhoneRenewsOnAlarmAndLogoutUnbinds() throws Exception {
        online(PushSupport.OWNER, PushSupport.BELL);
        // online() only waited for the doorbell, so this also waits for the camera, which the list
        // binds after it.
        assertTrue("the list binds each of its devices, one after the other",
                AppDriver.waitFor(() -> PushServer.phonesOf(PushSupport.CAMERA).contains(phone), 30000));
        String owner = CloudServer.user(PushSupport.OWNER).getString("user_id");
        // The failure message carries the owner id, the phone id and the packets seen, to show why
        // the account lookup missed.
        assertTrue(owner + " " + phone + " " + PushServer.packets(),
                PushServer.phonesOfAccount(owner).contains(phone));

        // the 5-minute alarm goes to TickAlarmReceiver, which starts the service with CMD=TICK
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // The next scheduled alarm must repeat every 300000 ms (5 minutes) and be aimed at
        // TickAlarmReceiver.
        ShadowAlarmManager.ScheduledAlarm tick = alarms.getNextScheduledAlarm();
        assertNotNull(tick);
        assertEquals(5 * 60 * 1000L, tick.getIntervalMs());
        assertEquals(TickAlarmReceiver.class.getName(),
                shadowOf(tick.operation).getSavedIntent().getComponent().getClassName());
        // The number of started services is taken before the alarm fires, so only a start added by
        // the tick is treated as the restart.
        int started = AppDriver.startedServices().size();
        tick.operation.send();
        AppDriver.settle();
        List<Intent> starts = AppDriver.startedServices();
        Intent restart = starts.size() > started ? starts.get(starts.size() - 1) : null;
        assertNotNull("the tick restarts the push service", restart);
        assertEquals("TICK", restart.getStringExtra("CMD"));
        assertTrue("the wake lock the tick took is let go once the push clients have done their work",
                AppDriver.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 30000));

        // logout (account menu) unbinds this phone (packet 106)
        AppDriver.click("common_header_right");
        assertNotNull(AppDriver.waitForActivity(UserInfoActivity.class, 30000));
        AppDriver.click("exit_login");
        AppDriver.click("tv_click_commit");
        assertNotNull(AppDriver.waitForActivity(LoginActivity.class, 30000));
        assertNotNull(PushServer.waitForPacket(106, 30000));
        assertTrue(AppDriver.waitFor(() -> !PushServer.phonesOf(PushSupport.BELL).contains(phone), 30000));
    }

    @Test
    public void motionAlarmNotifiesBumpsBadgeAndOpensEventList() throws Exception {
        online(PushSupport.OWNER, PushSupport.CAMERA);
        // Type 3 is the camera's motion alarm; the test expects raiseAlarm to report 1.
        assertEquals(1, PushServer.raiseAlarm(PushSupport.CAMERA, 3));
        // Notification 19 and the stored event are both awaited, since the badge and the content
        // intent below depend on them.
        assertTrue(AppDriver.waitFor(() -> notification(19) != null && stored() == 1, 30000));
        assertEquals(PushSupport.CAMERA, storedEvents().get(0).getDeviceId());

        assertTrue("the device's unread badge shows the event\n" + AppDriver.screen(),
                AppDriver.waitFor(() -> "1".equals(badge(PushSupport.CAMERA)), 30000));

        // The notification's content intent must open the event list of the camera that raised the
        // alarm, and sending it does that.
        PendingIntent open = notification(19).contentIntent;
        Intent target = shadowOf(open).getSavedIntent();
        assertEquals(EventListActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(PushSupport.CAMERA, target.getStringExtra("deviceId"));
        open.send();
        assertNotNull(AppDriver.waitForActivity(EventListActivity.class, 30000));
    }

    @Test
    public void visitorRingsPictureShownAnswerOpensDoorbellPlayer() throws Exception {
        online(PushSupport.OWNER, PushSupport.BELL);
        // A type 1 alarm on the doorbell is a visitor, which opens the ring screen and starts
        // vibration.
        PushServer.raiseAlarm(PushSupport.BELL, 1);
        BellCallActivity ring = AppDriver.waitForActivity(BellCallActivity.class, 30000);
        assertNotNull("a visitor opens the ring screen", ring);
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue("it vibrates as the settings say", shadowOf(vibrator).isVibrating());
        android.widget.ImageView picture = (android.widget.ImageView) AppDriver.view("bell_img");
        // The drawable is kept before the download, so a different drawable later shows that the
        // visitor picture replaced the placeholder.
        android.graphics.drawable.Drawable placeholder = picture.getDrawable();
        assertTrue("the visitor's picture from the event host is shown",
                AppDriver.waitFor(() -> picture.getDrawable() != placeholder, 30000));

        AppDriver.click("btn_call");
        BellCallPlayActivity player = AppDriver.waitForActivity(BellCallPlayActivity.class, 30000);
        assertNotNull("answer opens the doorbell player", player);
        // Answering opens the doorbell player with isOpenMac set to true, and vibration stops.
        assertTrue(player.getIntent().getBooleanExtra("isOpenMac", false));
        assertFalse("the ring stops", shadowOf(vibrator).isVibrating());
    }

    @Test
    public void declineClosesRingScreen() throws Exception {
        online(PushSupport.OWNER, PushSupport.BELL);
        PushServer.raiseAlarm(PushSupport.BELL, 1);
        assertNotNull(AppDriver.waitForActivity(BellCallActivity.class, 30000));
        AppDriver.click("btn_cancel");
        assertNotNull(AppDriver.waitForActivity(DeviceListActivity.class, 30000));
    }

    @Test
    public void sharingNoticesReachTheShareesPhone() throws Exception {
        // The share is made before login, so the sharee's device list includes the doorbell and
        // binds the phone to it.
        CloudServer.shareDevice(PushSupport.BELL, PushSupport.SHAREE, "Mum");
        online(PushSupport.SHAREE, PushSupport.BELL);
        // The user id is padded to 16 characters, the account field width these packets carry.
        String sharee = PushSupport.pad(CloudServer.user(PushSupport.SHAREE).getString("user_id"), 16);
        byte[] bell = PushSupport.BELL.getBytes(StandardCharsets.US_ASCII);

        // The refresh flag is cleared first, so finding it set later shows that packet 103 set it.
        SharedPrefHelper.getInstance(app()).setIsRefresh(false);
        PushSupport.sendPacket(2, 103, sharee, bell);
        assertTrue("shared with you", AppDriver.waitFor(() -> notification(103) != null, 30000));
        assertTrue(SharedPrefHelper.getInstance(app()).getIsRefresh());

        PushSupport.sendPacket(2, 104, sharee, bell);
        assertTrue("unshared", AppDriver.waitFor(() -> notification(104) != null, 30000));
        // After packet 104 the push server must no longer list this phone for the doorbell.
        assertFalse("the sharee's phone no longer gets the device's alarms",
                PushServer.phonesOf(PushSupport.BELL).contains(phone));

        // Packet 105 is sent with appid 1, while 103 and 104 use appid 2.
        PushSupport.sendPacket(1, 105, sharee, bell);
        assertTrue("device taken over", AppDriver.waitFor(() -> notification(105) != null, 30000));
    }

    @Test
    public void notificationReceiverOpensEventListOfItsDevice() {
        PushSupport.login(PushSupport.OWNER);
        // The activity manager is given one running process named after the app's package, so it
        // reports the app as running when the receiver fires.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app().getPackageName();
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        app().sendBroadcast(new Intent(app(), NotificationReceiver.class).putExtra("deviceId", PushSupport.BELL));
        // Idling the main looper delivers the broadcast and records the activities it starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent first = shadowOf(app()).getNextStartedActivity();
        Intent second = shadowOf(app()).getNextStartedActivity();
        // The receiver starts two activities and the test does not fix their order, so the event
        // list intent is picked by its class name.
        Intent events = EventListActivity.class.getName().equals(first.getComponent().getClassName())
                ? first : second;
        Intent welcome = events == first ? second : first;
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals(EventListActivity.class.getName(), events.getComponent().getClassName());
        assertEquals(PushSupport.BELL, events.getStringExtra("deviceId"));
    }

    // ---- branches ----

    @Test
    public void loggedOutPhoneIgnoresPushes() throws Exception {
        online(PushSupport.OWNER, PushSupport.CAMERA);
        AppDriver.click("common_header_right");
        AppDriver.click("exit_login");
        AppDriver.click("tv_click_commit");
        assertNotNull(AppDriver.waitForActivity(LoginActivity.class, 30000));
        // a push that still reaches the phone (e.g. from another push server) is dropped
        byte[] alarm = new byte[31];
        alarm[0] = 3;
        System.arraycopy(PushSupport.CAMERA.getBytes(StandardCharsets.US_ASCII), 0, alarm, 15, 16);
        assertTrue(PushServer.push(phone, 17, alarm));
        AppDriver.pump(1500);
        // The phone is logged out, so the push must produce neither notification 19 nor a stored
        // event.
        assertNull(notification(19));
        List<EventBean> events = storedEvents();
        assertTrue(events == null || events.isEmpty());
    }

    @Test
    public void alarmsOfTwoDevicesInOneSecondAreBothStored() throws Exception {
        online(PushSupport.OWNER, PushSupport.CAMERA);
        // online() waited only for the camera, so the doorbell binding is awaited before both
        // alarms are raised back to back.
        assertTrue(AppDriver.waitFor(() -> PushServer.phonesOf(PushSupport.BELL).contains(phone), 30000));
        PushServer.raiseAlarm(PushSupport.CAMERA, 3);
        PushServer.raiseAlarm(PushSupport.BELL, 4);
        // The waitFor result is ignored here, so that the assertEquals below reports its message
        // and the actual count.
        AppDriver.waitFor(() -> stored() == 2, 30000);
        assertEquals("both events are stored", 2, stored());
    }

    @Test
    public void destroyedPushServiceLeavesNoReceiverBehind() {
        OnlineService service = online(PushSupport.OWNER, PushSupport.CAMERA);
        // onDestroy is called directly, and no registered receiver may still filter the reset
        // action afterwards.
        service.onDestroy();
        for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
            assertFalse("the reset receiver is unregistered",
                    w.getIntentFilter().hasAction("com.auvilink.resetclient"));
        }
    }

    @Test
    public void notificationsOffStillStoresEvent() throws Exception {
        online(PushSupport.OWNER, PushSupport.CAMERA);
        AppDriver.click("common_header_right");
        AppDriver.click("ll_setting");
        assertNotNull(AppDriver.waitForActivity(UserSettingActivity.class, 30000));
        // Turning notifications off in the settings clears the accept-notify preference; the alarm
        // is still stored but posts no notification 19.
        AppDriver.click("set_notification");
        assertFalse(SharedPrefHelper.getInstance(app()).getAcceptNotify());
        PushServer.raiseAlarm(PushSupport.CAMERA, 3);
        assertTrue(AppDriver.waitFor(() -> stored() == 1, 30000));
        assertNull(notification(19));
    }

    @Test
    public void visitorOlderThan180SecondsDoesNotRing() throws Exception {
        online(PushSupport.OWNER, PushSupport.BELL);
        // The visitor alarm is stamped 300000 ms (5 minutes) in the past, which is older than 180
        // seconds. It is still stored, but after a further second the device list is still the
        // current screen.
        PushServer.alarm(PushSupport.BELL, 1, 0, System.currentTimeMillis() - 300_000);
        assertTrue(AppDriver.waitFor(() -> stored() == 1, 30000));
        AppDriver.pump(1000);
        assertTrue(AppDriver.current() instanceof DeviceListActivity);
    }
}
