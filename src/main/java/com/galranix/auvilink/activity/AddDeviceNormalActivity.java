/*
 * Form that registers a device from its UID, name and password, either prefilled from a scanned
 * code or typed by hand. commit validates the fields, adds the camera through CameraManager and
 * shows a progress dialog. The outcome then comes as "com.auvilink.updateState" broadcasts. The
 * receiver records each state reported for the typed UID and restarts a 3-second timer, so
 * mHandler decides only after the broadcasts have paused for 3 seconds. stateList is shared by the
 * receiver, commit and the handler, all of which run on the main thread. requestAddDevice sends an
 * add request to the server and hands its result to onCompleteListener.
 */
package com.galranix.auvilink.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galranix.auvilink.bean.BaseResponse;
import com.galranix.auvilink.mynetwork.HttpRequestAsyncTask;
import com.galranix.auvilink.mynetwork.RequestMaker;
import com.galranix.auvilink.network.CameraManager;
import com.galranix.auvilink.network.DBCenter;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.vscam.R;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceNormalActivity extends BaseActivity {

    /**
     * UID passed in as the "deviceUid" extra after a QR scan; it is empty when the user types the
     * UID by hand.
     */
    private String mDeviceUid;
    private EditText device_uid, device_name, device_psw;
    private boolean isAdded = false;// 是否已经向服务器添加过
    private SharedPrefHelper spfs;
    private static final int MSG_CHECK_DEVICE_STATE = 0;
    /**
     * States reported by broadcasts for the UID in the field, kept in arrival order; the handler
     * looks only at the last one.
     */
    List<Integer> stateList = new ArrayList<>();
    @Override
    public void setContentLayout() {
        setContentView(R.layout.activity_add_normal);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.auvilink.add.finish")) {
                AddDeviceNormalActivity.this.finish();
            }
            if(intent.getAction().equals("com.auvilink.updateState")){
                // The UID is read from the field at broadcast time, so editing it after submit
                // changes which reports are kept.
                String deviceUid = device_uid.getText().toString().trim();
                if(intent.getStringExtra("clientStrId").equals(deviceUid)){
                    stateList.add(intent.getIntExtra("clientState",0));
                }
                // The timer restarts on every state broadcast, even one for another device, so a
                // steady stream of reports keeps delaying the decision.
                mHandler.removeMessages(MSG_CHECK_DEVICE_STATE);
                mHandler.sendEmptyMessageDelayed(MSG_CHECK_DEVICE_STATE, 3000);
            }
        }
    };

    @Override
    public void dealLogicBeforeInitView() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.auvilink.add.finish");
        intentFilter.addAction("com.auvilink.updateState");
        registerReceiver(mBroadcastReceiver, intentFilter);
        mDeviceUid = getIntent().getStringExtra("deviceUid");
        spfs = SharedPrefHelper.getInstance(this);
    }

    @Override
    public void initView() {
        // The title is set up to three times and the last one applies. Action 1 replaces the QR
        // code title with search nearby, and an empty UID overrides both with the manual title.
        // Example: action 1 with no UID shows the manual title.
        int action = getIntent().getIntExtra("action", 0);
        this.initHeader(1, this.getResources().getString(R.string.add_qr_code), 0);
        if (action == 1) {
            this.initHeader(1, this.getResources().getString(R.string.search_nearby), 0);
        }
        if (TextUtils.isEmpty(mDeviceUid)) {
            this.initHeader(1, this.getResources().getString(R.string.add_manual), 0);
        }

        Button btn_commit = (Button) findViewById(R.id.btn_commit);
        btn_commit.setOnClickListener(this);
        device_uid = (EditText) findViewById(R.id.edit_device_uid);
        device_name = (EditText) findViewById(R.id.edit_device_name);
        device_psw = (EditText) findViewById(R.id.edit_device_psw);
        TextView view = (TextView) findViewById(R.id.tv_uid_hint);
        if (!TextUtils.isEmpty(mDeviceUid)) {
            device_uid.setText(mDeviceUid);
        }
    }

    @Override
    public void dealLogicAfterInitView() {

    }

    @Override
    public void onClickEvent(View view) {
        switch (view.getId()) {
            // 提交
            case R.id.btn_commit:
                commit();
                break;
            case R.id.common_header_left:
                finish();
                break;
            default:
                break;
        }
    }

    // 提交添加信息
    private void commit() {
        // 设备ID
        String deviceUid = device_uid.getText().toString().trim();
        // 设备名称
        String deviceName = device_name.getText().toString().trim();
        // 设备密码
        String devicePsw = device_psw.getText().toString().trim();
        // The checks run in this order and stop at the first failure, each with its own toast: UID
        // empty, UID shorter than 16 characters, password empty, name empty. Example: "ABC123" has
        // 6 characters and gets the UID length toast, even if the name is also empty.
        if (TextUtils.isEmpty(deviceUid)) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.hind_enter_uid));
            return;
        }
        if (deviceUid.length() < 16) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.device_uid_limit));
            return;
        }
        if (TextUtils.isEmpty(devicePsw)) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.enter_device_psw));
            return;
        }
        if (TextUtils.isEmpty(deviceName)) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.pls_enter_dev_name));
            return;
        }
        // Earlier states are dropped so the handler judges only reports that arrive after this
        // submit.
        stateList.clear();
        // Any entry for this UID is removed before the new one is added with the current name,
        // password and device type.
        CameraManager.DeleteCamera(deviceUid);
        CameraManager.AddCamera(deviceUid, deviceName, devicePsw, spfs.getDeviceType(),
                false, "");
        // A camera is started here only when the stored device type is "1", the bell.
        if(spfs.getDeviceType().equals("1")){
            CameraManager.startCamera(deviceUid,"1");
        }
        // The dialog is closed only in mHandler, which runs only after an updateState broadcast
        // has scheduled it.
        showProgressDialog(getResources().getString(R.string.add_ing));
    }

    // 向服务器请求添加设备
    private void requestAddDevice(String action, String deviceId, String device_name, String device_pass, String user_id,
            String user_pass) {
        // Besides the given fields, the request carries the login type and device type from
        // SharedPrefHelper; the response arrives in onCompleteListener.
        HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
        hat.execute(RequestMaker.getInstance().getAddSingleDevice(this, action, spfs.getLoginType(), deviceId,
                device_name, device_pass,spfs.getDeviceType(), user_id, user_pass));
        hat.setOnCompleteListener(onCompleteListener);
    }

    // 添加设备请求的结果回调
    private HttpRequestAsyncTask.OnCompleteListener<BaseResponse> onCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<BaseResponse>() {
        @Override
        public void onComplete(BaseResponse result, String resultString) {
            // A null result is shown as a network error. errcode 0 counts as success, and any
            // other code shows the server's errinfo text.
            if (result != null) {
                if (result.errcode == 0) {
                    String deviceUid = device_uid.getText().toString().trim();
                    String deviceName = device_name.getText().toString().trim();
                    String devicePsw = device_psw.getText().toString().trim();
                    // The camera is added again from the current field text, then the success
                    // screen opens on top of this one.
                    CameraManager.AddCamera(deviceUid, deviceName, devicePsw, spfs.getDeviceType(), false, "");
                    Intent intent = new Intent(AddDeviceNormalActivity.this, AddSuccessActivity.class);
                    AddDeviceNormalActivity.this.startActivity(intent);
                } else {
                    ToastUtils.show(AddDeviceNormalActivity.this, result.errinfo);
                }
            } else {
                ToastUtils.show(AddDeviceNormalActivity.this, AddDeviceNormalActivity.this.getResources().getString(R.string.net_error));
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Built with the default constructor, so it runs on the main thread that creates the activity,
     * the same thread as the receiver.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_CHECK_DEVICE_STATE:{
                    // Any other pending copy of the check is removed, so one pause in the
                    // broadcasts leads to a single decision.
                    mHandler.removeMessages(MSG_CHECK_DEVICE_STATE);
                    dismissProgressDialog();
                    // Only the latest recorded state decides. 2 shows a password error, and 1
                    // stores the device and opens the success screen. Any other value, or an empty
                    // list, only closes the dialog. The list is cleared on each submit, so states
                    // from earlier submits do not stay in it.
                    if(stateList.size()>0){
                        if(stateList.get(stateList.size()-1) == 2){
                            ToastUtils.showToast(getApplicationContext(),getResources().getString(R.string.psw_error));
                        }else if(stateList.get(stateList.size()-1) ==1){
                            // The values come from the fields when the timer fires, not from the
                            // moment of submit.
                            String deviceUid = device_uid.getText().toString().trim();
                            String deviceName = device_name.getText().toString().trim();
                            String devicePsw = device_psw.getText().toString().trim();
                            DBCenter.Instant().AddDevice(deviceName,deviceUid,"addmin"
                                    ,devicePsw,null,spfs.getDeviceType());
                            Intent intent = new Intent(AddDeviceNormalActivity.this, AddSuccessActivity.class);
                            AddDeviceNormalActivity.this.startActivity(intent);
                        }
                    }
                    break;
                }
            }
        }
    };

    @Override
    public int[] hideSoftByEditViewIds() {
        return new int[] { R.id.edit_device_uid, R.id.edit_device_name, R.id.edit_device_psw };
    }

}
