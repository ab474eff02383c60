package com.galranix.auvilink.replaysettings;

import com.galranix.auvilink.activity.VideoReplayActivity;
import com.galranix.auvilink.testing.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProbeTest {
    @After
    public void tearDown() {
        AppDriver.stop();
    }

    @Test
    public void probe() throws Exception {
        RsSupport.freshAccount();
        RsSupport.login();
        VideoReplayActivity r = RsSupport.fromMenu(RsSupport.CAM, "event_history", VideoReplayActivity.class);
        AppDriver.pump(4000);
        Object drawer = RsSupport.field(r, "imageDrawer");
        android.view.View v = ((com.galranix.auvilink.network.ImageDrawerManager.IImageDrawer) drawer).GetView();
        System.out.println("PROBE view " + v + " " + v.getWidth() + "x" + v.getHeight() + " shown=" + v.isShown()
                + " label=" + RsSupport.text("device_name"));
        java.lang.reflect.Field f = Class.forName("com.galranix.auvilink.network.OpenGLRender").getDeclaredField("m_yuvUsed");
        f.setAccessible(true);
        System.out.println("PROBE yuv " + f.get(null));
        java.lang.reflect.Field w = Class.forName("com.galranix.auvilink.network.OpenGLRender").getDeclaredField("m_nWidthUsed");
        w.setAccessible(true);
        System.out.println("PROBE w " + w.get(null) + " sd=" + com.galranix.auvilink.utils.SDcardUtil.isHasSdcard());
    }
}
