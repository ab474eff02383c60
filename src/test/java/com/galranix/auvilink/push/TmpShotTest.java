package com.galranix.auvilink.push;

import android.content.Intent;
import android.view.View;

import com.galranix.auvilink.activity.BellCallActivity;
import com.galranix.auvilink.activity.EventListActivity;
import com.galranix.auvilink.activity.ShareActivity;
import com.galranix.auvilink.testing.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class TmpShotTest {
    @After
    public void tearDown() {
        PushSupport.stop();
    }

    @Test
    public void shots() throws Exception {
        PushSupport.freshAccounts();
        CloudServer.shareDevice(PushSupport.BELL, PushSupport.SHAREE, "Mum");
        byte[] jpeg = PushSupport.jpeg();
        CloudServer.addEvent(PushSupport.BELL, 3, "20181216100000", null);
        CloudServer.addEvent(PushSupport.BELL, 1, "20181216110000", jpeg);
        PushSupport.login(PushSupport.OWNER);
        View row = PushSupport.row(PushSupport.BELL);
        PushSupport.tap(row, "img_event");
        AppDriver.waitForActivity(EventListActivity.class, 30000);
        AppDriver.pump(3000);
        AppDriver.shot(new File("/tmp/shots/events.png"));
        AppDriver.click("common_header_right");
        AppDriver.shot(new File("/tmp/shots/events_edit.png"));
        AppDriver.back();
        PushSupport.tap(PushSupport.row(PushSupport.BELL), "more");
        AppDriver.click("event_share");
        AppDriver.waitForActivity(ShareActivity.class, 30000);
        AppDriver.pump(2000);
        AppDriver.type("share_name", "13800138000");
        AppDriver.shot(new File("/tmp/shots/share.png"));
        AppDriver.back();
        Intent ring = new Intent().putExtra("pushserverIp", "127.0.0.1").putExtra("deviceId", PushSupport.BELL);
        AppDriver.launch(BellCallActivity.class, ring);
        AppDriver.pump(3000);
        AppDriver.shot(new File("/tmp/shots/ring.png"));
        System.out.println(AppDriver.screen());
    }
}
