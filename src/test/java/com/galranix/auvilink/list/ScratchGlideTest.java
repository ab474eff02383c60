package com.galranix.auvilink.list;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.widget.ImageView;

import com.galranix.auvilink.activity.AboutActivity;
import com.galranix.auvilink.testing.AppDriver;
import com.galranix.auvilink.utils.ImageLoaderUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ScratchGlideTest {
    @After
    public void tearDown() {
        AppDriver.stop();
    }

    @Test
    public void glide() throws Exception {
        ShadowLog.stream = System.out;
        android.app.Activity a = AppDriver.launch(AboutActivity.class, null);
        File file = new File(Environment.getExternalStorageDirectory(), "x.jpg");
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        System.out.println("FILE " + file.length());
        ImageView iv = new ImageView(a);
        a.addContentView(iv, new android.view.ViewGroup.LayoutParams(200, 200));
        AppDriver.settle();
        com.bumptech.glide.Glide.with(a).load("file://" + file.getAbsolutePath())
            .listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                public boolean onException(Exception e, String model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> t, boolean first) {
                    System.out.println("GLIDE EXC " + e); if (e != null) e.printStackTrace(System.out); return false; }
                public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable r, String model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> t, boolean mem, boolean first) {
                    System.out.println("GLIDE READY " + r); return false; }
            }).into(iv);
        for (int i = 0; i < 20; i++) {
            AppDriver.pump(200);
            System.out.println("SIZE " + iv.getWidth() + "x" + iv.getHeight());
            iv.getViewTreeObserver().dispatchOnPreDraw();
            System.out.println("DRAWABLE " + iv.getDrawable());
        }
    }
}
