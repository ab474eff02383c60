/*
 * First screen of the voice add flow: it shows a tip image picked by the stored device type and,
 * on commit, opens AddByVoiceActivity2 if Wi-Fi is connected or else a dialog offering the system
 * Wi-Fi settings. A receiver registered in dealLogicBeforeInitView and removed in onDestroy closes
 * the screen when the add-finish broadcast arrives; the same action also closes
 * AddCheckTypeActivity.
 */
package com.galranix.auvilink.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.NetworkUtil;
import com.galranix.auvilink.vscam.R;

public class AddByVoiceActivity1 extends BaseActivity {
    private SharedPrefHelper spfs;
    private WifiManager wifiManager;
    /**
     * Holds the latest warning dialog; each showWarmDialog call replaces it, and the button
     * handlers dismiss whichever is current.
     */
    private AlertDialog mDialog;

    // 广播接收者
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            // 如果是关闭activity的广播
            if (intent.getAction().equals("com.auvilink.add.finish")) {
                // The filter passes only this action, so any broadcast with it closes the screen.
                finish();
            }
        }
    };

    @Override
    public void setContentLayout() {
        setContentView(R.layout.activity_add_voice_1);
    }

    @Override
    public void dealLogicBeforeInitView() {
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Must pair with unregisterReceiver in onDestroy; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        registerReceiver(mBroadcastReceiver, new IntentFilter(
                "com.auvilink.add.finish"));
        spfs = SharedPrefHelper.getInstance(this);
    }

    @Override
    public void initView() {
        initHeader(1,
                getResources().getString(R.string.add_voice), 0);
        Button btn_commit = (Button) findViewById(R.id.btn_commit);
        btn_commit.setOnClickListener(this);

        // 显示图片
        ImageView img_tip_add = (ImageView) findViewById(R.id.img_tip_add);

        String deviceType = spfs.getDeviceType();
        // "0" selects the IPC tip image; any other stored value selects the bell image.
        if (deviceType.equals("0")) {
            img_tip_add.setBackgroundResource(R.drawable.tip_add_ipc);
        } else {
            img_tip_add.setBackgroundResource(R.drawable.tip_add_bell);
        }
    }

    @Override
    public void dealLogicAfterInitView() {

    }

    @Override
    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.common_header_left:
                finish();
                break;
            case R.id.btn_commit:
                checkWifiConnect();
                break;
            default:
                break;
        }

    }

    /**
     * 检查网络连接
     */
    private void checkWifiConnect() {
        // Connected Wi-Fi goes straight to the next step; otherwise the user is warned first.
        if (NetworkUtil.isWifiConnected(getApplicationContext()))
            intoNextStep();
        else
            showWarmDialog();
    }

    private void intoNextStep() {
        Intent intent = new Intent(this, AddByVoiceActivity2.class);
        startActivity(intent);
    }

    private void showWarmDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.item_network_type, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(new
                ContextThemeWrapper(this, R.style.Theme_Transparent));
        mDialog = builder.create();
        // Zero padding lets the inflated layout fill the dialog with no extra spacing.
        mDialog.setView(view, 0, 0, 0, 0);
        // Taps outside do not close it; the two buttons dismiss it.
        mDialog.setCanceledOnTouchOutside(false);
        TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
        tv_content.setText(getResources().getString(R.string.has_not_open_wifi));
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null) mDialog.dismiss();
            }
        });
        TextView tv_commit = (TextView) view.findViewById(R.id.tv_commit);
        tv_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before leaving so the dialog is gone when the user returns from
                // settings.
                if (mDialog != null) mDialog.dismiss();
                // 转到WiFi连接界面
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });
        // Showing a dialog on a finishing activity can fail with a bad window token, so it is
        // skipped then.
        if (!isFinishing()) {
            mDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }
}
