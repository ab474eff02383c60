/*
 * Plays the live video, audio and two-way talk of one camera, named by the DeviceInfo extra, and
 * offers its snapshot, recording, resolution, picture flip and pan controls.
 * dealLogicBeforeInitView reads the device and its feature bytes, initView binds two control sets
 * (portrait ones without a suffix, landscape ones ending in 0), and dealLogicAfterInitView sets
 * volume, sizes, storage permission and network type. Each onResume queries device settings and
 * calls enter, which builds drawer slot 0 and starts the live stream; onStop undoes this through
 * Leave. Camera-layer results arrive as EventBus TestEvents in onEventMainThread and are passed as
 * messages to mHandler, which updates the views. The flags isFullScreen, isOpenVoice, isOpenMac,
 * mIsRecording and isPlaying are shared by nearly every handler and decide which views and audio
 * routes change.
 */
package com.galranix.auvilink.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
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
import android.view.TextureView;
import android.view.View;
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
import com.galranix.auvilink.network.SpeakItem;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.texture.MyTextureView;
import com.galranix.auvilink.texture.TextureSurfaceRenderer;
import com.galranix.auvilink.texture.VideoTextureSurfaceRenderer;
import com.galranix.auvilink.utils.ByteUtils;
import com.galranix.auvilink.utils.CheckPermissionUtils;
import com.galranix.auvilink.utils.ImageLoaderUtil;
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
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 视频播放界面 Activity
 */
@SuppressLint({"NewApi", "Wakelock"})
public class VideoPlayActivity extends VideoPlayBaseActivity implements
        TextureView.SurfaceTextureListener, SurfaceHolder.Callback, SensorEventListener, Chronometer.OnChronometerTickListener,
		EasyPermissions.PermissionCallbacks {
    //在TextureView上画视频
	private TextureSurfaceRenderer videoRenderer;
	// Assigned in initVolume; updateVolume and setSpeakerphoneOn both read it.
	private AudioManager audioManager;

	// Created only by enterByHardwaerDecode; while it is null getBitmap returns null.
	private MyTextureView textureView;
	private MySurfaceView mSurfaceView;
	// Taken in enterByHardwaerDecode, given a Surface in initMediaPlayer, and released and nulled
	// when the texture is destroyed.
	private MyVideoHandler mVideoHandler;
	// SurfaceHolder counterpart of mVideoHandler: set up in surfaceChanged and released and nulled
	// in surfaceDestroyed.
	private MyVideoHandler mMyVideoHandler;
	private SurfaceHolder mSurfaceHolder;

	// Message codes for mHandler. sendUpdateMessage drops any pending message with the same code
	// before it posts, so at most one of each stays queued.
	public static final int MSG_SHOW_CONTROLLER = 1; //显示控制栏
	public static final int MSG_HIDE_CONTROLLER = 2; // 隐藏控制栏
	private static final int MSG_HIDE_PROGRESS = 10; // 隐藏进度条
	private static final int MSG_CLOSE_DRAW = 8;
	private static final int MSG_CHANGE_FLOW = 9; // 实时时间流量
	public static final int MSG_SHOW_CENTER_CONTROLLER = 3;
	public static final int MSG_HIDE_CENTER_CONTROLLER = 4;
	public static final int MSG_SHOW_BITRATE_CONTROLLER = 5;
	public static final int MSG_HIDE_BITRATE_CONTROLLER = 6;
	private static final int MSG_IMAGE_SHORT_SUCCESS =11;  //截屏成功
	private static final int MSG_REFESH_ONLINE_NUMS = 12;  //刷新设备在线人数
	private static final int MSG_UNSHARE_FINISH = 13;  //取消分享的消息
	private static final int MSG_TCP_WAKEUP = 14;  //tcp唤醒
	private static final int MSG_UPDATE_MIC_STATUS = 15; //实时更新麦克风状态
	private static final int MSG_VIDEO_RECORDING_SUCCESS=16;
	// Request codes given to EasyPermissions. onPermissionsDenied maps each one back to its
	// rationale text, and checkStoragePermission uses the literal 3, which equals
	// PERMISSION_REQUEST_CODE_LASTIMAGE.
	private static final int PERMISSION_REQUEST_CODE_SHOT =0;   //截屏权限请求
	private static final int PERMISSION_REQUEST_CODE_RECODE =1; //录制视频权限请求

	private static final int PERMISSION_REQUEST_CODE_MIC=2;     //麦克风录音权限请求
	private static final int PERMISSION_REQUEST_CODE_LASTIMAGE=3;//保存最新一帧图片权限请求
	// Bundle key under which the recording-success event carries the path of the finished MP4.
	public static final String RECORDING_MP4_PATH = "recording_mp4_path";
	// Landscape control bar. Single touches on the video show or hide it only while isFullScreen
	// is true.
	private RelativeLayout live_control; // 全屏设备直播顶部控制栏
	private RelativeLayout play_top ,buffering_progress;
	private LinearLayout ll_vertical_bottom ,mLl_flow_rate ,mLl_record_time;
	// Views without a suffix belong to the portrait layout and views ending in 0 to the landscape
	// one. checkVoice and checkMac update only the set that matches isFullScreen.
	private ImageView imgVoice;
	private ImageView imgVoice0;
	private ImageView img_change_oriention;
	private ImageView img_change_oriention0;
	private ImageView imgMac;
	private ImageView imgMac0;
	private ImageView img_recording;
	private ImageView mImg_recoding0;
	private ImageView img_record_am;
	// Seven talk-level frames. MSG_UPDATE_MIC_STATUS indexes them with volume minus one, so a
	// reported volume of 1..7 selects frame 0..6.
	private Drawable[] micImages;

	private TextView mTv_device_dip;
	private TextView mTv_device_dip0;
	private TextView tv_flow_rate;
	private TextView tv_total_flow;
	private TextView tv_flow_rate0;
	private TextView tv_total_flow0;
	private TextView online_nums;
	private TextView online_nums0;
	private Chronometer mTtv_recode_time;
	private RadioGroup rg_check_bitrate;
	private boolean isFullScreen = false; // true是全屏
	// Starts true. clickVoice flips it; it decides speaker routing in updateVolume and whether
	// StopAllLive stops audioPlayer.
	private boolean isOpenVoice = true;
	// True only between startRecord and stopRecord, that is, while talk to the camera is running.
	private boolean isOpenMac = false;
	private boolean isOpenLock = false; // 屏幕锁定
	// Running sum in KB of every flowRate received through MSG_CHANGE_FLOW; it only grows for the
	// life of the activity.
	private int totalFlow = 0;

	private String lastBmp; //最后一帧图片名称
	private String TAG = "TestPlayActivity";
	private DisplayMetrics dm;
	// Filled by initTextureSize with a 4:3 height derived from each width.
	private int mSmallScreenWidth = 0;//小屏宽
	private int mSmallScreenHeight = 0;//小屏高
	private int mFullScreenWidth = 0;//大屏宽
	private int mFullScreenHeight = 0;//大屏高
	// Layout params of the record-time bar: changeFullScreen pins it to the parent's top and
	// changeWindow to its bottom.
	private RelativeLayout.LayoutParams mLayoutParams;

	private PowerManager localPowerManager = null;
	private DeviceInfo mDeviceInfo;
	private String deviceName;
	private String mDeviceUid;
	private String mDeviceType;
	// Feature bytes of the camera; index 12 picks the gesture drawer and shows the gravity toggle,
	// index 13 shows or hides the flip button. Stays null when CameraManager has no item for the
	// uid, and then neither feature is enabled.
	private byte[] functions; //设备的功能

	private boolean isReceiver = false;
	// Set by the first "playing" event and by MSG_HIDE_PROGRESS; both record buttons do nothing
	// until it is true. Opening the album clears it, so the next "playing" event hides the
	// progress and syncs the time zone again.
	private boolean isPlaying = false;
	private boolean mOpenMac= false;
	// Whether mySensorListener is registered. onPause unregisters without clearing it, so that
	// onResume registers again.
	private boolean isOpenGravitySensor = false;
	// While true, the back button, the back key and the album button show a warning instead of
	// leaving.
	private boolean mIsRecording;
	private AudioPlayer audioPlayer;
	private ImageDrawerManager.IImageDrawer imageDrawer;
	private FrameLayout frame_video;
	private EventBus eventBus;
	private ImageView mImg_snapshot, mImg_play_logo;
	// Read and write external storage; recording, screenshots and the last-frame save all need
	// both.
	private String [] perms = {
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE};

	// Current flip state, 0 or 1, as reported by the query result event. The flip button only
	// toggles between these two values; any other value makes it do nothing.
	private int mFlip;
	private ImageView mImg_picture_flip;
	// Taken from the camera's duplex model; when true, local playback is stopped for as long as
	// talk runs.
	private boolean isHalfDuplex = false;
	private SharedPrefHelper spfs;
	private boolean hasDevice = false;

	//xutils
	private HttpDeviceImageBean deviceImageBean;

	// Handles the device-list HTTP reply. On errcode 0 it takes the first entry whose id equals
	// mDeviceUid, re-adds the camera with the server's p2p address as "<ip>-<port>" and calls
	// enter. An empty list or no match does nothing, another errcode shows errinfo, and a null
	// result shows a network error.
	private HttpRequestAsyncTask.OnCompleteListener<HttpDeviceResponse> onCompleteListener = new  HttpRequestAsyncTask.OnCompleteListener<HttpDeviceResponse>(){

		@Override
		public void onComplete(HttpDeviceResponse result, String resultString) {
			if(result!=null){
				LogUtils.d("xm",resultString);
				if(result.errcode == 0) {
					List<HttpDeviceBean> deviceBeans = result.deviceBeans;
					if (deviceBeans.size() > 0) {
						for (int i = 0; i < deviceBeans.size(); i++) {
							HttpDeviceBean deviceBean = deviceBeans.get(i);
							if (deviceBean.getDevice_id().equals(mDeviceUid) ) {
								hasDevice = true;
								// The old entry is deleted first so that AddCamera registers the
								// device afresh, with the p2p address just set.
								CameraManager.DeleteCamera(mDeviceUid);
								CameraManager.cameraP2pIp =  deviceBean.getP2pserver_ip() + "-" + deviceBean.getP2pserver_port();
								CameraManager.AddCamera(deviceBean.getDevice_id(),deviceBean.getDevice_name(),deviceBean.getDevice_pass(),
										deviceBean.getDeviceType(),deviceBean.getShare(),deviceBean.getShared_by());
								enter();
								break;
							}

						}

					}
				}else {
					ToastUtils.showToast(getApplicationContext(),result.errinfo);
				}
			}else{
				ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.net_error));
			}
		}
	};


	// The left bar sets a camera offset of progress*14-84, so progress 0 gives -84, 6 gives 0 and
	// 12 gives 84. The right bar sets the music volume through updateVolume, which clamps it.
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener(){

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			switch (seekBar.getId()) {
			case R.id.seekbar_left:
				CameraManager.setnOffset(mDeviceUid, (progress * 14) - 84);
				LogUtils.d(TAG,"progress1:"+progress);
				break;
			case R.id.seekbar_right:
				updateVolume(progress);
				LogUtils.d(TAG,"progress2:"+progress);
				break;
			default:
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


	private int mMaxVolume = 0;
	private int mMaxVolumeHeight = 0;
	private int mCurrentVolume = 0;
	// Wall-clock time at which recording started; onChronometerTick shows the time elapsed since
	// then.
	private long mCurrentTime;

	// HH:mm:ss in GMT, so that a difference of milliseconds formats as elapsed time with no
	// time-zone shift.
	private SimpleDateFormat mFormat ;
	private AlertDialog mDialog;
	// Set by judgeNetworkType. While it is true StartAllLive shows the data warning instead of
	// starting; confirming the dialog clears it, so later starts no longer ask.
	private boolean mIsCellularData;

	@Override
	public void setContentLayout() {
		setContentView(R.layout.activity_play_land);
	}

	@Override
	public void dealLogicBeforeInitView() {
		super.dealLogicBeforeInitView();
		setScreanOn();
		mCm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		sm = (SensorManager)getSystemService(SENSOR_SERVICE);
		// This proximity sensor is replaced by the orientation sensor in onResume before anything
		// registers a listener.
		sensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		localPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
		EventBus.getDefault().register(this);
		dm = getResources().getDisplayMetrics();
		mDeviceInfo = (DeviceInfo)getIntent().getSerializableExtra("deviceInfo");
		mDeviceUid = mDeviceInfo.getStrUUID();
		mDeviceType = mDeviceInfo.getDeviceType();
		deviceName = mDeviceInfo.getStrCameraName();
		CameraItem item = CameraManager.getCamera(mDeviceUid);
		if(item != null ){
			functions = ByteUtils.getFunctionBytes(item.getFunctions());
			checkDuplexModel(item);
		}
		spfs = SharedPrefHelper.getInstance(this);
		// Only devices of type "1" get startCamera at this point.
		if (mDeviceType.equals("1")) {
			CameraManager.startCamera(mDeviceUid,"1");
		}

	}


	// Model 0 means full duplex and 1 means half duplex; any other value keeps the previous
	// setting, which is false by default.
	private void checkDuplexModel(CameraItem item) {
		int duplexModel = item.getDuplexModel();
		if (duplexModel == 0) {
			isHalfDuplex = false;
		} else if (duplexModel == 1) {
			isHalfDuplex = true;
		}
	}

	public void hideProgress() {
		buffering_progress.setVisibility(View.GONE);
	}


	@Override
	public void initView() {
		setVideoControl();
		buffering_progress = (RelativeLayout) findViewById(R.id.buffering_progress);
		buffering_progress.setVisibility(View.VISIBLE);
		img_change_oriention = (ImageView) findViewById(R.id.img_change_oriention);
		img_change_oriention.setOnClickListener(this);
		img_change_oriention0 = (ImageView)findViewById(R.id.img_change_oriention0);
		img_change_oriention0.setOnClickListener(this);
		ImageView img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setOnClickListener(this);
		initSmallScreenView();
		initBigScreenView();
		TextView device_name = (TextView) findViewById(R.id.device_name);
		mLl_flow_rate = (LinearLayout) findViewById(R.id.ll_flow_rate);
		tv_flow_rate = (TextView) findViewById(R.id.tv_flow_rate);
		tv_total_flow = (TextView) findViewById(R.id.tv_total_flow);
		online_nums = (TextView) findViewById(R.id.online_nums);
		tv_flow_rate0 = (TextView) findViewById(R.id.tv_flow_rate0);
		tv_total_flow0 = (TextView) findViewById(R.id.tv_total_flow0);
		online_nums0 = (TextView) findViewById(R.id.online_nums0);

		frame_video = (FrameLayout)findViewById(R.id.frame_video);
		if (!TextUtils.isEmpty(deviceName)) {
			device_name.setText(deviceName);
		}
		initSeekbar();
		initRecordImg();
	}

	// Binds the portrait controls. The portrait mic is press-to-talk through PressToSpeakListen,
	// while the landscape mic is a click toggle.
	private void initSmallScreenView(){
		imgVoice = (ImageView) findViewById(R.id.img_voice);
		imgVoice.setOnClickListener(this);
		imgVoice.setBackgroundResource(R.drawable.bell_play_open_voice);
		imgMac = (ImageView) findViewById(R.id.img_mac);
		imgMac.setOnTouchListener(new PressToSpeakListen());
		imgMac.setBackgroundResource(R.drawable.bell_play_close_mac);

		ImageView screenShot = (ImageView)findViewById(R.id.img_screen_shot);
		screenShot.setOnClickListener(this);
		screenShot.setBackgroundResource(R.drawable.selector_bell_image_short);

		img_recording = (ImageView)findViewById(R.id.img_recording);
		img_recording.setOnClickListener(this);
		img_recording.setBackgroundResource(R.drawable.selector_fe_video_recording_close);

		mImg_snapshot = (ImageView)findViewById(R.id.img_snapshot);
		mImg_snapshot.setOnClickListener(this);
		mImg_play_logo = (ImageView)findViewById(R.id.img_play_logo);

		mLl_record_time = (LinearLayout)findViewById(R.id.ll_record_time);
		mTtv_recode_time = (Chronometer)findViewById(R.id.tv_recode_time);
		mLayoutParams = (RelativeLayout.LayoutParams) mLl_record_time.getLayoutParams();
		mTtv_recode_time.setOnChronometerTickListener(this);
		// The formatter and mCurrentTime are set here so that a chronometer tick before any
		// recording still has a format and a base.
		mFormat = new SimpleDateFormat("HH:mm:ss");
		mFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		mCurrentTime = System.currentTimeMillis();

		mTv_device_dip = (TextView) findViewById(R.id.tv_device_dip);
		mTv_device_dip.setOnClickListener(this);
	}

	// Binds the landscape controls, including the gravity-sensor toggle that enterBySoftwareDecode
	// shows or hides according to functions[12].
	private void initBigScreenView() {
		imgVoice0 = (ImageView) findViewById(R.id.img_voice0);
		imgVoice0.setOnClickListener(this);
		imgVoice0.setBackgroundResource(R.drawable.voice_open);
		imgMac0 = (ImageView) findViewById(R.id.img_mac0);
		imgMac0.setOnClickListener(this);
		imgMac0.setBackgroundResource(R.drawable.mac_close);
		ImageView screenShot0 = (ImageView) findViewById(R.id.img_screen_shot0);
		screenShot0.setOnClickListener(this);
		screenShot0.setBackgroundResource(R.drawable.img_camera);
		set_gravity_sensor = (ToggleButton)findViewById(R.id.set_gravity_sensor);
		set_gravity_sensor.setOnCheckedChangeListener(checkChangeListener); 

		mImg_recoding0 = (ImageView)findViewById(R.id.img_recording0);
		mImg_recoding0.setOnClickListener(this);
		mImg_recoding0.setBackgroundResource(R.drawable.selector_new_recoding_close0);
		mTv_device_dip0 = (TextView) findViewById(R.id.tv_device_dip0);
		mTv_device_dip0.setOnClickListener(this);
		mImg_picture_flip = (ImageView)findViewById(R.id.img_picture_flip);
		mImg_picture_flip.setBackgroundResource(R.drawable.selector_picture_flip);
		mImg_picture_flip.setOnClickListener(this);
		TextView tv_top_bar_name = (TextView)findViewById(R.id.tv_top_bar_name);
		tv_top_bar_name.setText(deviceName);
		ImageView big_screen_back = (ImageView)findViewById(R.id.big_screen_back);
		big_screen_back.setOnClickListener(this);
	}

	@Override
	public void dealLogicAfterInitView() {
		initVolume();
		initTextureSize();
		checkStoragePermission();
		mIsCellularData = judgeNetworkType(mCm);
	}

	// Alternative TextureView path: it uses drawer slot 0's audio player and a MyTextureView sized
	// to the screen width at 4:3. Video starts in onSurfaceTextureAvailable.
	private void enterByHardwaerDecode() {
		ImageDrawerManager.Instant().CreateAllDrawer(getApplicationContext(), 0);

		audioPlayer = ImageDrawerManager.Instant().m_audioPlayer[0];
		LinearLayout videoLayOut = (LinearLayout) findViewById(R.id.layOutVideo);
		mVideoHandler = MyVideoHandler.getInstance();
		textureView = new MyTextureView(this);
		textureView.setSurfaceTextureListener(this);
		// Height is width*480/640; a width of 1080 gives 810.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dm.widthPixels, dm.widthPixels * 480 / 640);
		textureView.setmWidth( lp.width);
		textureView.setmHeight(lp.height);
		textureView.setmScreenWidth(dm.widthPixels);
		textureView.setmScreenHeight(dm.heightPixels);
		textureView.setLayoutParams(lp);
		frame_video.setLayoutParams(lp);
		textureView.setOnSingleTouchListener(new MyTextureView.OnSingleTouchListener() {
			@Override
			public void onSingleTouch() {
				if (isFullScreen) {
					if (live_control.getVisibility() == View.VISIBLE) {
						sendUpdateMessage(MSG_HIDE_CONTROLLER);
					} else {
						sendUpdateMessage(MSG_SHOW_CONTROLLER);
					}
				}
			}
		});
		videoLayOut.setVisibility(View.VISIBLE);
		videoLayOut.removeAllViews();
		videoLayOut.addView(textureView);
	}


	private void initRecordImg() {
		img_record_am = (ImageView) findViewById(R.id.img_record_am);

		micImages = new Drawable[]{
				getResources().getDrawable(R.drawable.record_animate_01),
				getResources().getDrawable(R.drawable.record_animate_02),
				getResources().getDrawable(R.drawable.record_animate_03),
				getResources().getDrawable(R.drawable.record_animate_04),
				getResources().getDrawable(R.drawable.record_animate_05),
				getResources().getDrawable(R.drawable.record_animate_06),
				getResources().getDrawable(R.drawable.record_animate_07)
		};
	}

	@Override
	public void onChronometerTick(Chronometer chronometer) {
		//获取系统时间
		long tp = System.currentTimeMillis();
		chronometer.setText(mFormat.format(new Date(tp - mCurrentTime)));
	}

	// Both size methods only refresh the voice and mic icons for the current screen mode.
	private void setTextureViewSize(){
		checkVoice();
		checkMac();
	}
	private void setSurfaceViewSize(){
		checkVoice();
		checkMac();
	}

	/**
	 * 获取屏幕宽 高
	 */
	private void initTextureSize() {
		mSmallScreenWidth = dm.widthPixels;
		mSmallScreenHeight = dm.widthPixels * 480 / 640;
		mFullScreenWidth = dm.heightPixels;
		mFullScreenHeight = dm.heightPixels * 480 / 640;
	}

	// Registers mDeviceUid in drawer slot 0, creates the drawers and takes slot 0's drawer and
	// audio player. When functions[12] is 1 the drawer starts with gestures on: scroll directions
	// 1 and 2 go to sendScreenOrientation, 3 and 4 to sendUpDownOrientation. Otherwise it starts
	// with gestures off and a plain touch listener. Either way a single touch in full screen
	// toggles the landscape bar.
	public void enterBySoftwareDecode() {
		LinearLayout videoLayOut = (LinearLayout) findViewById(R.id.layOutVideo);
		ImageDrawerManager.Instant().AddCameraID(0, mDeviceUid);

		ImageDrawerManager.Instant().CreateAllDrawer(getApplicationContext(), 0);

		audioPlayer = ImageDrawerManager.Instant().m_audioPlayer[0];

		imageDrawer = ImageDrawerManager.Instant().m_imageDrawer[0];

		imageDrawer.setUuid(mDeviceUid);

		if ((functions != null) && (functions[12] == 1)) {
			imageDrawer.Start(false, mDeviceType, true);
			set_gravity_sensor.setVisibility(View.VISIBLE);
			imageDrawer.setIGestureInterface(new IGestureInterface() {

				@Override
				public void onScroll(final int orientation) {
					if(orientation == 1 || orientation == 2){
						sendScreenOrientation(orientation);
					}
					else if(orientation == 3 || orientation == 4){
						sendUpDownOrientation(orientation);
					}
				}

				@Override
				public void onSingleDown() {
					if (isFullScreen) {
						if (live_control.getVisibility() == View.VISIBLE) {
							sendUpdateMessage(MSG_HIDE_CONTROLLER);
						} else {
							sendUpdateMessage(MSG_SHOW_CONTROLLER);
						}
					}
				}
			});
		}else {
			imageDrawer.Start(false, mDeviceType, false);
			set_gravity_sensor.setVisibility(View.GONE);
			imageDrawer.setOnSingleTouchListener(new OpenGLDrawer.OnSingleTouchListener() {
				@Override
				public void onSingleTouch() {
					if (isFullScreen) {
						if (live_control.getVisibility() == View.VISIBLE) {
							sendUpdateMessage(MSG_HIDE_CONTROLLER);
						} else {
							sendUpdateMessage(MSG_SHOW_CONTROLLER);
						}
					}
				}
			});
		}

		// enter runs on every onResume, so clearing the layout first keeps only the newest drawer
		// view inside it.
		videoLayOut.setVisibility(View.VISIBLE);
		videoLayOut.removeAllViews();
		videoLayOut.addView(imageDrawer.GetView());
		// May only show the cellular warning instead of starting; see StartAllLive.
		StartAllLive();

		setScreanOn();

		// Re-applies a voice-off choice after start.
		if (!isOpenVoice) {
			setSpeakerphoneOn(false);
		}
	}

	private void initVolume() {
		// The stream's maximum is read before updateVolume(12), so the clamp there can use it.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mCurrentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		updateVolume(12);
	}
	
	// The step is clamped to 0..mMaxVolume. For example, initVolume's 12 stays 12 on a 15-step
	// stream but becomes 10 on a 10-step one. While voice is open, every change also turns the
	// speakerphone on.
	private void updateVolume(int step) {
		// 更新系统声音大小
		mCurrentVolume = step;
		if (mCurrentVolume > mMaxVolume) {
			mCurrentVolume = mMaxVolume;
		} else if (mCurrentVolume < 0) {
			mCurrentVolume = 0;
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);
		if (isOpenVoice) {
			setSpeakerphoneOn(true);
		}
	}


	@Override
	public void onClickEvent(View view) {
		switch (view.getId()) {
		case R.id.img_back:
			if(mIsRecording){
				ToastUtils.show(getApplicationContext(), getResources().getString(R.string.warm_stop_recording));
			}else{
				finish();
			}
			break;
		case R.id.img_change_oriention:
			changeFullScreen(false);
			break;
		case R.id.big_screen_back:
			changeWindow(false);
			break;
		case R.id.img_mac0:
			clickMac(true);
			break;
		case R.id.img_voice0:
			clickVoice();
			break;
		case R.id.img_screen_shot0:
			saveImage();
			break;
		case R.id.img_recording0:
			// Recording can be toggled only after the first "playing" event has set isPlaying.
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
			saveImage();
			break;
		case R.id.img_recording:
			if(isPlaying){
				Recording();
			}
			break;
		case R.id.img_snapshot:
			if (mIsRecording) {
				ToastUtils.show(getApplicationContext(), getResources().getString(R.string.warm_stop_recording2album));
			} else {
				// Cleared before the album opens, so the next "playing" event is handled as a
				// first start.
				isPlaying = false;
				Intent intent = new Intent(this,PhotoActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.tv_device_dip:
			initPopupWindow();
			break;
		case R.id.tv_device_dip0:
			// The landscape bar hides while the resolution popup is open; the popup's dismiss
			// listener shows it again.
			initLandscapePopup();
			sendUpdateMessage(MSG_HIDE_CONTROLLER);
			break;
		case R.id.img_picture_flip:
			// Both bytes are always equal: 0,0 when the state is 1 and 1,1 when it is 0. The new
			// state is stored at once, without waiting for the set result.
			if (mFlip == 1) {
				sendSetPictureFlip((byte) 0, (byte) 0);
				mFlip = 0;
			} else if (mFlip == 0){
				sendSetPictureFlip((byte) 1, (byte) 1);
				mFlip = 1;
			}
			break;
		default:
			break;
		}
	}


	// Writes two zero shorts and sends them with command code 2094.
	private void sendSaveImgCMD() {
		BufferOut bufferOut = new BufferOut(4);
		bufferOut.SetShortToByteBuffer((short) 0);
		bufferOut.SetShortToByteBuffer((short) 0);
		// The arguments are the uid, the command code, 100, the buffer and its position m_nPos as
		// the length.
		CameraManager.SendCameraCMD(mDeviceUid, 2094, 100, bufferOut.m_pBuffer, bufferOut.m_nPos);
	}

	// Payload is a zero short followed by the mirror and flip bytes, sent with code 2076; the set
	// result comes back as the picture.set.result event.
	private void sendSetPictureFlip(byte mirror, byte flip) {
		BufferOut bufferOut = new BufferOut(8);
		bufferOut.SetShortToByteBuffer((short) 0);
		bufferOut.SetbyteToByteBuffer(mirror);
		bufferOut.SetbyteToByteBuffer(flip);
		CameraManager.SendCameraCMD( mDeviceUid, 2076, 100, bufferOut.m_pBuffer, bufferOut.m_nPos);
	}

	// Sends code 2074 with nothing written into the buffer. The reply arrives as
	// picture.query.result, which sets mFlip.
	private void queryPictureFlip() {
		BufferOut bufferOut = new BufferOut(4);
		CameraManager.SendCameraCMD( mDeviceUid, 2074, 100, bufferOut.m_pBuffer, bufferOut.m_nPos);
	}



	// Smooth, SD and HD map to codes 2, 0 and 1 for sendVideoDpi. The popup fills the height and
	// sits at the top left corner.
	private void initLandscapePopup() {
		CustomPopupWindow window = new CustomPopupWindow(this, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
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
		window.showAtLocation(mTv_device_dip0, Gravity.NO_GRAVITY, 0, 0);
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				sendUpdateMessage(MSG_SHOW_CONTROLLER);
			}
		});
	}

	// Portrait version of the resolution popup, with the same code mapping, shown as a drop-down
	// under the label.
	private void initPopupWindow() {
		CustomPopupWindow window = new CustomPopupWindow(this, RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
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
		window.showAsDropDown(mTv_device_dip);
	}

	// Without storage permission it only asks for it under the recording request code and leaves
	// the state unchanged. Otherwise it flips mIsRecording; on start, the timer base and
	// mCurrentTime are both reset so the display begins at 00:00:00. On stop the text is reset by
	// hand because stopping the chronometer keeps its last value.
	private void Recording(){
		if(EasyPermissions.hasPermissions(this, perms)){
			mIsRecording = !mIsRecording;
			if(mIsRecording){
				CameraManager.startSaveVideo(mDeviceUid);
				if(mLl_record_time.getVisibility() == View.GONE){
					mLl_record_time.setVisibility(View.VISIBLE);
				}
				mCurrentTime = System.currentTimeMillis();
				mTtv_recode_time.setBase(SystemClock.elapsedRealtime());
				mTtv_recode_time.start();
				img_recording.setBackgroundResource(R.drawable.selector_fe_video_recording_open);
				mImg_recoding0.setBackgroundResource(R.drawable.selector_new_recoding_open0);
				ToastUtils.show(getApplicationContext(), getResources().getString(R.string.start_recording));
			}else{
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
		}
		else{
			EasyPermissions.requestPermissions(this, (String)getText(R.string.setting_content_recorde),
					PERMISSION_REQUEST_CODE_RECODE, perms);
		}
	}

	public void share() {
		// A device shared with this user, or a user who is not logged in, gets a toast instead of
		// the share screen.
		if(mDeviceInfo.isShare){
			ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.no_permission_share));
		}else if(!spfs.getIsLogin()){
			ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.visitor_cannot_share));
		}else{
			Intent intent = new Intent(this,ShareActivity.class);
			intent.putExtra("deviceUid", mDeviceInfo.strUUID);
			startActivity(intent);
		}

	}


	private void saveImage() {
		// The capture file is named after the current milliseconds; the drawer captures the frame,
		// and success comes back as the short.success event. Without storage permission it only
		// asks for it.
		if(EasyPermissions.hasPermissions(this, perms)){
			long name = System.currentTimeMillis();
			imageDrawer.setBitName(name + "");
			imageDrawer.setM_bCapture(true,mDeviceUid,false);
		}else{
			EasyPermissions.requestPermissions(this, (String)getText(R.string.setting_content_shot),
					PERMISSION_REQUEST_CODE_SHOT, perms);
		}

	}

	// Needs a non-empty uid known to CameraManager and a non-null bitmap. It writes the JPEG to
	// /JJhome/LastBmp/<uid> and then stores that path in the database on a worker thread.
	public void saveLastImg(String mDeviceUid, Bitmap bitmap) {
			if(!TextUtils.isEmpty(mDeviceUid)){
				CameraItem item = CameraManager.getCameraItem(mDeviceUid);
				if(item!=null){
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					if (bitmap != null) {
						imageShort("/JJhome/LastBmp/", mDeviceUid, "",bitmap,true);
						// Matches the file imageShort wrote, because the file type passed there is
						// empty.
						String SavePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/JJhome/LastBmp/" + mDeviceUid;
						deviceImageBean = new HttpDeviceImageBean();
						deviceImageBean.setDeviceId(mDeviceUid);
						deviceImageBean.setImageUrl(SavePath);
						LogUtils.d("savebmp","String"+ByteUtils.bytesToHexString(os.toByteArray()).length());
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

	private void updateLastImgDB(HttpDeviceImageBean deviceImageBean) {
		// Keeps one row per deviceId: an existing row is deleted and replaced. Only a replacement
		// posts save.success with the deviceId; a first insert posts nothing. Database errors are
		// only printed.
		try {
			DbUtils db = DbUtils.create(this, "lastimg");
			db.configAllowTransaction(true);
			db.configDebug(false);
			HttpDeviceImageBean tmp = db.findFirst(Selector.from(HttpDeviceImageBean.class)
										.where("deviceId", "=", deviceImageBean.getDeviceId()));
			if(tmp == null){
				db.save(deviceImageBean);
			}else{
				db.delete(HttpDeviceImageBean.class, WhereBuilder.b("deviceId", "==", deviceImageBean.getDeviceId()));
					db.save(deviceImageBean);
					TestEvent event = new TestEvent("com.auvilink.save.success");
					Bundle bundle = new Bundle();
					bundle.putString("deviceId",  deviceImageBean.getDeviceId());
					event.set_bundle(bundle);
					EventBus.getDefault().post(event);
			}
			LogUtils.d("savebmp","保存成功");
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	// The file path is external storage + fileName + bitName + fileType. Nothing happens without
	// an SD card or a bitmap. The folders and file are created when missing and the JPEG is
	// written at quality 100. The short.success event is posted only when isLastBmp is false, and
	// it carries no bundle. Errors are printed and post no event.
	public void imageShort(final String fileName, final String bitName, final String fileType,final  Bitmap bitmap, final boolean isLastBmp){
		if(SDcardUtil.isHasSdcard() && bitmap != null) {
			LogUtils.d("savebmp","imageShort");
			String SavePath = Environment.getExternalStorageDirectory().getAbsolutePath()+fileName;
			File path = new File(SavePath);
			String filepath = SavePath+bitName+fileType;
			File file = new File(filepath);
			LogUtils.d("savebmp","filepath"+filepath);
			try {
				if (!path.exists()) {
					path.mkdirs();
				}
				if (!file.exists()) {
					file.createNewFile();
				}
				FileOutputStream fOut = new FileOutputStream(file);
				// The finally closes the stream even when compress or flush throws.
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					fOut.flush();
				} finally {
					fOut.close();
				}
				if(!isLastBmp){
					TestEvent event = new TestEvent("com.auvilink.short.success");
					EventBus.getDefault().post(event);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	// The flag makes repeated calls harmless: the listener is registered or removed only on a real
	// change.
	private void openGravitySensor(boolean isOpen){
		if(isOpen){
			if (!isOpenGravitySensor) {
				sm.registerListener(mySensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
				isOpenGravitySensor = true;
			}
		}else{
			if (isOpenGravitySensor) {
				sm.unregisterListener(mySensorListener);
				isOpenGravitySensor = false;
			}
		}
	}
	
	// Channel is 1 for orientations 1 and 2 and 2 otherwise; orientation 3 gives channel 2. The
	// payload is the short channel, the short orientation, the byte 2 and seven zero bytes, sent
	// with code 2048.
	private void sendScreenOrientation(int orientation){
		short channel;
		if(orientation == 1 || orientation == 2){
			channel = 1;
		}
		else{
			channel = 2;
		}
		BufferOut bufferOut = new BufferOut(100);
		bufferOut.SetShortToByteBuffer(channel);
		bufferOut.SetShortToByteBuffer((short)orientation);
		bufferOut.SetbyteToByteBuffer((byte) 2);
		bufferOut.SetbyteToByteBuffer((byte) 0);
		bufferOut.SetbyteToByteBuffer((byte) 0);
		bufferOut.SetbyteToByteBuffer((byte) 0);
		bufferOut.SetbyteToByteBuffer((byte) 0);
		bufferOut.SetbyteToByteBuffer((byte) 0);
		bufferOut.SetbyteToByteBuffer((byte) 0);
		bufferOut.SetbyteToByteBuffer((byte) 0);
		CameraManager.SendCameraCMD(mDeviceUid, 2048,
				100, bufferOut.m_pBuffer, bufferOut.m_nPos); //云台控制命令
	}
	
	// Same layout as sendScreenOrientation except that the byte after orientation is 1 instead of
	// 2; orientation 4 gives channel 2.
	private void sendUpDownOrientation(int orientation){
		short channel;
		if(orientation == 1 || orientation == 2){
			channel = 1;
		}
		else{
			channel = 2;
		}
		BufferOut bufferOut = new BufferOut(100);
		bufferOut.SetShortToByteBuffer(channel);
		bufferOut.SetShortToByteBuffer((short)orientation);
		bufferOut.SetbyteToByteBuffer((byte) 1);
		bufferOut.SetbyteToByteBuffer((byte) 0);
		bufferOut.SetbyteToByteBuffer((byte) 0);
		bufferOut.SetbyteToByteBuffer((byte) 0);
		bufferOut.SetbyteToByteBuffer((byte) 0);
		bufferOut.SetbyteToByteBuffer((byte) 0);
		bufferOut.SetbyteToByteBuffer((byte) 0);
		bufferOut.SetbyteToByteBuffer((byte) 0);
		CameraManager.SendCameraCMD(mDeviceUid, 2048,
				100, bufferOut.m_pBuffer, bufferOut.m_nPos); //云台控制命令
	}

	
	private void clickVoice(){
		// Routes audio before flipping isOpenVoice, then redraws the icon of the current mode.
		if(isOpenVoice){
			setSpeakerphoneOn(false);
			isReceiver = true;
			ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.close_voice));
		}else{
			setSpeakerphoneOn(true);
			ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.open_voice));
			isReceiver = false;
		}
		isOpenVoice = !isOpenVoice;
		checkVoice();
	}
	
	// Sets the voice-call stream as the one the volume keys control. On: unmutes the mic, enables
	// the speaker and sets normal mode.
	private void setSpeakerphoneOn(boolean on){
		try {
			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			// The reflective lookups run only in the off branch. If AudioSystem or setForceUse
			// cannot be found, the catch skips the forced routing and the switch to
			// IN_COMMUNICATION; the speaker is still switched.
			if (on) {
				audioManager.setMicrophoneMute(false);
				audioManager.setSpeakerphoneOn(true);
				audioManager.setMode(AudioManager.MODE_NORMAL);
			} else {
				audioManager.setSpeakerphoneOn(false);
				audioManager.setMode(AudioManager.MODE_NORMAL);
				Class audioSystemClass = Class.forName("android.media.AudioSystem");
				Method setForceUse = audioSystemClass.getMethod("setForceUse", int.class, int.class);
				setForceUse.invoke(null, 0, 0);
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Does nothing while talk is already on. With record permission it shows the open icon and
	// level animation and starts talk. Without it, it asks for RECORD_AUDIO under the mic request
	// code and resets the icon and animation.
	private void pressMic(){
		if (!isOpenMac) {
			if(CheckPermissionUtils.isHasAudioRecordPermission(this)){
				imgMac.setBackgroundResource(R.drawable.bell_play_open_mac);
				if(img_record_am.getVisibility() == View.GONE){
					img_record_am.setVisibility(View.VISIBLE);
				}
				startRecord();
			}else{
				String [] perms = {Manifest.permission.RECORD_AUDIO};
				EasyPermissions.requestPermissions(this, getResources().getString(R.string.setting_content_mic),
						PERMISSION_REQUEST_CODE_MIC, perms);
				if(img_record_am.getVisibility() == View.VISIBLE){
					img_record_am.setVisibility(View.GONE);
				}
				imgMac.setBackgroundResource(R.drawable.bell_play_close_mac);
			}
		}
	}

	private void showReqPermissionDialog(String content){
		// The Settings button opens this app's details page; Cancel only closes the dialog.
		final Intent intent = getAppDetailSettingIntent(this);
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(getText(R.string.tips_warning))
								.setMessage(content)
								.setPositiveButton(getText(R.string.btn_setting),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												startActivity(intent);
											}
										})
								.setNegativeButton(getText(R.string.btn_cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}
								).show();
	}


	// From SDK 9 up it uses the application-details settings action for this package; at 8 and
	// below it names the settings component directly. NEW_TASK lets it start from any context.
	public Intent getAppDetailSettingIntent(Context context) {
		Intent localIntent = new Intent();
		localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Build.VERSION.SDK_INT >= 9) {
			localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
		} else if (Build.VERSION.SDK_INT <= 8){
			localIntent.setAction(Intent.ACTION_VIEW);
			localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			localIntent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
		}
		return localIntent;
	}
	
	// Releases press-to-talk; it does nothing unless talk is on, so changeWindow can call it every
	// time.
	private void looseMic(){
		if (isOpenMac) {
			stopRecord();
			if(img_record_am.getVisibility() == View.VISIBLE){
				img_record_am.setVisibility(View.GONE);
			}
			imgMac.setBackgroundResource(R.drawable.bell_play_close_mac);
		}
	}
	
	// Toggles talk. When the permission is missing it returns before checkMac, so the icons stay
	// as they were. The toasts appear only when isShowToast is true.
	private void clickMac(boolean isShowToast) {
		if(isOpenMac){
			stopRecord();
			if(isShowToast){
				ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.close_mac));
			}
		}else{
			LogUtils.d("myerror","clickMac()");
			if(!CheckPermissionUtils.isHasAudioRecordPermission(this)){
				if(isShowToast){
					ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.open_mac_permissiom));
				}
				return;
			}
			startRecord();
				LogUtils.d("myerror","startRecord()");
				if(isShowToast){
					ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.open_mac));
				}
		}
		checkMac();
	}

	private void checkMac() {
		// Only the icon of the current mode is changed; the other mode's icon is refreshed on the
		// next mode change through setSurfaceViewSize.
		if(isOpenMac){
			if(isFullScreen){
				imgMac0.setBackgroundResource(R.drawable.mac_open);
			}else{
				imgMac.setBackgroundResource(R.drawable.bell_play_open_mac);
			}
		}else{
			if(isFullScreen){
				imgMac0.setBackgroundResource(R.drawable.mac_close);
			}else{
				imgMac.setBackgroundResource(R.drawable.bell_play_close_mac);
			}
		}
	}

	// Only flips isOpenLock and shows a toast for the new state.
	private void clickLock() {
		if (isOpenLock) {
			ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.lock_close));
		} else {
			ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.lock_open));
		}
		isOpenLock = !isOpenLock;
	}

	private void checkVoice() {
		if(isOpenVoice){
			if(isFullScreen){
				imgVoice0.setBackgroundResource(R.drawable.voice_open);
			}else{
				imgVoice.setBackgroundResource(R.drawable.bell_play_open_voice);
			}
		}else{
			if(isFullScreen){
				imgVoice0.setBackgroundResource(R.drawable.voice_close);
			}else{
				imgVoice.setBackgroundResource(R.drawable.bell_play_close_voice);
			}
		}
	}

	private void initSeekbar() {

		VerticalSeekBar seekbar_left = (VerticalSeekBar) findViewById(R.id.seekbar_left);
		VerticalSeekBar seekbar_right = (VerticalSeekBar) findViewById(R.id.seekbar_right);
		seekbar_left.setOnSeekBarChangeListener(onSeekBarChangeListener);
		seekbar_right.setOnSeekBarChangeListener(onSeekBarChangeListener);
	}

	private void setScreanOn() {
		// Sets FLAG_KEEP_SCREEN_ON so the display stays on during playback; it runs both before
		// the views exist and after each start of the drawer.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 0x00000080 | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	// sensor holds the orientation sensor from onResume onwards; mCm is read once by
	// judgeNetworkType.
	private SensorManager sm; // 定义Sensor管理器
	private Sensor sensor;
	private ConnectivityManager mCm;

	private ToggleButton set_gravity_sensor;

	// The landscape toggle registers or removes the orientation listener.
	private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
			switch (arg0.getId()) {
			case R.id.set_gravity_sensor:
				openGravitySensor(arg1); 
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensor = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION); // 获得方向传感器
		if (isOpenGravitySensor) {
			sm.registerListener(mySensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
		searchVideoDPI(mDeviceUid,mTv_device_dip);
		queryPictureFlip();
		super.onResume();
		showCaptureOccupied();
		enter();
	}

	// Loads this device's last capture record: file type 1 is an image shown directly, 0 is a
	// video whose first frame is decoded through MSG_VIDEO_RECORDING_SUCCESS.
	private void showCaptureOccupied() {
		ScreenCaptureBean bean = getLastCaptureImg(mDeviceUid);
		if(bean!=null){
			String captureImgPath = bean.getImgPath();
			int fileType = bean.getFileType();
			if(fileType == 1){
				ImageLoaderUtil.displayCapture("file://" + captureImgPath ,mImg_snapshot);
			} else if(fileType == 0){
				Message msg = mHandler.obtainMessage(MSG_VIDEO_RECORDING_SUCCESS, captureImgPath);
				mHandler.sendMessage(msg);
			}
		}

	}

	private void enter() {
		checkPictureMirror();
		enterBySoftwareDecode();
	}

	private void checkPictureMirror() {
		// With null functions, or any value other than 0 or 1, the flip button keeps its current
		// visibility.
		if(functions != null && functions[13]==1){
			mImg_picture_flip.setVisibility(View.VISIBLE);
		}else if(functions != null && functions[13]==0 ){
			mImg_picture_flip.setVisibility(View.GONE);
		}
	}


	@Override
	protected void onPause() {
		if (isOpenGravitySensor) {
			sm.unregisterListener(mySensorListener);
		}
		super.onPause();
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		LogUtils.d("myerror","onStop()");
		MyVideoDPI.Instant().setResult("",(short)0);
		mHandler.removeCallbacksAndMessages(null);
		Leave();
		setSpeakerphoneOn(true);
	}

	@Override
	protected void onDestroy() {
		// Unregisters from EventBus to match the registration in dealLogicBeforeInitView, and
		// closes the data warning if it is still open.
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		if(mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(isFullScreen 
				&& keyCode != KeyEvent.KEYCODE_VOLUME_UP
				&& keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
				&& keyCode != KeyEvent.KEYCODE_VOLUME_MUTE){
			 changeWindow(false);
			 return false;
		}else if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {   
    		if ((System.currentTimeMillis() - exitTime) > TIME_DIFF) {   
    			ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.enter_again_logout));
                exitTime = System.currentTimeMillis();
            } else {
            	if(mIsRecording){
					ToastUtils.show(getApplicationContext(), getResources().getString(R.string.warm_stop_recording));
				}else{
					finish();
				}

            }    
            return true;    
        }   
		return super.onKeyDown(keyCode, event);
	}

	private static final long TIME_DIFF = 2000;
	private long exitTime;

	// The drawer is asked to save its bitmap for the uid before it stops, and then all drawers are
	// deleted; talk, rendering and the live stream are stopped afterwards. Always returns 0.
	public int Leave() {
		LogUtils.d("myerror","Leave()");
		if (imageDrawer != null) {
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

	private void checkStoragePermission() {
		// Uses request code 3, so a grant lets onPermissionsGranted enable bitmap saving.
		if(!EasyPermissions.hasPermissions(this, perms)){
			EasyPermissions.requestPermissions(this, (String) VideoPlayActivity.this.getText(R.string.save_last_img_permission), 3, perms);
		}
	}


	// Binds the three bars and shows either the portrait pair or the landscape bar according to
	// isFullScreen.
	private void setVideoControl() {
		play_top = (RelativeLayout) findViewById(R.id.play_top);
		ll_vertical_bottom = (LinearLayout)findViewById(R.id.ll_vertical_bottom);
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

	private void showController(boolean show) {
		if (show) {
			if (live_control.getVisibility() != View.VISIBLE) {
				live_control.setVisibility(View.VISIBLE);
			}
		} else {
			live_control.setVisibility(View.GONE);
		}
	}

	private void hideController(int delayTime) {
		// Any earlier hide request is replaced, so the bar hides delayTime ms after the latest
		// call.
		mHandler.removeMessages(MSG_HIDE_CONTROLLER);
		mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLLER, delayTime);
	}

	private void sendUpdateMessage(int what) {
		mHandler.removeMessages(what);
		mHandler.sendEmptyMessage(what);
	}

	// Runs on the worker thread started for MSG_VIDEO_RECORDING_SUCCESS. On any failure it hides
	// the play logo on the UI thread and returns the placeholder drawable instead. The retriever
	// is released in the finally on both paths.
	public Bitmap getFirstFrame(String path){
		MediaMetadataRetriever mmr = null;
		Bitmap bitmap = null;
		try{
				mmr = new MediaMetadataRetriever();
				mmr.setDataSource(path);
				bitmap = mmr.getFrameAtTime();
				return bitmap;
		}catch(Exception e){

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mImg_play_logo.setVisibility(View.GONE);
				}
			});
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.snap_occupied);
			return bitmap;

		}finally{
			if(mmr != null)try { mmr.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
		}
	}

	// Holds the activity weakly so that the callback registered with CameraManager does not keep
	// it alive; once the activity is collected, level updates are dropped.
	private static class MyUpdateVolume implements SpeakItem.UpdateVolume {
		WeakReference<VideoPlayActivity> wr = null;
		MyUpdateVolume(VideoPlayActivity activity){
			wr = new WeakReference<VideoPlayActivity>(activity);
		}
		@Override
		public void updateVolume(int volume) {
			VideoPlayActivity activity = wr.get();
			if(activity != null){
				activity.updateMicStatus(volume);
			}
		}
	}

	// Posts the level 100 ms later as an index; volume 3 becomes index 2, which shows
	// record_animate_03.
	private void updateMicStatus(int volume){
		Message updateMicmsg = new Message();
		updateMicmsg.what = MSG_UPDATE_MIC_STATUS;
		updateMicmsg.obj = volume-1;
		mHandler.sendMessageDelayed(updateMicmsg,100);
	}


	// Down starts talk and up or cancel ends it. Move is consumed too, so the gesture stays with
	// this view.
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
	// Created on the UI thread, so every case runs there and may touch views.
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case MSG_SHOW_CONTROLLER:
				showController(true);
				break;
			case MSG_HIDE_CONTROLLER:
				showController(false);
				break;
			case MSG_CLOSE_DRAW:
				mHandler.removeMessages(MSG_CLOSE_DRAW);
				StopAllLive();
				ImageDrawerManager.Instant().DeleteAllDrawer();
				break;
			case MSG_CHANGE_FLOW:
				// Adds the rate to totalFlow and formats it; 1536 KB shows as 1536/1024 = 1 and
				// (512/102.4) = 5, which gives "1.5MB". When isFullScreen is true it writes the
				// views without a suffix, otherwise the 0-suffixed ones.
				Bundle bundle = (Bundle)msg.obj;
				int flowRate = bundle.getInt("flowRate",0);
				totalFlow = totalFlow + flowRate;
				if(isFullScreen){
					tv_flow_rate.setText(flowRate + "KB/S");
					if(totalFlow < 1024){
						tv_total_flow.setText(totalFlow + "KB");
					}else{
						tv_total_flow.setText(totalFlow / 1024 + "." + (int)(totalFlow%1024/102.4) + "MB");
					}
				}else{
					tv_flow_rate0.setText(flowRate + "KB/S");
					if(totalFlow < 1024){
						tv_total_flow0.setText(totalFlow + "KB");
					}else{
						tv_total_flow0.setText(totalFlow / 1024 + "." + (int)(totalFlow%1024/102.4) + "MB");
					}
				}

				break;
			// Finishes only when the event's deviceId equals the device on screen.
			case MSG_UNSHARE_FINISH:
				mHandler.removeMessages(MSG_UNSHARE_FINISH);
				Bundle shareBundle = (Bundle)msg.obj;
				if(mDeviceUid.equals(shareBundle.get("deviceId"))){
					finish();
				}
				break;
			case MSG_HIDE_PROGRESS:
				hideProgress();
				isPlaying = true;
				break;
			case MSG_TCP_WAKEUP:
				mHandler.removeMessages(MSG_TCP_WAKEUP);
				CameraManager.weakUpBell(mDeviceUid);
				break;
			case MSG_UPDATE_MIC_STATUS:
				mHandler.removeMessages(MSG_UPDATE_MIC_STATUS);
				int micStatus = (int)msg.obj;
				// micImages has seven entries, so the value must be between 0 and 6.
				img_record_am.setImageDrawable(micImages[micStatus]);
				break;
			case MSG_IMAGE_SHORT_SUCCESS:
				mHandler.removeMessages(MSG_IMAGE_SHORT_SUCCESS);
				Bitmap bitmap = (Bitmap)msg.obj;
				mImg_snapshot.setImageBitmap(bitmap);
				if(mImg_play_logo.getVisibility() == View.VISIBLE){
					mImg_play_logo.setVisibility(View.GONE);
				}
				ToastUtils.showToast(getApplicationContext(),getResources().getString(R.string.screen_shot_saved));
				break;
			// Shows the play logo, decodes the first frame off the UI thread and posts the bitmap
			// back to the snapshot view.
			case MSG_VIDEO_RECORDING_SUCCESS:
				mHandler.removeMessages(MSG_VIDEO_RECORDING_SUCCESS);
				final String mp4_path = (String)msg.obj;
				mImg_play_logo.setVisibility(View.VISIBLE);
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
			case MSG_REFESH_ONLINE_NUMS:
				mHandler.removeMessages(MSG_REFESH_ONLINE_NUMS);
				Bundle bundle1 = (Bundle)msg.obj;
				// deviceId is read but not compared, so the viewer count is shown on both layouts
				// for whichever device the event names.
				String deviceId =bundle1.getString("deviceId");
				int onlineNums = bundle1.getInt("onlineNums");
				int maxNums = bundle1.getInt("maxNums");
				online_nums.setText(getResources().getString(R.string.viewer) + onlineNums +"/"+ maxNums);
				online_nums0.setText(getResources().getString(R.string.viewer) + onlineNums +"/"+ maxNums);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 方向传感器
	 */
	private float cur_x = 0, cur_y = 0, cur_z = 0;
	private float x = 0, y = 0, z = 0;
	private int count = 0;
	
	// Sends a command only when a reading moves more than 20 from its value at the last command,
	// and checks z before x. With cur_z 0, z -25 sends orientation 3 and sets cur_z to -25; a
	// following z -30 sends nothing.
	SensorEventListener mySensorListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			// 传感器信息改变时执行该方法
			 x = event.values[SensorManager.DATA_X];
			 y = (float) Math.toDegrees(event.values[SensorManager.DATA_Y]);
			 z = event.values[SensorManager.DATA_Z];
			 if(z - cur_z < -20){
				 sendScreenOrientation(3);
				 cur_z = z;
			 }
			 else if(z - cur_z > 20){
				 sendScreenOrientation(4);
				 cur_z = z;
			 }
			 else if(x - cur_x < -20){
				 sendScreenOrientation(2);
				 cur_x = x;
			 }
			 else if(x - cur_x > 20){
				 sendScreenOrientation(1);

				 cur_x = x;
			 }

		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// 精度改变时执行该方法
		}
	};

	private int StartAllLive() {
		// On cellular data it only shows the warning, which starts the stream if confirmed;
		// otherwise it starts at once. Always returns 0.
		if(mIsCellularData){
			showWarmDialog();
		}else{
			CameraStartLve();
		}
		return 0;
	}

	private void CameraStartLve() {
		// Starts live with zero arguments and resets the camera offset to 0, the same value the
		// left seek bar gives at progress 6.
		if (mDeviceUid != null) {
			CameraManager.StartLive(mDeviceUid, 0, 0, 0);
			CameraManager.setnOffset(mDeviceUid, 0);//摄像机音量
		}
	}

	private int StopAllLive() {
		// The audio player is stopped only while voice is on.
		if (mDeviceUid != null) {
			CameraManager.StopLive(mDeviceUid, 0, 0);
		}
		if (audioPlayer != null && isOpenVoice) {
			audioPlayer.Stop();
		}
		return 0;
	}



	// In half duplex, local playback stops first. The volume callback is registered after talk
	// starts, so level updates drive the mic animation.
	private void startRecord() {
		if (mDeviceUid != null) {
			isOpenMac = true;


			/*
			 * 开始实时语音对讲
			 */
			if(isHalfDuplex){
				audioPlayer.Stop();
			}
			CameraManager.startRecord(mDeviceUid, 0, 0, 0);
			MyUpdateVolume updateVolume = new MyUpdateVolume(this);
			CameraManager.setUpdateVolume(mDeviceUid, updateVolume);
			
		}
	}

	// Does nothing unless talk is on. In half duplex it restarts the local playback that
	// startRecord stopped.
	private void stopRecord() {
		if (mDeviceUid != null) {
			if (isOpenMac) {
				if(isHalfDuplex){
					audioPlayer.Start();
				}
				isOpenMac = false;
				CameraManager.stopRecord(mDeviceUid);
			}
		}
	}
	
	// True lets the sensor choose the orientation; false fixes landscape.
	private void setOrientationSensor(boolean isSensor) {
		LogUtils.d("Debug", "setOrientationSensor:"
				+ isSensor);
		if (isSensor) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	
	private void changeFullScreen(boolean isSensior) {

		isFullScreen = true;
		if (!isSensior) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		ll_vertical_bottom.setVisibility(View.GONE);
		mLl_flow_rate.setVisibility(View.VISIBLE);
		live_control.setVisibility(View.VISIBLE);
		play_top.setVisibility(View.GONE);
		img_change_oriention.setVisibility(View.GONE);
		img_change_oriention0.setVisibility(View.VISIBLE);
		setSurfaceViewSize();
		searchVideoDPI(mDeviceUid, mTv_device_dip0);
	}
	
	private void changeWindow(boolean isSensior){
		// Talk is released first, then portrait is requested unless the sensor already turned the
		// screen. The full-screen flag is cleared while immersive flags are kept, and the portrait
		// controls come back.
		isFullScreen = false;
		looseMic();
		if (!isSensior) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		quitFullScreen();
		getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
		mLl_flow_rate.setVisibility(View.GONE);
		ll_vertical_bottom.setVisibility(View.VISIBLE);
		live_control.setVisibility(View.GONE);
		play_top.setVisibility(View.VISIBLE);
		img_change_oriention.setVisibility(View.VISIBLE);
		img_change_oriention0.setVisibility(View.GONE);
		setSurfaceViewSize();
		searchVideoDPI(mDeviceUid, mTv_device_dip);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LogUtils.d(TAG, "newConfig" + getResources().getConfiguration().orientation);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {// 横屏
			changeFullScreen(true);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {// 竖屏
			changeWindow(true);
		}
	}

	// 退出全屏：
	private void quitFullScreen() {
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(attrs);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	private void sendSetTimeZone(){
		// Runs once per device, as recorded in preferences. The thread sends the zone three times,
		// 500 ms apart: raw offset in minutes (UTC+8 gives 480), the zone id in 256 bytes and 10
		// zero bytes, with code 2018. The flag is saved as soon as the thread starts, not after
		// delivery.
		if(!TextUtils.isEmpty(mDeviceUid) && !spfs.getIsSyncTimezone(mDeviceUid)){
			new Thread(new Runnable() {
				@Override
				public void run() {
					for(int i=0; i<3; i++){
						TimeZone tz = TimeZone.getDefault();
						BufferOut bufferOut = new BufferOut(300);
						int minute = tz.getRawOffset()/1000/60;
						String name = tz.getID();
						bufferOut.SetIntToByteBuffer(minute);
						bufferOut.SetStringToByteBuffer(name, 256);
						byte[] reserved = new byte[10];
						bufferOut.SetByteArrayToByteBuffer(reserved);
						CameraManager.SendCameraCMD(mDeviceUid, 2018,
								100, bufferOut.m_pBuffer, bufferOut.m_nPos);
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

	// EventBus calls this on the main thread; each event string is matched on its own and most are
	// passed on to mHandler. "playing" is handled only while isPlaying is false, so the progress
	// hide and time-zone sync happen once per start.
	public void onEventMainThread(TestEvent event){
		LogUtils.d("onevent", "BellCallPlayActivity " + event.get_string());
		if(event.get_string().equals("com.auvilink.flow.rate")){
			Bundle bundle = event.get_bundle();
			Message message = new Message();
			message.obj = bundle;
			message.what = MSG_CHANGE_FLOW;
			mHandler.sendMessage(message);
		}
		if(event.get_string().equals("com.auvilink.playing") && !isPlaying){
			mHandler.sendEmptyMessage(MSG_HIDE_PROGRESS);
			isPlaying = true;
			sendSetTimeZone();
		}
		if(event.get_string().equals("com.auvilink.short.success")){
			Bitmap photo_bitmap = (Bitmap)event.get_bundle().getParcelable("photo_bitmap");
			Message msg = mHandler.obtainMessage(MSG_IMAGE_SHORT_SUCCESS,photo_bitmap);
			mHandler.sendMessage(msg);
		}
		if(event.get_string().equals("com.auvilink.recording.success")){
			final String mp4_path = event.get_bundle().getString(RECORDING_MP4_PATH);
			Message msg = mHandler.obtainMessage(MSG_VIDEO_RECORDING_SUCCESS, mp4_path);
			mHandler.sendMessage(msg);
			// The recording path is also stored as this device's latest capture, with file type 0.
			updateScreenImgDB(mp4_path);
		}
		if (event.get_string().equals("com.auvilink.online.nums")) {
			Message message = new Message();
			message.what = MSG_REFESH_ONLINE_NUMS;
			message.obj = event.get_bundle();
			mHandler.sendMessage(message);
		}
		if (event.get_string().equals("com.auvilink.play.unshare") || event.get_string().equals("com.auvilink.play.addyourdevice")) {
			Bundle bundle = event.get_bundle();
			Message msg = new Message();
			msg.what = MSG_UNSHARE_FINISH;
			msg.obj = bundle;
			mHandler.sendMessage(msg);
		}
		if (event.get_string().equals("com.auvilink.picture.query.result")) {
			Bundle bundle = event.get_bundle();
			byte mirror = bundle.getByte("mirror",(byte) 0);
			// Stores the reported flip state, which the flip button then toggles.
			mFlip = bundle.getByte("flip" ,(byte) 0);
		}

		if(event.get_string().equals("com.auvilink.picture.set.result")){
			int mirrorResult = event.get_bundle().getInt("mirrorResult");
			if(mirrorResult == 0){
				ToastUtils.showToast(getApplicationContext(), (String) getText(R.string.set_success));
			}
		}
	}
	
	// Keeps one record per device: an existing row is deleted and the new video record saved, on
	// the calling thread. Errors are only printed.
	private void updateScreenImgDB(String filePath) {
		try {
			ScreenCaptureBean screenCaptureBean = new ScreenCaptureBean();
			screenCaptureBean.setFileType(0);//0:表示视频
			screenCaptureBean.setDeviceId(mDeviceUid);
			screenCaptureBean.setImgPath(filePath);
			DbUtils db = DbUtils.create(this, "captureimginfo");
			db.configAllowTransaction(true);
			db.configDebug(false);
			ScreenCaptureBean tmp = db.findFirst(Selector.from(ScreenCaptureBean.class)
					.where("deviceId", "=", screenCaptureBean.getDeviceId()));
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

	//在TextureView上画视频
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		// Renderer and decoder are set up before StartAllLive, so frames have a surface to go to.
		playVideo(surfaceTexture, width, height);
		StartAllLive();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
		videoRenderer.setSurfaceSize(width, height);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		if (mVideoHandler != null) {
			mVideoHandler.release();
			mVideoHandler = null;
		}
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
	}

	private void playVideo(SurfaceTexture surfaceTexture, int surfaceWidth, int surfaceHeight) {

		videoRenderer = new VideoTextureSurfaceRenderer( this, surfaceTexture,
				surfaceWidth, surfaceHeight);
		initMediaPlayer();
		LogUtils.v(TAG, "VideoTextureSurfaceRenderer()width:" + surfaceWidth
				+ " height:" + surfaceHeight);
	}
	private void initMediaPlayer() {
		// Polls every 100 ms until the renderer exposes its video texture, then wraps the texture
		// in a Surface for mVideoHandler. Errors are only printed.
		try {
			while (videoRenderer.getVideoTexture() == null) {
				try {
					Thread.sleep(100);
					LogUtils.v(TAG, "initMediaPlayer");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Surface surface = new Surface(videoRenderer.getVideoTexture());
			mVideoHandler.init(surface);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void stopRender(){
		// Pauses and drops the renderer, so the next surface creates a new one.
		if (videoRenderer != null) {
			videoRenderer.onPause();
			videoRenderer = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
		mMyVideoHandler = MyVideoHandler.getInstance();
		mMyVideoHandler.init(holder.getSurface());
		StartAllLive();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(mMyVideoHandler != null){
			mMyVideoHandler.release();
			mMyVideoHandler  = null;
		}
	}
	private Bitmap getBitmap(){
		if(textureView!=null)
			return textureView.getBitmap();
		return null;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// Only the last-frame code reacts to a grant, by letting the drawer save bitmaps.
		switch (requestCode){
			case PERMISSION_REQUEST_CODE_LASTIMAGE:
				imageDrawer.setSaveBmp(true);
				break;
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// Opens the app-settings dialog only when some permission is permanently denied; the
		// rationale follows the request code.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			AppSettingsDialog.Builder builder = new AppSettingsDialog.Builder(this);
			switch(requestCode){
				case PERMISSION_REQUEST_CODE_SHOT:
					builder.setRationale((String)getText(R.string.setting_content_shot));
					break;
				case PERMISSION_REQUEST_CODE_RECODE:
					builder.setRationale((String)getText(R.string.setting_content_recorde));
					break;
				case PERMISSION_REQUEST_CODE_MIC:
					builder.setRationale((String)getText(R.string.setting_content_mic));
					break;
				case PERMISSION_REQUEST_CODE_LASTIMAGE:
					builder.setRationale((String) getText(R.string.save_last_img_permission));
					break;
			}
			builder.setPositiveButton((String)getText(R.string.btn_setting)).build().show();
		}
	}

	private boolean judgeNetworkType(ConnectivityManager cm) {
		// Network types 2, 3 and 4 count as cellular. With no connection it shows a toast and
		// returns false, so StartAllLive starts without a warning.
		boolean isCellularData = false;
		if(NetworkUtil.isConnected(cm)){
			switch (NetworkUtil.getNetWorkTypeName(cm)) {
				// 2G、3G、4G 移动网络
				case 2:
				case 3:
				case 4:
					isCellularData = true;
					break;
				default:
					break;
			}
		}else{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_connect_network), Toast.LENGTH_SHORT).show();
		}
		return isCellularData;
	}

	private void showWarmDialog() {
		// The dialog cannot be cancelled by touching outside it. Cancel finishes the activity;
		// confirm clears the cellular flag, starts live and closes the dialog.
		View view = LayoutInflater.from(this).inflate(R.layout.item_network_type, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.Theme_Transparent));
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
				CameraStartLve();
				if(mDialog != null){
					mDialog.dismiss();
				}
			}
		});
		// The dialog is not shown while the activity is finishing.
		if(!VideoPlayActivity.this.isFinishing())
			mDialog.show();
	}

}
