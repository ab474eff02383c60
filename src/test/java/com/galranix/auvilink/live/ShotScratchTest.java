package com.galranix.auvilink.live;

import com.galranix.auvilink.activity.BellCallPlayActivity;
import com.galranix.auvilink.activity.VideoFEPlayActivity;
import com.galranix.auvilink.activity.VideoPlayActivity;
import com.galranix.auvilink.testing.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotScratchTest {
    @Before public void setUp() { LiveSupport.freshAccount(); }
    @After public void tearDown() { LiveSupport.tearDown(); }

    @Test
    public void shots() throws Exception {
        LiveSupport.openPlayer(LiveSupport.CAM, VideoPlayActivity.class);
        LiveSupport.playing();
        AppDriver.pump(1500);
        AppDriver.shot(new File("/tmp/live/play.png"));
        System.out.println(AppDriver.screen());
        AppDriver.click("tv_device_dip");
        AppDriver.shot(new File("/tmp/live/play_dpi.png"));
        AppDriver.back();
        AppDriver.click("img_change_oriention");
        AppDriver.pump(500);
        AppDriver.shot(new File("/tmp/live/play_full.png"));
        AppDriver.click("img_change_oriention0");
        AppDriver.click("img_back");
        LiveSupport.tap(LiveSupport.FISHEYE, VideoFEPlayActivity.class);
        LiveSupport.playing();
        AppDriver.pump(1000);
        AppDriver.shot(new File("/tmp/live/fe.png"));
        AppDriver.click("img_fish_mode");
        AppDriver.shot(new File("/tmp/live/fe_mode.png"));
        AppDriver.back();
        AppDriver.click("common_header_left");
        LiveSupport.tap(LiveSupport.BELL, BellCallPlayActivity.class);
        LiveSupport.playing();
        AppDriver.pump(1000);
        AppDriver.shot(new File("/tmp/live/bell.png"));
        System.out.println(AppDriver.screen());
    }
}
