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
        Object render = RsSupport.field(drawer, "m_render");
        System.out.println("PROBE w " + RsSupport.field(render, "m_nWidthUsed") + " pending=" + RsSupport.field(render, "m_nWidth") + " sd=" + com.galranix.auvilink.utils.SDcardUtil.isHasSdcard());
        r.findViewById(com.galranix.auvilink.vscam.R.id.img_screen_shot).performClick();
        AppDriver.pump(3000);
        System.out.println("PROBE toast " + AppDriver.latestToast() + " files=" + java.util.Arrays.toString(new java.io.File(android.os.Environment.getExternalStorageDirectory(), "JJhome").list()));
    }
}
