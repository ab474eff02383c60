package com.galranix.auvilink.live;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.galranix.auvilink.testing.AppDriver;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start command's "live" action (AppHost.ACTIONS), for what a tap cannot do on the players:
 *   live phone            Wi-Fi, storage mounted and an orientation sensor (before opening a player)
 *   live talk on|off      holds / lets go of the push-to-talk button (img_mac)
 *   live swipe left|right|up|down   a finger across the picture
 *   live tilt X Z         the phone's orientation sensor reports X and Z degrees
 */
public final class LiveActions {

    private LiveActions() {
    }

    public static void action(String[] a) {
        switch (a[1]) {
            case "phone":
                LiveSupport.network(ConnectivityManager.TYPE_WIFI);
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
                sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
                break;
            case "talk":
                LiveSupport.press(AppDriver.view("img_mac"), "on".equals(a[2]));
                break;
            case "swipe": {
                View picture = ((ViewGroup) AppDriver.view("layOutVideo")).getChildAt(0);
                float x = picture.getWidth() / 2f, y = picture.getHeight() / 2f, d = Math.min(x, y) / 2;
                float dx = "left".equals(a[2]) ? -d : "right".equals(a[2]) ? d : 0;
                float dy = "up".equals(a[2]) ? -d : "down".equals(a[2]) ? d : 0;
                AppDriver.touch(picture, x, y, x + dx / 2, y + dy / 2, x + dx, y + dy);
                break;
            }
            case "tilt": {
                SensorManager sm = (SensorManager) AppDriver.app().getSystemService(Context.SENSOR_SERVICE);
                sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sm.getDefaultSensor(Sensor.TYPE_ORIENTATION))
                        .setValues(new float[] {Float.parseFloat(a[2]), 0, Float.parseFloat(a[3])}).build());
                break;
            }
            default:
                throw new IllegalArgumentException("live phone | talk on|off | swipe left|right|up|down | tilt X Z");
        }
    }

    private static org.robolectric.shadows.ShadowSensorManager sensors() {
        return shadowOf((SensorManager) AppDriver.app().getSystemService(Context.SENSOR_SERVICE));
    }
}
