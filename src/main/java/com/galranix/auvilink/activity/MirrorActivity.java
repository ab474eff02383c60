/*
 * Shows a live camera stream for the device passed in the "deviceInfo" intent extra. It lets the
 * user listen, talk, record, take snapshots, flip the picture, change resolution and steer the
 * camera by drag or phone tilt. Setup runs through dealLogicBeforeInitView, initView and
 * dealLogicAfterInitView. onResume then calls enter(), which builds a software-decode drawer
 * through ImageDrawerManager and starts the stream via CameraManager, and onStop tears it down
 * with Leave(). Commands go out as BufferOut payloads through CameraManager.SendCameraCMD, and
 * results come back as EventBus TestEvents whose string picks a branch in onEventMainThread. Most
 * branches forward to mHandler, and the flags isFullScreen, isOpenVoice, isOpenMac, mIsRecording
 * and isPlaying decide which views and actions apply.
 */
package com.galranix.auvilink.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.galranix.auvilink.bean.DeviceInfo;
import com.galranix.auvilink.bean.HttpDeviceBean;
import com.galranix.auvilink.bean.HttpDeviceImageBean;
import com.galranix.auvilink.bean.HttpDeviceResponse;
import com.galranix.auvilink.bean.MyVideoDPI;
import com.galranix.auvilink.bean.ScreenCaptureBean;
import com.galranix.auvilink.decode.MyVideoHandler;
import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.mynetwork.HttpRequestAsyncTask;
import com.galranix.auvilink.network.AudioPlayer;
import com.galranix.auvilink.network.BufferOut;
import com.galranix.auvilink.network.CameraItem;
import com.galranix.auvilink.network.CameraManager;
import com.galranix.auvilink.network.IGestureInterface;
import com.galranix.auvilink.network.ImageDrawerManager;
import com.galranix.auvilink.network.OpenGLDrawer;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.texture.MyTextureView;
import com.galranix.auvilink.texture.TextureSurfaceRenderer;
import com.galranix.auvilink.texture.VideoTextureSurfaceRenderer;
import com.galranix.auvilink.utils.ByteUtils;
import com.galranix.auvilink.utils.CheckPermissionUtils;
import com.galranix.auvilink.utils.ImageLoaderUtils;
import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.utils.NetworkUtil;
import com.galranix.auvilink.utils.SDcardUtil;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.vscam.R;
import com.galranix.auvilink.widget.CustomPopupWindow;
import com.galranix.auvilink.widget.MySurfaceView;
import com.galranix.auvilink.widget.VerticalSeekBar;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements SurfaceHolder.Callback and SensorEventListener, but its own sensor callbacks are
 * empty; tilt input goes through mySensorListener, and the surface callbacks act only on a holder
 * this activity is added to as callback.
 */
@SuppressLint({ "NewApi", "Wakelock" })
public class MirrorActivity extends VideoPlayBaseActivity implements SurfaceHolder.Callback, SensorEventListener, Chronometer.OnChronometerTickListener, EasyPermissions.PermissionCallbacks {

    private RelativeLayout live_control;
    private RelativeLayout buffering_progress;
    private ImageView img_recording, img_change_oriention;
    private ImageView img_change_oriention0;
    private RelativeLayout play_top;
    private LinearLayout ll_vertical_bottom;

    // True while the landscape layout is active; set by changeFullScreen, cleared by changeWindow,
    // and read by checkVoice, checkMac, the flow display and the tap handlers to pick which set of
    // views to touch.
    private boolean isFullScreen = false;
    // Starts true, meaning received audio plays on the speaker; clickVoice flips it, and
    // StopAllLive stops the audio player only while it is true.
    private boolean isOpenVoice = true;
    // True from startRecord to stopRecord, while phone audio is being sent to the device;
    // pressMic, looseMic and clickMac test it so sending is never started or stopped twice.
    private boolean isOpenMac = false;
    // Only clickLock toggles this, showing a toast for the state it leaves.
    private boolean isOpenLock = false;

    private EventBus eventBus;
    private TextView tv_total_flow, tv_total_flow0;
    // Running sum of the flowRate values in KB, never reset while the activity lives;
    // MSG_CHANGE_FLOW shows it as KB below 1024 and as MB with one decimal from 1024 up.
    private int totalFlow = 0;
    private String TAG = "TestPlayActivity";

    private HttpDeviceImageBean deviceImageBean;
    private LinearLayout mLl_flow_rate;
    private TextView tv_flow_rate, tv_flow_rate0;
    private MyVideoHandler mVideoHandler;
    private RelativeLayout mRl_play;

    //小屏和全屏的视频尺寸
    private int mSmallScreenWidth = 0, mSmallScreenHeight = 0;
    private int mFullScreenWidth = 0, mFullScreenHeight = 0;
    // Current picture flip state, taken from "picture.query.result" or set by a flip click; the
    // flip button only toggles between 0 and 1.
    private int mFlip;
    private DeviceInfo mDeviceInfo;
    private String mDeviceUid;
    private String deviceName;
    private AudioPlayer audioPlayer;
    private AudioManager audioManager;
    private boolean isReceiver = false;
    private String mDeviceType;
    private ImageDrawerManager.IImageDrawer imageDrawer;
    private boolean isPlaying = false;
    private TextureSurfaceRenderer videoRenderer;
    private MyTextureView textureView;
    // Message codes for mHandler; several cases remove pending copies of their own code before
    // acting, so only the latest of a burst is handled.
    private static final int MSG_IMAGE_SHORT_SUCCESS = 11;
    public static final int MSG_HIDE_CENTER_CONTROLLER = 4;
    public static final int MSG_HIDE_CONTROLLER = 2;
    public static final int MSG_SHOW_CONTROLLER = 1;
    private static final int MSG_CLOSE_DRAW = 8;
    private static final int MSG_CHANGE_FLOW = 9;
    private static final int MSG_REFESH_ONLINE_NUMS = 12;
    private static final int MSG_UNSHARE_FINISH = 13;
    private static final int MSG_TCP_WAKEUP = 14;
    private static final long TIME_DIFF = 2000;
    private static final int MSG_UPDATE_MIC_STATUS = 15;
    private static final int MSG_VIDEO_RECORDING_SUCCESS = 16;//视频录音文件完成
    private static final int MSG_HIDE_PROGRESS = 10;
    // Wall-clock start of the current recording; onChronometerTick displays the time elapsed since
    // this value.
    private long mCurrentTime;
    private FrameLayout frame_video;
    private ImageView imgVoice, imgVoice0;
    // Records whether mySensorListener is registered, so openGravitySensor never registers or
    // unregisters twice and onPause/onResume can restore the user's choice.
    private boolean isOpenGravitySensor = false;

    private SensorManager sm;
    private Sensor sensor;
    public static final int MSG_SHOW_CENTER_CONTROLLER = 3, MSG_SHOW_BITRATE_CONTROLLER = 5;
    public static final int MSG_HIDE_BITRATE_CONTROLLER = 6;
    private SharedPrefHelper spfs;
    private RadioGroup rg_check_bitrate;
    private ImageView imgMac, imgMac0;
    private boolean mOpenMac = false;
    private Drawable[] micImages;
    private ImageView img_record_am;
    private TextView  mTv_device_dip;
    private TextView  mTv_device_dip0;
    private ImageView mImg_snapshot, mImg_play_logo;
    private LinearLayout mLl_record_time;
    private Chronometer mTtv_recode_time;
    private SimpleDateFormat mFormat;
    private ImageView mImg_recoding0;
    private ImageView mImg_picture_flip;
    private static final int PERMISSION_REQUEST_CODE_SHOT = 0;
    private static final int PERMISSION_REQUEST_CODE_RECODE = 1;
    private static final int PERMISSION_REQUEST_CODE_MIC = 2;
    private static final int PERMISSION_REQUEST_CODE_LASTIMAGE = 3;
    private String lastBmp;
    // Feature flags of the camera; index 12 chooses the gesture drawer and shows the gravity
    // toggle, index 13 shows or hides the flip button. Stays null when CameraManager does not hold
    // the camera, and then the drawer check takes its plain branch and the flip check changes
    // nothing.
    private byte[] functions;
    // True while a local recording runs; the back key, the back button and the album button refuse
    // to leave while it is set.
    private boolean mIsRecording;
    public static final String RECORDING_MP4_PATH = "recording_mp4_path";
    // True when the network at start-up was classed as cellular; StartAllLive then asks for
    // confirmation, and confirming clears it so later starts go straight through.
    private boolean mIsCellularData;
    private ConnectivityManager mCm;
    private AlertDialog mDialog;

    // Handles the device-list reply. When an entry matches mDeviceUid, the camera is removed and
    // added again in CameraManager with that entry's data, the P2P server is stored, and playback
    // is entered. A null result or a non-zero errcode only shows a toast, and a list with no match
    // does nothing.
    private HttpRequestAsyncTask.OnCompleteListener<HttpDeviceResponse> onCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<HttpDeviceResponse>() {
        @Override
        public void onComplete(HttpDeviceResponse result, String resultString) {
            if (result != null) {
                LogUtils.d("xm", resultString);
                if (result.errcode == 0) {
                    List<HttpDeviceBean> deviceBeans = result.deviceBeans;
                    // Returns at the first matching entry, so later duplicates of the same id are
                    // ignored.
                    for (int i = 0; i < deviceBeans.size(); i++) {
                        HttpDeviceBean deviceBean = deviceBeans.get(i);
                        if (deviceBean.getDevice_id().equals(mDeviceUid)) {
                            hasDevice = true;
                            CameraManager.DeleteCamera(mDeviceUid);
                            // IP and port are joined with a dash, e.g. ip A and port 9000 give
                            // "A-9000".
                            CameraManager.cameraP2pIp = deviceBean.getP2pserver_ip() + "-" + deviceBean.getP2pserver_port();
                            CameraManager.AddCamera(deviceBean.getDevice_id(), deviceBean.getDevice_name(),
                                    deviceBean.getDevice_pass(), deviceBean.getDeviceType(), deviceBean.getShare(),
                                    deviceBean.getShared_by());
                            enter();
                            return;
                        }
                    }
                } else {
                    ToastUtils.showToast(getApplicationContext(), result.errinfo);
                }
            } else {
                ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.net_error));
            }
        }
    };

    @Override
    public void setContentLayout() {
        setContentView(R.layout.activity_mirror);
    }

    @Override
    public void dealLogicBeforeInitView() {
        // Requires a DeviceInfo under "deviceInfo" in the intent; uid, type and name come from it
        // before any view exists. functions and the duplex mode are filled only when CameraManager
        // already holds the camera.
        super.dealLogicBeforeInitView();
        setScreanOn();
        mCm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        // onResume replaces this proximity sensor with the orientation sensor, and
        // mySensorListener is registered only from openGravitySensor and onResume.
        sensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        localPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // onDestroy is where this is undone, so events still arrive while the activity is stopped.
        EventBus.getDefault().register(this);
        dm = getResources().getDisplayMetrics();
        mDeviceInfo  = (DeviceInfo) getIntent().getSerializableExtra("deviceInfo");
        mDeviceUid = mDeviceInfo.getStrUUID();
        mDeviceType = mDeviceInfo.getDeviceType();
        deviceName = mDeviceInfo.getStrCameraName();
        CameraItem item = CameraManager.getCamera(mDeviceUid);
        if(item != null)
        {
            functions = ByteUtils.getFunctionBytes(item.getFunctions());
            checkDuplexModel(item);
        }
        spfs = SharedPrefHelper.getInstance(this);
        // Devices of type "1" get an extra startCamera call before the views are built; other
        // types skip it.
        if(mDeviceType.equals("1"))
        {
            CameraManager.startCamera(mDeviceUid, "1");
        }
    }

    private void checkDuplexModel(CameraItem item) {
       // 0 means full duplex and 1 half duplex; any other value leaves isHalfDuplex as it was,
       // false by default. In half duplex startRecord stops playback while the mic is open and
       // stopRecord resumes it.
       int duplexModel = item.getDuplexModel();
       if(duplexModel == 0)
        {
            isHalfDuplex = false;
        }else if(duplexModel==1)
        {
            isHalfDuplex = true;
        }
    }

    // Hides the loading overlay without setting isPlaying, unlike the MSG_HIDE_PROGRESS case.
    public void hideProgress(){
        buffering_progress.setVisibility(View.GONE);
    }

    private boolean isHalfDuplex = false;
    @Override
    public void initView() {
        // Runs first because it finds play_top, ll_vertical_bottom and live_control, which the tap
        // handlers and the layout switches use.
        setVideoControl();
        buffering_progress = (RelativeLayout) findViewById(R.id.buffering_progress);
        // The overlay stays up until the first "com.auvilink.playing" event sends
        // MSG_HIDE_PROGRESS.
        buffering_progress.setVisibility(View.VISIBLE);
        //全屏
        img_change_oriention = (ImageView)findViewById(R.id.img_change_oriention);
        img_change_oriention.setOnClickListener(this);
        //退出全屏
        img_change_oriention0 = (ImageView)findViewById(R.id.img_change_oriention0);
        img_change_oriention0.setOnClickListener(this);
        ImageView img_back = (ImageView)findViewById(R.id.img_back);
        img_back.setOnClickListener(this);
        initSmallScreenView();
        // Portrait and landscape controls are both wired here; the layout switches only change
        // which set is visible.
        initBigScreenView();
        //设备名称
        TextView device_name = (TextView)findViewById(R.id.device_name);
        //横屏流量控件
        mLl_flow_rate = (LinearLayout)findViewById(R.id.ll_flow_rate);
        tv_flow_rate = (TextView)findViewById(R.id.tv_flow_rate);
        tv_total_flow = (TextView)findViewById(R.id.tv_total_flow);
        online_nums = (TextView) findViewById(R.id.online_nums);
        tv_flow_rate0 = (TextView)findViewById(R.id.tv_flow_rate0);
        tv_total_flow0 = (TextView)findViewById(R.id.tv_total_flow0);
        online_nums0 = (TextView) findViewById(R.id.online_nums0);
        frame_video = (FrameLayout) findViewById(R.id.frame_video);
        if(!TextUtils.isEmpty(deviceName)){
            device_name.setText(deviceName);
        }
        initSeekbar();
        initRecordImg();
        mRl_play = (RelativeLayout) findViewById(R.id.rl_play);
    }

    private RelativeLayout.LayoutParams mLayoutParams;
    // Portrait controls: voice toggle, push-to-talk mic on a touch listener rather than a click,
    // device snapshot, recording, album and resolution label. It also keeps the record-time row's
    // layout params so the layout switches can move the row between top and bottom.
    private void initSmallScreenView() {
        imgVoice = (ImageView)findViewById(R.id.img_voice);
        imgVoice.setOnClickListener(this);
        imgVoice.setBackgroundResource(R.drawable.bell_play_open_voice);

        imgMac = (ImageView)findViewById(R.id.img_mac);
        imgMac.setOnTouchListener(new PressToSpeakListen());
        imgMac.setBackgroundResource(R.drawable.bell_play_close_mac);

        ImageView  screenShot = (ImageView)findViewById(R.id.img_screen_shot);
        screenShot.setOnClickListener(this);

        img_recording = (ImageView)findViewById(R.id.img_recording);
        img_recording.setOnClickListener(this);
        img_recording.setBackgroundResource(R.drawable.selector_fe_video_recording_close);

        mImg_snapshot = (ImageView) findViewById(R.id.img_snapshot);
        mImg_snapshot.setOnClickListener(this);
        mImg_play_logo = (ImageView)findViewById(R.id.img_play_logo);

        //录像时间
        mLl_record_time = (LinearLayout) findViewById(R.id.ll_record_time);
        mTtv_recode_time = (Chronometer) findViewById(R.id.tv_recode_time);
        mLayoutParams = (RelativeLayout.LayoutParams) mLl_record_time.getLayoutParams();
        mTtv_recode_time.setOnChronometerTickListener(this);
        // Elapsed time is formatted in GMT+0 so no zone offset is added, e.g. 3725000 ms shows
        // 01:01:05; the hour field wraps after 24 hours.
        mFormat = new SimpleDateFormat("HH:mm:ss");
        mFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        mCurrentTime = System.currentTimeMillis();

        mTv_device_dip = (TextView) findViewById(R.id.tv_device_dip);
        mTv_device_dip.setOnClickListener(this);
    }

    private void initBigScreenView() {
        // Landscape controls: here the mic is a click toggle through clickMac instead of
        // push-to-talk. The gravity toggle's visibility is set later by enterBySoftwareDecode and
        // the flip button's by checkPictureMirror.
        imgVoice0 = (ImageView)findViewById(R.id.img_voice0);
        imgVoice0.setOnClickListener(this);
        imgVoice0.setBackgroundResource(R.drawable.voice_open);

        imgMac0 = (ImageView)findViewById(R.id.img_mac0);
        imgMac0.setOnClickListener(this);
        imgMac0.setBackgroundResource(R.drawable.mac_close);

        ImageView  screenShot0 = (ImageView)findViewById(R.id.img_screen_shot0);
        screenShot0.setOnClickListener(this);
        screenShot0.setBackgroundResource(R.drawable.img_camera);

        set_gravity_sensor = (ToggleButton) findViewById(R.id.set_gravity_sensor);
        set_gravity_sensor.setOnCheckedChangeListener(checkChangeListener);

        mImg_recoding0 = (ImageView) findViewById(R.id.img_recording0);
        mImg_recoding0.setOnClickListener(this);
        mImg_recoding0.setBackgroundResource(R.drawable.selector_new_recoding_close0);

        mTv_device_dip0 = (TextView) findViewById(R.id.tv_device_dip0);
        mTv_device_dip0.setOnClickListener(this);

        mImg_picture_flip = (ImageView) findViewById(R.id.img_picture_flip);
        mImg_picture_flip.setBackgroundResource(R.drawable.selector_picture_flip);
        mImg_picture_flip.setOnClickListener(this);

        TextView tv_top_bar_name = (TextView) findViewById(R.id.tv_top_bar_name);
        tv_top_bar_name.setText(deviceName);
    }

    // Push-to-talk: a press starts sending mic audio, and a release or cancel stops it. Returning
    // true for DOWN and MOVE keeps the rest of the gesture coming to this listener, so the UP or
    // CANCEL that ends the press reaches looseMic.
    public class PressToSpeakListen implements
            android.view.View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pressMic();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    looseMic();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    return true;
                default:
                    return false;
            }
        }
    }

    @Override
    public void dealLogicAfterInitView() {
        // Relies on initView having run, since changeFullScreen uses mLayoutParams and the bars
        // found there. It ends by switching to landscape, so the screen opens in the full-screen
        // layout.
        initVolume();//初始化音量
        initTextureSize(); //初始化大小
        checkStoragePermission();
        // The network type is sampled once; a later move between Wi-Fi and cellular does not
        // change mIsCellularData.
        mIsCellularData = judgeNetworkType(mCm);
        changeFullScreen(false);
    }

    private void enterByHardwaerDecode() {
        // Hardware path: a MyTextureView sized to the screen width at 4:3 replaces the content of
        // layOutVideo, e.g. a 1080-pixel-wide screen gives 1080 by 810 by integer math. Unlike the
        // software path it neither registers the camera id with the drawer manager nor starts the
        // stream.
        ImageDrawerManager.Instant().CreateAllDrawer(getApplicationContext(),0);
        audioPlayer = ImageDrawerManager.Instant().m_audioPlayer[0];
        LinearLayout videoLayOut = (LinearLayout) findViewById(R.id.layOutVideo);
        mVideoHandler = MyVideoHandler.getInstance();
        textureView = new MyTextureView(this);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                dm.widthPixels, dm.widthPixels * 480 / 640);

        textureView.setmWidth(lp.width);
        textureView.setmHeight(lp.height);
        textureView.setmScreenWidth(dm.widthPixels);
        textureView.setmScreenHeight(dm.heightPixels);
        textureView.setLayoutParams(lp);
        frame_video.setLayoutParams(lp);
        textureView.setOnSingleTouchListener(new MyTextureView.OnSingleTouchListener() {
            @Override
            public void onSingleTouch() {
                if(isFullScreen){
                    if(live_control.getVisibility() == View.VISIBLE)
                        sendUpdateMessage(MSG_HIDE_CONTROLLER);
                    else
                        sendUpdateMessage(MSG_SHOW_CONTROLLER);
                }
            }
        });

        videoLayOut.setVisibility(View.VISIBLE);
        videoLayOut.removeAllViews();
        videoLayOut.addView(textureView);
    }

    private void initRecordImg() {
        img_record_am = (ImageView)findViewById(R.id.img_record_am);
        // Seven mic-level frames; MSG_UPDATE_MIC_STATUS uses its value directly as the index, so
        // that value must stay within 0 to 6.
        micImages = new Drawable[]{
                this.getResources().getDrawable(R.drawable.record_animate_01),
                this.getResources().getDrawable(R.drawable.record_animate_02),
                this.getResources().getDrawable(R.drawable.record_animate_03),
                this.getResources().getDrawable(R.drawable.record_animate_04),
                this.getResources().getDrawable(R.drawable.record_animate_05),
                this.getResources().getDrawable(R.drawable.record_animate_06),
                this.getResources().getDrawable(R.drawable.record_animate_07)
        };
    }

    @Override
    public void onChronometerTick(Chronometer chronometer) {
        // Replaces the chronometer's own text with the wall-clock difference from mCurrentTime,
        // which Recording resets at each start.
        long tp = System.currentTimeMillis();
        chronometer.setText(mFormat.format(new Date(tp - mCurrentTime)));
    }


    private void setSurfaceViewSize() {
        // Only refreshes the voice and mic icons for the current layout; changeWindow calls it so
        // the portrait icons match the flags after leaving landscape.
        checkVoice();
        checkMac();
    }

    private void initTextureSize(){
        // Both sizes keep 4:3 by integer math: on a 1080x1920 portrait screen the small size is
        // 1080x810 and the full size 1920x1440. dm must already be set, which
        // dealLogicBeforeInitView does.
        mSmallScreenWidth = dm.widthPixels ;
        mSmallScreenHeight = dm.widthPixels * 480 / 640;
        mFullScreenWidth = dm.heightPixels ;
        mFullScreenHeight = dm.heightPixels * 480 / 640;
    }

    public void enterBySoftwareDecode() {
        // Registers the uid with drawer slot 0, creates the drawers, and takes slot 0's audio
        // player and drawer. It then picks the drawer mode from functions[12], swaps the drawer's
        // view into layOutVideo and starts the stream. enter() runs this on every resume and
        // Leave() deletes the drawers on stop, so each visible period gets new ones.
        LinearLayout videoLayOut = (LinearLayout) findViewById(R.id.layOutVideo); //视频
        ImageDrawerManager.Instant().AddCameraID(0, mDeviceUid);
        ImageDrawerManager.Instant().CreateAllDrawer(getApplicationContext(), 0);
        audioPlayer = ImageDrawerManager.Instant().m_audioPlayer[0];
        imageDrawer = ImageDrawerManager.Instant().m_imageDrawer[0];
        imageDrawer.setUuid(mDeviceUid);
        // Flag 1 starts the gesture drawer: horizontal drags (1, 2) go out through
        // sendScreenOrientation and vertical ones (3, 4) through sendUpDownOrientation, and the
        // gravity toggle is shown. Null functions or any other flag value starts the plain drawer,
        // which has tap handling only.
        if (functions!= null && functions[12] == 1) {
            imageDrawer.Start(false, mDeviceType, true);
            set_gravity_sensor.setVisibility(View.VISIBLE);
            imageDrawer.setIGestureInterface(new IGestureInterface() {
                @Override
                public void onScroll(int orientation) {
                    if(orientation == 1 || orientation == 2){
                        sendScreenOrientation(orientation);
                    }else if(orientation == 3 || orientation == 4){
                        sendUpDownOrientation(orientation);
                    }
                    LogUtils.d("VideoPlayActivity", "orientation:" + orientation);
                }

                @Override
                public void onSingleDown() {
                    LogUtils.d("VideoPlayActivity", "onSingleDown");
                    // Taps toggle the landscape control bar only in full screen; in portrait they
                    // do nothing.
                    if(isFullScreen){
                        if(live_control.getVisibility() == View.VISIBLE)
                            sendUpdateMessage(MSG_HIDE_CONTROLLER);
                        else
                            sendUpdateMessage(MSG_SHOW_CONTROLLER);
                    }
                }
            });
        } else {
            imageDrawer.Start(false, mDeviceType, false);
            set_gravity_sensor.setVisibility(View.GONE);
            imageDrawer.setOnSingleTouchListener(new OpenGLDrawer.OnSingleTouchListener() {
                @Override
                public void onSingleTouch() {
                    if(isFullScreen){
                        if(live_control.getVisibility() == View.VISIBLE)
                            sendUpdateMessage(MSG_HIDE_CONTROLLER);
                        else
                            sendUpdateMessage(MSG_SHOW_CONTROLLER);
                    }
                }
            });
        }

        videoLayOut.setVisibility(View.VISIBLE);
        // Clearing first keeps the views of earlier drawers from stacking up across resumes.
        videoLayOut.removeAllViews();
        videoLayOut.addView(imageDrawer.GetView());
        // When the network is cellular this only shows the warning dialog, and the stream starts
        // once the user confirms.
        StartAllLive();
        setScreanOn();
        // The new drawer comes up with audio on the speaker path, so earpiece routing is applied
        // again when voice was turned off.
        if (!isOpenVoice) {
            setSpeakerphoneOn(false);
        }
    }

    private int mMaxVolume = 0;
    private int mMaxVolumeHeight = 0;
    private int mCurrentVolume = 0;
    // Sets the music stream to 12, clamped to the device maximum; e.g. a maximum of 15 gives 12
    // and a maximum of 10 gives 10. The current volume read just before is overwritten by that
    // call.
    private void initVolume() {
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mCurrentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        updateVolume(12);
    }

    // Clamps step into 0..mMaxVolume, so seek bar values past either end are safe to pass; e.g. 20
    // with a maximum of 15 sets 15, and -3 sets 0. Flag 0 means the system volume panel is not
    // shown.
    private void updateVolume(int step){
        mCurrentVolume = step;
        if(mCurrentVolume > mMaxVolume){
            mCurrentVolume = mMaxVolume;
        }else if(mCurrentVolume < 0){
            mCurrentVolume = 0;
        }

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume,0);
        // The speaker is turned back on only while voice is open.
        if (isOpenVoice) {
            setSpeakerphoneOn(true);
        }
    }

    @Override
    public void onClickEvent(View view) {
        // Single dispatch point for the click listeners set in initView; the push-to-talk mic is
        // absent because it uses a touch listener.
        switch (view.getId()) {
            case R.id.img_back:
                // Leaving while recording is refused with a warning, so recording must be stopped
                // first.
                if(mIsRecording){
                    ToastUtils.show(getApplicationContext(), getResources().getString(R.string.warm_stop_recording));
                }else {
                    finish();
                }
                break;
            // img_change_oriention enters landscape and img_change_oriention0 returns to portrait;
            // passing false makes the switch also request the screen orientation.
            case R.id.img_change_oriention:
                changeFullScreen(false);
                break;
            case R.id.img_mac0:
                clickMac(true);
                break;
            case R.id.img_voice0:
                clickVoice();
                break;
            case R.id.img_recording0:
                // Recording toggles only after the first playing event has set isPlaying.
                if(isPlaying){
                	Recording();
                }
                break;
            case R.id.img_lock0:
                clickLock();
                break;
            case R.id.img_change_oriention0:
                changeWindow(false);
                break;
            case R.id.img_voice:
                clickVoice();
                break;
            case R.id.img_lock:
                clickLock();
                break;
            case R.id.img_screen_shot:
                // Asks the device to take the picture itself; nothing is written locally here.
                sendSaveImgCMD(mDeviceUid);
                break;
            case R.id.img_recording:
                if (isPlaying) {
                    Recording();
                }
                break;
            case R.id.img_snapshot:
                if(mIsRecording){
                    ToastUtils.show(getApplicationContext(), getResources().getString(R.string.warm_stop_recording2album));
                }else {
                    // Clearing isPlaying lets the next "com.auvilink.playing" event, after
                    // onResume restarts the stream, run its first-play steps again.
                    isPlaying = false;
                    Intent intent = new Intent(this, PhotoActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.tv_device_dip:
                initPopupWindow();
                break;
            case R.id.tv_device_dip0:
                // The control bar is hidden while the landscape popup is open, and the popup's
                // dismiss listener shows it again.
                initLandscapePopup();
                sendUpdateMessage(MSG_HIDE_CONTROLLER);
                break;
            case R.id.img_picture_flip:
                // Toggles between 1 and 0, sending the same value for mirror and flip; e.g. from 1
                // it sends (0, 0) and stores 0. Any other stored value sends nothing.
                if(mFlip == 1){
                    sendSetPictureFlip((byte)0,(byte)0);
                    mFlip = 0;
                }else if(mFlip == 0){
                    sendSetPictureFlip((byte)1,(byte)1);
                    mFlip = 1;
                }
                break;
            default:
                break;
        }
    }

    private void sendSaveImgCMD(String uuid){
        // Payload is two zero shorts, sent as command 2094.
        BufferOut bufferOut = new BufferOut(4);
        bufferOut.SetShortToByteBuffer((short) 0);
        bufferOut.SetShortToByteBuffer((short) 0);
        CameraManager.SendCameraCMD(uuid, 2094, 100, bufferOut.m_pBuffer, bufferOut.m_nPos);
    }

    private void sendSetPictureFlip(byte mirror,byte flip){
        // Payload is a zero short followed by one mirror byte and one flip byte, sent as command
        // 2076.
        BufferOut bufferOut = new BufferOut(8);
        bufferOut.SetShortToByteBuffer((short) 0);
        bufferOut.SetbyteToByteBuffer(mirror);
        bufferOut.SetbyteToByteBuffer(flip);
        CameraManager.SendCameraCMD(mDeviceUid, 2076, 100, bufferOut.m_pBuffer, bufferOut.m_nPos);
    }

    private void queryPictureFlip(){
        // Sends command 2074 with nothing written to the buffer; the "picture.query.result" branch
        // of onEventMainThread stores the flip value it reads into mFlip.
        BufferOut bufferOut = new BufferOut(4);
        CameraManager.SendCameraCMD(mDeviceUid, 2074, 100, bufferOut.m_pBuffer, bufferOut.m_nPos);
    }

    private void initLandscapePopup(){
        // Full-height popup at the window origin; its choices send resolution code 2 for smooth, 0
        // for SD and 1 for HD.
        CustomPopupWindow window = new CustomPopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setOnItemClickListener(new CustomPopupWindow.OnItemClickListener() {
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
        window.showAtLocation(mTv_device_dip0, Gravity.NO_GRAVITY,0,0);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                sendUpdateMessage(MSG_SHOW_CONTROLLER);
            }
        });
    }
    private void initPopupWindow(){
        // Portrait variant: the same three codes, wrapped to content and dropped below the
        // resolution label, without touching the control bar.
        CustomPopupWindow window = new CustomPopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setOnItemClickListener(new CustomPopupWindow.OnItemClickListener() {
            @Override
            public void onSmoothClick() {
                sendVideoDpi((short) 2,mDeviceUid);
            }

            @Override
            public void onSDClick() {
                sendVideoDpi((short) 0,mDeviceUid);
            }

            @Override
            public void onHDClick() {
                sendVideoDpi((short) 1,mDeviceUid);
            }
        });
        window.showAsDropDown(mTv_device_dip);
    }
    //录像
    private void Recording(){

		// Needs both storage permissions in perms; without them it only requests them under code
		// 1, and a permanent refusal later leads to the settings dialog. With them, each call
		// flips mIsRecording and starts or stops the device's video saving, the timer row and both
		// record icons.
		if (EasyPermissions.hasPermissions(this, perms)) {
            mIsRecording = !mIsRecording;
            if (mIsRecording) {
                CameraManager.startSaveVideo(mDeviceUid);
                if(mLl_record_time.getVisibility() == View.GONE){
                    mLl_record_time.setVisibility(View.VISIBLE);
                }
                // mCurrentTime and the chronometer base are reset together so the display starts
                // at 00:00:00.
                mCurrentTime = System.currentTimeMillis();
                mTtv_recode_time.setBase(SystemClock.elapsedRealtime());
                mTtv_recode_time.start();
                img_recording.setBackgroundResource(R.drawable.selector_fe_video_recording_open);
                mImg_recoding0.setBackgroundResource(R.drawable.selector_new_recoding_open0);
                ToastUtils.show(getApplicationContext(), getResources().getString(R.string.start_recording));
            } else {
                CameraManager.stopSaveVideo(mDeviceUid);
                mTtv_recode_time.stop();
                mTtv_recode_time.setText("00:00:00");
                if(mLl_record_time.getVisibility() == View.VISIBLE){
                    mLl_record_time.setVisibility(View.GONE);
                }
                img_recording.setBackgroundResource(R.drawable.selector_fe_video_recording_close);
                mImg_recoding0.setBackgroundResource(R.drawable.selector_new_recoding_close0);
                ToastUtils.show(getApplicationContext(), getResources().getString(R.string.stop_recording));
            }
        } else {
            EasyPermissions.requestPermissions(this, (String) getText(R.string.setting_content_recorde), PERMISSION_REQUEST_CODE_RECODE, perms);
        }
    }

    // Devices shared to this user and logged-out users get a toast; only a logged-in owner reaches
    // ShareActivity with the uid.
    public void share() {
        if (mDeviceInfo.isShare) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.no_permission_share));
        } else if (!spfs.getIsLogin()) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.visitor_cannot_share));
        } else {
            Intent intent = new Intent(this, ShareActivity.class);
            intent.putExtra("deviceUid",mDeviceInfo.strUUID);
            startActivity(intent);
        }
    }

    // Needs imageDrawer from enterBySoftwareDecode. The capture is named by the current
    // millisecond and flagged on the drawer; without storage permission it requests it under code
    // 0 instead.
    private void saveImage() {
        if (EasyPermissions.hasPermissions(this, perms)) {
            long name = System.currentTimeMillis();
            imageDrawer.setBitName(name + "");
            imageDrawer.setM_bCapture(true,mDeviceUid,false);
        } else {
            EasyPermissions.requestPermissions(this, (String) getText(R.string.setting_content_shot), PERMISSION_REQUEST_CODE_SHOT, perms);
        }
    }

    // Stores the last frame of a device known to CameraManager: the JPEG goes to
    // JJhome/LastBmp/<deviceId> on external storage, and the path is recorded in the "lastimg"
    // database. Passing isLastBmp true keeps imageShort from posting its snapshot event.
    public void saveLastImg(String deviceId, Bitmap bitmap){
        if(!TextUtils.isEmpty(deviceId)){
            CameraItem item = CameraManager.getCameraItem(deviceId);
            if(item != null){
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                if(bitmap!=null) {
                    imageShort("/JJhome/LastBmp/", deviceId,"",bitmap,true);
                    String SavePath = Environment.getExternalStorageDirectory()
                            .getAbsolutePath()+"/JJhome/LastBmp/"+deviceId;
                    deviceImageBean= new HttpDeviceImageBean();
                    deviceImageBean.setDeviceId(deviceId);
                    deviceImageBean.setImageUrl(SavePath);
                    LogUtils.d("savebmp", "String" + ByteUtils.bytesToHexString(os.toByteArray()).length());
                    // The database write runs on a new thread so it stays off the main thread.
                    new Thread(){
                        @Override
                        public void run() {
                            updateLastImgDB(deviceImageBean);
                        }
                    }.start();
                }
            }
        }
    }

    @Override
    public void onLocalVoiceInteractionStopped() {
        super.onLocalVoiceInteractionStopped();
    }

    // Keeps one row per deviceId by deleting any existing row before saving. Only the replace path
    // posts "com.auvilink.save.success" with the deviceId, and a first save posts nothing.
    // Database errors are printed and dropped.
    private void updateLastImgDB(HttpDeviceImageBean bean){
        try {
            DbUtils db = DbUtils.create(this,"lastimg");
            db.configAllowTransaction(true);
            db.configDebug(false);
            HttpDeviceImageBean tmp = db.findFirst(Selector.from(HttpDeviceImageBean.class).where("deviceId","=",bean.getDeviceId()));
            if(tmp == null){
                db.save(bean);
            }else {
                db.delete(HttpDeviceImageBean.class, WhereBuilder.b("deviceId","==",bean.getDeviceId()));
                db.save(bean);
                TestEvent event = new TestEvent("com.auvilink.save.success");
                Bundle bundle = new Bundle();
                bundle.putString("deviceId", bean.getDeviceId());
                event.set_bundle(bundle);
                EventBus.getDefault().post(event);
            }
            LogUtils.d("savebmp", "保存成功");
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    // The path is external storage + filename + bitName + housecode joined without separators, so
    // filename must begin and end with '/'; e.g. ("/JJhome/LastBmp/", "abc", "") writes
    // .../JJhome/LastBmp/abc. Missing folders are created, a JPEG at quality 100 is written and,
    // unless isLastBmp, "com.auvilink.short.success" is posted. It does nothing without an SD card
    // or bitmap, and I/O errors are only printed.
    public void imageShort(String filename, String bitName, String housecode,Bitmap bitmap,boolean isLastBmp) {
        if (SDcardUtil.isHasSdcard()) {
            if (bitmap != null) {
                LogUtils.d("savebmp", "imageShort");
                String SavePath = Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + filename;
                File Path = new File(SavePath);
                String filepath = SavePath + bitName + housecode;
                File file = new File(filepath);
                LogUtils.d("savebmp", "filepath" + filepath);
                try {
                    if (!Path.exists()) {
                        Path.mkdirs();
                    }
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileOutputStream fOut = new FileOutputStream(file);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                        fOut.flush();
                    } finally {
                        // The finally block closes the stream even when compress or flush throws.
                        fOut.close();
                    }
                    if(!isLastBmp)
                    {
                        TestEvent event = new TestEvent("com.auvilink.short.success");
                        EventBus.getDefault().post(event);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Registering uses whatever sensor onResume last chose, at game rate; the flag check makes
    // repeated calls with the same value do nothing.
    private void openGravitySensor(boolean isOpen){
        if(isOpen){
            if(!isOpenGravitySensor) {
                sm.registerListener(mySensorListener, sensor,SensorManager.SENSOR_DELAY_GAME);
                isOpenGravitySensor = true;
            }
        }else{
            if(isOpenGravitySensor) {
                sm.unregisterListener(mySensorListener);
                isOpenGravitySensor = false;
            }
        }
    }

    // Payload: a channel short (1 for orientation 1 or 2, else 2), the orientation short, mode
    // byte 2, then seven zero bytes, sent as command 2048. Tilt sends 3 and 4 through here with
    // mode 2, while drags send 3 and 4 through sendUpDownOrientation with mode 1.
    private void sendScreenOrientation(int orientation){
        short channel = 2;
        if(orientation == 1 || orientation == 2){
            channel = 1;
        }
        BufferOut bufferOut = new BufferOut(100);
        bufferOut.SetShortToByteBuffer(channel);
        bufferOut.SetShortToByteBuffer((short) orientation);
        bufferOut.SetbyteToByteBuffer((byte)2);
        bufferOut.SetbyteToByteBuffer((byte)0);
        bufferOut.SetbyteToByteBuffer((byte)0);
        bufferOut.SetbyteToByteBuffer((byte)0);
        bufferOut.SetbyteToByteBuffer((byte)0);
        bufferOut.SetbyteToByteBuffer((byte)0);
        bufferOut.SetbyteToByteBuffer((byte)0);
        bufferOut.SetbyteToByteBuffer((byte)0);
        CameraManager.SendCameraCMD(mDeviceUid, 2048, 100, bufferOut.m_pBuffer, bufferOut.m_nPos);
    }
    // Same layout as sendScreenOrientation except the mode byte is 1; its callers pass 3 or 4,
    // which gives channel 2.
    private void sendUpDownOrientation(int orientation){
        short channel = 2;
        if(orientation == 1 || orientation == 2){
            channel = 1;
        }
        BufferOut bufferOut = new BufferOut(100);
        bufferOut.SetShortToByteBuffer(channel);
        bufferOut.SetShortToByteBuffer((short) orientation);
        bufferOut.SetbyteToByteBuffer((byte)1);
        bufferOut.SetbyteToByteBuffer((byte)0);
        bufferOut.SetbyteToByteBuffer((byte)0);
        bufferOut.SetbyteToByteBuffer((byte)0);
        bufferOut.SetbyteToByteBuffer((byte)0);
        bufferOut.SetbyteToByteBuffer((byte)0);
        bufferOut.SetbyteToByteBuffer((byte)0);
        bufferOut.SetbyteToByteBuffer((byte)0);
        CameraManager.SendCameraCMD(mDeviceUid, 2048, 100, bufferOut.m_pBuffer, bufferOut.m_nPos);
    }

    // Routing changes first, then isOpenVoice flips and the icon of the current layout is redrawn;
    // isReceiver is true while audio is on the earpiece.
    private void clickVoice() {
        if (isOpenVoice) {
            setSpeakerphoneOn(false);
            isReceiver = true;
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.close_voice));
        } else {
            setSpeakerphoneOn(true);
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.open_voice));
            isReceiver = false;
        }
        isOpenVoice = !isOpenVoice;
        checkVoice();
    }

    // getMethod runs only in the off branch. If AudioSystem.setForceUse cannot be found, the
    // exception skips the forced routing and the switch to IN_COMMUNICATION.
    private void setSpeakerphoneOn(boolean on) {
        // Both branches make the voice-call stream the one the volume keys adjust. Turning on also
        // unmutes the mic and ends in MODE_NORMAL; turning off ends in MODE_IN_COMMUNICATION after
        // the forced routing.
        try {
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            if (on) {
                audioManager.setMicrophoneMute(false);
                audioManager.setSpeakerphoneOn(true);//使用扬声器播放
                audioManager.setMode(AudioManager.MODE_NORMAL);

            } else {
                audioManager.setSpeakerphoneOn(false);//关闭扬声器
                audioManager.setMode(AudioManager.MODE_NORMAL);
                Class<?> audioSystemClass = Class.forName("android.media.AudioSystem");
                Method setForceUse = audioSystemClass.getMethod("setForceUse",Integer.TYPE, Integer.TYPE);
                setForceUse.invoke(null, 0,0);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //长按麦克风
    private void pressMic() {
        // Acts only while the mic is off. With record permission it shows the level animation and
        // starts sending; without it, it requests RECORD_AUDIO under code 2 and resets the icon
        // and animation, so the press leaves nothing open.
        if (!isOpenMac) {
            if(CheckPermissionUtils.isHasAudioRecordPermission(this)){
                imgMac.setBackgroundResource(R.drawable.bell_play_open_mac);
                if(img_record_am.getVisibility() == View.GONE){
                    img_record_am.setVisibility(View.VISIBLE);
                }
                startRecord();
            }else {
                String[] perms = new String[]{Manifest.permission.RECORD_AUDIO};
                EasyPermissions.requestPermissions(this,getResources().getString(R.string.setting_content_mic),
                        PERMISSION_REQUEST_CODE_MIC,perms);
                if(img_record_am.getVisibility() == View.VISIBLE){
                    img_record_am.setVisibility(View.GONE);
                }
                imgMac.setBackgroundResource(R.drawable.bell_play_close_mac);
            }
        }
    }
    //抬起麦克风
    private void looseMic() {
        // Ends push-to-talk only if startRecord ran, so a release after a refused permission does
        // nothing. changeWindow also calls it to close any open mic when leaving landscape.
        if (isOpenMac) {
            stopRecord();
            if(img_record_am.getVisibility() == View.VISIBLE){
                img_record_am.setVisibility(View.GONE);
            }
            imgMac.setBackgroundResource(R.drawable.bell_play_close_mac);
        }
    }

    // Landscape toggle: without record permission it only shows a toast when isShowToast is set,
    // then returns with the icon unchanged; otherwise it stops or starts sending and refreshes the
    // icon.
    private void clickMac(boolean isShowToast) {
        if (isOpenMac) {
            stopRecord();
            if(isShowToast){
                ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.close_mac));
            }
        } else {
            LogUtils.d("myerror","clickMac()");
            if(!CheckPermissionUtils.isHasAudioRecordPermission(this)){
                if (isShowToast) {
                    ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.open_mac_permissiom));
                }
                return;
            }
            startRecord();
            LogUtils.d("myerror", "startRecord()");
            if(isShowToast){
                ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.open_mac));
            }
        }
        checkMac();
    }

    // Only the icon of the visible layout changes; changeWindow resyncs the portrait icons through
    // setSurfaceViewSize.
    private void checkMac(){
        if (isOpenMac) {
            if(isFullScreen){
                imgMac0.setBackgroundResource(R.drawable.mac_open);
            }else {
                imgMac.setBackgroundResource(R.drawable.bell_play_open_mac);
            }
        } else {
            if(isFullScreen){
                imgMac0.setBackgroundResource(R.drawable.mac_close);
            }else {
                imgMac.setBackgroundResource(R.drawable.bell_play_close_mac);
            }
        }
    }

    private void clickLock() {
        if (isOpenLock) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.lock_close));
        } else {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.lock_open));
        }
        isOpenLock = !isOpenLock;
    }

    // Same rule as checkMac: only the visible layout's voice icon is updated.
    private void checkVoice(){
        if (isOpenVoice) {
            if(isFullScreen){
                imgVoice0.setBackgroundResource(R.drawable.voice_open);
            }else {
                imgVoice.setBackgroundResource(R.drawable.bell_play_open_voice);
            }
        } else {
            if(isFullScreen){
                imgVoice0.setBackgroundResource(R.drawable.voice_close);
            }else {
                imgVoice.setBackgroundResource(R.drawable.bell_play_close_voice);
            }
        }
    }

    // Both bars share one listener, which tells them apart by view id.
    private void initSeekbar() {
        VerticalSeekBar seekbar_left = (VerticalSeekBar)findViewById(R.id.seekbar_left);
        VerticalSeekBar seekbar_right = (VerticalSeekBar)findViewById(R.id.seekbar_right);
        seekbar_left.setOnSeekBarChangeListener(onSeekBarChangeListener);
        seekbar_right.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            switch (seekBar.getId()) {
                case R.id.seekbar_left:
                    // The left bar maps progress linearly to an offset, progress*14-84, which is
                    // zero at 6: 0 gives -84, 6 gives 0 and 12 gives 84. CameraStartLve resets the
                    // offset to 0 without moving the bar.
                    CameraManager.setnOffset(mDeviceUid,progress*14-84);
                    LogUtils.d(TAG,"progress1:" + progress);
                    break;
                case R.id.seekbar_right:
                    // The right bar sets the music volume directly, clamped by updateVolume.
                    updateVolume(progress);
                    LogUtils.d(TAG,"progress2:" + progress);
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

    // Called before the layout exists and again after each stream start; no shown code clears the
    // keep-screen-on flag afterwards.
    private void setScreanOn() {
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener(){

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.set_gravity_sensor://陀螺仪
                    openGravitySensor(isChecked);
                    break;
                default:
                    break;
            }
        }
    };

    private ToggleButton set_gravity_sensor;


    @Override
    protected void onResume() {
        // Switches sm's sensor to TYPE_ORIENTATION before registering again, so mySensorListener
        // reads orientation angles. It then queries the device's resolution and flip state, shows
        // the last capture and enters playback, so playback restarts on every resume.
        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensor = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if(isOpenGravitySensor)
            sm.registerListener(mySensorListener, sensor,SensorManager.SENSOR_DELAY_GAME);
        searchVideoDPI(mDeviceUid,mTv_device_dip);
        queryPictureFlip();
        super.onResume();
        showCaptureOccupied();
        enter();
    }

    // Rows with fileType 1 are images and are shown directly; fileType 0 rows are videos and go
    // through MSG_VIDEO_RECORDING_SUCCESS so a first frame is extracted. With no row the thumbnail
    // is left as is.
    private void showCaptureOccupied(){
        ScreenCaptureBean bean = getLastCaptureImg(mDeviceUid);
        if(bean != null){
            String captureImgPath = bean.getImgPath();
            int fileType = bean.getFileType();
            if(fileType == 1){
                ImageLoaderUtils.displayImg("file://"+captureImgPath,mImg_snapshot,270);
            }else if(fileType == 0){
                Message msg = mHandler.obtainMessage(MSG_VIDEO_RECORDING_SUCCESS, captureImgPath);
                mHandler.sendMessage(msg);
            }
        }
    }

    // Reached from onResume and from the device-list reply; each call creates a new drawer and
    // starts the stream again.
    private void enter(){
        checkPictureMirror();
        enterBySoftwareDecode();
    }

    // Null functions, or a value other than 0 or 1, leaves the flip button as the layout set it.
    private void checkPictureMirror() {
        if(functions != null && functions[13] == 1){
            mImg_picture_flip.setVisibility(View.VISIBLE);
        }else if(functions != null && functions[13] == 0){
            mImg_picture_flip.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onPause() {
        // Unregisters tilt without clearing isOpenGravitySensor, so onResume registers it again.
        if(isOpenGravitySensor)
            sm.unregisterListener(mySensorListener);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Clears the cached resolution result and drops every pending handler message so none
        // touches stopped views. It then tears playback down with Leave() and puts audio back on
        // the speaker.
        super.onStop();
        LogUtils.d("myerror","onStop()");
        MyVideoDPI.Instant().setResult("",(short) 0);
        mHandler.removeCallbacksAndMessages(null);
        Leave();
        setSpeakerphoneOn(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cellular warning dialog is closed here if it is still showing.
        EventBus.getDefault().unregister(this);
        if(mDialog!= null && mDialog.isShowing()){
            mDialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean onKeyDown;
        // Volume keys fall through to the default handling. Back while recording shows the same
        // warning as the back button; any other key, and back while not recording, finishes the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) { // 按下音量键
            onKeyDown = super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK && mIsRecording) {
            ToastUtils.show(getApplicationContext(), getResources().getString(R.string.warm_stop_recording));
            onKeyDown = true;
        } else {
            finish(); // 按下其它键时终止此Activity
            onKeyDown = super.onKeyDown(keyCode, event);
        }
        return onKeyDown;
    }

    // Order: the drawer is stopped and all drawers are deleted, mic sending stops, the texture
    // renderer pauses, then the live stream and, when voice is on, the audio player stop. Works
    // without a drawer and returns 0 in every case.
    public int Leave() {
        LogUtils.d("myerror","Leave()");
        if(imageDrawer != null){
            imageDrawer.setUuid(mDeviceUid);
            imageDrawer.setSaveBmp(true);
            imageDrawer.Stop();
            ImageDrawerManager.Instant().DeleteAllDrawer();
        }
        stopRecord();
        stopRender();
        StopAllLive();
        return 0;
    }

    // Requested under code 3; when granted, onPermissionsGranted turns on saving of the last frame
    // in the drawer.
    private void checkStoragePermission() {
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, (String) getText(R.string.save_last_img_permission), PERMISSION_REQUEST_CODE_LASTIMAGE, perms);
        }
    }

    private TextView online_nums,online_nums0;
    // With isFullScreen still false at first call, the portrait bars are shown and the landscape
    // control bar is hidden.
    private void setVideoControl() {
        play_top = (RelativeLayout)findViewById(R.id.play_top);
        ll_vertical_bottom = (LinearLayout) findViewById(R.id.ll_vertical_bottom);
        live_control = (RelativeLayout) findViewById(R.id.live_control);
        if (isFullScreen) {
            play_top.setVisibility(View.GONE);
            ll_vertical_bottom.setVisibility(View.GONE);
            live_control.setVisibility(View.VISIBLE);
        } else {
            play_top.setVisibility(View.VISIBLE);
            ll_vertical_bottom.setVisibility(View.VISIBLE);
            live_control.setVisibility(View.GONE);
        }
    }

    // Hiding sets GONE unconditionally, while showing changes visibility only when it is not
    // already visible.
    private void showController(boolean isShow) {
        if (isShow) {
            if (live_control.getVisibility() != View.VISIBLE)
                live_control.setVisibility(View.VISIBLE);
        } else {
            live_control.setVisibility(View.GONE);
        }
    }

    private DisplayMetrics dm;

    private PowerManager localPowerManager = null;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_IMAGE_SHORT_SUCCESS:
                    // The snapshot bitmap becomes the album thumbnail and the video play badge is
                    // hidden, since the latest item is a picture.
                    mHandler.removeMessages(MSG_IMAGE_SHORT_SUCCESS);
                    Bitmap bitmap = (Bitmap) msg.obj;
                    mImg_snapshot.setImageBitmap(bitmap);
                    if(mImg_play_logo.getVisibility() == View.VISIBLE){
                        mImg_play_logo.setVisibility(View.GONE);
                    }
                    ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.screen_shot_saved));
                    break;
                case MSG_SHOW_CONTROLLER://显示控制栏
                    showController(true);
                    break;
                case MSG_HIDE_CONTROLLER://隐藏控制栏
                    showController(false);
                    break;
                case MSG_CLOSE_DRAW:
                    mHandler.removeMessages(MSG_CLOSE_DRAW);
                    StopAllLive();
                    ImageDrawerManager.Instant().DeleteAllDrawer();
                    break;
                case MSG_CHANGE_FLOW:
                    Bundle bundle = (Bundle) msg.obj;
                    int flowRate = bundle.getInt("flowRate",0);
                    // In full screen the views without the 0 suffix are written, otherwise those
                    // ending in 0. e.g. totalFlow 1536 shows "1.5MB": 1536/1024 is 1 and 512/102.4
                    // truncates to 5.
                    totalFlow = totalFlow + flowRate;

                    if(isFullScreen){
                        tv_flow_rate.setText(flowRate + "KB/S");
                        if(totalFlow < 1024){
                            tv_total_flow.setText(totalFlow + "KB");
                        }else {
                            tv_total_flow.setText(totalFlow / 1024 + "." + (int) (totalFlow % 1024 / 102.4) + "MB");
                        }
                    }else {
                        tv_flow_rate0.setText(flowRate + "KB/S");
                        if(totalFlow < 1024){
                            tv_total_flow0.setText(totalFlow + "KB");
                        }else {
                            tv_total_flow0.setText(totalFlow / 1024 + "." + (int) (totalFlow % 1024 / 102.4) + "MB");
                        }
                    }

                    break;
                case MSG_HIDE_PROGRESS://隐藏加载框
                    buffering_progress.setVisibility(View.GONE);
                    // Setting isPlaying enables the record buttons.
                    isPlaying = true;
                    break;
                case MSG_REFESH_ONLINE_NUMS:
                    mHandler.removeMessages(MSG_REFESH_ONLINE_NUMS);
                    Bundle bundle15 = (Bundle) msg.obj;
                    String deviceId = bundle15.getString("deviceId");
                    int onlineNums = bundle15.getInt("onlineNums");
                    int maxNums = bundle15.getInt("maxNums");
                    online_nums.setText(getResources().getString(R.string.viewer) + onlineNums + "/" + maxNums);
                    online_nums0.setText(getResources().getString(R.string.viewer) + onlineNums + "/" + maxNums);
                    break;
                case MSG_UNSHARE_FINISH:
                    mHandler.removeMessages(MSG_UNSHARE_FINISH);
                    Bundle bundle16 = (Bundle) msg.obj;
                    // Finishes only when the event names this device; events for other devices are
                    // ignored.
                    if (mDeviceUid.equals(bundle16.get("deviceId")))
                        finish();
                    break;
                case MSG_TCP_WAKEUP:
                    mHandler.removeMessages(MSG_TCP_WAKEUP);
                    CameraManager.weakUpBell(mDeviceUid);
                    break;
                case MSG_UPDATE_MIC_STATUS:
                    mHandler.removeMessages(MSG_UPDATE_MIC_STATUS);
                    // msg.obj is the level minus one from updateMicStatus, used directly as the
                    // frame index.
                    int db = (Integer) msg.obj;
                    img_record_am.setImageDrawable(micImages[db]);
                    break;
                case MSG_VIDEO_RECORDING_SUCCESS:
                    mHandler.removeMessages(MSG_VIDEO_RECORDING_SUCCESS);
                    final String mp4_path = (String) msg.obj;
                    mImg_play_logo.setVisibility(View.VISIBLE);
                    // Frame extraction runs on a new thread, and the bitmap is applied through
                    // runOnUiThread.
                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            final Bitmap imageBitmap = getFirstFrame(mp4_path);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mImg_snapshot.setImageBitmap(imageBitmap);
                                }
                            });
                        }
                    }.start();
                    break;
            }
        }
    };

    // Returns a frame picked by MediaMetadataRetriever's default. On any failure it hides the play
    // badge on the UI thread and returns a placeholder drawable. The retriever is released in
    // every case.
    public Bitmap getFirstFrame(String videoPath) {
        MediaMetadataRetriever mmr = null;
        Bitmap b;
        try {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(videoPath);
            b = mmr.getFrameAtTime();
        } catch (final Exception ex) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mImg_play_logo.setVisibility(View.GONE);
                }
            });
            b = BitmapFactory.decodeResource(getResources(),R.drawable.snap_occupied90);
        }finally{
            if(mmr != null) {
                try { mmr.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
            }
        }
        return b;
    }


    // Posts the level 100 ms later; db must be 1 to 7 so db-1 indexes micImages, e.g. 4 selects
    // the fourth frame.
    private void updateMicStatus(int db){
        Message updateMicmsg = new Message();
        updateMicmsg.what = MSG_UPDATE_MIC_STATUS;
        updateMicmsg.obj = db - 1;
        mHandler.sendMessageDelayed(updateMicmsg, 100);
    }
    //*************************视频相关********************************************
    private int StartAllLive() {
        // On cellular only the dialog is shown; its confirm button calls CameraStartLve. Returns 0
        // in every case.
        if(mIsCellularData){
            showWarmDialog();
        }else {
            CameraStartLve();
        }
        return 0;
    }

    // Starting the stream also resets the offset set by the left seek bar to 0.
    private void CameraStartLve(){
        if(mDeviceUid!=null){
            CameraManager.StartLive(mDeviceUid, 0, 0, 0);
            CameraManager.setnOffset(mDeviceUid, 0);
        }
    }

    // 关闭所有摄像头
    private int StopAllLive() {
            // The audio player is stopped only while voice is on.
            if(mDeviceUid!=null){
                CameraManager.StopLive(mDeviceUid, 0, 0);
        }
        if (audioPlayer != null&&isOpenVoice) {
            audioPlayer.Stop();
        }
        return 0;
    }

    // isOpenMac is set before sending so stopRecord and looseMic see the open state; in half
    // duplex playback is stopped first so only one direction runs.
    private void startRecord() {
        if(mDeviceUid!=null){
            isOpenMac = true;
            if(isHalfDuplex){
                audioPlayer.Stop();
            }
            CameraManager.startRecord(mDeviceUid, 0, 0, 0);
        }
    }

    // Does nothing unless the mic is open; in half duplex it restarts playback before clearing the
    // flag.
    private void stopRecord() {
        if(mDeviceUid!=null && isOpenMac){
            if(isHalfDuplex){
                audioPlayer.Start();
            }
            isOpenMac = false;
            CameraManager.stopRecord(mDeviceUid);
        }
    }

    // isSensior true means the rotation already happened, so no orientation is requested. It hides
    // the system bars with sticky immersive flags, moves the record-time row to the top, swaps to
    // the landscape controls and reloads the resolution into the landscape label.
    private void changeFullScreen(boolean isSensior) {
        isFullScreen = true;
        if(!isSensior)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide navigation bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN
        );
        mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ll_vertical_bottom.setVisibility(View.GONE);
        mLl_flow_rate.setVisibility(View.VISIBLE);
        live_control.setVisibility(View.VISIBLE);
        play_top.setVisibility(View.GONE);
        img_change_oriention.setVisibility(View.GONE);
        img_change_oriention0.setVisibility(View.VISIBLE);
        searchVideoDPI(mDeviceUid,mTv_device_dip0);
    }

    // Mirror of changeFullScreen: closes any open push-to-talk, moves the record-time row to the
    // bottom, restores the portrait bars and icons, and reloads the resolution into the portrait
    // label.
    private void changeWindow(boolean isSensior) {
        isFullScreen = false;
        looseMic();
        if(!isSensior)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // quitFullScreen clears the full-screen window flag, while the system UI flags set next
        // still request immersive mode.
        quitFullScreen();
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide navigation bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN
        );
        mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        mLl_flow_rate.setVisibility(View.GONE);
        ll_vertical_bottom.setVisibility(View.VISIBLE);
        live_control.setVisibility(View.GONE);
        play_top.setVisibility(View.VISIBLE);
        img_change_oriention.setVisibility(View.VISIBLE);
        img_change_oriention0.setVisibility(View.GONE);
        setSurfaceViewSize();
        searchVideoDPI(mDeviceUid,mTv_device_dip);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtils.d(TAG,"newConfig" + this.getResources().getConfiguration().orientation);
        if(this.getResources().getConfiguration().orientation==2){
            changeFullScreen(true);
        }else if(this.getResources().getConfiguration().orientation==1){
            changeWindow(true);
        }
    }

    // Clears FLAG_FULLSCREEN through the window attributes and FLAG_LAYOUT_NO_LIMITS directly.
    private void quitFullScreen() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    // Sends the phone's time zone once per device, as recorded in SharedPrefHelper: minutes from
    // UTC, the zone ID in a 256-wide field and 10 zero bytes, as command 2018. The raw offset
    // leaves out daylight saving; e.g. 28800000 ms gives 480 and -18000000 gives -300.
    private void sendSetTimeZone(){
        if(!TextUtils.isEmpty(mDeviceUid)){
            if(!spfs.getIsSyncTimezone(mDeviceUid)){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The command is sent three times, 500 ms apart, on a background thread.
                        for(int i = 0; i < 3;i++){
                            TimeZone tz = TimeZone.getDefault();
                            BufferOut bufferOut = new BufferOut(300);
                            int minute = tz.getRawOffset()/1000/60;
                            String name = tz.getID();
                            bufferOut.SetIntToByteBuffer(minute);
                            bufferOut.SetStringToByteBuffer(name, 256);
                            byte[] reserved = new byte[10];
                            bufferOut.SetByteArrayToByteBuffer(reserved);
                            CameraManager.SendCameraCMD(mDeviceUid,2018,100,bufferOut.m_pBuffer,bufferOut.m_nPos);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();



                // The synced flag is stored as soon as the thread starts, without waiting for the
                // sends.
                spfs.setIsSyncTimezone(mDeviceUid, true);
            }

        }
    }

    // Removing first keeps at most one copy of each action queued.
    private void sendUpdateMessage(final int action){
        mHandler.removeMessages(action);
        mHandler.sendEmptyMessage(action);
    }

    // EventBus calls this on the main thread for each TestEvent; the string picks the branch, and
    // most branches forward the bundle to mHandler instead of touching views.
    public void onEventMainThread(TestEvent event) {
        if(event.get_string().equals("com.auvilink.flow.rate")){
            Bundle bundle = event.get_bundle();
            Message message = new Message();
            message.obj = bundle;
            message.what = MSG_CHANGE_FLOW;
            mHandler.sendMessage(message);
        }
        if(event.get_string().equals("com.auvilink.playing")) {
            // Only the first playing event after isPlaying was cleared hides the overlay and tries
            // the time-zone sync.
            if(!isPlaying)
            {
                mHandler.sendEmptyMessage(MSG_HIDE_PROGRESS);
                isPlaying = true;
                sendSetTimeZone();
            }
        }
        if(event.get_string().equals("com.auvilink.short.success")){
            Bitmap photo_bitmap = event.get_bundle().getParcelable("photo_bitmap");
            Message msg = mHandler.obtainMessage(MSG_IMAGE_SHORT_SUCCESS, photo_bitmap);
            mHandler.sendMessage(msg);
        }
        if(event.get_string().equals("com.auvilink.recording.success")){
            String mp4_path = event.get_bundle().getString(RECORDING_MP4_PATH);
            Message msg = mHandler.obtainMessage(MSG_VIDEO_RECORDING_SUCCESS, mp4_path);
            mHandler.sendMessage(msg);
            // The recording path is also stored as this device's latest capture with fileType 0,
            // so showCaptureOccupied finds it on resume.
            updateScreenImgDB(mp4_path);
        }
        if(event.get_string().equals("com.auvilink.online.nums")){
            Message message = new Message();
            message.what = MSG_REFESH_ONLINE_NUMS;
            message.obj = event.get_bundle();
            mHandler.sendMessage(message);
        }
        if(event.get_string().equals("com.auvilink.play.unshare")
                || event.get_string().equals("com.auvilink.play.addyourdevice")){
            Bundle bundle = event.get_bundle();
            Message msg = new Message();
            msg.what = MSG_UNSHARE_FINISH;
            msg.obj = bundle;
            mHandler.sendMessage(msg);
        }
        if(event.get_string().equals("com.auvilink.picture.query.result")){
            Bundle bundle = event.get_bundle();
            byte mirror = bundle.getByte("mirror",(byte)0);
            // Only the flip byte is kept; it decides what the next flip click sends.
            mFlip = bundle.getByte("flip",(byte)0);
        }
        if(event.get_string().equals("com.auvilink.picture.set.result")){
            int mirrorResult = event.get_bundle().getInt("mirrorResult");
            // Only result 0 produces a toast; other results are silent.
            if(mirrorResult == 0){
                ToastUtils.showToast(getApplicationContext(), (String) getText(R.string.set_success));
            }
        }
        if(event.get_string().equals("com.auvilink.device.capture")){
            Bitmap bitmap = event.get_bundle().getParcelable("device_capture");
            mImg_snapshot.setImageBitmap(bitmap);
            // The device capture becomes the thumbnail, and a close_capture_session event is
            // posted straight after.
            EventBus.getDefault().post(new TestEvent("com.auvilink.action.close_capture_session"));
        }
    }

    // Keeps one capture row per device: any existing row is deleted before the video entry
    // (fileType 0) is saved. Runs on the caller's thread, here the main thread, and database
    // errors are printed and dropped.
    private void updateScreenImgDB(String filePath){
        try {
            ScreenCaptureBean screenCaptureBean = new ScreenCaptureBean();
            screenCaptureBean.setFileType(0);
            screenCaptureBean.setDeviceId(mDeviceUid);
            screenCaptureBean.setImgPath(filePath);
            DbUtils db = DbUtils.create(this,"captureimginfo");
            db.configAllowTransaction(true);
            db.configDebug(false);
            ScreenCaptureBean tmp = db.findFirst(Selector.from(ScreenCaptureBean.class).where("deviceId","=",screenCaptureBean.getDeviceId()));
            if(tmp == null){
                db.save(screenCaptureBean);
            }else {
                db.delete(ScreenCaptureBean.class, WhereBuilder.b("deviceId","==",screenCaptureBean.getDeviceId()));
                db.save(screenCaptureBean);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    // Turns tilt into camera moves. A change of more than 20 in values[2] since the last sent move
    // sends 3 (decrease) or 4 (increase); otherwise a change of more than 20 in values[0] sends 2
    // or 1. z is checked first and at most one command goes per event; e.g. cur_z 0 and z -25
    // sends 3 and makes -25 the new reference.
    SensorEventListener mySensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            x = event.values[0];
            y =(float) Math.toDegrees(event.values[1]);
            z = event.values[2];
            if((z - cur_z) < -20){
                sendScreenOrientation(3);
                cur_z = z;
            }
            else if((z - cur_z) > 20){
                sendScreenOrientation(4);
                cur_z = z;
            }else if((x - cur_x) < -20){
                sendScreenOrientation(2);
                cur_x = x;
            }else if((x - cur_x) > 20){
                sendScreenOrientation(1);
                cur_x = x;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };
    // Reference values of the last sent move; all start at 0, and only the axis that triggered a
    // move is updated.
    private float cur_x = 0,cur_y=0,cur_z=0;
    private float x = 0,y=0,z=0;
    private int count = 0;

    private boolean hasDevice = false;


    // Builds the texture renderer for the given surface and size, then waits for its video texture
    // before starting the decoder.
    private void playVideo(SurfaceTexture surface, int width, int height) {
        videoRenderer = new VideoTextureSurfaceRenderer(this, surface, width, height);
        initMediaPlayer();
        LogUtils.v(TAG, "VideoTextureSurfaceRenderer()" + "width:" + width + " height:" + height);
    }

    // Blocks the calling thread, polling every 100 ms, until the renderer has created its
    // SurfaceTexture, then wraps it in a Surface for MyVideoHandler.
    private void initMediaPlayer() {
        try {
            while (videoRenderer.getVideoTexture() == null) {
                try {
                    Thread.sleep(100);
                    LogUtils.v(TAG, "initMediaPlayer");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Surface s = new Surface(videoRenderer.getVideoTexture());
            mVideoHandler.init(s);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    // Pauses and drops the renderer; Leave() calls it whether or not a renderer was created.
    private void stopRender() {
        if (videoRenderer != null) {
            videoRenderer.onPause();
            videoRenderer = null;
        }
    }

    private MySurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private MyVideoHandler mMyVideoHandler;
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Every size or format change initialises the video handler on the holder's surface again
        // and restarts the stream.
        mMyVideoHandler = MyVideoHandler.getInstance();
        mMyVideoHandler.init(holder.getSurface());
        StartAllLive();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the handler taken in surfaceChanged and clears the field, so a second call does
        // nothing.
        if(mMyVideoHandler != null){
            mMyVideoHandler.release();
            mMyVideoHandler = null;
        }
    }

    // Returns null when no texture view was created.
    private Bitmap getBitmap() {
        return textureView != null ? textureView.getBitmap() : null;
    }

    // Empty; tilt data is handled by mySensorListener, which is registered on its own.
    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    //==============================权限添加=====================================================
    private String[] perms = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    // EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied calls
    // on this activity; perms, the storage pair, is what Recording, saveImage and
    // checkStoragePermission check.
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only the start-up storage request has a follow-up, and it needs imageDrawer, which
        // enterBySoftwareDecode creates on resume.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_LASTIMAGE:
                imageDrawer.setSaveBmp(true);
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent refusal shows the app-settings dialog, with the rationale for the
        // request code; an ordinary refusal does nothing.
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
            builder.setPositiveButton((String) getText(R.string.btn_setting)).build().show();
        }
    }

    /**
     * 判断网络类型
     */
    private boolean judgeNetworkType(ConnectivityManager cm) {
        // Types 2, 3 and 4 from NetworkUtil count as cellular; 0, 1, 5 and any other value do not.
        // With no connection it shows a toast and returns false, so playback is tried without the
        // warning.
        boolean isCellularData = false;
        if (NetworkUtil.isConnected(cm)) {
            switch (NetworkUtil.getNetWorkTypeName(cm)) {
                case 0:
                    break;
                case 1:
                    break;
                case 2:
                    isCellularData = true;
                    break;
                case 3:
                    isCellularData = true;
                    break;
                case 4:
                    isCellularData = true;
                    break;
                case 5:
                    break;
            }
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_connect_network), Toast.LENGTH_SHORT).show();
        }
        return isCellularData;
    }

    /**
     * 流量警告
     */
    private void showWarmDialog() {
        // The dialog cannot be dismissed by an outside tap: cancel closes the activity, and
        // confirm clears mIsCellularData and starts the stream. It is shown only if the activity
        // is not finishing, and onDestroy closes it if it is still up.
        View view = LayoutInflater.from(this).inflate(R.layout.item_network_type, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_Transparent));
        mDialog = builder.create();
        mDialog.setView(view,0, 0, 0, 0);
        mDialog.setCanceledOnTouchOutside(false);

        TextView tv_cancel= (TextView) view.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv_commit= (TextView) view.findViewById(R.id.tv_commit);
        tv_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsCellularData = false;
                CameraStartLve();
                if(mDialog != null){
                    mDialog.dismiss();
                }
            }
        });
        if(!isFinishing()){
            mDialog.show();
        }
    }
}
