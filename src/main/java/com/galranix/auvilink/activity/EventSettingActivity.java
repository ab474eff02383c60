/*
 * Lets the user view and change a camera's settings. Most rows open a blurred overlay panel, and
 * the panel's buttons send binary commands through CameraManager; current values are read back
 * from shared result singletons. On each resume, every value whose singleton is empty, or -1 for
 * voice sensitivity, is queried and then re-polled every 500 ms through mHandler until a value
 * appears. A Timer repeats the upgrade check until an EventBus result stops it. Set commands are
 * answered by broadcasts that toast the outcome and re-query the value, while upgrade,
 * function-list and wake-up notices arrive as EventBus events on the main thread. Leaving the
 * screen stops the polls, and destroying it resets every singleton so the next visit fetches
 * everything again.
 */
package com.galranix.auvilink.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galranix.auvilink.adapter.WifiListAdapter;
import com.galranix.auvilink.bean.BaseResponse;
import com.galranix.auvilink.bean.DeviceInfo;
import com.galranix.auvilink.bean.MyBodySensity;
import com.galranix.auvilink.bean.MyDeviceInfo;
import com.galranix.auvilink.bean.MyDeviceLedColor;
import com.galranix.auvilink.bean.MyDeviceUpgrade;
import com.galranix.auvilink.bean.MyDeviceVoiceSense;
import com.galranix.auvilink.bean.MyDeviceWifi;
import com.galranix.auvilink.bean.MyMoveInfo;
import com.galranix.auvilink.bean.MyRecodeMode;
import com.galranix.auvilink.bean.MyTimeZone;
import com.galranix.auvilink.bean.MyVideoDPI;
import com.galranix.auvilink.dialog.AbstractDialogOperate;
import com.galranix.auvilink.dialog.FirmwareUpgradeDialog;
import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.mynetwork.HttpRequestAsyncTask;
import com.galranix.auvilink.mynetwork.RequestMaker;
import com.galranix.auvilink.network.BufferOut;
import com.galranix.auvilink.network.CameraItem;
import com.galranix.auvilink.network.CameraManager;
import com.galranix.auvilink.network.DBCenter;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.BitMapUtils;
import com.galranix.auvilink.utils.ByteUtils;
import com.galranix.auvilink.utils.DateUtils;
import com.galranix.auvilink.utils.FileUtils;
import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.utils.NetworkUtil;
import com.galranix.auvilink.utils.PasswordLevelRules;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.vscam.R;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import p2ptran.sdk.p2ptransdk;

public class EventSettingActivity extends BaseActivity {

    /**
     * message sign
     */
    private static final int MSG_CLEAR_SEARCH = 8;
    private static final int MSG_UPGRADE_FIRMWARE = 10;
    private static final int MSG_GET_DEVICE_INFO = 7;
    private static final int MSG_GET_WIFI_SUCCESS = 6;
    private static final int MSG_SEARCH_BODY_SENSITY = 4;
    private static final int MSG_SEARCH_MOVE_INFO = 5;
    private static final int MSG_SEARCH_RECODE_MODE = 3;
    private static final int MSG_SEARCH_VIDEO_DPI = 2;
    private static final int MSG_SEARCH_DEVICE_TIMEZONE = 1;
    private static final int MSG_TCP_WAKEUP = 12;
    private static final int MSG_SEARCH_DEVICE_WIFI = 9;
    private static final int MSG_LED_COLOR = 13;
    private static final int MSG_START_BELL = 14;
    private static final int MSG_GET_UPGRADE = 15;
    private static final int MSG_GET_VOICE_SENSITY = 16;
    private static final int MSG_GET_LEVEL_HOME_MODEL = 17;
    private static final int MSG_WIFI_ENABLE = 18;
    private static final int MSG_SEARCH_UPGRADE = 19;

    private static final int COUNT_SEARCH_TIMES = 500;

    private LinearLayout ll_blur;
    private TextView tv_time_zone, tv_body_sensity, tv_video_dpi, tv_move_senser,
            tv_recode_mode, tv_device_wifi, tv_led_color, tv_level_home_mode;
    private TextView tvDeviceName, tv_voice_sensity;
    private LinearLayout ll_device_psw, ll_video_model, ll_format_sdcard, ll_body_sensity,
            ll_move_senser, ll_device_info, ll_wifi_setting, ll_device_upgrade,
            ll_video_dpi, ll_device_name, ll_device_time, ll_device_time_zone, ll_led_color,
            ll_battery, ll_level_home, ll_voice_sensity;
    private EditText edit_device_name, edit_old_psw, edit_new_psw, edit_renew_psw;
    private EditText wifi_password;
    private ListView wifi_list;
    private LinearLayout ll_wifi_psw;

    private String mDeviceName;
    private CountDownTimer mCountDownTimer;
    private int mCurrentChildId;
    private Timer mTimer;
    private Timer mSendUpgradeTimer;
    private boolean isShowUpgradeDialog = false;
    private TextView mTv_device_upgrade;
    private int upgradeProgress = 0;
    /**
     * Number of upgrade sends left in the current burst. It is read and lowered on the Timer
     * thread and reset to 3 from the main thread on cancel, timeout or a new burst, which is why
     * it is volatile.
     */
    private volatile int mSendUpgradeCount = 3;
    private String deviceType, devicePsw;
    private String mSsid;
    private String wifiPassword;
    private boolean isReceiveUpgrade = false;//是否已收到升级检测结果
    private boolean isUpgrading = false;   //设备是否正在升级
    private boolean mIsNeedUpgrade = false; //记录设备是否需要升级
    private boolean isChecking = true;  //正在检测
    private byte[] functions;     //设备功能列表
    /**
     * Set by the wake-up EventBus event. Once it is true, the upgrade poll stops calling
     * startCamera on each tick.
     */
    private boolean isWakeUp;
    private String mDeviceUID;
    private WifiManager wifiManager;
    private AlertDialog mDialog;
    private ProgressDialog mProgressDialog;
    private List<ScanResult> scanList;
    /**
     * Static screen snapshot shared by every instance of this screen. It is captured once, on the
     * first overlay, and blurred behind each panel. onDestroy recycles it and sets it to null so
     * the next overlay captures a fresh one.
     */
    private static Bitmap bmp;
    private InputMethodManager imm;
    private SharedPrefHelper spfs;
    /**
     * Records whether registerReceiver ran. Registration only happens when CameraManager knows the
     * camera, and onDestroy must unregister only in that case.
     */
    private boolean mReceiverRegistered = false;
    /**
     * Name sent to the server by commitDeviceName. It is applied to the camera item and the label
     * only when that request's callback reports success.
     */
    private String mPendingDeviceName;
    /**
     * Password sent to the device by commitDevicePsw. It is reused for the server update after the
     * device confirms, and for re-adding the camera after the server confirms.
     */
    private String mPendingDevicePsw;
    private ImageView mIv_level;
    /**
     * Offset between seek bar progress and decibels. Progress 0 means 50 dB, so 80 dB sits at
     * progress 30.
     */
    private int SEEKBAR_MIN_PROGRESS = 50;

    @Override
    public void setContentLayout() {
        setContentView(R.layout.activity_event_setting);
    }

    @Override
    public void dealLogicBeforeInitView() {
        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Paired with unregister in onDestroy. The registration routes upgrade, function-list, LED
        // and wake-up events to onEventMainThread.
        EventBus.getDefault().register(this);
        wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        // The starting intent must carry a DeviceInfo under the key deviceInfo. Its id, name, type
        // and password feed every command and check on this screen.
        DeviceInfo mDeviceInfo = (DeviceInfo) getIntent().getSerializableExtra("deviceInfo");
        mDeviceUID = mDeviceInfo.getStrUUID();
        mDeviceName = mDeviceInfo.getStrCameraName();
        deviceType = mDeviceInfo.getDeviceType();
        devicePsw = mDeviceInfo.getDevicePsw();
        CameraItem item = CameraManager.getCamera(mDeviceUID);
        spfs = SharedPrefHelper.getInstance(this);
        // functions and the response receiver are set only when CameraManager knows the camera.
        if (item != null) {
            // initView passes this array to checkFunctions. It stays null when the camera is
            // unknown, which leaves every row visible except the LED row.
            functions = ByteUtils.getFunctionBytes(item.getFunctions());
            registerReceiver(mBroadcastReceiver, new IntentFilter("com.auvilink.responsemsg"));
            mReceiverRegistered = true;
            LogUtils.d("debug", "oncreate()" + deviceType);
        }
    }

    @Override
    public void initView() {
        initHeader(R.drawable.setting_back, getResources().getString(R.string.setting), 0);
        ll_blur = (LinearLayout) findViewById(R.id.ll_blur);
        // The overlay container is also a click target, so tapping outside a panel's own views
        // hides the overlay.
        ll_blur.setOnClickListener(this);

        tv_time_zone = (TextView) findViewById(R.id.tv_time_zone);
        tv_video_dpi = (TextView) findViewById(R.id.tv_video_dpi);
        tv_move_senser = (TextView) findViewById(R.id.tv_move_senser);
        tv_recode_mode = (TextView) findViewById(R.id.tv_recode_mode);
        tv_body_sensity = (TextView) findViewById(R.id.tv_body_sensity);
        tvDeviceName = (TextView) findViewById(R.id.tv_device_name);
        tv_device_wifi = (TextView) findViewById(R.id.tv_device_wifi);
        tv_led_color = (TextView) findViewById(R.id.tv_led_color);
        tv_voice_sensity = (TextView) findViewById(R.id.tv_voice_sensity);
        tv_level_home_mode = (TextView) findViewById(R.id.tv_level_home_mode);

        mTv_device_upgrade = (TextView) findViewById(R.id.tv_device_upgrade);
        // The upgrade row reads as checking until an update_device event replaces the text.
        mTv_device_upgrade.setText(getResources().getString(R.string.tv_checking_upgrade));

        tvDeviceName.setText(mDeviceName);

        ll_device_psw = (LinearLayout) findViewById(R.id.ll_device_psw);
        ll_device_psw.setOnClickListener(this);

        ll_video_model = (LinearLayout) findViewById(R.id.ll_video_model);
        ll_video_model.setOnClickListener(this);

        ll_format_sdcard = (LinearLayout) findViewById(R.id.ll_format_sdcard);
        ll_format_sdcard.setOnClickListener(this);

        ll_body_sensity = (LinearLayout) findViewById(R.id.ll_body_sensity);
        ll_body_sensity.setOnClickListener(this);

        ll_move_senser = (LinearLayout) findViewById(R.id.ll_move_senser);
        ll_move_senser.setOnClickListener(this);

        ll_device_info = (LinearLayout) findViewById(R.id.ll_device_info);
        ll_device_info.setOnClickListener(this);

        ll_wifi_setting = (LinearLayout) findViewById(R.id.ll_wifi_setting);
        ll_wifi_setting.setOnClickListener(this);

        ll_video_dpi = (LinearLayout) findViewById(R.id.ll_video_dpi);
        ll_video_dpi.setOnClickListener(this);

        ll_device_name = (LinearLayout) findViewById(R.id.ll_device_name);
        ll_device_name.setOnClickListener(this);

        ll_device_time = (LinearLayout) findViewById(R.id.ll_device_time);
        ll_device_time.setOnClickListener(this);

        ll_device_time_zone = (LinearLayout) findViewById(R.id.ll_device_time_zone);
        ll_device_time_zone.setOnClickListener(this);

        ll_device_upgrade = (LinearLayout) findViewById(R.id.ll_device_upgrade);
        ll_device_upgrade.setOnClickListener(this);

        ll_led_color = (LinearLayout) findViewById(R.id.ll_led_color);
        ll_led_color.setOnClickListener(this);

        ll_voice_sensity = (LinearLayout) findViewById(R.id.ll_voice_sensity);
        ll_voice_sensity.setOnClickListener(this);

        ll_level_home = (LinearLayout) findViewById(R.id.ll_level_home);
        ll_level_home.setOnClickListener(this);

        checkFunctions(functions);
    }

    /**
     * 对设备信息相应的模块显示进行处理
     *
     * @param functions 功能 0-关闭
     */
    private void checkFunctions(byte[] functions) {
        // Each index is one function flag, and zero hides the matching row. The array must hold at
        // least 15 entries because index 14 is read. Indices 7 and 11 to 13 are not read here;
        // index 7 controls the battery line in the device info panel instead.
        if (functions != null) {
            /**
             * 修改或设置设备密码
             */
            if (functions[0] == (byte) 0) {
                ll_device_psw.setVisibility(View.GONE);
            }
            /**
             * WIFI设置
             */
            if (functions[1] == (byte) 0) {
                ll_wifi_setting.setVisibility(View.GONE);
            }
            /**
             * LED灯颜色
             */
            if (functions[2] == (byte) 0) {
                ll_led_color.setVisibility(View.GONE);
            }
            /**
             * 视频分辩率
             */
            if (functions[3] == (byte) 0) {
                ll_video_dpi.setVisibility(View.GONE);
            }else{
                // Video resolution is the only row set back to visible, so a later checkfunction
                // event can restore it. Every other row stays hidden once hidden.
                ll_video_dpi.setVisibility(View.VISIBLE);
            }
            /**
             * 格式化sd卡
             */
            if (functions[4] == (byte) 0) {
                ll_format_sdcard.setVisibility(View.GONE);
            }
            /**
             * 人体检测设置
             */
            if (functions[5] == (byte) 0) {
                ll_body_sensity.setVisibility(View.GONE);
            }
            /**
             * 移动侦测设置
             */
            if (functions[6] == (byte) 0) {
                ll_move_senser.setVisibility(View.GONE);
            }
            /**
             * 时间同步
             */
            if (functions[8] == (byte) 0) {
                ll_device_time.setVisibility(View.GONE);
            }
            /**
             * 时区同步
             */
            if (functions[9] == (byte) 0) {
                ll_device_time_zone.setVisibility(View.GONE);
            }
            /**
             * 设备升级检测
             */
            if (functions[10] == (byte) 0) {
                ll_device_upgrade.setVisibility(View.GONE);
            }
            /**
             * 声音触发设置
             */
            if (functions[14] == (byte) 0) {
                ll_voice_sensity.setVisibility(View.GONE);
            }
        }
        // Runs after the checks and also when functions is null, so the LED colour row ends hidden
        // in every case.
        ll_led_color.setVisibility(View.GONE);
    }

    @Override
    public void dealLogicAfterInitView() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Devices of type "1" go through a start sequence. MSG_START_BELL starts the camera after
        // 500 ms, MSG_TCP_WAKEUP wakes it 3000 ms later, and MSG_GET_UPGRADE begins the upgrade
        // poll 3000 ms after that, about 6.5 s in all. Other types begin the poll at once.
        if (deviceType.equals("1")) {
            mHandler.sendEmptyMessageDelayed(MSG_START_BELL, 500);
        } else {
            searchUpgrade();
        }
        // Every query below runs on each resume. A value already cached in its singleton is shown
        // without contacting the device.
        searchTimeZone();
        searchVideoDPI();
        searchRecodeMode();
        searchBodySensity();
        searchMoveInfo();
        searchDeviceInfo();
        searchDeviceWifi();
        searchLedColor();
        searchVoiceSensity();

    }

    //search if device need upgrade
    private void searchUpgrade() {
        sendCheckNeedUpgrade();
    }

    //search device move sense info
    private void searchMoveInfo() {
        // An empty sensitivity means no answer yet. The label shows the obtain text, the query
        // goes out, and MSG_SEARCH_MOVE_INFO calls this method again in 500 ms, repeating until
        // the singleton holds a value. Most other search methods follow the same loop.
        if (TextUtils.isEmpty(MyMoveInfo.Instant().getResult().sensitivity)) {
            tv_move_senser.setText(getResources().getString(R.string.obtain));
            sendSearchMoveInfo();
            mHandler.sendEmptyMessageDelayed(MSG_SEARCH_MOVE_INFO, 500);
        } else {
            tv_move_senser.setText(MyMoveInfo.Instant().getResult().sensitivity);
        }
    }

    //search device info
    private void searchDeviceInfo() {
        // Unlike the other queries, this one updates no label. The device info panel reads the
        // singleton when it opens.
        if (TextUtils.isEmpty(MyDeviceInfo.Instant().getResult().deviceType)) {
            sendSearchDeviceInfo(mDeviceUID);
            mHandler.sendEmptyMessageDelayed(MSG_GET_DEVICE_INFO, 500);
        }
    }

    //search device body sensity
    private void searchBodySensity() {
        if (TextUtils.isEmpty(MyBodySensity.Instant().getResult().sensitivity)) {
            tv_body_sensity.setText(getResources().getString(R.string.obtain));
            sendSearchBodySensity();
            mHandler.sendEmptyMessageDelayed(MSG_SEARCH_BODY_SENSITY, 500);
        } else {
            tv_body_sensity.setText(MyBodySensity.Instant().getResult().sensitivity);
        }
    }

    //search device recode mode
    private void searchRecodeMode() {
        if (TextUtils.isEmpty(MyRecodeMode.Instant().getResult().mode)) {
            // Here the poll is scheduled before the label and the query. The order makes no
            // difference, because the message runs later on the main thread.
            mHandler.sendEmptyMessageDelayed(MSG_SEARCH_RECODE_MODE, 500);
            tv_recode_mode.setText(getResources().getString(R.string.obtain));
            sendSearchRecodeMode();
        } else {
            tv_recode_mode.setText(MyRecodeMode.Instant().getResult().mode);
        }
    }

    //search device video dpi
    private void searchVideoDPI() {
        if (TextUtils.isEmpty(MyVideoDPI.Instant().getResult().resolution)) {
            tv_video_dpi.setText(getResources().getString(R.string.obtain));
            sendSearchVideoDpi();
            mHandler.sendEmptyMessageDelayed(MSG_SEARCH_VIDEO_DPI, 500);
        } else {
            tv_video_dpi.setText(MyVideoDPI.Instant().getResult().resolution);
        }
    }

    //search device time zone
    private void searchTimeZone() {
        if (TextUtils.isEmpty(MyTimeZone.Instant().getResult().szTimeZoneString)) {
            tv_time_zone.setText(getResources().getString(R.string.obtain));
            sendSearchTimeZone(mDeviceUID);
            mHandler.sendEmptyMessageDelayed(MSG_SEARCH_DEVICE_TIMEZONE, 500);
        } else {
            // nGMTDiff goes through DateUtils.secondToTimeString, so the label reads as the
            // converted offset in brackets followed by the zone name.
            long time = MyTimeZone.Instant().getResult().nGMTDiff;
            String mTime = DateUtils.secondToTimeString(time);
            tv_time_zone.setText("(" + mTime + ")" + MyTimeZone.Instant().getResult().szTimeZoneString);
        }
    }

    //search device wifi
    private void searchDeviceWifi() {
        if (TextUtils.isEmpty(MyDeviceWifi.Instant().getResult().sSID)) {
            tv_device_wifi.setText(getResources().getString(R.string.obtain));
            mHandler.sendEmptyMessageDelayed(MSG_SEARCH_DEVICE_WIFI, 500);
            sendSearchDeviceWifi(mDeviceUID);
        } else {
            tv_device_wifi.setText(MyDeviceWifi.Instant().getResult().sSID);
        }
    }

    //search device led color
    private void searchLedColor() {
        if (TextUtils.isEmpty(MyDeviceLedColor.Instant().getResult().color)) {
            tv_led_color.setText(getResources().getString(R.string.obtain));
            mHandler.sendEmptyMessageDelayed(MSG_LED_COLOR, 500);
            sendSearchLedColor();
        } else {
            tv_led_color.setText(MyDeviceLedColor.Instant().getResult().color);
        }
    }

    //search voice sesibility
    private void searchVoiceSensity() {
        // -1 is the unknown marker that clearData writes, so only -1 triggers a query. No obtain
        // text is shown for this row.
        if (MyDeviceVoiceSense.Instant().getResult().sensitivity == -1) {
            mHandler.sendEmptyMessageDelayed(MSG_GET_VOICE_SENSITY, 500);
            sendSearchVoiceSensibly();
        } else {
            int sensitivity = MyDeviceVoiceSense.Instant().getResult().sensitivity;
            // A stored 0 is displayed as 120 dB. sendVoiceSensity reverses this, turning 120 back
            // into 0 before sending.
            if(sensitivity == 0){
                sensitivity = 120;
            }
            tv_voice_sensity.setText(sensitivity + " " + getString(R.string.text_db));
        }
    }

    @Override
    public void onClickEvent(View view) {
        // Row clicks open panels by layout id. child_btn clicks are read through mCurrentChildId,
        // the layout last inflated by getChild, so the same button sends different commands on
        // different panels.
        switch (view.getId()) {
            case R.id.ll_blur:
                if (ll_blur.getVisibility() == View.VISIBLE) {
                    ll_blur.setVisibility(View.GONE);
                }
                break;
            case R.id.common_header_left:
                // The header back button first closes an open panel and only finishes the activity
                // when no panel is showing, the same as onKeyDown.
                if (ll_blur.getVisibility() == View.VISIBLE) {
                    ll_blur.setVisibility(View.GONE);
                } else {
                    finish();
                }
                break;
            case R.id.ll_device_name://设备名布局
                initSettingIcon(R.layout.child_device_name);
                break;
            case R.id.ll_device_psw://设备密码布局
                initSettingIcon(R.layout.child_device_psw);
                break;
            case R.id.ll_wifi_setting:
                initWifiSetting();
                break;
            case R.id.ll_level_home:
                initSettingIcon(R.layout.child_level_home_model);
                break;
            case R.id.ll_video_dpi://设备视频分辩率布局
                initSettingIcon(R.layout.child_video_dpi);
                break;
            case R.id.ll_video_model://录像模式布局
                initSettingIcon(R.layout.child_video_model);
                break;
            case R.id.ll_format_sdcard://格式化sd卡布局
                initSettingIcon(R.layout.child_format_sdcard);
                break;
            case R.id.ll_body_sensity://感知灵敏度布局
                initSettingIcon(R.layout.child_feel_sensitivity);
                break;
            case R.id.ll_move_senser://移动检测灵敏度布局
                initSettingIcon(R.layout.child_move_sense);
                break;
            case R.id.ll_voice_sensity:
                initSettingIcon(R.layout.child_voice_sense_seek);
                break;
            case R.id.ll_led_color://led灯颜色布局
                initSettingIcon(R.layout.child_led_color);
                break;
            case R.id.ll_device_info://设备信息布局
                initSettingIcon(R.layout.child_device_info);
                break;
            case R.id.ll_device_time://时间同步布局
                initSettingIcon(R.layout.child_device_time);
                break;
            case R.id.ll_device_time_zone://时区同步布局
                initSettingIcon(R.layout.child_device_timezone);
                break;
            case R.id.ll_device_upgrade://设备升级布局
                // Clearing the flag lets the next update_device event update the label and the
                // need flag again, even after a result was already taken.
                isReceiveUpgrade = false;
                // The checks run in order: a check still pending, then an upgrade already running,
                // then whether a newer version was reported. Only the last case opens the dialog.
                if (isChecking) {
                    ToastUtils.show(getApplicationContext(), (String) getText(R.string.tv_checking_upgrade));
                } else {
                    if (isUpgrading) {
                        ToastUtils.show(getApplicationContext(), (String) getText(R.string.upgrading));
                    } else {
                        if (mIsNeedUpgrade) {
                            showUpgradeDialog();//升级弹出框
                        } else {
                            ToastUtils.show(getApplicationContext(), (String) getText(R.string.none_upgrade));
                        }
                    }
                }
                break;
            case R.id.child_btn1:
                // btn1 maps per panel. For example, the video resolution panel sends 1, the record
                // mode panel sends 0x02, and the body and move sensitivity panels send 4.
                switch (mCurrentChildId) {
                    case R.layout.child_device_name://设备名字radio1
                        commitDeviceName();
                        break;
                    case R.layout.child_device_psw://修改密码radio1
                        commitDevicePsw();
                        break;
                    case R.layout.child_format_sdcard:
                        sendFormatSDcard();
                        if (ll_blur.getVisibility() == View.VISIBLE) {
                            ll_blur.setVisibility(View.GONE);
                        }
                        break;
                    case R.layout.child_feel_sensitivity:
                        sendBodySensity(4);
                        break;
                    case R.layout.child_video_dpi:
                        sendVideoDpi((short) 1);
                        break;
                    case R.layout.child_video_model:
                        sendRecordMode(0x02);
                        break;
                    case R.layout.child_move_sense:
                        sendMoveInfo(4);
                        break;
                    case R.layout.child_led_color:
                        sendLedColor(0);
                        break;
                    case R.layout.child_device_time:
                        sendSetTime(mDeviceUID);
                        if (ll_blur.getVisibility() == View.VISIBLE) {
                            ll_blur.setVisibility(View.GONE);
                        }
                        break;
                    case R.layout.child_device_timezone:
                        sendSetTimeZone();
                        if (ll_blur.getVisibility() == View.VISIBLE) {
                            ll_blur.setVisibility(View.GONE);
                        }
                        break;
                }
                break;
            case R.id.cancel:
                ll_blur.setVisibility(View.GONE);
                break;
            case R.id.child_btn2:
                // Video resolution buttons 1, 2 and 3 send 1, 0 and 2. Body and move sensitivity
                // buttons 1 to 5 send 4 down to 0, and the LED buttons send 0 upward.
                switch (mCurrentChildId) {
                    case R.layout.child_video_dpi:
                        sendVideoDpi((short) 0);
                        break;
                    case R.layout.child_video_model:
                        sendRecordMode(0x01);
                        break;
                    case R.layout.child_feel_sensitivity:
                        sendBodySensity(3);
                        break;
                    case R.layout.child_move_sense:
                        sendMoveInfo(3);
                        break;
                    case R.layout.child_led_color:
                        sendLedColor(1);
                        break;
                }
                break;
            case R.id.child_btn3:
                switch (mCurrentChildId) {
                    case R.layout.child_video_dpi:
                        sendVideoDpi((short) 2);
                        break;
                    case R.layout.child_video_model:
                        sendRecordMode(0x00);
                        break;
                    case R.layout.child_feel_sensitivity:
                        sendBodySensity(2);
                        break;
                    case R.layout.child_move_sense:
                        sendMoveInfo(2);
                        break;
                    case R.layout.child_led_color:
                        sendLedColor(2);
                        break;
                }
                break;
            case R.id.child_btn4:
                switch (mCurrentChildId) {
                    case R.layout.child_feel_sensitivity:
                        sendBodySensity(1);
                        break;
                    case R.layout.child_move_sense:
                        sendMoveInfo(1);
                        break;
                    case R.layout.child_led_color:
                        sendLedColor(3);
                        break;
                }
                break;
            case R.id.child_btn5:
                switch (mCurrentChildId) {
                    case R.layout.child_feel_sensitivity:
                        sendBodySensity(0);
                        break;
                    case R.layout.child_move_sense:
                        sendMoveInfo(0);
                        break;
                    case R.layout.child_led_color:
                        sendLedColor(0x04);
                        break;
                }
                break;
            case R.id.child_btn6:
                switch (mCurrentChildId) {
                    case R.layout.child_led_color:
                        sendLedColor(5);
                        break;
                }
                break;
            case R.id.child_btn7:
                // child_btn7 sends LED colour 6 without checking mCurrentChildId.
                sendLedColor(6);
                break;
            case R.id.wifi_btn_commit:
                commitWifiPsw();
                break;
            case R.id.wifi_btn_cancel:
                // Cancelling the password step returns to the network list inside the open panel.
                wifi_list.setVisibility(View.VISIBLE);
                ll_wifi_psw.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 连接wifi初始化
     */
    private void initWifiSetting() {
        // When the phone's Wi-Fi is connected, the network panel opens directly. Otherwise the
        // prompt dialog offers to turn Wi-Fi on first.
        if (NetworkUtil.isWifiConnected(getApplicationContext())) {
            initSettingIcon(R.layout.child_wifi_setting);
        } else {
            showWarmDialog();
        }
    }

    /**
     * 显示温馨提示后开启或设置网络
     */
    private void showWarmDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.item_network_type, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_Transparent));
        mDialog = builder.create();
        mDialog.setView(view, 0, 0, 0, 0);
        mDialog.setCanceledOnTouchOutside(false);
        TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
        tv_content.setText(getResources().getString(R.string.has_not_open_wifi));
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });
        TextView tv_commit = (TextView) view.findViewById(R.id.tv_commit);
        tv_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning Wi-Fi on is asynchronous, so MyThread checks every 500 ms and posts
                // MSG_WIFI_ENABLE. That handler closes the progress dialog, stops the thread and
                // opens the network panel.
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                }
                showProgressDialog((String) getText(R.string.progress_content));
                mMyThread = new MyThread(EventSettingActivity.this);
                mMyThread.start();
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });
        // Skips showing the dialog when the activity is finishing, because the dialog needs a live
        // window.
        if (!isFinishing()) {
            mDialog.show();
        }
    }

    /**
     * 提交设备名
     */
    private void commitDeviceName() {
        String deviceName = edit_device_name.getText().toString().trim();
        if (TextUtils.isEmpty(deviceName)) {
            ToastUtils.show(getApplicationContext(), getResources().getString(R.string.hint_enter_device_name));
        } else {
            // For a logged-in user, only the server request is sent here; the item and label
            // change later in onDeleteCompleteListener, on success. Otherwise the name is written
            // to the local database and applied at once.
            CameraItem item = CameraManager.getCameraItem(mDeviceUID);
            if (spfs.getIsLogin()) {
                mPendingDeviceName = deviceName;
                requestRewriteDevice(spfs.getLoginType(), mDeviceUID, deviceName, spfs.getUserId(), spfs.getPassword());
            } else {
                DBCenter.Instant().updateDeviceName(mDeviceUID, deviceName);
                if (item != null) {
                    item.SetCameraName(deviceName);
                }
                tvDeviceName.setText(deviceName);
            }
            // The keyboard is hidden and the panel closed on both branches, before any server
            // reply arrives.
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(ll_blur.getWindowToken(), 0);
            }
            if (ll_blur.getVisibility() == View.VISIBLE) {
                ll_blur.setVisibility(View.GONE);
            }
        }
    }


    private void commitWifiPsw() {
        wifiPassword = wifi_password.getText().toString().trim();
        if (TextUtils.isEmpty(wifiPassword)) {
            ToastUtils.show(getApplicationContext(), getResources().getString(R.string.enter_wifi_psw));
        } else {
            // Passwords shorter than 8 characters are refused before anything is sent. mSsid comes
            // from the network the user tapped in the list.
            if (wifiPassword.length() < 8) {
                ToastUtils.show(getApplicationContext(), getResources().getString(R.string.wifi_psw_biger_8));
            } else {
                wifi_list.setVisibility(View.GONE);
                ll_wifi_psw.setVisibility(View.GONE);
                sendWifiSetting();
                ToastUtils.show(getApplicationContext(), getResources().getString(R.string.wifi_setting));
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(ll_blur.getWindowToken(), 0);
                }
                if (ll_blur.getVisibility() == View.VISIBLE) {
                    ll_blur.setVisibility(View.GONE);
                }
            }
        }
    }

    private void commitDevicePsw() {
        String oldPsw = edit_old_psw.getText().toString().trim();
        String newPsw = edit_new_psw.getText().toString().trim();
        String reNewPsw = edit_renew_psw.getText().toString().trim();
        // The checks run in a fixed order and stop at the first failure: old present, new present,
        // new at least 8 characters, repeat present, repeat equal to new, old equal to devicePsw.
        // devicePsw starts as the intent value and changes only after the server confirms a new
        // one.
        if (TextUtils.isEmpty(oldPsw)) {
            ToastUtils.show(getApplicationContext(), getResources().getString(R.string.hint_old_psw));
        } else if (TextUtils.isEmpty(newPsw)) {
            ToastUtils.show(getApplicationContext(), getResources().getString(R.string.edit_new_userpsw));
        } else if (edit_new_psw.length() < 8) {
            ToastUtils.showToast(this, getResources().getString(R.string.user_password_limit));
        } else if (TextUtils.isEmpty(reNewPsw)) {
            ToastUtils.show(getApplicationContext(), getResources().getString(R.string.hint_new_psw_again));
        } else if (!newPsw.equals(reNewPsw)) {
            ToastUtils.show(getApplicationContext(), getResources().getString(R.string.password_different));
        } else if (!oldPsw.equals(devicePsw)) {
            ToastUtils.show(getApplicationContext(), getResources().getString(R.string.old_password_unmatch));
        } else {
            // Stored before sending, because the 1003 broadcast and the server callback both read
            // it later.
            mPendingDevicePsw = reNewPsw;
            sendPasswordSetting(oldPsw, reNewPsw);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(ll_blur.getWindowToken(), 0);
            }
            if (ll_blur.getVisibility() == View.VISIBLE) {
                ll_blur.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 滤掉空格
     * {@link #edit_new_psw} 输入 过滤输入空格的方法
     */
    private void filterSpace() {
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Rejects input whose source is exactly one space, which covers typing a space
                // key. Returning null keeps any other input unchanged.
                if (source.equals(" ")) return ""; // 输入空格则不接收
                return null;
            }
        };

        edit_new_psw.setFilters(new InputFilter[]{filter});
        edit_renew_psw.setFilters(new InputFilter[]{filter});
    }

    /***
     * 校对用户输入的密码等级
     * */
    private void proofreadPsw() {
        edit_new_psw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The strength image appears on the first change and stays visible from then on.
                mIv_level.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Levels 0, 1 and 2 pick the weak, middle and strong images. Any other value
                // leaves the previous image in place.
                switch (PasswordLevelRules.matchingPsw(s.toString())) {
                    case 0:
                        mIv_level.setImageResource(R.drawable.psw_level_weak);
                        break;
                    case 1:
                        mIv_level.setImageResource(R.drawable.psw_level_middle);
                        break;
                    case 2:
                        mIv_level.setImageResource(R.drawable.psw_level_strong);
                        break;
                }
            }
        });
    }

    //set device password
    private void sendPasswordSetting(String szPWOld, String szPWNew) {
        // Both passwords pass through ByteUtils.enCrypt, and each is written with a length of 32
        // into a 100-byte buffer. m_nPos gives the number of bytes actually sent.
        szPWOld = ByteUtils.enCrypt(szPWOld);
        szPWNew = ByteUtils.enCrypt(szPWNew);
        BufferOut out = new BufferOut(100);
        out.SetStringToByteBuffer(szPWOld, 32);
        out.SetStringToByteBuffer(szPWNew, 32);
        CameraManager.SendCameraCMD(mDeviceUID, 2014, 100, out.m_pBuffer, out.m_nPos);
    }

    //send is need ugrade
    private void sendCheckNeedUpgrade() {
        // Posting MSG_GET_UPGRADE starts the Timer that repeats sendIsNeedUpgrade every 2 s, until
        // an update_device event or onStop cancels it.
        mHandler.sendEmptyMessage(MSG_GET_UPGRADE);
    }

    private void sendIsNeedUpgrade() {
        // The query commands in this class share one shape: a buffer of capacity 4 holding two
        // zero shorts, differing only in the command code.
        BufferOut out = new BufferOut(4);
        out.SetShortToByteBuffer((short) 0);
        out.SetShortToByteBuffer((short) 0);
        CameraManager.SendCameraCMD(mDeviceUID, 2060, 100, out.m_pBuffer, out.m_nPos);
    }

    //send upgrade
    private void sendUpgradeCmd() {
        BufferOut out = new BufferOut(4);
        out.SetShortToByteBuffer((short) 0);
        out.SetShortToByteBuffer((short) 0);
        CameraManager.SendCameraCMD(mDeviceUID, 2062, 100, out.m_pBuffer, out.m_nPos);
        // The decrement runs on the Timer thread and drives the burst count checked in the
        // MSG_UPGRADE_FIRMWARE task.
        mSendUpgradeCount--;
    }

    //search led color
    private void sendSearchLedColor() {
        BufferOut out = new BufferOut(4);
        out.SetShortToByteBuffer((short) 0);
        out.SetShortToByteBuffer((short) 0);
        CameraManager.SendCameraCMD(mDeviceUID, 2068, 100, out.m_pBuffer, out.m_nPos);
    }

    private void sendSearchVoiceSensibly() {
        BufferOut out = new BufferOut(4);
        out.SetShortToByteBuffer((short) 0);
        out.SetShortToByteBuffer((short) 0);
        CameraManager.SendCameraCMD(mDeviceUID, 2082, 100, out.m_pBuffer, out.m_nPos);
    }

    //set led color
    private void sendLedColor(int color) {
        // Set commands of this kind write a zero short, the chosen value as one byte, and then a
        // zero byte. A value above 127 would wrap when cast to byte.
        BufferOut out = new BufferOut(100);
        out.SetShortToByteBuffer((short) 0);
        out.SetbyteToByteBuffer((byte) color);
        out.SetbyteToByteBuffer((byte) 0);
        CameraManager.SendCameraCMD(mDeviceUID, 2066, 100, out.m_pBuffer, out.m_nPos);
        if (ll_blur.getVisibility() == View.VISIBLE) {
            ll_blur.setVisibility(View.GONE);
        }
        // Clearing the cached colour makes searchLedColor see an empty value, show the obtain text
        // and start polling for the new one.
        MyDeviceLedColor.Instant().setResult("");
        searchLedColor();
    }

    //set videoDpi
    private void sendVideoDpi(short resolution) {
        BufferOut out = new BufferOut(100);
        out.SetShortToByteBuffer((short) 0);
        // The payload is a zero short, the resolution code, 25, and then a zero short.
        out.SetShortToByteBuffer(resolution);
        out.SetShortToByteBuffer((short) 25);
        out.SetShortToByteBuffer((short) 0);
        CameraManager.SendCameraCMD(mDeviceUID, 2008, 100, out.m_pBuffer, out.m_nPos);
        if (ll_blur.getVisibility() == View.VISIBLE) {
            ll_blur.setVisibility(View.GONE);
        }
        // After the cache is cleared, the label waits on the obtain text until a later
        // searchVideoDPI call, such as the one in the broadcast handler, finds the value or starts
        // the 500 ms poll.
        MyVideoDPI.Instant().setResult("", (short) 0);
        tv_video_dpi.setText(getResources().getString(R.string.obtain));
        sendSearchVideoDpi();
    }

    //search video dpi
    private void sendSearchVideoDpi() {
        BufferOut out = new BufferOut(4);
        out.SetShortToByteBuffer((short) 0);
        out.SetShortToByteBuffer((short) 0);
        CameraManager.SendCameraCMD(mDeviceUID, 2006, 100, out.m_pBuffer, out.m_nPos);
    }

    //set recode mode
    private void sendRecordMode(int mode) {
        BufferOut out = new BufferOut(100);
        out.SetShortToByteBuffer((short) 0);
        out.SetbyteToByteBuffer((byte) mode);
        out.SetbyteToByteBuffer((byte) 0);
        CameraManager.SendCameraCMD(mDeviceUID, 2026, 100, out.m_pBuffer, out.m_nPos);
        if (ll_blur.getVisibility() == View.VISIBLE) {
            ll_blur.setVisibility(View.GONE);
        }
        // Same pattern as the other setters: the cache is cleared and the label reset, and
        // searchRecodeMode, run from the broadcast handler, restarts polling while the value is
        // still empty.
        MyRecodeMode.Instant().setResult("", "");
        tv_recode_mode.setText(getResources().getString(R.string.obtain));
        sendSearchRecodeMode();
    }

    //search recode mode
    private void sendSearchRecodeMode() {
        BufferOut out = new BufferOut(4);
        out.SetShortToByteBuffer((short) 0);
        out.SetShortToByteBuffer((short) 0);
        CameraManager.SendCameraCMD(mDeviceUID, 2024, 100, out.m_pBuffer, out.m_nPos);
    }

    //set body sesity
    private void sendBodySensity(int sensitivity) {
        BufferOut out = new BufferOut(100);
        out.SetShortToByteBuffer((short) 0);
        out.SetbyteToByteBuffer((byte) sensitivity);
        out.SetbyteToByteBuffer((byte) 0);
        CameraManager.SendCameraCMD(mDeviceUID, 2034, 100, out.m_pBuffer, out.m_nPos);
        if (ll_blur.getVisibility() == View.VISIBLE) {
            ll_blur.setVisibility(View.GONE);
        }
        MyBodySensity.Instant().setResult("", "");
        tv_body_sensity.setText(getResources().getString(R.string.obtain));
        sendSearchBodySensity();
    }

    private void sendVoiceSensity(int sensitivity) {
        // The label updates at once with the chosen decibels, before the 120-to-0 conversion. For
        // example, choosing 120 shows 120 dB and sends 0, while 95 is shown and sent as 95.
        tv_voice_sensity.setText(sensitivity + " " + getText(R.string.text_db));
        if (sensitivity == 120) {
            sensitivity = 0;
        }
        BufferOut out = new BufferOut(100);
        out.SetShortToByteBuffer((short) 0);
        out.SetbyteToByteBuffer((byte) sensitivity);
        out.SetbyteToByteBuffer((byte) 0);
        CameraManager.SendCameraCMD(mDeviceUID, 2080, 100, out.m_pBuffer, out.m_nPos);
        // The query goes out right after the set command, and the cached value is not cleared
        // first.
        sendSearchVoiceSensibly();
    }

    //search body sesity
    private void sendSearchBodySensity() {
        BufferOut out = new BufferOut(4);
        out.SetShortToByteBuffer((short) 0);
        out.SetShortToByteBuffer((short) 0);
        CameraManager.SendCameraCMD(mDeviceUID, 2032, 100, out.m_pBuffer, out.m_nPos);
    }

    //set move info
    private void sendMoveInfo(int info) {
        BufferOut out = new BufferOut(100);
        out.SetShortToByteBuffer((short) 0);
        out.SetbyteToByteBuffer((byte) info);
        out.SetbyteToByteBuffer((byte) 0);
        CameraManager.SendCameraCMD(mDeviceUID, 2030, 100, out.m_pBuffer, out.m_nPos);
        if (ll_blur.getVisibility() == View.VISIBLE) {
            ll_blur.setVisibility(View.GONE);
        }
        MyMoveInfo.Instant().setResult("", "");
        tv_move_senser.setText(getResources().getString(R.string.obtain));
        sendSearchMoveInfo();
    }

    //search move info
    private void sendSearchMoveInfo() {
        BufferOut out = new BufferOut(4);
        out.SetShortToByteBuffer((short) 0);
        out.SetShortToByteBuffer((short) 0);
        CameraManager.SendCameraCMD(mDeviceUID, 2028, 100, out.m_pBuffer, out.m_nPos);
    }

    //format sdcard
    private void sendFormatSDcard() {
        BufferOut out = new BufferOut(4);
        out.SetShortToByteBuffer((short) 0);
        out.SetShortToByteBuffer((short) 0);
        // The click handler closes the panel after this returns.
        CameraManager.SendCameraCMD(mDeviceUID, 2022, 100, out.m_pBuffer, out.m_nPos);
    }

    //set system time
    private void sendSetTime(String clientId) {
        // Reads the current time in a GMT zone and makes the month 1-based, since Time counts
        // months from 0. Time2HL fills the two-int array, and the two ints are written second
        // element first.
        TimeZone timeZone = TimeZone.getTimeZone("Etc/GMT+0");
        Time t = new Time(timeZone.toString());
        t.setToNow();
        int[] time = new int[2];
        p2ptransdk.Time2HL(t.year, t.month + 1, t.monthDay, t.hour, t.minute, t.second, 0, time);
        BufferOut out = new BufferOut(100);
        out.SetIntToByteBuffer(time[1]);
        out.SetIntToByteBuffer(time[0]);
        CameraManager.SendCameraCMD(clientId, 2020, 100, out.m_pBuffer, out.m_nPos);
    }

    private void sendWifiSetting() {
        BufferOut out = new BufferOut(100);
        // The payload is the SSID and the password, each written with length 32, then two zero
        // bytes, then 10 reserved bytes that Java initialises to zero.
        out.SetStringToByteBuffer(mSsid, 32);
        out.SetStringToByteBuffer(wifiPassword, 32);
        out.SetbyteToByteBuffer((byte) 0);
        out.SetbyteToByteBuffer((byte) 0);
        byte[] reserved = new byte[10];
        out.SetByteArrayToByteBuffer(reserved);
        CameraManager.SendCameraCMD(mDeviceUID, 2004, 100, out.m_pBuffer, out.m_nPos);
    }

    //search device info
    private void sendSearchDeviceInfo(String strCameraID) {
        BufferOut out = new BufferOut(4);
        out.SetShortToByteBuffer((short) 0);
        out.SetShortToByteBuffer((short) 0);
        CameraManager.SendCameraCMD(strCameraID, 2000, 100, out.m_pBuffer, out.m_nPos);
    }

    private void sendSetTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        BufferOut out = new BufferOut(300);
        // Minutes east of UTC, taken from the raw offset, which leaves out daylight saving. UTC+8
        // gives 28,800,000 / 1000 / 60 = 480, and UTC-3:30 gives -210.
        int minute = (tz.getRawOffset() / 1000) / 60;
        String name = tz.getID();
        out.SetIntToByteBuffer(minute);
        out.SetStringToByteBuffer(name, 256);
        byte[] reserved = new byte[10];
        out.SetByteArrayToByteBuffer(reserved);
        CameraManager.SendCameraCMD(mDeviceUID, 2018, 100, out.m_pBuffer, out.m_nPos);
        // Resetting the cache puts the label back to the obtain text until the 1001 broadcast
        // reruns searchTimeZone.
        MyTimeZone.Instant().setResult(0, "");
        tv_time_zone.setText(getResources().getString(R.string.obtain));
        sendSearchTimeZone(mDeviceUID);
    }

    //search time zone
    private void sendSearchTimeZone(String strCameraID) {
        BufferOut out = new BufferOut(4);
        out.SetShortToByteBuffer((short) 0);
        out.SetShortToByteBuffer((short) 0);
        CameraManager.SendCameraCMD(strCameraID, 2016, 100, out.m_pBuffer, out.m_nPos);
    }

    /**
     * 向设备发送请求,得到连接的SSID
     *
     * @param strCameraID device id
     */
    private void sendSearchDeviceWifi(String strCameraID) {
        // The buffer has capacity 64 but holds the same two zero shorts as the other queries.
        BufferOut out = new BufferOut(64);
        out.SetShortToByteBuffer((short) 0);
        out.SetShortToByteBuffer((short) 0);
        CameraManager.SendCameraCMD(strCameraID, 2042, 100, out.m_pBuffer, out.m_nPos);
    }

    /**
     * 通过id生成子控件
     *
     * @param viewId
     */
    private void initSettingIcon(int viewId) {
        // The snapshot is taken only when none is held, so later panels reuse the first capture
        // until onDestroy recycles it.
        if (bmp == null) {
            bmp = BitMapUtils.getNowBitmap(this);
        }
        // The listener removes itself on the first pre-draw, so the blur is applied once each time
        // a panel opens.
        ll_blur.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ll_blur.getViewTreeObserver().removeOnPreDrawListener(this);
                ll_blur.buildDrawingCache();
                BitMapUtils.blur(EventSettingActivity.this, bmp, ll_blur);
                return true;
            }
        });
        // getChild also records mCurrentChildId, which the child_btn clicks read.
        View child = getChild(viewId);
        /**************************设备名字**********************************/
        try {
            // Each lookup below sits in its own try block. When the current layout lacks a view,
            // findViewById returns null or the cast fails, the exception is swallowed, and only
            // that block is skipped, so one method can wire every panel.
            edit_device_name = (EditText) child.findViewById(R.id.edit_device_name);
        } catch (Exception e) {
        }
        try {
            RelativeLayout rl_child = (RelativeLayout) child.findViewById(R.id.rl_child);
            rl_child.setOnClickListener(EventSettingActivity.this);
        } catch (Exception e) {
        }
        /**************************wifi设置**********************************/
        try {
            // The scan request and the result fetch run for every panel, before the list lookup
            // shows whether this layout has a list.
            wifiManager.startScan();
            scanList = wifiManager.getScanResults();
            if (scanList != null) {
                wifi_list = (ListView) child.findViewById(R.id.wifi_list);
                WifiListAdapter adapter = new WifiListAdapter(this, scanList);
                wifi_list.setAdapter(adapter);
                wifi_list.setOnItemClickListener(wifiListItemListener);
            }
            Button wifi_btn_commit = (Button) child.findViewById(R.id.wifi_btn_commit);
            Button wifi_btn_cancel = (Button) child.findViewById(R.id.wifi_btn_cancel);
            wifi_btn_commit.setOnClickListener(EventSettingActivity.this);
            wifi_btn_cancel.setOnClickListener(EventSettingActivity.this);
            ll_wifi_psw = (LinearLayout) child.findViewById(R.id.ll_wifi_psw);
            wifi_password = (EditText) child.findViewById(R.id.wifi_password);
            // The panel opens on the network list with the password section hidden. Tapping a
            // network swaps the two.
            wifi_list.setVisibility(View.VISIBLE);
            ll_wifi_psw.setVisibility(View.GONE);
        } catch (Exception e) {
        }
        /************************取消按钮***************************************/
        try {
            Button cancel = (Button) child.findViewById(R.id.cancel);
            cancel.setOnClickListener(EventSettingActivity.this);
        } catch (Exception e) {
        }
        /**********************child对应的控件id********************************/
        try {
            Button child_btn1 = (Button) child.findViewById(R.id.child_btn1);
            child_btn1.setOnClickListener(EventSettingActivity.this);
        } catch (Exception e) {
        }
        try {
            Button child_btn2 = (Button) child.findViewById(R.id.child_btn2);
            child_btn2.setOnClickListener(EventSettingActivity.this);
        } catch (Exception e) {
        }
        try {
            Button child_btn3 = (Button) child.findViewById(R.id.child_btn3);
            child_btn3.setOnClickListener(EventSettingActivity.this);
        } catch (Exception e) {
        }
        try {
            Button child_btn4 = (Button) child.findViewById(R.id.child_btn4);
            child_btn4.setOnClickListener(EventSettingActivity.this);
        } catch (Exception e) {
        }
        try {
            Button child_btn5 = (Button) child.findViewById(R.id.child_btn5);
            child_btn5.setOnClickListener(EventSettingActivity.this);
        } catch (Exception e) {
        }
        try {
            Button child_btn6 = (Button) child.findViewById(R.id.child_btn6);
            child_btn6.setOnClickListener(EventSettingActivity.this);
        } catch (Exception e) {
        }
        try {
            Button child_btn7 = (Button) child.findViewById(R.id.child_btn7);
            child_btn7.setOnClickListener(EventSettingActivity.this);
        } catch (Exception e) {
        }
        /********************************修改密码*****************************/
        try {
            // These fields are reassigned on every panel, and are null when the layout lacks them.
            // Each commit method only runs from its own panel, which is the current one when its
            // button is pressed.
            mIv_level = (ImageView) child.findViewById(R.id.iv_level);
            edit_old_psw = (EditText) child.findViewById(R.id.edit_old_psw);
            edit_new_psw = (EditText) child.findViewById(R.id.edit_new_psw);
            edit_renew_psw = (EditText) child.findViewById(R.id.edit_renew_psw);
            // Attaches listeners to the fields just found. On panels without those fields, the
            // first call throws and the block ends.
            proofreadPsw();
            filterSpace();
        } catch (Exception e) {
        }
        /*********************************设备信息****************************************/
        try {
            TextView info1 = (TextView) child.findViewById(R.id.info_text1);
            TextView info2 = (TextView) child.findViewById(R.id.info_text2);
            TextView info3 = (TextView) child.findViewById(R.id.info_text3);
            TextView info4 = (TextView) child.findViewById(R.id.info_text4);
            TextView info5 = (TextView) child.findViewById(R.id.info_text5);
            TextView info6 = (TextView) child.findViewById(R.id.info_text6);
            ll_battery = (LinearLayout) child.findViewById(R.id.ll_battery);
            // The values come from the cached device info, so fields that are still empty show
            // blank text.
            if (MyDeviceInfo.Instant().getResult() != null) {
                info1.setText(MyDeviceInfo.Instant().getResult().deviceType);
                info2.setText(MyDeviceInfo.Instant().getResult().firmVersion);
                info3.setText(MyDeviceInfo.Instant().getResult().manuFacture);
                info4.setText(MyDeviceInfo.Instant().getResult().totalSpace);
                info5.setText(MyDeviceInfo.Instant().getResult().freeSpace);
                info6.setText(MyDeviceInfo.Instant().getResult().battery);
                //设备不支持电量功能时隐藏电池信息
                if(functions!=null){
                    // When function byte 7 is zero, the battery line is hidden. A null array
                    // leaves the line visible.
                    if (functions[7] == 0) {
                        ll_battery.setVisibility(View.GONE);
                    }
                }

            }
            // A type "0" device hides the battery line even when byte 7 allows it.
            if (deviceType.equals("0")) {
                //该类型设备不显示电量
                ll_battery.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }

        initVoiceSenseChild(child);

        // Only one panel is shown at a time, because the previous child is removed before the new
        // one is added.
        ll_blur.removeAllViews();
        ll_blur.addView(child);
        ll_blur.setVisibility(View.VISIBLE);
    }

    private void initVoiceSenseChild(View child){
        try {
            SeekBar sb_voice_sense_level = (SeekBar) child.findViewById(R.id.sb_voice_sense_level);
            final TextView tv_dBA = (TextView) child.findViewById(R.id.tv_dBA);
            // Called for every panel. Outside the voice panel the seek bar lookup returns null and
            // the exception is swallowed.
            int sensitivity = MyDeviceVoiceSense.Instant().getResult().sensitivity;
            if(sensitivity == 0){
                sensitivity = 120;
            }
            tv_dBA.setText(sensitivity + " " + getText(R.string.text_db));
            // Progress is decibels minus 50. A stored 0 becomes 120 dB and progress 70, while 65
            // dB gives progress 15.
            sb_voice_sense_level.setProgress(sensitivity - SEEKBAR_MIN_PROGRESS);
            sb_voice_sense_level.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The command is sent only when the drag ends. During the drag,
                    // onProgressChanged only updates the text.
                    int progress = seekBar.getProgress();
                    sendVoiceSensity(SEEKBAR_MIN_PROGRESS + progress);
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    tv_dBA.setText((SEEKBAR_MIN_PROGRESS + progress) + " " + getText(R.string.text_db));
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * 获取子控件
     *
     * @param viewId
     * @return
     */
    private View getChild(int viewId) {
        // Inflated without a parent, so the root's layout parameters take effect only once ll_blur
        // adds the view.
        View child = LayoutInflater.from(this).inflate(viewId, null);
        mCurrentChildId = viewId;
        return child;
    }

    /***
     * 返回键的判断
     * */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits handling to the first press event, so holding back does not
        // close the panel and then the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (ll_blur.getVisibility() == View.VISIBLE) {
                ll_blur.setVisibility(View.GONE);
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /***
     * 解析整个文件
     * **/
    public String getTimeZone(String assetsFilePath) {
        String mTimeZoneString = null;
        // Loads the whole asset file as one string through FileUtils.
        mTimeZoneString = FileUtils.getFileFromAssets(this, assetsFilePath);
        return mTimeZoneString;
    }

    public List<String> getTimeZoneList() {
        String timeStr = getTimeZone("timezone.txt");
        // Spaces are removed before matching, and the non-greedy pattern takes each shortest brace
        // pair. For example, "{A, 1} x {B,2}" yields "{A,1}" and "{B,2}", and text outside braces
        // is dropped.
        timeStr = timeStr.replace(" ", "");
        //表达式
        String regex = "\\{.*?\\}";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(timeStr);
        List<String> timeList = new ArrayList<String>();
        while (m.find()) {
            String time = m.group();
            timeList.add(time);
        }
        return timeList;
    }

    private AdapterView.OnItemClickListener wifiListItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            mSsid = scanList.get(arg2).SSID;
            ll_wifi_psw.setVisibility(View.VISIBLE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(wifi_list.getWindowToken(), 0);
            }
            wifi_list.setVisibility(View.GONE);
        }
    };

    /**
     * 根据降序排序
     *
     * @return 返回的是一个排序后的字符串数组 需要在经过二次处理
     */
    public String[] selectSort() {
        List<String> timeZoneList = getTimeZoneList();
        int[] numbers = new int[timeZoneList.size()];
        for (int i = 0; i < numbers.length; i++) {
            // The sort key is the second comma field parsed as an int, so "{X,480,Y}" gives 480. A
            // field that is not an integer throws NumberFormatException.
            numbers[i] = Integer.parseInt(timeZoneList.get(i).split(",")[1]);
        }
        String[] timeZones = new String[numbers.length];
        for (int i = 0; i < timeZones.length; i++) {
            timeZones[i] = timeZoneList.get(i);
        }
        int size = numbers.length;
        // Exchange sort, O(n²). Whenever a later key is larger, the keys and the strings are
        // swapped together, giving descending order; keys 60, -300, 480 end up as 480, 60, -300.
        for (int i = 0; i < size - 1; i++) {
            for (int j = i + 1; j < size; j++) {
                if (numbers[i] < numbers[j]) {
                    int temp = numbers[i];
                    numbers[i] = numbers[j];
                    numbers[j] = temp;
                    String timeTemp = timeZones[i];
                    timeZones[i] = timeZones[j];
                    timeZones[j] = timeTemp;
                }
            }
        }
        return timeZones;
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            int msgType;
            int msgResponse;
            // Only the response action is handled. msgType picks the setting, and msgResponse 0 or
            // 1 picks the success or failure toast; any other response shows nothing. Most cases
            // then rerun the matching search method, so the label refreshes or polling restarts.
            if (intent.getAction().equals("com.auvilink.responsemsg")) {
                msgType = intent.getIntExtra("msgType", 0);
                msgResponse = intent.getIntExtra("msgResponse", 0);
                switch (msgType) {
                    case 1001:
                        switch (msgResponse) {
                            case 0:
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_success), Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_field), Toast.LENGTH_SHORT).show();
                                break;
                        }
                        searchTimeZone();
                        break;
                    // 1002 only toasts, with no re-query afterwards.
                    case 1002:
                        switch (msgResponse) {
                            case 0: // success
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_success), Toast.LENGTH_SHORT).show();
                                break;
                            case 1: // failed
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_field), Toast.LENGTH_SHORT).show();
                                break;
                        }
                        break;
                    // A confirmed password change is pushed to the server for logged-in users. The
                    // camera entry and devicePsw change only when that request succeeds.
                    case 1003:
                        switch (msgResponse) {
                            case 0: // success
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.modify_succeed), Toast.LENGTH_SHORT).show();
                                // Logged-in users also get the server record updated. The new
                                // password is the one that was sent to the device.
                                if (spfs.getIsLogin()) {
                                    /* 重写设置密码 */
                                    requestRewriteDevicePsw(mDeviceUID, mPendingDevicePsw, spfs.getUserId(), spfs.getPassword());
                                }
                                break;
                            case 1: // failed
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_field), Toast.LENGTH_SHORT).show();
                                break;
                        }
                        break;
                    case 1004:
                        switch (msgResponse) {
                            case 0: // success
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_success), Toast.LENGTH_SHORT).show();
                                break;
                            case 1: // failed
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_field), Toast.LENGTH_SHORT).show();
                                break;
                        }
                        // Reruns searchDeviceInfo, which queries again only if the cached device
                        // type is empty.
                        searchDeviceInfo();
                        break;
                    case 1005:
                        switch (msgResponse) {
                            case 0: // success
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_success), Toast.LENGTH_SHORT).show();
                                break;
                            case 1: // failed
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_field), Toast.LENGTH_SHORT).show();
                                break;
                        }
                        searchVideoDPI();
                        break;
                    case 1006:
                        switch (msgResponse) {
                            case 0: // success
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_success), Toast.LENGTH_SHORT).show();
                                break;
                            case 1: // failed
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_field), Toast.LENGTH_SHORT).show();
                                break;
                        }
                        searchRecodeMode();
                        break;
                    case 1007:
                        switch (msgResponse) {
                            case 0: // success
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_success), Toast.LENGTH_SHORT).show();
                                break;
                            case 1: // failed
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_field), Toast.LENGTH_SHORT).show();
                                break;
                        }
                        searchBodySensity();
                        break;
                    case 1008:
                        switch (msgResponse) {
                            case 0: // success
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_success), Toast.LENGTH_SHORT).show();
                                break;
                            case 1: // failed
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_field), Toast.LENGTH_SHORT).show();
                                break;
                        }
                        searchMoveInfo();
                        break;
                    case 1011:
                        switch (msgResponse) {
                            case 0: // success
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_success), Toast.LENGTH_SHORT).show();
                                break;
                            case 1: // failed
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_field), Toast.LENGTH_SHORT).show();
                                break;
                        }
                        // Waits 500 ms on the main thread before re-reading. searchVoiceSensity
                        // only sends a query when the cached value is -1.
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        searchVoiceSensity();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread. Each poll case first removes any pending copy of its
            // message, so at most one poll per setting is queued, then calls the search method
            // that may post it again.
            switch (msg.what) {
                case MSG_CLEAR_SEARCH://清除搜索
                    break;
                case MSG_SEARCH_DEVICE_TIMEZONE://搜索设备时区
                    mHandler.removeMessages(MSG_SEARCH_DEVICE_TIMEZONE);
                    searchTimeZone();
                    break;
                case MSG_SEARCH_VIDEO_DPI://搜索视频分辩率
                    mHandler.removeMessages(MSG_SEARCH_VIDEO_DPI);
                    searchVideoDPI();
                    break;
                case MSG_SEARCH_RECODE_MODE://搜索录像模式
                    mHandler.removeMessages(MSG_SEARCH_RECODE_MODE);
                    searchRecodeMode();
                    break;
                case MSG_SEARCH_BODY_SENSITY://搜索体感灵敏度
                    mHandler.removeMessages(MSG_SEARCH_BODY_SENSITY);
                    searchBodySensity();
                    break;
                case MSG_SEARCH_MOVE_INFO://搜索移动侦测
                    mHandler.removeMessages(MSG_SEARCH_MOVE_INFO);
                    searchMoveInfo();
                    break;
                case MSG_GET_DEVICE_INFO://搜索设备信息
                    mHandler.removeMessages(MSG_GET_DEVICE_INFO);
                    searchDeviceInfo();
                    break;
                case MSG_SEARCH_UPGRADE:
                    break;
                case MSG_UPGRADE_FIRMWARE:
                    // Each upgrade request cancels the previous Timer and creates a new one.
                    // stopTimer cancels the one held here.
                    if (mSendUpgradeTimer != null) {
                        mSendUpgradeTimer.cancel();
                        mSendUpgradeCount = 3;
                    }
                    mSendUpgradeTimer = new Timer();
                    // The local copy lets the task cancel the Timer it belongs to, even after
                    // mSendUpgradeTimer points to a newer one.
                    final Timer sendTimer = mSendUpgradeTimer;
                    mSendUpgradeTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer thread every 300 ms. sendUpgradeCmd lowers the
                            // count, so starting from 3 the command goes out four times (3, 2, 1,
                            // 0), about 900 ms in all. At -1 the task cancels its Timer and
                            // restores 3, so the next confirm sends a full burst again.
                            if (mSendUpgradeCount >= 0) {
                                sendUpgradeCmd();
                            } else {
                                sendTimer.cancel();
                                mSendUpgradeCount = 3;
                            }
                        }
                    }, 0, 300);
                    break;
                case MSG_GET_WIFI_SUCCESS:
                    String ssid = (String) msg.obj;
                    tv_device_wifi.setText(ssid);
                    break;
                case MSG_SEARCH_DEVICE_WIFI:
                    mHandler.removeMessages(MSG_SEARCH_DEVICE_WIFI);
                    searchDeviceWifi();
                    break;
                case MSG_TCP_WAKEUP:
                    mHandler.removeMessages(MSG_TCP_WAKEUP);
                    // After the wake-up call, MSG_GET_UPGRADE runs 3000 ms later to start the
                    // upgrade poll.
                    CameraManager.weakUpBell(mDeviceUID);
                    //检测是否需要升级
                    mHandler.sendEmptyMessageDelayed(MSG_GET_UPGRADE, 3000);
                    break;
                case MSG_LED_COLOR:
                    mHandler.removeMessages(MSG_LED_COLOR);
                    searchLedColor();
                    break;
                case MSG_START_BELL:
                    mHandler.removeMessages(MSG_START_BELL);
                    // Starts the camera, and MSG_TCP_WAKEUP wakes it 3000 ms later, so a type "1"
                    // device is running before the upgrade check.
                    CameraManager.startCamera(mDeviceUID, "1");
                    mHandler.sendEmptyMessageDelayed(MSG_TCP_WAKEUP, 3000);
                    break;
                case MSG_GET_UPGRADE://wake up device and check if need to upgrade
                    mHandler.removeMessages(MSG_GET_UPGRADE);
                    // Any earlier poll Timer is cancelled so that only one runs. The new Timer
                    // fires at once and then every 2000 ms on its own thread.
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Until the wake-up event sets isWakeUp, each tick for a type "1"
                            // device calls startCamera again.
                            if (deviceType.equals("1")) {
                                if (!isWakeUp) {
                                    CameraManager.startCamera(mDeviceUID, "1");
                                }
                            }
                            sendIsNeedUpgrade();
                        }
                    }, 0, 2000);
                    break;
                case MSG_GET_VOICE_SENSITY:
                    mHandler.removeMessages(MSG_GET_VOICE_SENSITY);
                    searchVoiceSensity();
                    break;
                case MSG_GET_LEVEL_HOME_MODEL:
                    break;
                case MSG_WIFI_ENABLE:
                    mHandler.removeMessages(MSG_WIFI_ENABLE);
                    // Reached from MyThread once Wi-Fi is on. The thread is stopped here and the
                    // network panel opened.
                    dismissProgressDialog();
                    mMyThread.cancel();
                    initSettingIcon(R.layout.child_wifi_setting);
                default:
                    break;
            }
        }
    };

    /**
     * 修改设备名称
     */
    private void requestRewriteDevice(String terminal_type, String device_id, String device_name, String user_name, String user_pass) {
        HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
        // The result goes to onDeleteCompleteListener, which applies mPendingDeviceName on
        // success.
        hat.execute(RequestMaker.getInstance().getRewriteDevice(this, terminal_type, device_id, device_name, user_name, user_pass));
        hat.setOnCompleteListener(onDeleteCompleteListener);
    }

    /**
     * 重写重置设备密码
     *
     * @param device_id
     * @param device_pass
     * @param user_name
     * @param user_pass
     */
    private void requestRewriteDevicePsw(String device_id, String device_pass, String user_name, String user_pass) {
        HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
        // The request carries the login type from preferences along with the new device password.
        hat.execute(RequestMaker.getInstance().getRewriteDevicePsw(this, spfs.getLoginType(), device_id, device_pass, user_name, user_pass));
        hat.setOnCompleteListener(onRePassCompleteListener);
    }

    private HttpRequestAsyncTask.OnCompleteListener<BaseResponse> onDeleteCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<BaseResponse>() {
        @Override
        public void onComplete(BaseResponse result, String resultString) {
            if (result != null) {
                // errcode 0 applies the pending name to the camera item and the label. Other codes
                // toast the server's errinfo, and a null result toasts the network error.
                if (result.errcode == 0) {
                    // The name is the one sent with the request.
                    String deviceName = mPendingDeviceName;
                    CameraItem item = CameraManager.getCameraItem(mDeviceUID);
                    if (item != null) {
                        item.SetCameraName(deviceName);
                    }
                    tvDeviceName.setText(deviceName);
                } else {
                    Toast.makeText(getApplicationContext(), result.errinfo, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.net_error), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * 修改密码的回调
     */
    private HttpRequestAsyncTask.OnCompleteListener<BaseResponse> onRePassCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<BaseResponse>() {
        @Override
        public void onComplete(BaseResponse result, String resultString) {
            if (result != null) {
                if (result.errcode == 0) {
                    // The camera is removed and added back with the new password, keeping the
                    // stored name and type. devicePsw is then updated so the next old-password
                    // check compares against it.
                    CameraManager.DeleteCamera(mDeviceUID);
                    CameraManager.AddCamera(mDeviceUID, mDeviceName, mPendingDevicePsw, deviceType, false, "");
                    String reNewPsw = mPendingDevicePsw;
                    devicePsw = reNewPsw;
                } else {
                    Toast.makeText(getApplicationContext(), result.errinfo, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.net_error), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Removing every message ends all 500 ms polls and the bell start sequence, and onResume
        // starts them again. The upgrade poll Timer is cancelled too and onResume starts it again;
        // the other Timers keep running until onDestroy.
        mHandler.removeCallbacksAndMessages(null);
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // For type "1" devices the camera is stopped on every stop, and onResume starts it again
        // through MSG_START_BELL.
        stopBell();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only if dealLogicBeforeInitView registered, which required the camera to be
        // known to CameraManager.
        if (mReceiverRegistered) {
            unregisterReceiver(mBroadcastReceiver);
            mReceiverRegistered = false;
        }
        if (mMyThread != null) {
            mMyThread.cancel();
        }
        // bmp is static, so recycling it here clears the snapshot for every instance, and the next
        // overlay captures a new one.
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
            bmp = null;
        }
        System.gc();
        EventBus.getDefault().unregister(this);
        // Resetting every singleton makes the next visit show the obtain texts and query the
        // device again.
        clearData();
        stopTimer();
    }

    private void stopTimer() {
        // Cancels the upgrade poll, the send burst and the 60 s timeout. Each is set to null, so a
        // repeat call does nothing.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mSendUpgradeTimer != null) {
            mSendUpgradeTimer.cancel();
            mSendUpgradeTimer = null;
        }
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    private void stopBell() {
        if (deviceType.equals("1")) {
            CameraManager.stopCamera(mDeviceUID);
        }
        LogUtils.d("debug", "onStop()" + deviceType);
    }

    /**
     * 清除数据
     * NOTE clear data
     */
    private void clearData() {
        // The values written here are the empty markers the search methods test for: empty
        // strings, a zero offset, -1 for voice sensitivity and NONE_RESULT for upgrade.
        MyBodySensity.Instant().setResult("", "");
        MyMoveInfo.Instant().setResult("", "");
        MyTimeZone.Instant().setResult(0, "");
        MyVideoDPI.Instant().setResult("", (short) 0);
        MyRecodeMode.Instant().setResult("", "");
        MyDeviceInfo.Instant().setResult("", "", "", "", "", "");
        MyDeviceWifi.Instant().setResult("");
        MyDeviceLedColor.Instant().setResult("");
        MyDeviceVoiceSense.Instant().setResult(-1, "");
        MyDeviceUpgrade.Instant().setResult(-1, MyDeviceUpgrade.NONE_RESULT);
    }

    private FirmwareUpgradeDialog firmwareUpgradeDialog;

    /**
     * 显示升级对话框
     */
    private void showUpgradeDialog() {
        // The flag stops a second dialog from opening while one is showing, and both buttons clear
        // it.
        if (!isShowUpgradeDialog) {
            firmwareUpgradeDialog = new FirmwareUpgradeDialog(this, new AbstractDialogOperate() {
                @Override
                public void executeCancelOperate() {
                    firmwareUpgradeDialog.cancel();
                    isShowUpgradeDialog = false;
                    // Cancel resets the burst count, so the next confirm sends four commands.
                    mSendUpgradeCount = 3;
                }

                @Override
                public void executeConfirmOperate() {
                    // Confirm starts the send burst and shows the connecting progress unless an
                    // upgrade is already running. It also arms the 60 s timeout that the update
                    // response event cancels.
                    mHandler.sendEmptyMessage(MSG_UPGRADE_FIRMWARE);
                    if (!isUpgrading) {
                        showProgressDialog((String) getText(R.string.connect_device));
                    }
                    firmwareUpgradeDialog.cancel();
                    isShowUpgradeDialog = false;
                    startTimer();
                }
            });
            firmwareUpgradeDialog.show();
            isShowUpgradeDialog = true;
        }
    }

    private void startTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        // Ticks every second for 60 s, with no work on each tick. Only onFinish matters: it
        // reports failure if no update response event arrived first.
        mCountDownTimer = new CountDownTimer(60 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                dismissProgressDialog();
                mSendUpgradeCount = 3;
                ToastUtils.show(getApplicationContext(), (String) getText(R.string.connect_failed));
            }
        }.start();
    }

    /**
     * EventBus calls this on the main thread. The event string selects a branch, and every if is
     * tested in turn, even after one matches.
     */
    public void onEventMainThread(TestEvent event) {
        if (event.get_string().equals("com.auvilink.checkfunction")) {
            // The function bytes come from the event bundle, so row visibility is re-evaluated
            // whenever the device reports its function list.
            byte[] functions = ByteUtils.getFunctionBytes(event.get_bundle().getByteArray("functions"));
            checkFunctions(functions);
        }
        if (event.get_string().equals("com.test.ledcolor")) {
            int ledColor = event.get_bundle().getInt("ledColor");
            // Colours 0, 1 and 2 map to green, red and yellow. Other values leave the label
            // unchanged.
            switch (ledColor) {
                case 0:
                    tv_led_color.setText(getResources().getString(R.string.btn_green));
                    break;
                case 1:
                    tv_led_color.setText(getResources().getString(R.string.btn_red));
                    break;
                case 2:
                    tv_led_color.setText(getResources().getString(R.string.btn_yellow));
                    break;
            }
        }

        if (event.get_string().equals("com.auvilink.update_device")) {
            // The first result ends the check: the delayed poll start and the running poll Timer
            // are both stopped. isChecking clears even when the result is then ignored.
            mHandler.removeMessages(MSG_GET_UPGRADE);
            isChecking = false;      //升级检测结束啦
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            dismissProgressDialog();
            if (isReceiveUpgrade) {
                return;         //已收到过升级检测结果，不再更新
            }
            int result = event.get_bundle().getInt("result");
            // Result 1 also opens the prompt. Any value other than 0 or 1 leaves the checking text
            // but still marks the result as received.
            if (result == 0) {
                mTv_device_upgrade.setText(getText(R.string.not_has_new_version));
                mIsNeedUpgrade = false;
            } else if (result == 1) {
                mTv_device_upgrade.setText(getText(R.string.has_new_version));
                mIsNeedUpgrade = true;
                tipUpgrade();//升级弹出框
            }
            isReceiveUpgrade = true;
        }

        if (event.get_string().equals("com.auvilink.update_device_progress")) {
            int result = event.get_bundle().getInt("result");
            // The progress text is shown on each report. At 100 the dialog closes and a success
            // toast shows.
            setProgressDialog((String) getText(R.string.upgrading) + result + "%");
            upgradeProgress = result;
            if (upgradeProgress == 100) {
                dismissProgressDialog();
                ToastUtils.showLongToast(getApplicationContext(), (String) getText(R.string.upgrading_succeed));
            }
        }
        if (event.get_string().equals("com.yijian.update.response")) {
            // Removes a burst start that is still queued and closes the progress dialog. Only the
            // first reply cancels the 60 s timeout and marks the device as upgrading.
            mHandler.removeMessages(MSG_UPGRADE_FIRMWARE);
            dismissProgressDialog();
            if (isUpgrading) {
                return;
            }
            mCountDownTimer.cancel();
            ToastUtils.show(getApplicationContext(), getResources().getString(R.string.device_upgrading));
            isUpgrading = true;
        }
        if (event.get_string().equals("com.auvilink.bell.wake.up")) {
            isWakeUp = true;
        }
    }

    /**
     * Polls the Wi-Fi state every 500 ms until cancel clears the volatile flag, posting
     * MSG_WIFI_ENABLE on each check that finds Wi-Fi on. The weak reference is resolved once at
     * start, and the thread ends at once if the activity is already gone.
     */
    private static class MyThread extends Thread {
        private volatile boolean isGetting = true;
        WeakReference<EventSettingActivity> wr = null;

        MyThread(EventSettingActivity act) {
            wr = new WeakReference<>(act);
        }

        public void run() {
            super.run();
            EventSettingActivity activity = wr.get();
            if (activity != null) {
                while (isGetting) {
                    try {
                        sleep(500);
                        if (activity.wifiManager.isWifiEnabled()) {
                            activity.mHandler.sendEmptyMessage(MSG_WIFI_ENABLE);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public void cancel() {
            isGetting = false;
        }
    }

    private MyThread mMyThread;

    /***
     * 提示升级的提示框
     * */
    private void tipUpgrade() {
        // Shown when the check reports a new version. Yes starts the same burst, progress dialog
        // and 60 s timeout as the upgrade dialog's confirm, while No only resets the burst count.
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(getText(R.string.unbind_device_tips))
                .setMessage(getText(R.string.msg_upgrade))
                .setNegativeButton(getText(R.string.btn_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mSendUpgradeCount = 3;
                    }
                })
                .setPositiveButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mHandler.sendEmptyMessage(MSG_UPGRADE_FIRMWARE);
                        if (!isUpgrading) {
                            showProgressDialog((String) getText(R.string.connect_device));   //正在升级时不弹出
                        }
                        startTimer();
                    }
                })
                .show();
    }
}
