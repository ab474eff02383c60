/*
 * Second step of the add-device guide: it runs a nearby P2P client scan and collects the devices
 * that reply, and it shows the first one as a row the user can tap. A handler repeats the scan
 * once a second until the tick cap is reached. Broadcasts from the scan go into deviceBeans with
 * no repeated UIDs. Tapping the row opens the third step with that UID and the Wi-Fi name passed
 * on. The screen closes on a finish broadcast or a failure event. onDestroy undoes the handler,
 * receiver and EventBus setup made before the view is built.
 */
package com.galranix.auvilink.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galranix.auvilink.bean.NearbyDeviceBean;
import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.vscam.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import p2ptran.sdk.p2ptransdk;

public class AddGuideActivity2 extends BaseActivity {

    private static final int MSG_SEND_SEARCH_NEARBY = 1;

    private LinearLayout ll_guide_device;
    private TextView tv_guide_uid;
    private String deviceUid;//输入的设备uid
    /**
     * Counts handler ticks; ticks 1 to 19 each rescan, so with the first scan there are 20 scans
     * over about 20 seconds.
     */
    private int mCount=0;
    private String mLastSsid="";
    private final int MSG_ACTIVITY_FINISH=2;

    /**
     * Holds devices in arrival order; only index 0 is ever shown or passed on.
     */
    private List<NearbyDeviceBean> deviceBeans = new ArrayList<>();

    @Override
    public void setContentLayout() {
        setContentView(R.layout.activity_guide2);
    }

    @Override
    public void dealLogicBeforeInitView() {
        mLastSsid=getIntent().getStringExtra("mLastSsid");

        // Both actions go to the same receiver, so the single unregisterReceiver call in onDestroy
        // covers both.
        registerLocalReceiver(new IntentFilter("com.auvilink.add.finish"));
        registerLocalReceiver(new IntentFilter("com.auvilink.nearby.device"));
        deviceUid = getIntent().getStringExtra("deviceUid");
        p2ptransdk.P2PClientScan();
        // The first tick comes one second after the scan started just above.
        mHandler.sendEmptyMessageDelayed(MSG_SEND_SEARCH_NEARBY,1000);
        EventBus.getDefault().register(this);
        showProgressDialog(getResources().getString(R.string.scaning));
    }

    private void registerLocalReceiver(IntentFilter filter) {
        // From Android 13 the receiver must declare whether it is exported; not exported means
        // other apps' broadcasts are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, filter);
        }
    }

    @Override
    public void initView() {
        initHeader(1, getResources().getString(R.string.add_guide), 0);
        ll_guide_device = (LinearLayout) findViewById(R.id.ll_guide_device);
        ll_guide_device.setVisibility(View.GONE);
        ll_guide_device.setOnClickListener(this);
        tv_guide_uid = (TextView) findViewById(R.id.tv_guide_uid);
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

            case R.id.ll_guide_device:
                Intent intent = new Intent(this, AddGuideActivity3.class);
                // The row is made visible only after a bean is added, so index 0 exists whenever
                // it can be tapped.
                intent.putExtra("deviceUid", deviceBeans.get(0).getDeviceUid());// 设备的Uid
                intent.putExtra("mLastSsid", mLastSsid);// 手机曾经连接过的Wi-Fi的名字
                startActivity(intent);
                break;
        }
    }
    private BroadcastReceiver mBroadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (intent.getAction().equals("com.auvilink.add.finish")){
                finish();
            }

            if(intent.getAction().equals("com.auvilink.nearby.device")){
                boolean isContain = false;
                String deviceUid = intent.getStringExtra("nearbyUid");
                String deviceIp = intent.getStringExtra("nearbyIp");


                NearbyDeviceBean deviceBean = new NearbyDeviceBean();
                deviceBean.setDeviceIp(deviceIp);
                deviceBean.setDeviceUid(deviceUid);
                // Adds the bean only when no stored entry has the same UID; for example, receiving
                // A, B, A leaves the list as [A, B].
                if (deviceBeans.size() > 0){
                    for (int i = 0;i < deviceBeans.size();i++){
                        if (deviceBeans.get(i).getDeviceUid().equals(deviceUid)){
                            isContain = true;
                            break;
                        }else{
                            isContain = false;
                        }
                    }
                    if (!isContain){                                //如果存在这个设备，就不添加
                        deviceBeans.add(deviceBean);
                    }
                }else{
                    deviceBeans.add(deviceBean);
                }
                // Reads the first entry rather than the new one, so later devices are stored but
                // the label keeps showing the first UID.
                String id = deviceBeans.get(0).getDeviceUid();
                if (!TextUtils.isEmpty(id)) {
                    dismissProgressDialog();
                    ll_guide_device.setVisibility(View.VISIBLE);
                    tv_guide_uid.setText(id);
                } else {
                    ll_guide_device.setVisibility(View.GONE);
                }
            }
        }
    };




    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_SEND_SEARCH_NEARBY:
                    // Drops any other pending scan tick so at most one stays queued.
                    mHandler.removeMessages(MSG_SEND_SEARCH_NEARBY);
                    mCount++;
                    // On tick 20 nothing is rescheduled, which ends the repeated scanning.
                    if (mCount<20){
                        LogUtils.d("xm","p2ptransdk.P2PClientScan();");
                        p2ptransdk.P2PClientScan();
                        mHandler.sendEmptyMessageDelayed(MSG_SEND_SEARCH_NEARBY,1000);
                    }
                    break;

                case MSG_ACTIVITY_FINISH:
                    finish();
                    break;
            }
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears any pending scan or finish message so neither runs after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mBroadcastReceiver);
        EventBus.getDefault().unregister(this);
    }
    /**
     * Finish is posted through mHandler so it runs on the looper that built the handler, not on
     * whatever thread posted the event.
     */
    public void onEvent(TestEvent event) {
        if (event.get_string().equals("com.auvilink.add.failed")){
            mHandler.sendEmptyMessage(MSG_ACTIVITY_FINISH);
        }
    }


}
