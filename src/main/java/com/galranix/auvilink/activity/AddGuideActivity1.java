/*
 * Guide step that shows a tip image for the stored device type; its button opens
 * AddGuideWifiActivity2. It also holds a polling loop in mHandler that scans Wi-Fi once a second
 * for networks whose name starts with "auvi" and opens AddGuideWifiActivity when one appears. A
 * "com.auvilink.add.finish" broadcast closes the screen, and onDestroy unregisters the receiver
 * and drops pending polls.
 */
package com.galranix.auvilink.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.vscam.R;

import java.util.Iterator;
import java.util.List;

public class AddGuideActivity1 extends BaseActivity {

    private SharedPrefHelper spfs;
    private static final int MSG_SEARCH_WIFI = 1;

    /**
     * Number of scans so far that found nothing; it is reset only when the loop gives up.
     */
    private int count = 0;
    private WifiManager wifiManager;

    @Override
    public void setContentLayout() {
        setContentView(R.layout.activity_guide1);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.auvilink.add.finish")) {
                AddGuideActivity1.this.finish();
            }
        }
    };

    @Override
    public void dealLogicBeforeInitView() {
        registerReceiver(mBroadcastReceiver, new IntentFilter("com.auvilink.add.finish"));
        wifiManager = (WifiManager) this.getSystemService(WIFI_SERVICE);

        spfs = SharedPrefHelper.getInstance(this);
    }

    @Override
    public void initView() {
        this.initHeader(1, this.getResources().getString(R.string.add_guide), 0);
        Button btn_commit = (Button)findViewById(R.id.btn_commit);
        btn_commit.setOnClickListener(this);

        ImageView img_tip_add = (ImageView)findViewById(R.id.img_tip_add);
        // Type "0" gets the camera tip; any other value, such as "1", gets the bell tip.
        if(spfs.getDeviceType().equals("0")){
            img_tip_add.setBackgroundResource(R.drawable.tip_add_ipc);
        }else{
            img_tip_add.setBackgroundResource(R.drawable.tip_add_bell);
        }
    }

    @Override
    public void dealLogicAfterInitView() {

    }

    @Override
    public void onClickEvent(View view) {
        switch (view.getId())
        {
            case R.id.btn_commit: {
                Intent intent = new Intent(this, AddGuideWifiActivity2.class);
                this.startActivity(intent);
            }
                break;
            case R.id.common_header_left:
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
        // Pending polls are removed so a scan result cannot open the next screen after this one is
        // destroyed.
        mHandler.removeMessages(MSG_SEARCH_WIFI);
    }

    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_SEARCH_WIFI:
                    mHandler.removeMessages(MSG_SEARCH_WIFI);
                    // Each poll runs a fresh scan. When nothing matches, the poll repeats after 1
                    // second while count is under 10, so one search makes at most 11 checks over
                    // about 10 seconds before the failure toast.
                    if(getWifiList().size()>0) {
                        dismissProgressDialog();
                        Intent intent = new Intent(AddGuideActivity1.this, AddGuideWifiActivity.class);
                        AddGuideActivity1.this.startActivity(intent);
                    }else if(count<10){
                        count ++;
                        mHandler.sendEmptyMessageDelayed(MSG_SEARCH_WIFI,1000);
                    }else{
                        mHandler.removeMessages(MSG_SEARCH_WIFI);
                        count = 0;
                        dismissProgressDialog();
                        ToastUtils.show(AddGuideActivity1.this,"查找失败,请检查是否复位成功");
                    }
                    break;
            }
        }
    };

    private List<ScanResult> getWifiList(){
        // Wi-Fi is switched on before each scan. startScan only requests a scan, so getScanResults
        // may return results from an earlier scan.
        wifiManager.setWifiEnabled(true);
        wifiManager.startScan();
        List<ScanResult> scanList = wifiManager.getScanResults();
        Iterator<ScanResult> sListIterator = scanList.iterator();
        while(sListIterator.hasNext())
        {
            String ssid = sListIterator.next().SSID;
            // Keeps only SSIDs longer than 4 characters whose first four match "auvi" in any case.
            // Example: "AUVI_8F2A" stays, while "auvi" (exactly 4 characters) and "HomeNet" are
            // removed.
            if(ssid.length()>4) {
                if (!ssid.substring(0, 4).equalsIgnoreCase("auvi")) {
                    sListIterator.remove();
                }
            }else {
                sListIterator.remove();
            }
        }

        // The list returned is the one from getScanResults, filtered in place through its
        // iterator.
        return scanList;
    }
}
