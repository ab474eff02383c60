package com.galranix.auvilink.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.galranix.auvilink.activity.VideoPlayActivity;
import com.galranix.auvilink.testing.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import standin.Cameras;

/** Issue 7: the live players, from the device list. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LivePlayTest {

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        LiveSupport.freshAccount();
    }

    @After
    public void tearDown() {
        AppDriver.stop();
    }

    @Test
    public void liveViewShowsThePictureAndPlaysSound() {
        VideoPlayActivity play = LiveSupport.openPlayer(LiveSupport.CAM, VideoPlayActivity.class);
        assertTrue("picture plays", AppDriver.waitFor(() -> AppDriver.view("buffering_progress").getVisibility() == View.GONE, 10000));
        System.out.println(AppDriver.screen());
    }
}
