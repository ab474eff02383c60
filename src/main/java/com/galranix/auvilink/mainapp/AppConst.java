package com.galranix.auvilink.mainapp;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galranix.auvilink.activity.BaseActivity;
import com.galranix.auvilink.activity.LoginActivity;
import com.galranix.auvilink.bean.NearbyDeviceBean;
import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.network.CameraItem;
import com.galranix.auvilink.network.CameraManager;
import com.galranix.auvilink.network.DBCenter;
import com.galranix.auvilink.network.ImageDrawerManager;
import com.galranix.auvilink.utils.LogUtils;

import java.util.Locale;

import de.greenrobot.event.EventBus;

/**
 * The application: starts the camera layer and the device database, and turns the camera layer's
 * messages into the in-app broadcasts and events the screens listen for.
 */
public class AppConst extends Application {

    private static AppConst sInstance;

    /** Camera layer messages (CameraItem, CameraManagerReader, FlowRateCount, PlayBackItem). */
    public Handler m_msgHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Intent intent;
            switch (msg.what) {
                case 0:
                case 1:
                case 2:
                    // connection status of a camera: 0 offline/connecting, 1 online, 2 wrong password
                    CameraItem.MsgClientType clientType = (CameraItem.MsgClientType) msg.obj;
                    intent = new Intent("com.auvilink.updateState");
                    intent.putExtra("clientStrId", clientType.strID);
                    intent.putExtra("clientState", msg.what);
                    intent.putExtra("clientType", clientType.nClientType);
                    sendAppBroadcast(intent);
                    break;
                case 1001:
                case 1002:
                case 1003:
                case 1004:
                case 1005:
                case 1006:
                case 1007:
                case 1008:
                case 1011:
                    // a device's answer to a setting: 0 ok, 1 failed
                    intent = new Intent("com.auvilink.responsemsg");
                    intent.putExtra("msgType", msg.what);
                    intent.putExtra("msgResponse", (Integer) msg.obj);
                    sendAppBroadcast(intent);
                    break;
                case 1009:
                    // a camera found on this network
                    NearbyDeviceBean nearby = (NearbyDeviceBean) msg.obj;
                    intent = new Intent("com.auvilink.nearby.device");
                    intent.putExtra("nearbyUid", nearby.getDeviceUid());
                    intent.putExtra("nearbyIp", nearby.getDeviceIp());
                    sendAppBroadcast(intent);
                    break;
                case 1010:
                    // KB received in the last second
                    TestEvent event = new TestEvent("com.auvilink.flow.rate");
                    Bundle bundle = new Bundle();
                    bundle.putInt("flowRate", (Integer) msg.obj);
                    event.set_bundle(bundle);
                    EventBus.getDefault().post(event);
                    break;
            }
        }
    };

    public static AppConst getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        DBCenter.Init(this);
        CameraManager.Init(m_msgHandler, ImageDrawerManager.Instant(), this);
        EventBus.getDefault().register(this);
    }

    /** 0 Chinese, 1 English (the same rule as the push packets' language byte). */
    public int getlangue() {
        String language = Locale.getDefault().getLanguage();
        if (language.endsWith("zh")) {
            return 0;
        } else if (language.endsWith("en")) {
            return 1;
        }
        return 0;
    }

    private void sendAppBroadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * BaseParser posts these when the account was logged in elsewhere or the session is no longer
     * valid: every screen is closed and the login screen opens.
     */
    public void onEventMainThread(TestEvent event) {
        if ("com.auvilink.another.login".equals(event.get_string())
                || "com.auvilink.finishallactivity".equals(event.get_string())) {
            LogUtils.d("AppConst", "finish all: " + event.get_string());
            BaseActivity.finishAll();
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
