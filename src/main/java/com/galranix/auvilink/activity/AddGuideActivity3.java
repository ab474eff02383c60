/*
 * Walks the user through adding a camera or doorbell by its UID and handing it the Wi-Fi name and
 * password typed on screen. Submitting registers the device with CameraManager and starts a
 * once-a-second countdown on mHandler that registers the device again at set points and gives up
 * at zero. A state broadcast reporting the device online drives the rest. The first time, time
 * zone commands and then the Wi-Fi settings are sent and the device is registered again; the
 * second time, the screen waits for the phone's own Wi-Fi and then opens
 * ModifyDevicePasswordActivity. The isFirstAdd, isAddSuccess, isAdding and count fields carry this
 * state between the handler, the receivers and the back-key handling.
 */
package com.galranix.auvilink.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galranix.auvilink.adapter.WifiListAdapter;
import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.network.BufferOut;
import com.galranix.auvilink.network.CameraManager;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.BitMapUtils;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.vscam.R;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.TimeZone;

import p2ptran.sdk.p2ptransdk;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class AddGuideActivity3 extends BaseActivity implements EasyPermissions
        .PermissionCallbacks {
    private InputMethodManager imm;
    private WifiManager wifiManager;

    /**
     * Values that mHandler switches on in handleMessage; each one posted below must stay distinct
     * from the others.
     */
    private final int MSG_YIJIAN_WIFI_CONNECT = 1; // 一键配置连接wifi消息标识
    private final int MSG_WIFI_CHECK_CONNECT = 2; // 可检测wifi是否连接消息标识
    private final int MSG_CHENGE_DEVICE_WIFI = 3; // 更改设备wifi消息标识
    private final int MSG_ADD_DEVICE_SUCCESS = 5; // 添加设备成功消息
    private final int MSG_CHECK_WIFI = 100;//检测wifi消息
    private final int MSG_WAIT_CONNECT = 4;

    private Button btn_commit;
    private String deviceUid;
    private View child;
    private Bitmap bmp;
    private Animation outToTop;
    private List<ScanResult> scanList;
    private String checkSsid;
    private ListView wifi_list;
    private EditText edit_device_name;
    private EditText edit_device_wifiname;
    private EditText edit_device_wifipsw;
    private LinearLayout ll_blur;
    private SharedPrefHelper spfs;
    /**
     * Seconds left in the add countdown. Each MSG_WAIT_CONNECT tick lowers it by one, and it is
     * set back to 90 at zero, so about 90 one-second ticks pass before the add counts as failed.
     */
    private int count = 90;
    /**
     * Wi-Fi name handed over by the previous screen; initView pre-fills the Wi-Fi name field with
     * it.
     */
    private String mLastSsid = "";
    /**
     * Set once the device is online and the phone is back on Wi-Fi; while it is false, each
     * countdown tick schedules the next one.
     */
    private boolean isAddSuccess = false;
    /**
     * commit resets it to true and sendWifiSetting clears it, so the next online broadcast is
     * treated as the device rejoining on the new network.
     */
    private boolean isFirstAdd = true;// 为true时认证成功后下发wifi配置
    /**
     * Set on each countdown tick; while true, both back and the header arrow show a confirmation
     * dialog instead of closing.
     */
    private boolean isAdding = false; // 判断是否正在添加设备

    @Override
    public void setContentLayout() {
        mLastSsid = getIntent().getStringExtra("mLastSsid");
        setContentView(R.layout.activity_guide3);
        // Both receivers are registered here and unregistered in onDestroy; the state receiver may
        // also unregister itself earlier.
        registerAppReceiver(mFinishBroadcastReceiver, new IntentFilter("com.auvilink.add.finish"));
        registerAppReceiver(mBroadcastReceiver, new IntentFilter("com.auvilink.updateState"));
        spfs = SharedPrefHelper.getInstance(this);
    }

    /**
     * On Android 13 and later the not-exported flag limits these receivers to broadcasts from
     * inside the app; older versions lack the flag and use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void dealLogicBeforeInitView() {
        //以获取wifi名称等等
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        deviceUid = getIntent().getStringExtra("deviceUid");
        // A scan is started early so results may be ready when checkPermission reads them.
        wifiManager.startScan();
        checkPermission();
        // Any entry left in CameraManager for this UID is removed before a fresh add starts.
        CameraManager.DeleteCamera(deviceUid);
    }

    /**
     * Coarse location is needed to read Wi-Fi scan results. When it is missing, the request uses
     * code 0 and onPermissionsGranted fills scanList once the user allows it.
     */
    private void checkPermission() {
        String[] perms = {"android.permission.ACCESS_COARSE_LOCATION"};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, getResources().getString(R.string
                            .warm_wifi_permission),
                    0, perms);
        } else {
            scanList = wifiManager.getScanResults();
        }
    }

    @Override
    public void initView() {
        initHeader(1, getResources().getString(R.string.add_guide), 0);
        btn_commit = (Button) findViewById(R.id.btn_commit);
        btn_commit.setOnClickListener(this);
        edit_device_name = (EditText) findViewById(R.id.edit_device_name);
        edit_device_wifiname = (EditText) findViewById(R.id.edit_device_wifiname);
        edit_device_wifipsw = (EditText) findViewById(R.id.edit_device_wifipsw);

        // Device type "1" is treated as a doorbell throughout this screen; it also decides whether
        // startCamera follows each registration.
        if (spfs.getDeviceType().equals("1")) {
            edit_device_name.setText("My DoorBell");
        } else {
            edit_device_name.setText("My Camera");
        }

        edit_device_wifiname.setText(mLastSsid);
        ImageView check_wifi = (ImageView) findViewById(R.id.img_check_wifi);
        check_wifi.setOnClickListener(this);
        ll_blur = (LinearLayout) findViewById(R.id.ll_blur);
    }

    @Override
    public void dealLogicAfterInitView() {
        outToTop = AnimationUtils.loadAnimation(this, R.anim.translate_bottom_out);
    }

    /**
     * The header back arrow follows the same order as the back key: close the Wi-Fi panel first,
     * then ask for confirmation while adding, else finish.
     */
    @Override
    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.ll_blur:
                if (ll_blur.getVisibility() == View.VISIBLE) {
                    hideLL_blur();
                }
                break;
            case R.id.btn_commit:
                commit();
                break;
            case R.id.img_check_wifi:
                initSettingIcon(R.layout.child_check_wifi);
                break;
            case R.id.common_header_left:
                if (ll_blur.getVisibility() == View.VISIBLE) {
                    hideLL_blur();
                } else {
                    if (isAdding) {
                        showAddingDialog();
                    } else {
                        finish();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the three fields in order and shows a toast for the first empty one, so an empty
     * password is rejected too. Only when all are filled does it start the add and hide the
     * keyboard.
     */
    private void commit() {
        // Reset so the first online broadcast after this submission runs time sync and Wi-Fi setup
        // again.
        isFirstAdd = true;
        View view = LayoutInflater.from(this).inflate(R.layout.activity_guide3, null);
        String deviceName = edit_device_name.getText().toString().trim();
        String wifiName = edit_device_wifiname.getText().toString().trim();
        String wifiPsw = edit_device_wifipsw.getText().toString().trim();
        if (TextUtils.isEmpty(deviceName)) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string
                    .hint_enter_device_name));
        } else if (TextUtils.isEmpty(wifiName)) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string
                    .enter_wifi_name));
        } else if (TextUtils.isEmpty(wifiPsw)) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string
                    .enter_wifi_psw));
        } else {
            commitAdd();
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
        }
    }

    /**
     * Does nothing when the intent carried no UID. Otherwise it registers the device with the
     * stored P2P address, user admin and the saved type, disables the button against a second
     * submit, and starts the countdown one second later.
     */
    private void commitAdd() {
        String deviceName = edit_device_name.getText().toString().trim();
        if (!TextUtils.isEmpty(deviceUid)) {
            CameraManager.cameraP2pIp = spfs.getP2pIp();
            CameraManager.AddCamera(deviceUid, deviceName, "admin", spfs.getDeviceType(), false, "");
            if (spfs.getDeviceType().equals("1")) {
                CameraManager.startCamera(deviceUid, "1");
            }
            btn_commit.setEnabled(false);
            mHandler.sendEmptyMessageDelayed(MSG_WAIT_CONNECT, 1000);
        }
    }

    /**
     * 判断是否连接了wifi
     */
    public static boolean isWifiConnected(Context context) {
        // Checks the phone's own Wi-Fi network, not the device's.
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo.isConnected();
    }

    /**
     * Each case re-posts its own message after a delay instead of looping, and the removeMessages
     * call at the top of a case keeps at most one pending copy of that message.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_YIJIAN_WIFI_CONNECT:

                    break;

                case MSG_WIFI_CHECK_CONNECT:
                    // Polls once a second until the phone is back on Wi-Fi. The device name is
                    // read at that moment, and isAddSuccess is set so that any countdown tick
                    // still queued stops rescheduling.
                    mHandler.removeMessages(MSG_WIFI_CHECK_CONNECT);
                    if (isWifiConnected(AddGuideActivity3.this)) {
                        String deviceName = edit_device_name.getText().toString().trim();
                        Intent intent = new Intent(AddGuideActivity3.this,ModifyDevicePasswordActivity.class);
                        intent.putExtra("deviceId", deviceUid);
                        intent.putExtra("deviceName",deviceName);
                        AddGuideActivity3.this.startActivity(intent);
                        isAddSuccess = true;
                        AddGuideActivity3.this.finish();

                    } else {
                        mHandler.sendEmptyMessageDelayed(MSG_WIFI_CHECK_CONNECT, 1000);
                    }
                    break;
                case MSG_CHENGE_DEVICE_WIFI:
                    mHandler.removeMessages(MSG_CHENGE_DEVICE_WIFI);
                    sendWifiSetting();
                    break;
                // Each tick shows the remaining seconds and then counts down: the first tick shows
                // 90s and leaves count at 89. When count reaches 50, after 40 ticks, the device is
                // registered again whatever its type; type 1 devices are also registered again at
                // 40, 30, 20, 10 and 0.
                case MSG_WAIT_CONNECT:
                    mHandler.removeMessages(MSG_WAIT_CONNECT);
                    if (!isAddSuccess) {
                        btn_commit.setText(getResources().getString(R.string.waiting) + "(" + count + "s)");
                        count--;
                        mHandler.sendEmptyMessageDelayed(MSG_WAIT_CONNECT, 1000);

                        if (count == 50) {
                            addCamera();
                        } else if (count < 50 && count % 10 == 0) {
                            if (spfs.getDeviceType().equals("1")) {
                                addCamera();
                            }
                        }
                        isAdding = true;
                        // After the 90th tick count is 0: the button is enabled again, count
                        // returns to 90, and addFailure reports the failure and closes the screen.
                        if (count == 0) {
                            mHandler.removeMessages(MSG_WAIT_CONNECT);
                            btn_commit.setText(getResources().getString(R.string.re_gain));
                            btn_commit.setEnabled(true);
                            btn_commit.setText(getResources().getString(R.string.btn_hear_chime));
                            count = 90;
                            addFailure();
                        }

                    }
                    break;
            }
        }
    };

    /**
     * Sends the time zone command five times, 500 ms apart, starting 500 ms after the call: the
     * runnable sends at 0.5, 1, 1.5, 2 and 2.5 s. On its sixth run it resets its counter and stops
     * reposting. Each call makes a new runnable with its own counter.
     */
    private void startSyncTime() {
        Runnable sendTimeTask = new Runnable() {
            private int mSendTimeCount = 0;

            @Override
            public void run() {
                if (mSendTimeCount < 5) {
                    mSendTimeCount++;
                    sendSetTimeZone();
                    mHandler.postDelayed(this, 500);
                } else {
                    mSendTimeCount = 0;
                }
            }
        };
        mHandler.postDelayed(sendTimeTask, 500);
    }

    /**
     * Builds the time zone payload: the raw UTC offset in minutes, the zone ID with a length
     * argument of 4 * 64 = 256, then 10 zero bytes. For a zone eight hours ahead the offset is
     * 28,800,000 ms, giving 480 minutes; getRawOffset leaves out daylight saving.
     */
    private void sendSetTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        int minute = tz.getRawOffset() / 1000 / 60;
        String name = tz.getID();
        BufferOut bufferOut = new BufferOut(300);
        bufferOut.SetIntToByteBuffer(minute);
        bufferOut.SetStringToByteBuffer(name, 4 * 64);
        byte[] reserved = new byte[10];
        bufferOut.SetByteArrayToByteBuffer(reserved);
        // Only m_nPos bytes, the part actually written, are sent.
        CameraManager.SendCameraCMD(deviceUid, 2018, 100, bufferOut.m_pBuffer, bufferOut.m_nPos);
    }

    /**
     * Reads the current UTC time into a Time and converts its fields with p2ptransdk.Time2HL into
     * two ints, writing time[1] before time[0]. The month gets one added because Time counts
     * months from 0.
     */
    private void sendSetTime(String clientId) {
        TimeZone timeZone = TimeZone.getTimeZone("Etc/GMT+0");
        Time t = new Time(timeZone.toString());
        t.setToNow();
        int[] time = new int[2];
        p2ptransdk.Time2HL(t.year, t.month + 1, t.monthDay, t.hour, t.minute, t.second, 0, time);
        BufferOut bufferOut = new BufferOut(100);
        bufferOut.SetIntToByteBuffer(time[1]);
        bufferOut.SetIntToByteBuffer(time[0]);
        CameraManager.SendCameraCMD(clientId, 2020, 100, bufferOut.m_pBuffer, bufferOut.m_nPos);
    }

    /**
     * Packs the Wi-Fi name and password with a length argument of 32 each, then two zero bytes and
     * 10 reserved zero bytes. The same payload is sent three times 300 ms apart, and the sleeps
     * run on mHandler's thread, about 0.9 s in all.
     */
    private void sendWifiSetting() {
        String mSsid = edit_device_wifiname.getText().toString().trim();
        String wifiPassword = edit_device_wifipsw.getText().toString().trim();
        BufferOut bufferOut = new BufferOut(100);
        bufferOut.SetStringToByteBuffer(mSsid, 32);
        bufferOut.SetStringToByteBuffer(wifiPassword, 32);
        bufferOut.SetbyteToByteBuffer((byte) 0);
        bufferOut.SetbyteToByteBuffer((byte) 0);
        byte[] reserved = new byte[10];
        bufferOut.SetByteArrayToByteBuffer(reserved);

        for (int i = 0; i < 3; i++) {
            CameraManager.SendCameraCMD(deviceUid, 2004, 100, bufferOut
                    .m_pBuffer,
                    bufferOut.m_nPos);
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Clearing isFirstAdd sends the next online broadcast down the Wi-Fi check path. The
        // device is then deleted and added again in CameraManager with the current name and type.
        isFirstAdd = false;
        String deviceName = edit_device_name.getText().toString().trim();
        CameraManager.DeleteCamera(deviceUid);
        CameraManager.cameraP2pIp = spfs.getP2pIp();
        CameraManager.AddCamera(deviceUid, deviceName, "admin", spfs.getDeviceType(), false, "");
        if (spfs.getDeviceType().equals("1")) {
            CameraManager.startCamera(deviceUid, "1");
        }
    }


    /**
     * Deletes and re-adds the device with the field's current name, the stored P2P address and the
     * saved type, and also starts type 1 devices; the countdown calls it to retry the connection.
     */
    private void addCamera() {
        String deviceName = edit_device_name.getText().toString().trim();
        CameraManager.DeleteCamera(deviceUid);
        CameraManager.cameraP2pIp = spfs.getP2pIp();
        CameraManager.AddCamera(deviceUid, deviceName, "admin", spfs.getDeviceType(), false, "");
        if (spfs.getDeviceType().equals("1")) {
            CameraManager.startCamera(deviceUid, "1");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mFinishBroadcastReceiver);
        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            // Already unregistered once the device came online a second time.
        }
        // Clears pending countdown ticks, Wi-Fi polls and time sync runs so none of them fires
        // after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Stops the device only for type 1, matching where startCamera is called.
     */
    private void stopBell() {
        if (spfs.getDeviceType().equals("1")) {
            CameraManager.stopCamera(deviceUid);
        }
    }

    /**
     * Acts only on state 1 for this device's UID. While isFirstAdd is true it starts time sync and
     * sends the Wi-Fi settings 8 s later. On the next report it schedules the phone Wi-Fi check
     * for 10 s later and unregisters itself, so later reports are ignored.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.auvilink.updateState")) {
                int state = intent.getIntExtra("clientState", 0);
                String id = intent.getStringExtra("clientStrId");
                if (state == 1 && id.equals(deviceUid)) {
                    if (isFirstAdd) {
                        startSyncTime();
                        mHandler.sendEmptyMessageDelayed(MSG_CHENGE_DEVICE_WIFI, 8000);
                    } else {
                        mHandler.sendEmptyMessageDelayed(MSG_WIFI_CHECK_CONNECT, 10000);
                        unregisterReceiver(mBroadcastReceiver);
                    }
                }
            }
        }
    };

    /**
     * Closes this screen when the app broadcasts that the add flow has finished.
     */
    private BroadcastReceiver mFinishBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.auvilink.add.finish")) {
                finish();
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 选择扫描到的wifi
     */
    private AdapterView.OnItemClickListener wifiListItemListener = new AdapterView
            .OnItemClickListener
            () {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The clicked position indexes scanList, the same list that initSettingIcon gives the
            // adapter, so the two must be replaced together.
            checkSsid = scanList.get(position).SSID;
            wifi_list.setVisibility(View.GONE);
            edit_device_wifiname.setText(checkSsid);
            hideLL_blur();
        }
    };

    /**
     * 显示扫描到的wifi列表
     */
    private void initSettingIcon(int layout) {
        // Takes a bitmap of the current screen, blurs it behind ll_blur on the next draw, and
        // fills the inflated layout's list with fresh scan results. The pre-draw listener removes
        // itself first, so the blur runs once per call. Any exception while scanning is ignored
        // and the panel still shows, only without the list being filled.
        bmp = BitMapUtils.getNowBitmap(this);
        ll_blur.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver
                .OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                ll_blur.getViewTreeObserver().removeOnPreDrawListener(this);
                ll_blur.buildDrawingCache();
                BitMapUtils.blur(AddGuideActivity3.this, bmp, ll_blur);
                return true;
            }
        });

        child = LayoutInflater.from(this).inflate(layout, null);
        try {
            wifiManager.startScan();
            scanList = wifiManager.getScanResults();
            if (scanList != null) {
                wifi_list = (ListView) child.findViewById(R.id.wifi_list);
                WifiListAdapter adapter = new WifiListAdapter(this, scanList);
                wifi_list.setAdapter(adapter);
                wifi_list.setOnItemClickListener(wifiListItemListener);
                wifi_list.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
        ll_blur.setOnClickListener(this);
        // Old content is removed so that repeated taps do not stack copies of the panel.
        ll_blur.removeAllViews();
        child.setVisibility(View.VISIBLE);
        ll_blur.setVisibility(View.VISIBLE);
        ll_blur.addView(child);
        ll_blur.startAnimation(outToTop);
    }

    /**
     * 隐藏模糊的的view
     */
    private void hideLL_blur() {
        // Leaves ll_blur alone when it is already hidden; child stays null until the panel is
        // first shown.
        if (ll_blur.getVisibility() == View.VISIBLE) {
            ll_blur.clearAnimation();
            ll_blur.setVisibility(View.GONE);
        }
        if (child != null) {
            child.setVisibility(View.GONE);
        }
    }

    /**
     * Only the first back event of a press is handled here. Returning true consumes it when the
     * panel closes or the dialog opens; after finish() the event still goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (ll_blur.getVisibility() == View.VISIBLE) {
                hideLL_blur();
                return true;
            } else {
                if (isAdding) {
                    showAddingDialog();
                    return true;
                } else {
                    finish();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pauses the countdown while the dialog is up. count keeps its value, so Cancel resumes from
     * the same second one second later, while OK gives up through addFailure. Neither back nor a
     * touch outside dismisses the dialog.
     */
    private void showAddingDialog() {
        mHandler.removeMessages(MSG_WAIT_CONNECT);
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setIcon(android.R.drawable.ic_dialog_alert).setTitle(
                getText(R.string.tips_warning)).setMessage(getText(R.string.tips_adding_device)).setPositiveButton
                (getText(R.string.str_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addFailure();
                    }
                }).setNegativeButton(getText(R.string.string_cancel), new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mHandler.sendEmptyMessageDelayed(MSG_WAIT_CONNECT, 1000);
            }
        }).setCancelable(false).show().setCanceledOnTouchOutside(false);
    }

    /**
     * Removes the device, stops the countdown, tells other screens through EventBus with a
     * TestEvent carrying the failed action, and closes this screen.
     */
    private void addFailure() {
        CameraManager.DeleteCamera(deviceUid);
        mHandler.removeMessages(MSG_WAIT_CONNECT);
        ToastUtils.show(getApplicationContext(), getResources().getString(R.string.handle_again));
        TestEvent event = new TestEvent("com.auvilink.add.failed");
        EventBus.getDefault().post(event);
        finish();
    }

    /**
     * Ids of the three input fields, passed to the base activity.
     */
    @Override
    public int[] hideSoftByEditViewIds() {
        return new int[]{R.id.edit_device_wifiname, R.id.edit_device_name, R.id.edit_device_wifipsw};
    }

    /**
     * Reads scan results once location access is granted; the scan started in
     * dealLogicBeforeInitView may or may not have finished by then.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        scanList = wifiManager.getScanResults();
    }

    /**
     * Only a permanent denial leads to the settings dialog; a plain denial leaves scanList as it
     * was until the Wi-Fi panel scans again.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).setRationale((String) getText(R.string
                    .warm_wifi_permission)).setPositiveButton((String) getText(R.string
                    .btn_setting)).build().show();
        }
    }
}
