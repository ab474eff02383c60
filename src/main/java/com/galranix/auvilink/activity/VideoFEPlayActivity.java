/*
 * Runs the live view of one fish-eye camera: it reads the device from the launching intent,
 * attaches the OpenGL drawer from ImageDrawerManager slot 0 to the layout, starts the camera's
 * live stream, and offers controls for audio, push-to-talk, snapshots, recording, cruising,
 * display mode and correction mode. onResume calls enter to build the drawer and start streaming,
 * and onStop calls Leave to stop the stream and delete all drawers, so every resume rebuilds the
 * playback pipeline from scratch. Stream notices arrive as EventBus TestEvent strings in
 * onEventMainThread and become mHandler messages, which update the views. Device commands are
 * packed with BufferOut and sent through CameraManager.SendCameraCMD. The spfs preferences carry
 * the last display mode, the cruise state and a per-device time-zone sync flag between sessions.
 */
package com.galranix.auvilink.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.galranix.auvilink.bean.DeviceInfo;
import com.galranix.auvilink.bean.MyFishEyeConfigResult;
import com.galranix.auvilink.bean.MyVideoDPI;
import com.galranix.auvilink.bean.ScreenCaptureBean;
import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.network.AudioPlayer;
import com.galranix.auvilink.network.BufferOut;
import com.galranix.auvilink.network.CameraItem;
import com.galranix.auvilink.network.CameraManager;
import com.galranix.auvilink.network.ImageDrawerManager;
import com.galranix.auvilink.network.SpeakItem;
import com.galranix.auvilink.network.fisheye.IFishEyeMode;
import com.galranix.auvilink.network.fisheye.d3d.IFishEyeCheckMode;
import com.galranix.auvilink.network.fisheye.d3d.OpenGLDrawerWA;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.ByteUtils;
import com.galranix.auvilink.utils.CheckPermissionUtils;
import com.galranix.auvilink.utils.ImageLoaderUtil;
import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.utils.NetworkUtil;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.view.zxing.view.CustomListView;
import com.galranix.auvilink.vscam.R;
import com.galranix.auvilink.widget.CustomPopupWindow;
import com.galranix.auvilink.widget.FishEyeCheckModePopWindow;
import com.galranix.auvilink.widget.FishEyeModePopWindow;
import com.galranix.auvilink.widget.VerticalSeekBar;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so permission results reach onPermissionsGranted and
 * onPermissionsDenied, and the chronometer tick listener so this class formats the recording timer
 * text itself.
 */
public class VideoFEPlayActivity extends VideoPlayBaseActivity implements EasyPermissions.PermissionCallbacks, Chronometer.OnChronometerTickListener {

    /**
     * Request codes tell apart which action asked for permission; onPermissionsDenied picks the
     * settings rationale by them, and onPermissionsGranted acts only on
     * PERMISSION_REQUEST_CODE_LASTIMAGE.
     */
    private static final int PERMISSION_REQUEST_CODE_SHOT = 0;
    private static final int PERMISSION_REQUEST_CODE_RECODE = 1;
    private static final int PERMISSION_REQUEST_CODE_MIC = 2;
    private static final int PERMISSION_REQUEST_CODE_LASTIMAGE = 3;

    private boolean isFullScreen = false;
    /**
     * Whether live audio playback is on. enter sets it to false after stopping the player, and
     * startRecord and stopRecord read it to pause and resume playback around half-duplex talk.
     */
    private boolean isOpenVoice = true;
    /**
     * True between startRecord and stopRecord; both check it, so repeated touch events neither
     * restart nor stop twice the same talk session.
     */
    private boolean isOpenMac = false;
    private SensorManager sm;
    /**
     * Running sum in KB of every flowRate report; only MSG_CHANGE_FLOW changes it, so it keeps
     * growing across pauses and resumes of the same activity.
     */
    private int totalFlow = 0;
    /**
     * Only ever set to true, so the "playing" branch in onEventMainThread runs once per activity
     * instance.
     */
    private boolean isPlaying = false;
    private boolean isOpenGravitySensor = false;
    /**
     * Set from drawer slot 0 when live starts; StopAllLive stops the stream only when it is
     * non-null.
     */
    private String strCameraID;
    private TextView text_check_bitrate;
    private RadioGroup rg_check_bitrate;
    private RelativeLayout buffering_progress;
    private RelativeLayout window_media_control;
    private ImageView imgVoice;
    private ImageView imgMac;
    private TextView tv_flow_rate;
    private TextView tv_total_flow;
    private AudioPlayer audioPlayer;
    private Sensor sensor;
    private RelativeLayout play_top;
    private ConnectivityManager mCm;
    private OpenGLDrawerWA mOpenGlWA;
    private LinearLayout  ll_fe_bottom;
    /**
     * Display mode 1, 2 or 3, which resetDisplayModel maps to drawer functions 5, 0 and 7;
     * initView loads it from preferences.
     */
    private int displayModel = 1;
    private ImageView img_display_mode;
    private ImageView img_fish_mode;
    private boolean isFirstPlay = true;
    /**
     * Comes from the "displayType" intent extra with 1 as default; the value 2 locks the display
     * mode to 1 in initView.
     */
    private int deviceMode = 1;
    private ImageView mImg_video_recording;
    private ImageView mImg_snapshot;
    private ImageView mImg_play_logo;
    private boolean mIsCruising;
    private ImageView mImg_cruising;
    private LinearLayout mLl_record_time;
    private Chronometer mTtv_recode_time;
    /**
     * Wall-clock start of the current recording; onChronometerTick subtracts it from the current
     * time to build the timer text.
     */
    private long mCurrentTime;
    private SimpleDateFormat mFormat;
    private SurfaceHolder mSurfaceHolder;
    private TextView online_nums;
    private boolean mIsRecording;
    private AlertDialog mDialog;
    private String mDeviceType;
    private String mDeviceUid;
    /**
     * Stays null when CameraManager has no entry for the uid; enter and dealLogicBeforeInitView
     * check for that before using it.
     */
    private CameraItem item;
    private boolean mIsCellularData;
    private TextView mTv_device_dip;
    private byte[] functions;
    private SharedPrefHelper spfs;
    private CustomListView lightList;
    private CustomListView voiceList;
    /**
     * The storage pair that gates snapshots, recording and saving the last image.
     */
    private String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Chosen by checkDuplexModel; when true, live playback is stopped while the user talks and
     * started again when they release.
     */
    private boolean isHalfDuplex = false;

    private BroadcastReceiver vidoeStateReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.auvilink.updateState")) {
            }
        }
    };

    @Override
    public void setContentLayout() {
        setContentView(R.layout.activity_fe_play);
    }

    /**
     * Registers with EventBus (onDestroy unregisters) and reads the device from the "deviceInfo"
     * extra, which must be present since it is dereferenced without a check. With no CameraItem
     * for the uid, functions stays null and the duplex mode keeps its default of full duplex.
     */
    @Override
    public void dealLogicBeforeInitView() {
        super.dealLogicBeforeInitView();
        EventBus.getDefault().register(this);
        mCm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        DeviceInfo mcameraInfo = (DeviceInfo) getIntent().getSerializableExtra("deviceInfo");
        mDeviceUid = mcameraInfo.getStrUUID();
        mDeviceType = mcameraInfo.getDeviceType();
        deviceMode = getIntent().getIntExtra("displayType", 1);
        deviceName = mcameraInfo.getStrCameraName();
        item = CameraManager.getCamera(mDeviceUid);
        if (item != null) {
            functions = ByteUtils.getFunctionBytes(item.getFunctions());
            checkDuplexModel(item);
        }
        spfs = SharedPrefHelper.getInstance(this);
        // Only devices whose type string is "1" get startCamera called here.
        if (mDeviceType.equals("1")) {
            CameraManager.startCamera(mDeviceUid, "1");
        }
    }

    /**
     * Duplex value 0 gives full duplex and 1 gives half duplex; any other value leaves
     * isHalfDuplex unchanged, which is false unless set earlier.
     */
    private void checkDuplexModel(CameraItem item) {
        int duplexModel = item.getDuplexModel();
        if (duplexModel == 0) {
            isHalfDuplex = false;
        } else if (duplexModel == 1) {
            isHalfDuplex = true;
        }
    }
    private String deviceName;
    public void hideProgress() {
        buffering_progress.setVisibility(View.GONE);
    }

    private FishEyeModePopWindow feModePopWindow;
    private FishEyeCheckModePopWindow feCheckDisplayModePopWindow;

    /**
     * Reads spfs, so dealLogicBeforeInitView must run first. Restores the last display mode,
     * builds both pop-up windows, binds the controls and starts the resolution query loop.
     * mIsCruising is still false at this point, so the cruise icon starts closed until enter reads
     * the stored state.
     */
    @Override
    public void initView() {
        initHeader(1, getString(R.string.fisheye_camera), 0);
        displayModel = spfs.getLastDisplayMode();
        feModePopWindow = new FishEyeModePopWindow(this);
        feCheckDisplayModePopWindow = new FishEyeCheckModePopWindow(this);
        feModePopWindow.setDisplayModel(displayModel);
        buffering_progress = (RelativeLayout) findViewById(R.id.buffering_progress);
        buffering_progress.setVisibility(View.VISIBLE);
        imgVoice = (ImageView) findViewById(R.id.img_voice);
        imgVoice.setOnClickListener(this);
        imgVoice.setImageResource(R.drawable.selector_fe_voice_open);
        ImageView screenShot = (ImageView) findViewById(R.id.img_screen_shot);
        screenShot.setOnClickListener(this);
        screenShot.setImageResource(R.drawable.selector_fe_screen_shoot);
        TextView deviceNameTv = (TextView) findViewById(R.id.device_name);
        tv_flow_rate = (TextView) findViewById(R.id.tv_flow_rate);
        tv_total_flow = (TextView) findViewById(R.id.tv_total_flow);
        img_display_mode = (ImageView) findViewById(R.id.img_display_mode);
        img_fish_mode = (ImageView) findViewById(R.id.img_fish_mode);
        img_fish_mode.setOnClickListener(this);
        img_display_mode.setOnClickListener(this);
        ll_fe_bottom = (LinearLayout) findViewById(R.id.ll_fe_bottom);
        // For deviceMode 2 the display mode is fixed at 1 and its selector stops responding; the
        // forced value is written to preferences when enter calls resetDisplayModel.
        if (deviceMode == 2) {
            displayModel = 1;  //默认为桌面显示模式
            img_display_mode.setClickable(false);
        } else {
            img_display_mode.setClickable(true);
        }
        changeDisplayModelBg(displayModel);
        online_nums = (TextView) findViewById(R.id.online_nums);
        // Starts polling for the resolution every 2 s until MyVideoDPI holds one.
        searchVideoDPI();
        mImg_video_recording = (ImageView) findViewById(R.id.img_video_recording);
        mImg_video_recording.setImageResource(R.drawable.selector_fe_video_recording_close);
        mImg_video_recording.setOnClickListener(this);
        mImg_snapshot = (ImageView) findViewById(R.id.img_snapshot);
        mImg_snapshot.setOnClickListener(this);
        mImg_play_logo = (ImageView) findViewById(R.id.img_play_logo);
        imgMac = (ImageView) findViewById(R.id.img_mac);
        imgMac.setOnTouchListener(new PressToSpeakListen());
        imgMac.setBackgroundResource(R.drawable.fe_bell_play_mac);
        initRecordImg();
        mImg_cruising = (ImageView) findViewById(R.id.img_cruising);
        mImg_cruising.setOnClickListener(this);
        if (mIsCruising) {
            mImg_cruising.setImageResource(R.drawable.selector_fe_video_cruise_open);
        } else {
            mImg_cruising.setImageResource(R.drawable.selector_fe_video_cruise_close);
        }
        mLl_record_time = (LinearLayout) findViewById(R.id.ll_record_time);
        mTtv_recode_time = (Chronometer) findViewById(R.id.tv_recode_time);
        mTtv_recode_time.setOnChronometerTickListener(this);
        // Elapsed milliseconds are formatted as a time of day in GMT+0, so 0 ms prints as
        // 00:00:00; in the device's own zone the hour field would carry its offset.
        mFormat = new SimpleDateFormat("HH:mm:ss");
        mFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        mCurrentTime = System.currentTimeMillis();
        mTv_device_dip = (TextView) findViewById(R.id.tv_device_dip);
        mTv_device_dip.setOnClickListener(this);
    }

    ImageView img_record_am;
    private Drawable[] micImages;

    /**
     * Seven animation frames, indexed 0 to 6 by MSG_UPDATE_MIC_STATUS to show the talk level.
     */
    private void initRecordImg() {
        img_record_am = (ImageView) findViewById(R.id.img_record_am);
        micImages = new Drawable[]{getResources().getDrawable(R.drawable.record_animate_01),
                getResources().getDrawable(R.drawable.record_animate_02),
                getResources().getDrawable(R.drawable.record_animate_03),
                getResources().getDrawable(R.drawable.record_animate_04),
                getResources().getDrawable(R.drawable.record_animate_05),
                getResources().getDrawable(R.drawable.record_animate_06),
                getResources().getDrawable(R.drawable.record_animate_07)};
    }

    /**
     * Replaces the chronometer's own text with the wall-clock time since mCurrentTime, e.g. 75,000
     * ms prints 00:01:15; the HH field wraps after 24 hours.
     */
    @Override
    public void onChronometerTick(Chronometer chronometer) {
        long tp = System.currentTimeMillis();
        chronometer.setText(mFormat.format(
                new Date(tp - mCurrentTime)));
    }

    /**
     * On press, with the record-audio permission, it shows the pressed icon and level animation
     * and starts talk. Without it, it asks for the permission under PERMISSION_REQUEST_CODE_MIC
     * and resets the icon, so the user must press again after granting.
     */
    private void pressMic() {
        if (!isOpenMac) {
            if (CheckPermissionUtils.isHasAudioRecordPermission(VideoFEPlayActivity.this)) {
                imgMac.setBackgroundResource(R.drawable.fe_bell_play_mac_pressed);
                if (img_record_am.getVisibility() == View.GONE) {
                    img_record_am.setVisibility(View.VISIBLE);
                }
                startRecord();
            } else {
                String[] perms = {Manifest.permission.RECORD_AUDIO};
                EasyPermissions.requestPermissions(VideoFEPlayActivity.this, getResources().getString(R.string.setting_content_mic), PERMISSION_REQUEST_CODE_MIC, perms);
                if (img_record_am.getVisibility() == View.VISIBLE) {
                    img_record_am.setVisibility(View.GONE);
                }
                imgMac.setBackgroundResource(R.drawable.fe_bell_play_mac);
            }
        }
    }

    /**
     * Warning dialog whose positive button opens this app's settings page through
     * getAppDetailSettingIntent; cancel only dismisses it.
     */
    private void showReqPermissionDialog(String content) {
        final Intent intent = getAppDetailSettingIntent(this);
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getText(R.string.tips_warning))
                .setMessage(content)
                .setPositiveButton(getText(R.string.btn_setting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Does nothing unless talk is active, so an UP or CANCEL after a denied press leaves the UI
     * alone.
     */
    private void looseMic() {
        if (isOpenMac) {
            stopRecord();
            if (img_record_am.getVisibility() == View.VISIBLE) {
                img_record_am.setVisibility(View.GONE);
            }
            imgMac.setBackgroundResource(R.drawable.fe_bell_play_mac);
        }
    }

    /**
     * API 9 and later use the application-details settings action with a package: URI; earlier
     * versions target the settings app's InstalledAppDetails component with the package name as an
     * extra. FLAG_ACTIVITY_NEW_TASK lets the intent start from any context.
     */
    public Intent getAppDetailSettingIntent(Context context) {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 9) {
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= 8) {
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
        }
        return localIntent;
    }

    /**
     * Asks for storage permission, sets the starting music volume and records whether the network
     * is cellular; StartAllLive reads that flag to choose between streaming and the data warning.
     */
    @Override
    public void dealLogicAfterInitView() {
        checkStoragePermission();
        initVolume();
        mIsCellularData = judgeNetworkType(mCm);
    }

    private ImageDrawerManager.IImageDrawer imageDrawer;

    /**
     * Rebuilds playback on every resume: registers the device in drawer slot 0, creates the
     * drawers, takes slot 0's audio player and drawer, applies the fish-eye circle and display
     * mode, swaps the GL view into the layout, starts live and restores cruising.
     */
    public void enter() {
        LinearLayout videoLayOut = (LinearLayout) findViewById(R.id.layOutVideo);
        ImageDrawerManager.Instant().AddCameraID(0, mDeviceUid);
        // 创建显示对象
        ImageDrawerManager.Instant().CreateAllDrawer(getApplicationContext(), 2);
        audioPlayer = ImageDrawerManager.Instant().m_audioPlayer[0];
        // Each entry starts with playback stopped and the voice button showing off; img_voice
        // turns audio on.
        audioPlayer.Stop();
        imgVoice.setImageResource(R.drawable.selector_fe_voice_close);
        isOpenVoice = false;
        imageDrawer = ImageDrawerManager.Instant().m_imageDrawer[0];
        // 设置显示对象初始的鱼眼参数
        imageDrawer.setUuid(mDeviceUid);
        // Without a CameraItem the drawer keeps its own fish-eye circle; with one, the centre and
        // radius come from the item's stored config.
        if (item != null) {
            MyFishEyeConfigResult fishEyeConfigResult = item.myFishEyeConfigResult;
            imageDrawer.setFEConfig(fishEyeConfigResult.getX(), fishEyeConfigResult.getY(), fishEyeConfigResult.getRadius());
        }
        // The saved display mode is applied to the new drawer before its view is attached.
        resetDisplayModel(displayModel);
        // 加载播放显示对象到界面布局
        videoLayOut.setVisibility(View.VISIBLE);
        // Clearing the layout first keeps a GL view from an earlier resume from staying next to
        // the new one.
        videoLayOut.removeAllViews();
        mOpenGlWA = (OpenGLDrawerWA) imageDrawer.GetView();
        videoLayOut.addView(mOpenGlWA);
        StartAllLive();
        setScreanOn();
        // Cruising is restored only after mOpenGlWA is set, because cruising calls methods on it.
        mIsCruising = spfs.getCruseState();
        cruising(mIsCruising);
    }

    /**
     * On/off switch for the orientation listener that does nothing when already in the asked
     * state; it needs sm and sensor, which onResume sets.
     */
    private void openGravitySensor(boolean isOpen) {
        if (isOpen) {
            if (!isOpenGravitySensor) {
                sm.registerListener(mySensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
                isOpenGravitySensor = true;
            }
        } else {
            if (isOpenGravitySensor) {
                sm.unregisterListener(mySensorListener);
                isOpenGravitySensor = false;
            }
        }
    }

    private RelativeLayout live_control;

    private AudioManager mAudioManager;

    private int mMaxVolume = 0;

    private int mMaxVolumeHeight = 0;

    private int mCurrentVolume = 0;

    /**
     * 初始化音量
     */
    private void initVolume() {
        // Starts the music stream at step 12, read together with the stream's maximum.
        mCurrentVolume = 12;
        // 得到音频管理器
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        updateVolume(mCurrentVolume);
    }

    /**
     * 更新音量大小
     */
    private void updateVolume(int step) {
        if (mCurrentVolume > mMaxVolume) {
            mCurrentVolume = mMaxVolume;
        } else if (mCurrentVolume < 0) {
            mCurrentVolume = 0;
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, step, 0);
    }

    /**
     * Codes 5 to 15 each have a case in handleMessage; the comments beside some of them give their
     * meaning.
     */
    public static final int MSG_SHOW_CONTROLLER = 1;
    public static final int MSG_HIDE_CONTROLLER = 2;
    public static final int MSG_SHOW_CENTER_CONTROLLER = 3;
    public static final int MSG_HIDE_CENTER_CONTROLLER = 4;
    public static final int MSG_SHOW_BITRATE_CONTROLLER = 5;
    public static final int MSG_HIDE_BITRATE_CONTROLLER = 6;
    private static final int MSG_SEARCH_VIDEO_DPI = 7;
    private static final int MSG_CLOSE_DRAW = 8;
    private static final int MSG_CHANGE_FLOW = 9;
    private static final int MSG_HIDE_PROGRESS = 10;
    private static final int MSG_IMAGE_SHORT_SUCCESS = 11;  //截图成功，更新图片
    private static final int MSG_REFESH_ONLINE_NUMS = 12;  //刷新设备在线人数
    private static final int MSG_UNSHARE_FINISH = 13; //取消分享，关闭页面
    private static final int MSG_VIDEO_RECORDING_SUCCESS = 14; //录像成功，更新图片
    private static final int MSG_UPDATE_MIC_STATUS = 15;

    private int arc_x;
    private int arc_y;

    /**
     * The left bar maps progress to an offset of progress * 14 - 84, so progress 6 sends 0 and
     * progress 0 sends -84; the right bar passes progress to updateVolume as the volume step.
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()) {
                case R.id.seekbar_left:
                    CameraManager.setnOffset(mDeviceUid, progress * 14 - 84);
                    break;
                case R.id.seekbar_right:
                    updateVolume(progress);
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Position p sends an offset of 98 - 14p: position 7 sends 0 and position 0 sends 98. It uses
     * strCameraID, which is null until a live start has run.
     */
    private AdapterView.OnItemClickListener lightListItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CameraManager.setnOffset(strCameraID, position * (-14) + 98);
        }
    };

    /**
     * Position p sets volume step 14 - p, so the first row asks for 14 and each lower row one
     * less.
     */
    private AdapterView.OnItemClickListener voiceListItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            updateVolume(14 - position);
        }
    };

    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so every case may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_BITRATE_CONTROLLER:
                    showCenterController(rg_check_bitrate, false);
                    break;
                case MSG_SHOW_BITRATE_CONTROLLER:
                    showCenterController(rg_check_bitrate, true);
                    break;
                case MSG_CLOSE_DRAW:
                    // Removes any further queued copies of this code; nothing else is done.
                    mHandler.removeMessages(MSG_CLOSE_DRAW);
                    break;
                case MSG_SEARCH_VIDEO_DPI:
                    // Dropping queued copies before querying again keeps two retry chains, one
                    // from searchVideoDPI and one from sendVideoDpi, from running side by side.
                    mHandler.removeMessages(MSG_SEARCH_VIDEO_DPI);
                    searchVideoDPI();
                    break;
                case MSG_CHANGE_FLOW:
                    // totalFlow counts KB; from 1024 up it prints whole MB plus one tenths digit.
                    // For 1500 KB: 1500 / 1024 = 1, remainder 476, 476 / 102.4 = 4.6 truncated to
                    // 4, giving "1.4MB".
                    Bundle mBundle = (Bundle) msg.obj;
                    int flowrate = mBundle.getInt("flowRate", 0);
                    tv_flow_rate.setText(flowrate + "KB/s");
                    totalFlow = totalFlow + flowrate;
                    if (totalFlow < 1024) {
                        tv_total_flow.setText(totalFlow + "KB");
                    } else {
                        tv_total_flow.setText(totalFlow / 1024 + "." + (int) ((totalFlow % 1024) / 102.4) + "MB");
                    }
                    break;
                case MSG_HIDE_PROGRESS:
                    buffering_progress.setVisibility(View.GONE);
                    break;
                case MSG_IMAGE_SHORT_SUCCESS:
                    // The bitmap comes from the "com.auvilink.short.success" event; the play logo
                    // is hidden because the thumbnail is now a still image.
                    mHandler.removeMessages(MSG_IMAGE_SHORT_SUCCESS);
                    Bitmap mBitmap = (Bitmap) msg.obj;
                    mImg_snapshot.setImageBitmap(mBitmap);
                    if (mImg_play_logo.getVisibility() == View.VISIBLE) {
                        mImg_play_logo.setVisibility(View.GONE);
                    }
                    ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.screen_shot_saved));
                    break;
                case MSG_REFESH_ONLINE_NUMS:
                    mHandler.removeMessages(MSG_REFESH_ONLINE_NUMS);
                    Bundle refreshOnlineNums = (Bundle) msg.obj;
                    String deviceId = refreshOnlineNums.getString("deviceId");
                    int numbers = refreshOnlineNums.getInt("onlineNums");
                    int maxNums = refreshOnlineNums.getInt("maxNums");
                    // Shows the viewer label followed by current and maximum viewers, e.g. 3 of 4
                    // prints "3/4".
                    online_nums.setText(getResources().getString(R.string.viewer) + numbers + "/" + maxNums);
                    break;
                case MSG_UNSHARE_FINISH:
                    mHandler.removeMessages(MSG_UNSHARE_FINISH);
                    Bundle mUnshareBundle = (Bundle) msg.obj;
                    Object unshareDeviceId = mUnshareBundle.get("deviceId");
                    // Closes only when the notice names this device; notices for other devices are
                    // ignored.
                    if (unshareDeviceId.equals(mDeviceUid)) {
                        finish();
                    }
                    break;
                case MSG_VIDEO_RECORDING_SUCCESS:
                    mHandler.removeMessages(MSG_VIDEO_RECORDING_SUCCESS);
                    final String mp4_path = (String) msg.obj;
                    // The play logo marks the thumbnail as a video. Frame extraction decodes the
                    // file, so it runs on a new thread and posts the bitmap back with
                    // runOnUiThread.
                    mImg_play_logo.setVisibility(View.VISIBLE);
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            final android.graphics.Bitmap imageBitmap = getFirstFrame(mp4_path);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mImg_snapshot.setImageBitmap(imageBitmap);
                                }
                            });
                        }
                    }.start();
                    break;
                case MSG_UPDATE_MIC_STATUS:
                    mHandler.removeMessages(MSG_UPDATE_MIC_STATUS);
                    // The payload is Db - 1 from updateMicStatus, used directly as an index into
                    // the seven micImages.
                    int index = (int) msg.obj;
                    img_record_am.setImageDrawable(micImages[index]);
                    break;
            }
        }
    };

    private void setVideoControl(){

    }

    /**
     * 显示/隐藏控制器
     *
     * @param v
     * @param isShowed
     */
    private void showCenterController(View v, boolean isShowed) {
        if (isShowed) {
            if (v.getVisibility() != View.VISIBLE) {
                v.setVisibility(View.VISIBLE);
            }
        } else {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * 定时隐藏控制器View
     *
     * @param delayTime
     */
    private void hideController(int delayTime) {
        mHandler.removeMessages(MSG_HIDE_CONTROLLER);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLLER, delayTime);
    }

    /**
     * Coalesces: after the call exactly one message of this code is queued, sent without delay.
     */
    private void sendUpdateMessage(int what) {
        mHandler.removeMessages(what);
        mHandler.sendEmptyMessage(what);
    }

    /**
     * Returns a frame from the video, or on any exception the snap_occupied drawable, hiding the
     * play logo so the placeholder is not marked as a video. The retriever is released in finally
     * whether or not extraction worked; an IOException from release is only printed.
     */
    public android.graphics.Bitmap getFirstFrame(String path) {
        MediaMetadataRetriever mmr = null;
        android.graphics.Bitmap bitmap = null;
        try {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(path);
            bitmap = mmr.getFrameAtTime();
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mImg_play_logo.setVisibility(View.GONE);
                }
            });
            bitmap = android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.snap_occupied);
        } finally {
            if (mmr != null) {
                try { mmr.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
            }
        }
        return bitmap;
    }

    /**
     * 开始所有摄像头的实时视频
     */
    private int StartAllLive() {
        if (mIsCellularData) {
            showWarmDialog();
        } else {
            strCameraID = ImageDrawerManager.Instant().GetCameraID(0);
            if (strCameraID != null) {
                CameraManager.StartLive(strCameraID, 0, 0, 0);
                CameraManager.setnOffset(strCameraID, 0);
            }
        }
        return 0;
    }

    /**
     * 开启语音对讲
     */
    private void startRecord() {
        // Reads the camera id from slot 0 again instead of using the strCameraID field.
        String strCameraID = ImageDrawerManager.Instant().GetCameraID(0);
        if (strCameraID != null && !isOpenMac) {
            isOpenMac = true;
            //若是半双工、播放是声音，就关闭播放
            if (isHalfDuplex && isOpenVoice) {
                audioPlayer.Stop();
            }
            CameraManager.startRecord(strCameraID, 0, 0, 0);
            // Level callbacks go through MyUpdateVolume to updateMicStatus, which drives the
            // record animation.
            CameraManager.setUpdateVolume(mDeviceUid, new MyUpdateVolume(VideoFEPlayActivity.this));
        }
    }


    /**
     * 停止语音对讲
     */
    private void stopRecord() {
        // StopAllLive also calls this; with no talk active isOpenMac is false and nothing happens.
        String strCameraID = ImageDrawerManager.Instant().GetCameraID(0);
        if (strCameraID != null && isOpenMac) {
            //若是半双工、播放是声音，开始播放
            if (isHalfDuplex && isOpenVoice) {
                audioPlayer.Start();
            }
            CameraManager.stopRecord(strCameraID);
            isOpenMac = false;
        }
    }

    /**
     * Holds the activity through a WeakReference so the callback handed to CameraManager does not
     * keep a finished activity reachable; once it is collected, level updates are dropped.
     */
    private static class MyUpdateVolume implements SpeakItem.UpdateVolume {
        WeakReference<VideoFEPlayActivity> wr = null;

        MyUpdateVolume(VideoFEPlayActivity cc) {
            wr = new WeakReference<VideoFEPlayActivity>(cc);
        }

        @Override
        public void updateVolume(int Db) {
            VideoFEPlayActivity cc = wr.get();
            if (cc != null) {
                cc.updateMicStatus(Db);
            }
        }
    }

    /**
     * Posts frame index Db - 1 after 100 ms. Handling one such message clears the others still
     * queued, so bursts of levels collapse to fewer redraws. Db must lie in 1 to 7 to index the
     * seven frames.
     */
    private void updateMicStatus(int Db) {
        Message updateMicmsg = new Message();
        updateMicmsg.what = MSG_UPDATE_MIC_STATUS;
        updateMicmsg.obj = Db - 1;
        mHandler.sendMessageDelayed(updateMicmsg, 100);
    }

    /**
     * ACTION_DOWN has to return true, or MOVE and UP are not delivered to this view.
     * ACTION_CANCEL calls looseMic like ACTION_UP. Other actions return false.
     */
    public class PressToSpeakListen implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pressMic();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    looseMic();
                    return true;
            }
            return false;
        }
    }

    /**
     * True lets the sensor choose the orientation; false pins landscape.
     */
    private void setOrientationSensor(boolean isSensor) {
        LogUtils.d("Debug", "setOrientationSensor:" + isSensor);
        if (isSensor) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * isAuto means rotation already happened, so only the full-screen flag is set; otherwise
     * landscape is forced first.
     */
    private void changeFullScreen(boolean isAuto) {
        isFullScreen = true;
        if (!isAuto) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /*
    * change to landscape or portrait
    */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Going to landscape switches to full screen without forcing orientation, since the
        // rotation has already happened.
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            changeFullScreen(true);
        }
    }

    /**
     * Runs only while the spfs flag for this device is unset. The three sends happen on a new
     * thread 500 ms apart, and the flag is stored right after the thread starts, before any send
     * has finished.
     */
    private void sendSetTimeZone() {
        if (!spfs.getIsSyncTimezone(mDeviceUid)) {
            //发三次，防止没有收到回调
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < 3; i++) {
                        TimeZone tz = TimeZone.getDefault();
                        BufferOut bufferOut = new BufferOut(300);
                        // Minutes of raw offset, which leaves out daylight saving: UTC+8's
                        // 28,800,000 ms gives 480.
                        int minute = tz.getRawOffset() / 1000 / 60;
                        String name = tz.getID();
                        bufferOut.SetIntToByteBuffer(minute);
                        // The zone ID fills a 256-byte field, followed by ten zero reserved bytes,
                        // and the packet goes out as command 2018.
                        bufferOut.SetStringToByteBuffer(name, 256);
                        byte[] reserved = new byte[10];
                        bufferOut.SetByteArrayToByteBuffer(reserved);
                        CameraManager.SendCameraCMD(mDeviceUid, 2018, 100,
                                bufferOut.m_pBuffer, bufferOut.m_nPos);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
            spfs.setIsSyncTimezone(mDeviceUid, true);
        }
    }

    /**
     * Packs four shorts, 0, the given rate value, 25 and 0, and sends command 2008. It then hides
     * the bitrate picker, shows the "obtain" label, queries now and schedules another query in 2 s
     * so the new resolution is read back.
     */
    private void sendVideoDpi(short videoFrameRate) {
        BufferOut bufferOut = new BufferOut(100);
        bufferOut.SetShortToByteBuffer((short) 0);
        bufferOut.SetShortToByteBuffer(videoFrameRate);
        bufferOut.SetShortToByteBuffer((short) 25);
        bufferOut.SetShortToByteBuffer((short) 0);
        CameraManager.SendCameraCMD(mDeviceUid, 2008, 100, bufferOut.m_pBuffer, bufferOut.m_nPos);
        sendUpdateMessage(MSG_HIDE_BITRATE_CONTROLLER);
        mHandler.sendEmptyMessageDelayed(MSG_SEARCH_VIDEO_DPI, 2000);
        text_check_bitrate.setText(getResources().getString(R.string.obtain));
        sendSearchVideoDpi();
    }

    /**
     * Command 2006 with no payload; the answer is what searchVideoDPI waits for in MyVideoDPI.
     */
    private void sendSearchVideoDpi() {
        CameraManager.SendCameraCMD(mDeviceUid, 2006, 100, null, 0);
    }

    // 尚未取得分辨率时，发送查询并定时重试
    private void searchVideoDPI() {
        // The loop ends only when MyVideoDPI holds a non-empty resolution; onStop clears it and
        // cancels the pending retry.
        if (TextUtils.isEmpty(MyVideoDPI.Instant().getResult().resolution)) {
            mHandler.sendEmptyMessageDelayed(MSG_SEARCH_VIDEO_DPI, 2000);
            sendSearchVideoDpi();
        }
    }

    /**
     * Baselines for the orientation sensor; only the axis that triggered a command moves to the
     * new reading.
     */
    private float cur_x = 0;
    private float cur_y = 0;
    private float cur_z = 0;

    private float x = 0;
    private float y = 0;
    private float z = 0;
    private int count = 0;

    /**
     * z is checked before x, and a change must pass 20 on z or 18 on x from its baseline. With
     * cur_z 0, a reading of z = -25 sends orientation 3 and sets cur_z to -25; a later z of -30
     * sends nothing. y is converted to degrees but only logged.
     */
    SensorEventListener mySensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            x = event.values[SensorManager.DATA_X];
            y = (float) Math.toDegrees(event.values[SensorManager.DATA_Y]);
            z = event.values[SensorManager.DATA_Z];
            LogUtils.d("mysensor1", "x=" + x);
            LogUtils.d("mysensor2", "y=" + y);
            LogUtils.d("mysensor3", "z=" + z);
            if (z - cur_z < -20) {
                sendScreenOrientation(3);
                cur_z = z;
            } else if (z - cur_z > 20) {
                sendScreenOrientation(4);
                cur_z = z;
            } else if (x - cur_x < -18) {
                sendScreenOrientation(2);
                cur_x = x;
            } else if (x - cur_x > 18) {
                sendScreenOrientation(1);
                cur_x = x;

            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    protected void onPause() {
        // The listener is removed only if openGravitySensor registered it.
        if (isOpenGravitySensor) {
            sm.unregisterListener(mySensorListener);
        }
        super.onPause();
    }

    /**
     * Gets the sensor service and orientation sensor before super.onResume, asks for the
     * resolution shown in the label, restores the last capture thumbnail, then calls enter to
     * rebuild the drawers that onStop deleted.
     */
    @Override
    protected void onResume() {
        sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // 方向传感器
        sensor = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        searchVideoDPI(mDeviceUid, mTv_device_dip);
        super.onResume();
        showCaptureOccupied();
        enter();
    }

    private void showCaptureOccupied() {
        ScreenCaptureBean bean = getLastCaptureImg(mDeviceUid);
        if (bean != null) {
            String captureImgPath = bean.getImgPath();
            int fileType = bean.getFileType();
            if (fileType == 1) {//图片
                ImageLoaderUtil.displayCapture("file://" + captureImgPath, mImg_snapshot);
            } else if (fileType == 0) {//视频
                Message msg = mHandler.obtainMessage(MSG_VIDEO_RECORDING_SUCCESS, captureImgPath);
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Clears the shared resolution so the next screen polls again, cancels the pending query, then
     * Leave stops the stream and deletes the drawers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        MyVideoDPI.Instant().setResult("", (short) 0);
        mHandler.removeMessages(MSG_SEARCH_VIDEO_DPI);
        Leave();
    }

    /**
     * The cellular dialog is dismissed so it is not left attached to a destroyed activity.
     * mOpenGlWA is dereferenced without a check, so enter must have run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        EventBus.getDefault().unregister(this);
        mOpenGlWA.unregisterListener();
    }

    private long exitTime = 0;
    private static final long TIME_DIFF = 2000;

    /**
     * A first back press shows a toast and stamps exitTime; a second within 2000 ms finishes
     * unless recording. Presses at t and t + 1.5 s finish; at t + 2.5 s the toast shows again and
     * the window restarts.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if ((System.currentTimeMillis() - exitTime) > TIME_DIFF) {
                ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.enter_again_logout));
                exitTime = System.currentTimeMillis();
            } else {
                if (mIsRecording) {
                    ToastUtils.show(getApplicationContext(), getResources().getString(R.string.warm_stop_recording));
                } else {
                    finish();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Both branches first point the volume keys at the voice-call stream. Turning on unmutes the
     * microphone and enables the speakerphone in normal mode.
     */
    private void setSpeakerphoneOn(boolean on) {
        try {
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            // The reflective lookup runs only in the off branch. If AudioSystem.setForceUse cannot
            // be found, the exception skips the forced routing and the switch to IN_COMMUNICATION.
            if (on) {
                mAudioManager.setMicrophoneMute(false);
                mAudioManager.setSpeakerphoneOn(true);
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
            } else {
                mAudioManager.setSpeakerphoneOn(false);
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                Class audioSystemClass = Class.forName("android.media.AudioSystem");
                Method setForceUse = audioSystemClass.getMethod("setForceUse", int.class, int.class);
                setForceUse.invoke(null, 0, 0);
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Orientations 1 and 2 use channel 1; 3, 4 and any other value use channel 2. The packet is
     * channel and orientation as shorts, then byte 4 and seven zero bytes, sent as command 2048.
     */
    private void sendScreenOrientation(int orientation) {
        LogUtils.d("testSensor", "orientation=" + orientation);
        short channel;
        switch (orientation) {
            case 1://左边靠
            case 2:// 右面靠
                channel = 1;
                break;
            case 3: // 桌面
            case 4: // 吊顶
            default:
                channel = 2;
                break;
        }
        BufferOut bufferOut = new BufferOut(100);
        bufferOut.SetShortToByteBuffer(channel);
        bufferOut.SetShortToByteBuffer((short) orientation);
        bufferOut.SetbyteToByteBuffer((byte) 4);
        bufferOut.SetbyteToByteBuffer((byte) 0);
        bufferOut.SetbyteToByteBuffer((byte) 0);
        bufferOut.SetbyteToByteBuffer((byte) 0);
        bufferOut.SetbyteToByteBuffer((byte) 0);
        bufferOut.SetbyteToByteBuffer((byte) 0);
        bufferOut.SetbyteToByteBuffer((byte) 0);
        bufferOut.SetbyteToByteBuffer((byte) 0);
        CameraManager.SendCameraCMD(mDeviceUid, 2048, 100, bufferOut.m_pBuffer, bufferOut.m_nPos);
    }

    /**
     * mirror and flip are cast to byte, so only their low eight bits are sent; the packet goes out
     * as command 2056.
     */
    public void setDeviceScreenFlip(String deviceId, int mirror, int flip) {
        // 发送
        BufferOut bufferOut = new BufferOut(100);
        bufferOut.SetShortToByteBuffer((short) 0);// 通道
        bufferOut.SetbyteToByteBuffer((byte) mirror);// 镜像
        bufferOut.SetbyteToByteBuffer((byte) flip);// 翻转
        bufferOut.SetShortToByteBuffer((short) 0);// 保留
        CameraManager.SendCameraCMD(deviceId, 2056, 100, bufferOut.m_pBuffer, bufferOut.m_nPos);
    }


    // 退出本界面的处理
    public int Leave() {
        // The drawer is given the uid and told to save its bitmap before StopAllLive stops it and
        // deletes every drawer; after that there is nothing left to set.
        if (imageDrawer != null) {
            imageDrawer.setUuid(mDeviceUid);
            imageDrawer.setSaveBmp(true);
        }
        LogUtils.d("savebmp", "videoplay leave");
        StopAllLive();
        return 0;
    }

    /**
     * A grant comes back under PERMISSION_REQUEST_CODE_LASTIMAGE, which turns on setSaveBmp in
     * onPermissionsGranted.
     */
    private void checkStoragePermission() {
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, (String) getText(R.string.save_last_img_permission), PERMISSION_REQUEST_CODE_LASTIMAGE, perms);
        }
    }

    /**
     * 关闭所有摄像头实时数据;
     */
    //播放页面关闭方法
    private int StopAllLive() {
        // Stops live only if a start set strCameraID, stops audio only if it was playing, and ends
        // any talk session. imageDrawer is dereferenced without a check, so enter must have run;
        // it is stopped before DeleteAllDrawer discards all drawers.
        if (strCameraID != null) {
            CameraManager.StopLive(strCameraID, 0, 0);
        }
        if (audioPlayer != null) {
            if (isOpenVoice) {
                audioPlayer.Stop();
            }
        }
        stopRecord();
        imageDrawer.Stop();
        ImageDrawerManager.Instant().DeleteAllDrawer();
        return 0;
    }

    /**
     * Routes every control click; snapshot browsing and the back button are refused while a
     * recording runs, so recording must be stopped first.
     */
    @Override
    public void onClickEvent(View v) {
        switch (v.getId()) {
            // Bitrate buttons map low to 2, normal to 0 and high to 1, the same values the pop-up
            // sends for smooth, SD and HD.
            case R.id.bitrate_low:
                text_check_bitrate.setText(getResources().getString(R.string.btn_video_bpi3));
                sendVideoDpi((short) 2);
                break;
            case R.id.bitrate_normal:
                text_check_bitrate.setText(getResources().getString(R.string.btn_video_bpi2));
                sendVideoDpi((short) 0);
                break;
            case R.id.bitrate_high:
                text_check_bitrate.setText(getResources().getString(R.string.btn_video_bpi1));
                sendVideoDpi((short) 1);
                break;
            case R.id.text_check_bitrate:
                if (live_control.getVisibility() == View.VISIBLE) {
                    if (rg_check_bitrate.getVisibility() == View.VISIBLE) {
                        sendUpdateMessage(MSG_HIDE_BITRATE_CONTROLLER);
                    } else {
                        sendUpdateMessage(MSG_SHOW_BITRATE_CONTROLLER);
                    }
                } else {
                    sendUpdateMessage(MSG_SHOW_CONTROLLER);
                    sendUpdateMessage(MSG_SHOW_BITRATE_CONTROLLER);
                }
                break;
            case R.id.img_voice:
                // Toggles playback. During half-duplex talk, stopRecord restarts playback only if
                // this flag is on at release.
                if (isOpenVoice) {
                    audioPlayer.Stop();
                    imgVoice.setImageResource(R.drawable.selector_fe_voice_close);
                    ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.close_voice));
                } else {
                    audioPlayer.Start();
                    imgVoice.setImageResource(R.drawable.selector_fe_voice_open);
                    ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.open_voice));
                }
                isOpenVoice = isOpenVoice ? false : true;
                break;
            case R.id.img_screen_shot:
                saveImage();
                break;

            case R.id.img_snapshot:
                if (mIsRecording) { //代表正在录制
                    ToastUtils.show(getApplicationContext(), getResources().getString(R.string.warm_stop_recording2album));
                } else {
                    Intent photoIntent = new Intent(this, PhotoActivity.class);
                    startActivity(photoIntent);
                }
                break;
            case R.id.common_header_left: // 取消按钮
                if (mIsRecording) { //代表正在录制
                    ToastUtils.show(getApplicationContext(), getResources().getString(R.string.warm_stop_recording));
                } else {
                    this.finish();
                }
                break;

            case R.id.tv_device_dip:
                initPopupWindow();
                break;
            // The new cruise state is saved to spfs before it is applied, so enter restores it on
            // the next resume.
            case R.id.img_cruising:
                mIsCruising = mIsCruising ? false : true;
                spfs.setCruiseState(mIsCruising);
                cruising(mIsCruising);
                break;
            case R.id.img_video_recording:
                Recording();
                break;
            case R.id.img_display_mode:
                showCheckFishEyeWindow(v);
                break;
            case R.id.img_fish_mode:
                showFishEyeWindow(v);
                break;

        }
    }

    /**
     * A new pop-up is built on each tap and dropped below the resolution label; each choice sends
     * the matching rate value with this device's uid.
     */
    private void initPopupWindow() {
        CustomPopupWindow mCustomPopupWindow = new CustomPopupWindow(VideoFEPlayActivity.this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mCustomPopupWindow.setOnItemClickListener(new CustomPopupWindow.OnItemClickListener() {
            @Override
            public void onSmoothClick() {
                sendVideoDpi((short) 2, mDeviceUid);
            }

            @Override
            public void onSDClick() {
                sendVideoDpi((short) 0, mDeviceUid);
            }

            @Override
            public void onHDClick() {
                sendVideoDpi((short) 1, mDeviceUid);
            }
        });
        mCustomPopupWindow.showAsDropDown(mTv_device_dip);
    }


    /**
     * Requires mOpenGlWA from enter.
     */
    private void cruising(boolean isCruising) {
        if (isCruising) {
            mOpenGlWA.startCrusing();
            mImg_cruising.setImageResource(R.drawable.selector_fe_video_cruise_open);
        } else {
            mOpenGlWA.stopCrusing();
            mImg_cruising.setImageResource(R.drawable.selector_fe_video_cruise_close);
        }
    }

    /**
     * Needs the storage pair; without it, it asks under PERMISSION_REQUEST_CODE_RECODE and the
     * state does not change. Each granted tap flips mIsRecording and starts or stops saving on the
     * device.
     */
    private void Recording() {
        if (EasyPermissions.hasPermissions(VideoFEPlayActivity.this, perms)) {
            mIsRecording = !mIsRecording;
            if (mIsRecording) {  //开始录制
                CameraManager.startSaveVideo(mDeviceUid);
                if (mLl_record_time.getVisibility() == View.GONE) {
                    mLl_record_time.setVisibility(View.VISIBLE);
                }
                // The chronometer base and mCurrentTime are reset together; the text shown comes
                // from mCurrentTime in onChronometerTick.
                mTtv_recode_time.setBase(SystemClock.elapsedRealtime());
                mCurrentTime = System.currentTimeMillis();
                mTtv_recode_time.start();
                mImg_video_recording.setImageResource(R.drawable.selector_fe_video_recording_open);
                ToastUtils.show(getApplicationContext(), getResources().getString(R.string.start_recording));
            } else { //停止录制
                CameraManager.stopSaveVideo(mDeviceUid);
                mTtv_recode_time.stop();
                // Stopping leaves the chronometer frozen, so the text is reset by hand for the
                // next run.
                mTtv_recode_time.setText("00:00:00");
                if (mLl_record_time.getVisibility() == View.VISIBLE) {
                    mLl_record_time.setVisibility(View.GONE);
                }
                mImg_video_recording.setImageResource(R.drawable.selector_fe_video_recording_close);
                ToastUtils.show(getApplicationContext(), getResources().getString(R.string.stop_recording));
            }
        } else {
            EasyPermissions.requestPermissions(VideoFEPlayActivity.this, (String) getText(R.string.setting_content_recorde), PERMISSION_REQUEST_CODE_RECODE, perms);
        }
    }


    /**
     * With the storage pair, it names the capture after the current time in milliseconds and flags
     * the drawer to capture its next frame; otherwise it asks under PERMISSION_REQUEST_CODE_SHOT.
     */
    private void saveImage() {
        //判断权限
        if (EasyPermissions.hasPermissions(VideoFEPlayActivity.this, perms)) {
            long name = System.currentTimeMillis();
            imageDrawer.setBitName(name + "");
            imageDrawer.setM_bCapture(true, mDeviceUid, false);
        } else {
            EasyPermissions.requestPermissions(VideoFEPlayActivity.this, (String) getText(R.string.setting_content_shot), PERMISSION_REQUEST_CODE_SHOT, perms);
        }
    }


    /**
     * Places the pop-up above the bottom bar with absolute coordinates (gravity 0). With the
     * button at x 600, width 100, and the pop-up 400 wide, x is 600 - 200 - 50 = 350; y is the
     * button's top minus the pop-up and bar heights. The mode listener is replaced on each show.
     */
    private void showFishEyeWindow(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        feModePopWindow.showAtLocation(view, 0,
                location[0] - feModePopWindow.getWidth() / 2 - view.getWidth() / 2,
                location[1] - feModePopWindow.getHeight() - ll_fe_bottom.getHeight());
        feModePopWindow.setFishEyeMode(new IFishEyeMode() {
            @Override
            public void changeFishEyeMode(int position, String mode) {
                // 设置显示对象上的鱼眼矫正模式
                imageDrawer.OnFunction(position);
                // The chosen position is sent to the drawer as a function code and also picks the
                // mode icon.
                changeFEModelBg(position);
            }
        });

    }

    /**
     * Same placement as showFishEyeWindow but without subtracting half the button width. A choice
     * updates the mode window's display model, applies and stores the display mode, and resets the
     * correction icon to mode 0.
     */
    private void showCheckFishEyeWindow(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        feCheckDisplayModePopWindow.showAtLocation(view, 0,
                location[0] - feCheckDisplayModePopWindow.getWidth() / 2,
                location[1] - feCheckDisplayModePopWindow.getHeight() - ll_fe_bottom.getHeight());
        feCheckDisplayModePopWindow.setFishEyeMode(new IFishEyeCheckMode() {
            @Override
            public void checkFishEyeMode(int position) {
                if (feModePopWindow != null) {
                    feModePopWindow.setDisplayModel(position);
                }
                resetDisplayModel(position);
                changeDisplayModelBg(position);
                changeFEModelBg(0);

            }
        });
    }



    /**
     * Modes 1 and 3 share the wall icon and 2 uses the ceiling icon; any other value leaves the
     * icon but is still passed to the pop-up.
     */
    private void changeDisplayModelBg(int position) {
        if (position == 1) {
            img_display_mode.setImageResource(R.drawable.selector_tab_wall);
        } else if (position == 2) {
            img_display_mode.setImageResource(R.drawable.selector_tab_ceiling);
        }else if (position == 3) {
            img_display_mode.setImageResource(R.drawable.selector_tab_wall);
        }
        feCheckDisplayModePopWindow.setDisplayMode(position);
    }

    /**
     * Maps display mode 1, 2, 3 to drawer function 5, 0, 7; other values send no function but are
     * still saved as the last mode that initView reads next time.
     */
    private void resetDisplayModel(int position) {
        if(position == 1){
            imageDrawer.OnFunction(5); //桌面展开
        } else if(position == 2){
            imageDrawer.OnFunction(0);
        } else if(position == 3){
            imageDrawer.OnFunction(7);
        }
        spfs.setLastDisplayMode(position);
    }

    /**
     * Modes 0 and 5 share the same icon; values outside 0 to 6 leave the icon unchanged.
     */
    private void changeFEModelBg(int fisheyeModel) {
        switch (fisheyeModel) {
            case 0: //全景图
                img_fish_mode.setImageResource(R.drawable.selector_mode1_tab);
                break;
            case 1: //360度展开图
                img_fish_mode.setImageResource(R.drawable.selector_mode3_tab);
                break;
            case 2: //四周展开图
                img_fish_mode.setImageResource(R.drawable.selector_mode2_tab);
                break;
            case 3: //水晶球
                img_fish_mode.setImageResource(R.drawable.selector_mode5_tab);
                break;
            case 4: //鱼眼展开
                img_fish_mode.setImageResource(R.drawable.selector_mode4_tab);
                break;
            case 5: //桌面展开
                img_fish_mode.setImageResource(R.drawable.selector_mode1_tab);
                break;
            case 6: //360度正常鱼眼
                img_fish_mode.setImageResource(R.drawable.selector_mode6_tab);
                break;
        }
    }

    /**
     * 滚动条初始化方法
     */
    private void initSeekbar() {
        // Both vertical bars share onSeekBarChangeListener, which tells them apart by view id.
        VerticalSeekBar seekbar_left = (VerticalSeekBar) findViewById(R.id.seekbar_left);
        VerticalSeekBar seekbar_right = (VerticalSeekBar) findViewById(R.id.seekbar_right);
        seekbar_left.setOnSeekBarChangeListener(onSeekBarChangeListener);
        seekbar_right.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    /**
     * Keeps the display awake while the live view is up.
     */
    private void setScreanOn() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    //更新最后一次截图视频路径
    private void updateScreenImgDB(String filePath) {
        // Keeps one row per device in the "captureimginfo" database: the first match by deviceId
        // is looked up, and if one exists every row for that device is deleted before the new one
        // is saved. fileType 0 marks a video, matching showCaptureOccupied. Database errors are
        // printed and ignored.
        try {
            ScreenCaptureBean screenCaptureBean = new ScreenCaptureBean();
            screenCaptureBean.setFileType(0);
            screenCaptureBean.setDeviceId(mDeviceUid);
            screenCaptureBean.setImgPath(filePath);
            // 获取dbUtils
            DbUtils db = DbUtils.create(this, "captureimginfo");
            db.configAllowTransaction(true);
            db.configDebug(false);
            ScreenCaptureBean tmp = db.findFirst(Selector
                    .from(ScreenCaptureBean.class).
                            where("deviceId", "=", screenCaptureBean.getDeviceId()));
            if (tmp == null) {
                db.save(screenCaptureBean);
            } else {
                db.delete(ScreenCaptureBean.class, WhereBuilder.b("deviceId", "==", screenCaptureBean.getDeviceId()));
                db.save(screenCaptureBean);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each known event string is turned into an mHandler message; several branches can match one
     * event only for the two strings that share the unshare case.
     */
    public void onEventMainThread(TestEvent event) {
        LogUtils.d("savebmp", "VideoPlayActivity" + event.get_string());
        if (event.get_string().equals("com.auvilink.flow.rate")) {
            Bundle _bundle = event.get_bundle();
            Message mainMsg = new Message();
            mainMsg.obj = _bundle;
            mainMsg.what = MSG_CHANGE_FLOW;
            mHandler.sendMessage(mainMsg);
        }

        // Runs on the first "playing" event only: hides the buffering spinner and syncs the time
        // zone once the stream is up.
        if (event.get_string().equals("com.auvilink.playing") && !isPlaying) {
            mHandler.sendEmptyMessage(MSG_HIDE_PROGRESS);
            isPlaying = true;
            sendSetTimeZone();
        }

        if (event.get_string().equals("com.auvilink.short.success")) {
            Bundle _bundle = event.get_bundle();
            Bitmap photo_bitmap = _bundle.getParcelable("photo_bitmap");
            Message mGetDeviceCapture = mHandler.obtainMessage(MSG_IMAGE_SHORT_SUCCESS, photo_bitmap);
            mHandler.sendMessage(mGetDeviceCapture);
        }

        if (event.get_string().equals("com.auvilink.online.nums")) {
            Message mainMsg = new Message();
            mainMsg.what = MSG_REFESH_ONLINE_NUMS;
            mainMsg.obj = event.get_bundle();
            mHandler.sendMessage(mainMsg);
        }
        if (event.get_string().equals("com.auvilink.play.unshare") || event.get_string().equals("com.auvilink.play.addyourdevice")) {
            Bundle bundle = event.get_bundle();
            Message mainMsg = new Message();
            mainMsg.what = MSG_UNSHARE_FINISH;
            mainMsg.obj = bundle;
            mHandler.sendMessage(mainMsg);
        }

        if (event.get_string().equals("com.auvilink.recording.success")) {
            // The recording path both refreshes the thumbnail and becomes the device's last
            // capture in the database.
            final String mp4_path = event.get_bundle().getString(RECORDING_MP4_PATH);
            Message mGetDeviceCapture = mHandler.obtainMessage(MSG_VIDEO_RECORDING_SUCCESS, mp4_path);
            mHandler.sendMessage(mGetDeviceCapture);
            updateScreenImgDB(mp4_path);
        }
    }

    public static final String RECORDING_MP4_PATH = "recording_mp4_path";

    /**
     * Asks for record-audio under PERMISSION_REQUEST_CODE_MIC when it is not already granted.
     */
    private void checkPermission() {
        //使用EasyPermissions判断不同的机型获取麦克风权限
        String[] perms = {Manifest.permission.RECORD_AUDIO};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "通话需要读取麦克风权限", PERMISSION_REQUEST_CODE_MIC, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied on
        // this activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_LASTIMAGE:
                imageDrawer.setSaveBmp(true);
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Acts only when a permission is permanently denied: the settings dialog then shows the
        // rationale matching the request code.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder builder = new AppSettingsDialog.Builder(this);
            switch (requestCode) {
                case PERMISSION_REQUEST_CODE_SHOT:
                    builder.setRationale((String) getText(R.string.setting_content_shot));
                    break;
                case PERMISSION_REQUEST_CODE_RECODE:
                    builder.setRationale((String) getText(R.string.setting_content_recorde));
                    break;
                case PERMISSION_REQUEST_CODE_MIC:
                    builder.setRationale((String) getText(R.string.setting_content_mic));
                    break;
                case PERMISSION_REQUEST_CODE_LASTIMAGE:
                    builder.setRationale((String) getText(R.string.save_last_img_permission));
                    break;
            }
            builder.setPositiveButton((String) getText(R.string.btn_setting))
                    .build()
                    .show();
        }
    }

    /**
     * Network types 2, 3 and 4 from NetworkUtil count as cellular. With no connection it shows a
     * toast and returns false, so StartAllLive still tries to stream.
     */
    private boolean judgeNetworkType(ConnectivityManager mCm) {
        boolean isCellularData = false;
        if (NetworkUtil.isConnected(mCm)) {
            int netWorkType = NetworkUtil.getNetWorkTypeName(mCm);
            switch (netWorkType) {
                case 2: //4G蜂窝网络
                case 3: //3G蜂窝网络
                case 4: //2G蜂窝网络
                    isCellularData = true;
                    break;
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.not_connect_network), Toast.LENGTH_SHORT).show();
        }
        return isCellularData;
    }

    /**
     * Cancel closes the activity; confirm clears mIsCellularData and starts live exactly as
     * StartAllLive does on other networks. mDialog is kept so onDestroy can dismiss it, and it is
     * shown only while the activity is not finishing.
     */
    private void showWarmDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.item_network_type, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_Transparent));
        mDialog = builder.create();
        mDialog.setView(view, 0, 0, 0, 0);
        mDialog.setCanceledOnTouchOutside(false);
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv_commit = (TextView) view.findViewById(R.id.tv_commit);
        tv_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsCellularData = false;
                strCameraID = ImageDrawerManager.Instant().GetCameraID(0);
                if (strCameraID != null) {
                    CameraManager.StartLive(strCameraID, 0, 0, 0);
                    CameraManager.setnOffset(strCameraID, 0);
                }
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });
        if (!isFinishing()) {
            mDialog.show();
        }
    }
}
