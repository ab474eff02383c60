/*
 * Splash screen that shows the welcome layout, starts a background lookup of a host's IP address,
 * and after one second opens either the device list or the login screen. dealLogicAfterInitView
 * loads the shared preferences helper before posting the delayed task, because the handler reads
 * the remember-password and login flags from it. The handler then finishes this activity so it
 * does not stay in the back stack. onDestroy removes every pending callback and message, so
 * leaving the screen early stops the navigation.
 */
package com.galranix.auvilink.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.galranix.auvilink.mainapp.AppConst;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.utils.UUIDUtils;
import com.galranix.auvilink.vscam.R;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 欢迎界面
 */
public class WelcomeActivity extends BaseActivity {


    // UI引用
    private ImageView iv;
    private SharedPreferences.Editor editor;
    private SharedPrefHelper spfs;
    private SharedPrefHelper mSharedPrefHelper;
    //从线程发送的GUI任务消息处理handler
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Goes straight to the device list only when both the remember-password and logged-in
            // flags are set; otherwise, for example with a remembered password but logged out, it
            // opens the login screen.
            if(spfs.getRememberPsw()&&spfs.getIsLogin()){
                Intent mainIntent = new Intent(WelcomeActivity.this,DeviceListActivity.class);
                WelcomeActivity.this.startActivity(mainIntent);
            }else{
                Intent mainIntent = new Intent(WelcomeActivity.this,LoginActivity.class);
                WelcomeActivity.this.startActivity(mainIntent);
            }

            WelcomeActivity.this.finish();
        }
    };

    @Override
    public void setContentLayout() {

        setContentView(R.layout.activity_welcome);

    }

    @Override
    public void dealLogicBeforeInitView() {
    }

    @Override
    public void initView() {

        setPageName("欢迎页面");
    }

    @Override
    public void dealLogicAfterInitView() {
        LogUtils.d("uuid", UUIDUtils.id(this) + UUIDUtils.id(this).length());

        spfs = SharedPrefHelper.getInstance(this);
        // 获取IP
        getPushIp();
        //启动图片延迟1秒时间发送消息至handler进行页面跳转
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        },1000);
    }

    @Override
    public void onClickEvent(View view) {


    }

    // 获取IP
    private void getPushIp() {
        new MyThread().start();
    }

    // 获取IP
    private static class MyThread extends Thread {
        private String pushIp = "";

        @Override
        public void run() {
            try {
                LogUtils.d("debug", "pushIp1:" + pushIp);
                // Runs off the main thread because the name lookup blocks; the saved value is the
                // resolved address, or an empty string when the host cannot be resolved.
                pushIp = GetInetAddress("push.example");
                SharedPrefHelper.getInstance(AppConst.getInstance()).setPushIp(pushIp);
                LogUtils.d("debug", "pushIp2:" + pushIp);
            } catch (Exception e) {
                // Any other failure is only printed, and in that case the saved push IP is left
                // unchanged.
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves the host name and returns its textual address, returning an empty string on
     * UnknownHostException.
     */
    public static String GetInetAddress(String host) {
        String IPAddress = "";
        InetAddress ReturnStr1 = null;
        try {
            ReturnStr1 = InetAddress.getByName(host);
            IPAddress = ReturnStr1.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return IPAddress;
    }

    /**
     * 暂停
     */
    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * 恢复
     */
    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * 跳转
     */
    private void setNewIntent() {

        Intent intent = new Intent(WelcomeActivity.this,LoginActivity.class);
        startActivity(intent);
        finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        handler.removeCallbacksAndMessages(null);

    }



}
