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
        ImageLoaderUtil.displayImg("file://" + file.getAbsolutePath(), iv);
        for (int i = 0; i < 20; i++) {
            AppDriver.pump(200);
            System.out.println("DRAWABLE " + iv.getDrawable());
        }
    }
}
