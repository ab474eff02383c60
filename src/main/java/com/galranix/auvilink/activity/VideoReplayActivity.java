/*
 * Plays back a camera's recordings for one day and lets the user scrub a 24-hour timeline. At
 * setup the device uid comes from the intent. searchReplayData then sends a search and polls the
 * shared FileList result every 500 ms; for type "1" devices it waits for a state broadcast before
 * searching. Events from EventBus arrive in onEvent and are re-posted to mHandler. The handler
 * builds the timeline strip, turns the scroll offset into a time and plays the recording covering
 * it. The timeline uses one pixel per ten seconds, and scrollX is the position shared by the drag
 * listener, the handler and the progress updates. Leave and onDestroy stop drawing and playback
 * and clear the shared search result.
 */
package com.galranix.auvilink.activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galranix.auvilink.bean.MyFishEyeConfigResult;
import com.galranix.auvilink.bean.VideoListBean;
import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.network.AudioPlayer;
import com.galranix.auvilink.network.BufferOut;
import com.galranix.auvilink.network.CameraItem;
import com.galranix.auvilink.network.CameraManager;
import com.galranix.auvilink.network.FileList;
import com.galranix.auvilink.network.ImageDrawerManager;
import com.galranix.auvilink.network.OpenGLDrawer;
import com.galranix.auvilink.network.fisheye.IFishEyeMode;
import com.galranix.auvilink.network.fisheye.d3d.IFishEyeCheckMode;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.ByteUtils;
import com.galranix.auvilink.utils.DateUtil;
import com.galranix.auvilink.utils.DateUtils;
import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.view.zxing.view.CustomListView;
import com.galranix.auvilink.vscam.R;
import com.galranix.auvilink.widget.FishEyeCheckModePopWindow;
import com.galranix.auvilink.widget.FishEyeModePopWindow;
import com.galranix.auvilink.widget.MyImageView;
import com.galranix.auvilink.widget.VerticalSeekBar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import p2ptran.sdk.p2ptransdk;

public class VideoReplayActivity extends BaseActivity {

    private  DisplayMetrics dm;
    private  TextView device_name, online_nums;
    private  ImageView imgVoice, imgPause, imgMac, img_display_mode, img_fish_mode, img_pointer;
    private  HorizontalScrollView scroll_seek, replay_seek_scroll;
    public static final int MSG_SHOW_CONTROLLER = 1;
    public static final int MSG_HIDE_CONTROLLER = 2;
    private static final int MSG_PLAY_REPLAY = 3;
    private static final int MSG_INIT_SEEKBAR = 4;
    private static final int MSG_HIDE_PROGRESS = 5;
    private static final int MSG_NONE_REPLAY_DATA = 6;
    private static final int MSG_GET_REPLAY_DATA_SUCCESS = 7;
    private static final int MSG_NONE_SD_CARD = 8;
    private static final int MSG_SEND_REPLAY_TIME = 9;
    private static final int MSG_IMAGE_SHORT_SUCCESS = 11;
    private static final int MSG_SEARCH_REPLAY = 12;
    private static final int MSG_REFESH_ONLINE_NUMS = 13;
    private static final int MSG_UNSHARE_FINISH = 14;
    /**
     * Delay between retries of the replay search: searchReplayData re-posts MSG_SEARCH_REPLAY
     * after this many milliseconds.
     */
    private static final int COUNT_SEARCH_TIMES = 500;// 单位ms500
    /**
     * Used both as the double back-press window in onKeyDown and as the wait after a timeline drag
     * before playback restarts at the new position.
     */
    private static final long TIME_DIFF = 2000;
    private RelativeLayout buffering_progress, ll_video_control, rl_fe_bottom, rl_control_top, play_center;
    private boolean isFullScreen = false;
    private String mDeviceUid, mDeviceType;
    private CameraItem item;
    private int searchCount = 0;
    /**
     * Date last picked in the dialog, with a zero-based month as Calendar uses it; m_year 0 means
     * nothing has been picked yet.
     */
    private int m_year, m_month, m_day;
    private AudioPlayer audioPlayer;
    private ImageDrawerManager.IImageDrawer imageDrawer;
    private SharedPrefHelper spfs;
    private DatePickerDialog dlg;
    /**
     * Timeline offset in pixels at one pixel per ten seconds of the day, so 0 is 00:00:00 and 8640
     * is 24:00:00.
     */
    private int scrollX = 0;

    // seekbar的刻度
    private String[] mRuleTime = new String[]{"00:00", "01:00", "02:00",
            "03:00", "04:00", "05:00", "06:00", "07:00", "08:00", "09:00",
            "10:00", "11:00", "12:00", "13:00", "14:00", "15:00", "16:00",
            "17:00", "18:00", "19:00", "20:00", "21:00", "22:00", "23:00",
            "00:00"};
    /**
     * isMove marks a timeline drag that has not yet been turned into a play request; it is cleared
     * once pixelToDate has run for it.
     */
    private boolean isOpenVoice = true, isPlaying = false, isMove = false;
    private String strTime = "";
    /**
     * Fish-eye display model 1, 2 or 3, loaded from and saved to preferences; deviceMode 2 forces
     * it to 1.
     */
    private int displayModel = 1;
    private int deviceMode = 1;
    /**
     * Segments drawn on the timeline, rebuilt from the search result by initPlaySeekBar.
     */
    List<VideoListBean> mVideoListBeans = new ArrayList<VideoListBean>();
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            switch (seekBar.getId()) {
                case R.id.seekbar_left:
                    // Linear mapping: progress 0 gives -84, 6 gives 0 and 12 gives 84, in steps of
                    // 14.
                    CameraManager.setnOffset(mDeviceUid, (progress * 14) - 84);
                    break;
                case R.id.seekbar_right:
                    // The right bar's progress goes straight to updateVolume as the music stream
                    // level.
                    updateVolume(progress);
                    break;
            }
        }
    };
    /**
     * Date shown on the timeline (month one-based) and the time parts of the first recording.
     */
    private int mYear, mMonth, mDay, mHour, mMinute, mSecond;
    private SurfaceHolder mSurfaceHolder;
    private AudioManager mAudioManager;
    private long exitTime;
    /**
     * Handle of the recording last matched by getHandle, kept between calls.
     */
    private int[] mHandle;
    /**
     * 0 for the normal drawer, 2 when the device's function bytes mark the fish-eye path; set in
     * enter().
     */
    private int displayMode;
    /**
     * Function bytes of the camera; they stay null when no camera item exists for the uid.
     */
    private byte[] functions;
    private FishEyeModePopWindow feModePopWindow;
    private FishEyeCheckModePopWindow feCheckDisplayModePopWindow;
    private CustomListView lightList,voiceList;
    private int widthPixels;
    private AdapterView.OnItemClickListener lightListItemClick  = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // List positions map the opposite way from the left bar: position 0 gives 98, 7 gives
            // 0 and 14 gives -98.
            CameraManager.setnOffset(mDeviceUid, (arg2 *  - 14)+98);
        }
    };
    private AdapterView.OnItemClickListener voiceListItemClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // Position 0 selects volume step 14 and position 14 selects step 0.
            updateVolume(14-arg2);

        }
    };

    @Override
    public void setContentLayout() {
        setContentView(R.layout.activity_replay);
    }

    @Override
    public void dealLogicBeforeInitView() {

        dm = new DisplayMetrics();
        // Resource display metrics; enter() uses heightPixels from them to size the fish-eye view.
        dm = getResources().getDisplayMetrics();

        EventBus.getDefault().register(this);
        spfs = SharedPrefHelper.getInstance(this);
        // 默认时间
        Calendar m_Calendar = Calendar.getInstance();
        mYear = m_Calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, so one is added to get the 1 to 12 value that the search
        // and labels use.
        mMonth = m_Calendar.get(Calendar.MONTH) + 1;
        mDay = m_Calendar.get(Calendar.DAY_OF_MONTH);


        // Optional date-time to open at. When it is present, the search date and the start
        // position are both taken from it.
        strTime = getIntent().getStringExtra("strTime");
        DisplayMetrics dm = new DisplayMetrics();
        // For type "1" devices, device state broadcasts start the search; the receiver is
        // unregistered in onDestroy.
        registerReceiver(vidoeStateReceive, new IntentFilter(
                "com.auvilink.updateState"));

        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        widthPixels = dm.widthPixels;

        // Sets the music stream to step 7 on entry.
        initVolume();

        mDeviceUid = getIntent().getStringExtra("deviceId");
        // item stays null if the manager has no camera for this uid, which leaves mDeviceType and
        // functions null.
        item = CameraManager.getCamera(mDeviceUid);
        if (item != null) {
            mDeviceType = item.getDeviceType();
            functions = ByteUtils.getFunctionBytes(item.getFunctions());
        }

        // For type "1" the camera is started and bound to drawer slot 0, and searching waits for
        // vidoeStateReceive; other types search at once.
        if ((mDeviceType != null) && (mDeviceType.equals("1"))) {
            CameraManager.startCamera(mDeviceUid, "1");
            ImageDrawerManager.Instant().AddCameraID(0, mDeviceUid);
        } else {
            this.searchReplayData();
        }

    }

    @Override
    public void initView() {
        // Restores the display model chosen last time.
        displayModel = spfs.getLastDisplayMode();

        feModePopWindow = new FishEyeModePopWindow(this);
        feCheckDisplayModePopWindow = new FishEyeCheckModePopWindow(this);
        feModePopWindow.setDisplayModel(displayModel);

        ImageView img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setOnClickListener(this);

        device_name = (TextView) findViewById(R.id.device_name);
        scroll_seek = (HorizontalScrollView) findViewById(R.id.scroll_seek);
        scroll_seek.setOnTouchListener(new ScrollOnTouchListener());

        imgVoice = (ImageView) findViewById(R.id.img_voice);
        imgVoice.setOnClickListener(this);
        imgVoice.setBackgroundResource(R.drawable.selector_voice_open);

        imgPause = (ImageView) findViewById(R.id.img_pause);
        imgPause.setOnClickListener(this);
        imgPause.setBackgroundResource(R.drawable.selector_icon_play);

        ImageView screenShot = (ImageView) findViewById(R.id.img_screen_shot);
        screenShot.setOnClickListener(this);
        screenShot.setBackgroundResource(R.drawable.selector_screen_shot);

        ImageView img_search = (ImageView) findViewById(R.id.img_search);
        img_search.setOnClickListener(this);

        rl_fe_bottom = (RelativeLayout) findViewById(R.id.rl_fe_bottom);

        img_display_mode = (ImageView) findViewById(R.id.img_display_mode);
        img_fish_mode = (ImageView) findViewById(R.id.img_fish_mode);

        img_fish_mode.setOnClickListener(this);
        img_display_mode.setOnClickListener(this);
        // deviceMode 2 forces model 1 and makes the display-mode button unclickable.
        if (deviceMode == 2) {
            displayModel = 1;
            img_display_mode.setClickable(false);
        } else {

            img_display_mode.setClickable(true);
        }
        changeDisplayModelBg(displayModel);

        buffering_progress = (RelativeLayout) findViewById(R.id.buffering_progress);
        // The buffering indicator stays up until a playing event hides it; enter() hides it at
        // once for fish-eye devices.
        buffering_progress.setVisibility(View.VISIBLE);

        online_nums = (TextView) findViewById(R.id.online_nums);

        setVideoControl();

        initSeekbar();
        initReplayRule();

        // Shows the current date with 00:00:00 before any search result sets a position.
        changeTextSwicher(0);
    }

    @Override
    public void dealLogicAfterInitView() {

        // Forces landscape and full screen before the video view is added.
        changeFullScreen(false);

        // enter() needs the views found in initView and the device data read earlier, so it must
        // run last.
        enter();
    }

    /**
     * Polls the shared FileList result. While the result is empty, it sends a search and
     * MSG_SEARCH_REPLAY re-runs this method 500 ms later, up to six sends. The next empty check
     * posts MSG_NONE_REPLAY_DATA and resets the counter. A non-empty result ends the polling, and
     * the success event drives the rest.
     */
    private void searchReplayData() {
        if (FileList.Instant().GetSearchResult().fileItem.size() == 0) {

            if (searchCount < 6) {

                searchCount++;

                // With an opening time, the search date comes from parts 0, 1 and 2 of strTime;
                // otherwise it comes from mYear, mMonth and mDay.
                if (!(TextUtils.isEmpty(strTime))) {

                    SendSearch(mDeviceUid, DateUtil.getDateDetail(strTime, 0),
                            DateUtil.getDateDetail(strTime, 1),
                            DateUtil.getDateDetail(strTime, 2));
                    LogUtils.d("replay", "strTime:" + strTime + " 11111");
                } else {

                    SendSearch(mDeviceUid, mYear, mMonth, mDay);
                    LogUtils.d("replay", "strTime:" + strTime + " 22222");
                }
                mHandler.sendEmptyMessageDelayed(MSG_SEARCH_REPLAY,
                        COUNT_SEARCH_TIMES);
            } else {
                mHandler.sendEmptyMessage(MSG_NONE_REPLAY_DATA);
                searchCount = 0;
            }

        } else {
            // Results have arrived, so any pending retry is cancelled.
            mHandler.removeMessages(MSG_SEARCH_REPLAY);
        }
    }

    /**
     * Rebuilds the timeline strip from the search result. With isEvent false, the date fields and
     * scrollX come from the first file's begin time, so playback starts at the first recording.
     * With isEvent true they are left to the caller. Each file becomes a VideoListBean whose pixel
     * bounds use the same ten-seconds-per-pixel scale, shifted by half the screen width.
     */
    private void initPlaySeekBar(boolean isEvent) {
        LogUtils.d("replay", "initPlayProgress");

        if (FileList.Instant().GetSearchResult() != null) {
            FileList.SearchResult searchResult = FileList.Instant()
                    .GetSearchResult();
            if (searchResult.fileItem.size() > 0) {
                LogUtils.d("replay", "searchResult.fileItem.size():"
                        + searchResult.fileItem.size());
                // Cleared before refilling so that segments from an earlier day are not kept.
                mVideoListBeans.clear();
                for (int i = 0; i < searchResult.fileItem.size(); i++) {
                    LogUtils.d("replay", "isEvent:" + isEvent);
                    if ((!isEvent) && (i == 0)) {
                        FileList.FileItem firstFileItem = searchResult.fileItem
                                .get(i);

                        mYear = firstFileItem.fileBeginTime.year;
                        mMonth = firstFileItem.fileBeginTime.month;
                        mDay = firstFileItem.fileBeginTime.day;
                        mHour = firstFileItem.fileBeginTime.hour;
                        mMinute = firstFileItem.fileBeginTime.minute;
                        mSecond = firstFileItem.fileBeginTime.second;

                        // Example: a first file starting at 13:25:40 is 48340 seconds into the
                        // day, which gives scrollX 4834.
                        scrollX = (mHour * 3600 + mMinute * 60 + mSecond) / 10;

                        LogUtils.d("replay", "i=0  scrollX:" + scrollX);

                    }
                    FileList.FileItem fileItem = searchResult.fileItem.get(i);

                    String strBeginTime = Integer
                            .toString(fileItem.fileBeginTime.hour)
                            + "-"
                            + Integer.toString(fileItem.fileBeginTime.minute)
                            + "0-"
                            + Integer.toString(fileItem.fileBeginTime.second)
                            + "0";
                    String strEndTime = "";

                    if (fileItem.fileEndTime.hour < 10) {
                        strEndTime = "0" + Integer.toString(fileItem.fileEndTime.hour)
                                + ":"
                                + Integer.toString(fileItem.fileEndTime.minute)
                                + ":"
                                + Integer.toString(fileItem.fileEndTime.second);
                    }

                    strEndTime = Integer.toString(fileItem.fileEndTime.hour)
                            + ":" + Integer.toString(fileItem.fileEndTime.minute)
                            + ":" + Integer.toString(fileItem.fileEndTime.second);

                    // Example: with widthPixels 1920, a file from 01:00:00 to 01:30:00 spans pixel
                    // 960 + 360 = 1320 to pixel 960 + 540 = 1500.
                    int startPixel = widthPixels / 2
                            + (fileItem.fileBeginTime.second
                            + fileItem.fileBeginTime.minute * 60
                            + fileItem.fileBeginTime.hour * 3600) / 10;
                    int endPixel = widthPixels / 2
                            + (fileItem.fileEndTime.minute * 60
                            + fileItem.fileEndTime.second
                            + fileItem.fileEndTime.hour * 3600) / 10;

                    // The bean index is the file's end hour.
                    int index = fileItem.fileEndTime.hour;
                    VideoListBean videoListBean = new VideoListBean();

                    videoListBean.setIndex(index);
                    videoListBean.setStartPixel(startPixel);
                    videoListBean.setEndPixel(endPixel);

                    mVideoListBeans.add(videoListBean);

                }
            }

        }

        // The scroll view's children are replaced on each call, so repeated searches do not stack
        // strips.
        replay_seek_scroll = (HorizontalScrollView) findViewById(R.id.replay_seek_scroll);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

        MyImageView imageView = new MyImageView(this, mVideoListBeans);

        // Half a screen of slack on each side lets both 00:00 and 24:00 reach the middle of the
        // screen.
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
                (widthPixels+8640), -1));// 8640=24*60*60/10
        linearLayout.removeAllViews();
        linearLayout.addView(imageView);
        replay_seek_scroll.removeAllViews();
        replay_seek_scroll.addView(linearLayout);
    }

    /**
     * Builds the hour labels under the timeline: 25 labels, each 360 pixels wide, which is one
     * hour at ten seconds per pixel.
     */
    private void initReplayRule() {
        HorizontalScrollView ruleTextScroll = (HorizontalScrollView) findViewById(R.id.replay_rule_scroll);

        LinearLayout linearLayout = new LinearLayout(this);

        // Padding of half the screen minus half a label centres the 00:00 label mid-screen at
        // offset 0. Total content is 25 × 360 + widthPixels − 360 = widthPixels + 8640, the same
        // width as the strip built in initPlaySeekBar.
        linearLayout.setPadding(widthPixels / 2 - 180, 0,
                widthPixels / 2 - 180, 0);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

        Drawable drawable = getResources().getDrawable(R.drawable.rule_icon);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        for (int i = 0; i < mRuleTime.length; i++) {
            TextView textView = new TextView(this);
            textView.setLayoutParams(new LinearLayout.LayoutParams(360, -1));

            textView.setText(mRuleTime[i]);
            textView.setTextSize(12);
            textView.setTextColor(getResources().getColor(
                    R.color.rule_text_color));
            textView.setGravity(Gravity.CENTER);
            textView.setCompoundDrawables(null, drawable, null, null);

            linearLayout.addView(textView);
        }
        ruleTextScroll.addView(linearLayout);
    }

    /**
     * Runs on each drag move. 100 ms later it reads scroll_seek's offset; only if that differs
     * from scrollX does it store the offset and refresh the date-time label.
     */
    public void detectScrollX() {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                int tempScrollX = scroll_seek.getScrollX();
                if (tempScrollX != scrollX) {// 表示动了
                    scrollX = tempScrollX;
                    changeTextSwicher(scrollX);

                } else {
                    LogUtils.e("TAG", "scrollX = " + scrollX);
                }
            }
        }, 100);
    }

    /**
     * Converts a timeline offset to a clock time at ten seconds per pixel and shows it with the
     * current date in device_name. Example: 4834 gives 48340 seconds, hence hour 13 with remainder
     * 1540, minute 25 and second 40, shown as 13:25:40.
     */
    public void changeTextSwicher(int scrollX) {
        int hour = (scrollX * 10) / 3600;
        int minute = ((scrollX * 10) % 3600) / 60;
        int second = ((scrollX * 10) % 3600) % 60;

        LogUtils.d("xm", mYear + "-" + mMonth + "-" + mDay + " " + hour + ":"
                + minute + ":" + second);

        device_name.setText(mYear + "-" + DateUtils.unitFormat(mMonth) + "-"
                + DateUtils.unitFormat(mDay) + " " + DateUtils.unitFormat(hour)
                + ":" + DateUtils.unitFormat(minute) + ":"
                + DateUtils.unitFormat(second));
    }

    // x坐标转化成日期时间
    private void pixelToDate() {
        // Does nothing until a date is known. It converts scrollX to a time of day, and the SDK
        // encodes date and time into the two ints of timeBegin. Playback then starts at that
        // second using the handle of the recording that covers it, with timeBegin[1] passed as the
        // high part and timeBegin[0] as the low part.
        if (mYear != 0 && mMonth != 0 && mDay != 0) {
            int[] timeBegin = new int[2];
            int hour = (scrollX * 10) / 3600;
            int minute = ((scrollX * 10) % 3600) / 60;
            int second = ((scrollX * 10) % 3600) % 60;

            LogUtils.d("xm", mYear + ":" + mMonth + ":" + mDay + ":" + hour
                    + ":" + minute + ":" + second);

            p2ptransdk.Time2HL(mYear, mMonth, mDay, hour, minute, second, 0,
                    timeBegin);

            // Seconds of the day, the same unit getHandle compares against file begin and end
            // times.
            int time = hour * 3600 + minute * 60 + second;

            playVideo(getHandle(time), timeBegin[1], timeBegin[0]);
        }

    }

    /**
     * Scans the search result for the first file whose begin and end times, in seconds of the day
     * and both inclusive, contain time. If no file does, the handle from the previous call is
     * returned, which is null before any match.
     */
    private int[] getHandle(int time) {

        FileList.SearchResult searchResult = FileList.Instant()
                .GetSearchResult();
        if (searchResult.fileItem.size() > 0) {
            for (int i = 0; i < searchResult.fileItem.size(); i++) {
                FileList.FileItem item = searchResult.fileItem.get(i);
                int time1 = item.fileBeginTime.hour * 3600
                        + item.fileBeginTime.minute * 60
                        + item.fileBeginTime.second;
                int time2 = item.fileEndTime.hour * 3600
                        + item.fileEndTime.minute * 60
                        + item.fileEndTime.second;

                if (time >= time1 && time <= time2) {
                    mHandle = item.fileHandler;
                    break;
                }
            }
        }

        return mHandle;
    }

    /**
     * Creates the drawers, binds slot 0 to this camera, picks touch handling for the display mode,
     * installs the drawer's view and starts playback. It uses buffering_progress, rl_control_top
     * and the mode buttons, so initView must have run first.
     */
    public void enter() {

        displayMode = 0;
        // Byte 11 of the function bytes equal to 1 selects the fish-eye path, which also hides the
        // buffering indicator immediately.
        if (functions != null && functions[11] == 1) {
            displayMode = 2;
            buffering_progress.setVisibility(View.GONE);
        }

        LinearLayout videoLayOut = (LinearLayout) findViewById(R.id.layOutVideo);
        ImageDrawerManager.Instant().CreateAllDrawer(getApplicationContext(),
                displayMode);
        // Slot 0 matches the AddCameraID(0, ...) call made for type "1" devices.
        audioPlayer = ImageDrawerManager.Instant().m_audioPlayer[0];
        imageDrawer = ImageDrawerManager.Instant().m_imageDrawer[0];
        imageDrawer.setUuid(mDeviceUid);

        // Circle centre and radius come from the camera's stored fish-eye config.
        if (item != null && displayMode == 2) {
            MyFishEyeConfigResult fishEyeConfigResult = item.myFishEyeConfigResult;
            imageDrawer.setFEConfig(fishEyeConfigResult.getX(),
                    fishEyeConfigResult.getY(), fishEyeConfigResult.getRadius());
        }

        // Applies the stored display model before the drawer starts.
        resetDisplayModel(displayModel);
        imageDrawer.Start(true, mDeviceType, false);


        if (displayMode == 2) {
            // The fish-eye view is a square whose side is the screen height.
            android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    dm.heightPixels, dm.heightPixels);
            imageDrawer.GetView().setLayoutParams(params);

            // In fish-eye mode a tap on the container toggles the controls; in the other branch
            // the drawer's single-touch callback does the same.
            videoLayOut.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (rl_control_top.getVisibility() == View.VISIBLE) {
                        sendUpdateMessage(MSG_HIDE_CONTROLLER);
                    } else {
                        sendUpdateMessage(MSG_SHOW_CONTROLLER);
                    }
                }
            });

            img_display_mode.setVisibility(View.VISIBLE);
            img_fish_mode.setVisibility(View.VISIBLE);
        } else {
            img_display_mode.setVisibility(View.GONE);
            img_fish_mode.setVisibility(View.GONE);
            imageDrawer
                    .setOnSingleTouchListener(new OpenGLDrawer.OnSingleTouchListener() {

                        @Override
                        public void onSingleTouch() {
                            if (rl_control_top.getVisibility() == View.VISIBLE) {
                                sendUpdateMessage(MSG_HIDE_CONTROLLER);
                            } else {
                                sendUpdateMessage(MSG_SHOW_CONTROLLER);
                            }
                        }
                    });
        }

        videoLayOut.removeAllViews();
        videoLayOut.addView(imageDrawer.GetView());

        // Starts playback for the uid and keeps the screen on while this activity is shown.
        StartAllLive();
        setScreanOn();

    }

    /**
     * Shows the fish-eye mode popup above the button, shifted left by half its width plus twice
     * the button width and raised by its height plus 50 dp. The chosen mode goes to the drawer and
     * to the icon.
     */
    private void showFishEyeWindow(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        feModePopWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0]-feModePopWindow.getWidth()/2-view.getWidth()*2,
                location[1] - feModePopWindow.getHeight()-dip2px(50));

        feModePopWindow.setFishEyeMode(new IFishEyeMode() {

            @Override
            public void changeFishEyeMode(int fisheyeMode, String fishModeText) {

                imageDrawer.OnFunction(fisheyeMode);

                changeFEModelBg(fisheyeMode);
            }
        });

    }

    /**
     * Rounds to the nearest pixel: with density 2.0, 50 dp gives 100.5, which is cast to 100.
     */
    public  int dip2px( float dipValue) {
        final float m = getResources().getDisplayMetrics().density;
        return (int) (dipValue * m + 0.5f);
    }


    /**
     * The chosen display model is pushed to the mode popup, applied and saved, and shown on the
     * button; the fish-eye icon is then reset to mode 0.
     */
    private void showCheckFishEyeWindow(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        feCheckDisplayModePopWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0]-feCheckDisplayModePopWindow.getWidth()/2,
                location[1] - feCheckDisplayModePopWindow.getHeight()-dip2px(50) );


        feCheckDisplayModePopWindow.setFishEyeMode(new IFishEyeCheckMode() {

            @Override
            public void checkFishEyeMode(int displayMode) {
                if (feModePopWindow != null) {
                    feModePopWindow.setDisplayModel(displayMode);
                }
                resetDisplayModel(displayMode);
                changeDisplayModelBg(displayMode);
                changeFEModelBg(0);
            }
        });
    }

    /**
     * Models 1 and 3 share an icon. The check popup is told the model so that its selection
     * matches.
     */
    private void changeDisplayModelBg(int displayModel) {

        if (displayModel == 1) {
            img_display_mode
                    .setImageResource(R.drawable.selector_re_tab_wall);
        } else if (displayModel == 2) {
            img_display_mode
                    .setImageResource(R.drawable.selector_re_tab_ceiling);
        } else if (displayModel == 3) {
            img_display_mode
                    .setImageResource(R.drawable.selector_re_tab_wall);
        }

        feCheckDisplayModePopWindow.setDisplayMode(displayModel);
    }

    /**
     * Maps models 1, 2 and 3 to drawer functions 5, 0 and 7 and saves the model so initView
     * restores it next time; any other value is only saved.
     */
    private void resetDisplayModel(int displayModel) {
        if (displayModel == 1) {
            imageDrawer.OnFunction(5);
        } else if (displayModel == 2) {
            imageDrawer.OnFunction(0);
        } else if (displayModel == 3) {
            imageDrawer.OnFunction(7);
        }

        spfs.setLastDisplayMode(displayModel);
    }

    /**
     * Modes 0 and 5 share an icon; values outside 0 to 6 leave the icon unchanged.
     */
    private void changeFEModelBg(int feModel) {

        switch (feModel) {

            case 0:
                img_fish_mode
                        .setImageResource(R.drawable.selector_re_mode1_tab);
                break;
            case 1:
                img_fish_mode
                        .setImageResource(R.drawable.selector_re_mode3_tab);
                break;
            case 2:
                img_fish_mode
                        .setImageResource(R.drawable.selector_re_mode2_tab);
                break;
            case 3:
                img_fish_mode
                        .setImageResource(R.drawable.selector_re_mode5_tab);
                break;
            case 4:
                img_fish_mode
                        .setImageResource(R.drawable.selector_re_mode4_tab);
                break;
            case 5:
                img_fish_mode
                        .setImageResource(R.drawable.selector_re_mode1_tab);
                break;
            case 6:
                img_fish_mode
                        .setImageResource(R.drawable.selector_re_mode6_tab);
                break;

        }
    }

    @Override
    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();

                break;
            case R.id.img_voice:
                // Audio output is stopped or started on the player and the icon is swapped;
                // isOpenVoice is then flipped.
                if (isOpenVoice) {
                    audioPlayer.Stop();
                    imgVoice.setBackgroundResource(R.drawable.selector_voice_close);
                } else {
                    audioPlayer.Start();
                    imgVoice.setBackgroundResource(R.drawable.selector_voice_open);
                }
                isOpenVoice = !isOpenVoice ? true : false;
                break;
            case R.id.img_screen_shot:
                saveImage();
                break;

            case R.id.img_display_mode:
                showCheckFishEyeWindow(view);
                break;
            case R.id.img_fish_mode:
                showFishEyeWindow(view);
                break;
            // Shows all controls and cancels a pending hide, then opens the date picker for a new
            // search.
            case R.id.img_search:
                showSearch();
                initDatePicker();

                break;
            case R.id.img_pause:
                // While playing, the click pauses. When stopped after a drag, playback starts at
                // the dragged position; otherwise pauseVideo is called, which flips the state.
                if (isPlaying) {
                    pauseVideo();
                } else {
                    if (isMove) {
                        pixelToDate();
                        isMove = false;
                    } else {
                        pauseVideo();
                    }

                }

                break;


            default:
                break;
        }
    }

    /**
     * Calls CameraManager.Pause in both directions, then shows the icon for the next action and
     * flips isPlaying.
     */
    private void pauseVideo() {
        CameraManager.Pause(mDeviceUid);
        if (isPlaying) {
            imgPause.setBackgroundResource(R.drawable.selector_icon_play);
        } else {
            imgPause.setBackgroundResource(R.drawable.selector_icon_pause);
        }
        isPlaying = !isPlaying;
    }

    /**
     * Starts the given recording handle at the encoded time and marks the state as playing.
     */
    private void playVideo(int[] handle, int nHighTime, int nLowTime) {
        CameraManager.Play(mDeviceUid, handle, nHighTime, nLowTime);
        isPlaying = true;
        imgPause.setBackgroundResource(R.drawable.selector_icon_pause);
    }

    /**
     * Acts only while playing, so the many calls made during one drag send Stop once.
     */
    private void stopPlay() {
        if (isPlaying) {
            CameraManager.Stop(mDeviceUid);
            imgPause.setBackgroundResource(R.drawable.selector_icon_play);
            isPlaying = false;
        }

    }

    /**
     * mMaxVolume is the music stream's maximum level, read in initVolume.
     */
    private int mMaxVolume = 0, mCurrentVolume = 0;

    private void initVolume() {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        updateVolume(7);
    }

    /**
     * The level sent to the system is the step argument itself, with no UI flags.
     */
    private void updateVolume(int step) {
        if (mCurrentVolume > mMaxVolume) {
            mCurrentVolume = mMaxVolume;
        } else if (mCurrentVolume < 0) {
            mCurrentVolume = 0;
        }

        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, step,
                0);
    }

    private void initSeekbar() {
        VerticalSeekBar seekbar_left = (VerticalSeekBar) findViewById(R.id.seekbar_left);
        VerticalSeekBar seekbar_right = (VerticalSeekBar) findViewById(R.id.seekbar_right);


        seekbar_left.setOnSeekBarChangeListener(onSeekBarChangeListener);
        seekbar_right.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    /**
     * Tracks drags on the timeline. Each move reads the offset, stops playback, schedules a label
     * refresh in 100 ms and posts MSG_PLAY_REPLAY for 2000 ms later. The first of these messages
     * to fire removes the rest, so playback restarts about two seconds after the drag began if
     * isMove is still set. Returning false lets the scroll view scroll itself.
     */
    public class ScrollOnTouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:

                    LogUtils.d("xm", "ACTION_DOWN" + " event.getX():" + event.getX());
                    break;
                case MotionEvent.ACTION_MOVE:

                    scrollX = scroll_seek.getScrollX();

                    stopPlay();
                    detectScrollX();

                    isMove = true;
                    mHandler.sendEmptyMessageDelayed(MSG_PLAY_REPLAY, TIME_DIFF);
                    LogUtils.d("xm", "scrollX:" + scrollX);
                    break;
                case MotionEvent.ACTION_UP:
                    LogUtils.d("xm", "ACTION_UP" + " event.getX():" + event.getX());

                    break;
            }
            return false;
        }
    }

    private void setScreanOn() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops every pending message so that no delayed search, hide or play runs after the
        // activity stops.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {

        // Leave stops drawing and playback before the receiver and the EventBus registration are
        // released.
        Leave();
        super.onDestroy();
        unregisterReceiver(vidoeStateReceive);
        EventBus.getDefault().unregister(this);

        // Clears the shared search result, so a later search sees an empty list and sends new
        // requests rather than reusing this day's files.
        FileList.Instant().SetSearchResult("", (short) 0, (short) 0, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
            // The first back press shows a toast and stores the time; a second press within 2000
            // ms finishes. Example: presses at 0 and 1500 ms finish, while presses at 0 and 2500
            // ms show the toast again. Key repeats go to the default handling.
            case KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount() == 0) {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - exitTime > TIME_DIFF) {
                        ToastUtils.showToast(
                                getApplicationContext(),
                                getResources().getString(R.string.enter_again_logout));
                        exitTime = currentTime;
                    } else {
                        finish();
                    }

                    ret = true;
                } else {
                    ret = super.onKeyDown(keyCode, event);
                }
                break;

            default:

                ret = super.onKeyDown(keyCode, event);
                break;

        }

        return ret;
    }

    /**
     * Stops the drawer, playback and audio, then deletes all drawers. For type "1" it also stops
     * the live stream and the camera started in dealLogicBeforeInitView. Returns 0.
     */
    public int Leave() {

        if (imageDrawer != null) {
            imageDrawer.Stop();
        }

        LogUtils.d("xm", "进来了leave");

        StopAllLive();
        ImageDrawerManager.Instant().DeleteAllDrawer();

        if ((mDeviceType != null) && (mDeviceType.equals("1"))) {

            if (!TextUtils.isEmpty(mDeviceUid)) {
                CameraManager.StopLive(mDeviceUid, 0, 0);
                CameraManager.stopCamera(mDeviceUid);
            }

        }

        return 0;
    }

    private void setVideoControl() {
        ll_video_control = (RelativeLayout) findViewById(R.id.ll_video_control);
        img_pointer = (ImageView) findViewById(R.id.img_pointer);
        play_center = (RelativeLayout) findViewById(R.id.play_center);

        rl_control_top = (RelativeLayout) findViewById(R.id.rl_control_top);

    }

    /**
     * Hiding acts only when the top bar is visible. It keeps ll_video_control visible and makes
     * play_center invisible rather than gone, so its space stays.
     */
    private void showController(boolean show) {

        if (!show) {
            if ((rl_control_top.getVisibility() == View.VISIBLE)) {
                ll_video_control.setVisibility(View.VISIBLE);
                img_pointer.setVisibility(View.GONE);
                play_center.setVisibility(View.INVISIBLE);

                rl_control_top.setVisibility(View.GONE);
                scroll_seek.setVisibility(View.GONE);

            }
        } else {
            ll_video_control.setVisibility(View.VISIBLE);
            img_pointer.setVisibility(View.VISIBLE);
            play_center.setVisibility(View.VISIBLE);
            rl_control_top.setVisibility(View.VISIBLE);
            scroll_seek.setVisibility(View.VISIBLE);
        }
    }

    private void showSearch() {
        ll_video_control.setVisibility(View.VISIBLE);
        img_pointer.setVisibility(View.VISIBLE);
        play_center.setVisibility(View.VISIBLE);

        rl_control_top.setVisibility(View.VISIBLE);
        scroll_seek.setVisibility(View.VISIBLE);
        mHandler.removeMessages(MSG_HIDE_CONTROLLER);
    }

    /**
     * Reschedules the hide, replacing any earlier pending one.
     */
    private void hideController(int delayTime) {
        mHandler.removeMessages(MSG_HIDE_CONTROLLER);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLLER, delayTime);

    }

    /**
     * Removing first keeps at most one message of this kind in the queue.
     */
    private void sendUpdateMessage(int what) {
        mHandler.removeMessages(what);
        mHandler.sendEmptyMessage(what);

    }

    /**
     * Created together with the activity, so messages are handled on the main thread. onEvent and
     * the timers send here so that every view update happens on that thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_CONTROLLER:
                    showController(true);
                    break;
                case MSG_HIDE_CONTROLLER:
                    showController(false);
                    break;
                // Acts only if the drag was not already played through the pause button; the
                // buffering indicator is shown unless in fish-eye mode.
                case MSG_PLAY_REPLAY:
                    mHandler.removeMessages(MSG_PLAY_REPLAY);
                    if (isMove) {
                        pixelToDate();
                        isMove = false;
                        if(displayMode != 2){

                            buffering_progress.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case MSG_INIT_SEEKBAR:
                    mHandler.removeMessages(MSG_INIT_SEEKBAR);

                    break;
                case MSG_HIDE_PROGRESS:
                    buffering_progress.setVisibility(View.GONE);

                    break;
                case MSG_NONE_REPLAY_DATA:
                    ToastUtils.showToast(getApplicationContext(), getResources()
                            .getString(R.string.none_replay_data));
                    mHandler.removeMessages(MSG_SEARCH_REPLAY);
                    break;
                // The search succeeded. With an opening time, the strip is built without touching
                // the date, and then date and position come from strTime parts 0 to 5. Without
                // one, initPlaySeekBar sets both from the first recording. In both cases the
                // timeline scrolls there, playback starts and the label updates.
                case MSG_GET_REPLAY_DATA_SUCCESS:
                    mHandler.removeMessages(MSG_SEARCH_REPLAY);
                    if (!(TextUtils.isEmpty(strTime))) {

                        initPlaySeekBar(true);
                        mYear = DateUtil.getDateDetail(strTime, 0);
                        mMonth = DateUtil.getDateDetail(strTime, 1);
                        mDay = DateUtil.getDateDetail(strTime, 2);

                        int hour = DateUtil.getDateDetail(strTime, 3);
                        int minute = DateUtil.getDateDetail(strTime, 4);
                        int second = DateUtil.getDateDetail(strTime, 5);

                        // Example: 08:00:30 is 28830 seconds, which gives scrollX 2883.
                        scrollX = (hour * 3600 + minute * 60 + second) / 10;

                        scroll_seek.scrollTo(scrollX, 0);


                        LogUtils.d("xm", mYear + ":" + mMonth + ":" + mDay + ":"
                                + hour + ":" + minute + ":" + second);

                        pixelToDate();
                        changeTextSwicher(scrollX);
                        LogUtils.d("replay",
                                "replay  MSG_GET_REPLAY_DATA_SUCCESS获取历史视频文件成功2"
                                        + "scrollX:" + scrollX);
                    } else {

                        initPlaySeekBar(false);
                        LogUtils.d("replay", "MSG_SEARCH_REPLAY initPlaySeekBar");
                        scroll_seek.scrollTo(scrollX, 0);
                        pixelToDate();
                        changeTextSwicher(scrollX);
                        LogUtils.d("replay",
                                "replay  MSG_GET_REPLAY_DATA_SUCCESS获取历史视频文件成功1"
                                        + "scrollX:" + scrollX);
                    }

                    break;
                // After the toast the search is retried immediately.
                case MSG_NONE_SD_CARD:
                    ToastUtils.showToast(getApplicationContext(), getResources()
                            .getString(R.string.none_sd_card));

                    mHandler.sendEmptyMessage(MSG_SEARCH_REPLAY);
                    break;
                // Playback progress: the SDK decodes the high and low time into seven ints, and
                // the timeline follows them.
                case MSG_SEND_REPLAY_TIME:
                    mHandler.removeMessages(MSG_SEND_REPLAY_TIME);


                    Bundle bundle = (Bundle) msg.obj;

                    int highTime = bundle.getInt("highTime");
                    int lowTime = bundle.getInt("lowTime");

                    int[] timeArray = new int[7];

                    p2ptransdk.HL2Time(highTime, lowTime, timeArray);

                    timearray2Scrollx(timeArray);

                    break;
                case MSG_IMAGE_SHORT_SUCCESS:
                    ToastUtils.showToast(getApplicationContext(), getResources()
                            .getString(R.string.screen_shot_saved));
                    break;
                case MSG_SEARCH_REPLAY:
                    mHandler.removeMessages(MSG_SEARCH_REPLAY);
                    searchReplayData();
                    LogUtils.d("replay", "strTime:" + strTime + " 33333");
                    break;
                // Shows viewers as onlineNums/maxNums after the viewer label.
                case MSG_REFESH_ONLINE_NUMS:
                    mHandler.removeMessages(MSG_REFESH_ONLINE_NUMS);

                    Bundle bundle1 = (Bundle) msg.obj;

                    String deivceId = bundle1.getString("deviceId");
                    int onlineNums = bundle1.getInt("onlineNums");
                    int maxNums = bundle1.getInt("maxNums");
                    online_nums.setText(getResources().getString(R.string.viewer)
                            + onlineNums + "/" + maxNums);

                    break;
                // Finishes only when the event names this activity's device.
                case MSG_UNSHARE_FINISH:
                    Bundle bundle2 = (Bundle) msg.obj;

                    Object deivceId2 = bundle2.get("deviceId");

                    if (deivceId2.equals(mDeviceUid)) {

                        finish();
                    }

                    break;

                default:
                    break;
            }
        }
    };


    /**
     * Moves the timeline to the reported time and shows that date and time. Example: 10:00:00
     * gives scrollX 3600.
     */
    private void timearray2Scrollx(int[] timeArray) {
        int year = timeArray[0];
        int month = timeArray[1];
        int day = timeArray[2];
        int hour = timeArray[3];
        int minutes = timeArray[4];
        int seconds = timeArray[5];
        int i = timeArray[6];

        scrollX = (hour * 3600 + minutes * 60 + seconds) / 10;

        // 8640 is the full-day width, the offset of 24:00:00; playback stops there.
        if (scrollX == 8640) {

            stopPlay();

        }

        // tempScrollX holds the offset last applied here, so scrollTo runs only when the position
        // changes.
        if (tempScrollX != scrollX) {
            scroll_seek.scrollTo(scrollX, 0);
        }

        tempScrollX = scrollX;
        LogUtils.d("replay", "timearray2Scrollx scrollX:" + scrollX);

        device_name.setText(year + "-" + DateUtils.unitFormat(month) + "-"
                + DateUtils.unitFormat(day) + " " + DateUtils.unitFormat(hour)
                + ":" + DateUtils.unitFormat(minutes) + ":"
                + DateUtils.unitFormat(seconds));

    }

    /**
     * Offset last applied by timearray2Scrollx.
     */
    int tempScrollX = 0;

    /**
     * 开始所有的视频
     */
    private int StartAllLive() {

        // Starts playback of this uid with zero arguments; returns 0.
        if (mDeviceUid != null) {
            CameraManager.StartPlayback(mDeviceUid, 0, 0, 0);
        }

        return 0;
    }

    /**
     * 停止所有的视频
     */
    private int StopAllLive() {

        if (mDeviceUid != null) {
            CameraManager.StopPlayback(mDeviceUid, 0, 0);
        }

        // Audio is stopped only when it is on, because the voice button already stopped a muted
        // player.
        if (audioPlayer != null) {
            if (isOpenVoice) {
                audioPlayer.Stop();
            }
        }

        return 0;
    }

    private void setOrientationSensor(boolean isSensor) {
        LogUtils.d("Debug", "setOrientationSensor:" + isSensor);
        // Sensor-driven orientation when true, fixed landscape otherwise.
        if (isSensor) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void changeFullScreen(boolean isAuto) {
        // Always marks full screen. isAuto true comes from a change to landscape, where requesting
        // landscape again is skipped.
        isFullScreen = true;
        if (!isAuto) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Configuration mConfiguration = this.getResources().getConfiguration(); // 获取设置的配置信息
        int ori = mConfiguration.orientation; // 获取屏幕方向
        // Only landscape reapplies full screen; other orientations change nothing here.
        if (ori == mConfiguration.ORIENTATION_LANDSCAPE) {

            changeFullScreen(true);
        }

    }

    private void quitFullScreen() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Removes the full-screen flag from the window attributes, then clears
        // FLAG_LAYOUT_NO_LIMITS.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    private void initDatePicker() {

        LogUtils.d("mReplay", "initDatePicker");

        Calendar cal = Calendar.getInstance();

        // Opens on the date picked last time, or on today while m_year is still 0; m_month is
        // zero-based, as Calendar expects.
        if (m_year != 0) {
            cal.set(m_year, m_month, m_day);
        }

        dlg = new DatePickerDialog(this, m_DateOnDateSetListener,
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));

        dlg.setCanceledOnTouchOutside(false);
        dlg.show();

    }

    /**
     * The picked date becomes the search date, kept one-based in mMonth and zero-based in m_month
     * for the next picker. strTime is cleared so the success handler starts at the first
     * recording. The shared result and the counter are reset so that searchReplayData sends fresh
     * requests.
     */
    private DatePickerDialog.OnDateSetListener m_DateOnDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

            LogUtils.d("mReplay", "year:" + year + "monthOfYear:" + monthOfYear
                    + "dayOfMonth:" + dayOfMonth);

            mYear = year;
            mMonth = monthOfYear + 1;
            mDay = dayOfMonth;

            m_year = year;
            m_month = monthOfYear;
            m_day = dayOfMonth;
            strTime = "";
            FileList.Instant().SetSearchResult("", (short) 0, (short) 0, null);
            searchCount = 0;

            searchReplayData();
            if(displayMode!= 2){
                buffering_progress.setVisibility(View.VISIBLE);
            }


        }
    };


    /**
     * 发送普通录藏文件查询
     */
    private void SendNormalSearch(String strCameraID) {
        // Builds a search for the whole current day: a 24-byte id, a zero int, then begin and end
        // as high-then-low ints, covering 00:00:00.000 to 23:59:59.999. It is sent as command 2002
        // with m_nPos as the length. The uid must fit in 24 characters; shorter ids are
        // zero-padded.
        byte[] strID = new byte[24];

        for (int i = 0; i < strCameraID.length(); i++) {
            strID[i] = (byte) strCameraID.charAt(i);
        }

        int[] timeBegin = new int[2];

        p2ptransdk.Time2HL(mYear, mMonth, mDay, 0, 0, 0, 0, timeBegin);

        int[] timeEnd = new int[2];
        p2ptransdk.Time2HL(mYear, mMonth, mDay, 23, 59, 59, 999, timeEnd);

        BufferOut bufferOut = new BufferOut(100);
        bufferOut.SetByteArrayToByteBuffer(strID);
        bufferOut.SetIntToByteBuffer(0);
        bufferOut.SetIntToByteBuffer(timeBegin[1]);
        bufferOut.SetIntToByteBuffer(timeBegin[0]);
        bufferOut.SetIntToByteBuffer(timeEnd[1]);
        bufferOut.SetIntToByteBuffer(timeEnd[0]);

        CameraManager.SendCameraCMD(strCameraID, 2002, 100, bufferOut.m_pBuffer,
                bufferOut.m_nPos);

    }

    /**
     * 搜索录影文件
     */
    private void SendSearch(String strCameraID, int year, int monthOfYear,
                            int dayOfMonth) {
        // Same request layout as SendNormalSearch, but for the given date; monthOfYear is
        // one-based when it comes from mMonth.
        byte[] strID = new byte[24];

        for (int i = 0; i < strCameraID.length(); i++) {
            strID[i] = (byte) strCameraID.charAt(i);
        }

        int[] timeBegin = new int[2];

        p2ptransdk.Time2HL(year, monthOfYear, dayOfMonth, 0, 0, 0, 0, timeBegin);

        int[] timeEnd = new int[2];
        p2ptransdk.Time2HL(year, monthOfYear, dayOfMonth, 23, 59, 59, 999,
                timeEnd);

        BufferOut bufferOut = new BufferOut(100);
        bufferOut.SetByteArrayToByteBuffer(strID);
        bufferOut.SetIntToByteBuffer(0);
        bufferOut.SetIntToByteBuffer(timeBegin[1]);
        bufferOut.SetIntToByteBuffer(timeBegin[0]);
        bufferOut.SetIntToByteBuffer(timeEnd[1]);
        bufferOut.SetIntToByteBuffer(timeEnd[0]);

        CameraManager.SendCameraCMD(strCameraID, 2002, 100, bufferOut.m_pBuffer,
                bufferOut.m_nPos);

    }

    /**
     * Names the capture with the current milliseconds and flags the drawer to capture; success
     * arrives as the short.success event and shows a toast.
     */
    private void saveImage() {
        long name = System.currentTimeMillis();
        imageDrawer.setBitName(name + "");
        imageDrawer.setM_bCapture(true, mDeviceUid, true);
    }

    private BroadcastReceiver vidoeStateReceive = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            // Only type "1" devices react. When this device reports clientState 1, the search
            // starts; for these devices dealLogicBeforeInitView started the camera instead of
            // searching.
            if ((mDeviceType != null) && (mDeviceType.equals("1"))) {
                LogUtils.d(
                        "replay",
                        "vidoeStateReceive "
                                + intent.getIntExtra("clientState", 0) + "-----"
                                + intent.getStringExtra("clientStrId"));

                if (intent.getAction().equals("com.auvilink.updateState")) {
                    if (intent.getIntExtra("clientState", 0) == 1) {

                        if (intent.getStringExtra("clientStrId").equals(
                                mDeviceUid)) {
                            LogUtils.d("replay", "vidoeStateReceive");
                            searchReplayData();
                        }
                    }
                }
            }
        }
    };

    /**
     * EventBus subscriber: each recognised string becomes a handler message, carrying the event
     * bundle where the handler needs one.
     */
    public void onEvent(TestEvent event) {
        LogUtils.d("savebmp", "VideoRePlayActivity" + event.get_string());

        if (event.get_string().equals("com.auvilink.short.success")) {
            mHandler.sendEmptyMessage(MSG_IMAGE_SHORT_SUCCESS);

        }

        if (event.get_string().equals("com.auvilink.playing")) {
            mHandler.sendEmptyMessage(MSG_HIDE_PROGRESS);

        }

        // No-card and no-data events count only when searchCount is 5, that is, during the fifth
        // of the six searches.
        if (searchCount == 5) {
            if (event.get_string().equals("com.auvilink.none_sdcard")) {
                mHandler.sendEmptyMessage(MSG_NONE_SD_CARD);

            }

            if (event.get_string().equals("com.auvilink.none_replay")) {
                mHandler.sendEmptyMessage(MSG_NONE_REPLAY_DATA);

            }
        }

        if (event.get_string().equals("com.auvilink.getreplay.success")) {

            mHandler.sendEmptyMessage(MSG_GET_REPLAY_DATA_SUCCESS);

        }

        if (event.get_string().equals("com.auvilink.replay.seek")) {

            Bundle bundle = event.get_bundle();
            Message message = new Message();
            message.obj = bundle;
            message.what = MSG_SEND_REPLAY_TIME;
            mHandler.sendMessage(message);

        }

        if (event.get_string().equals("com.auvilink.online.nums")) {

            Message message = new Message();
            message.what = MSG_REFESH_ONLINE_NUMS;
            message.obj = event.get_bundle();
            mHandler.sendMessage(message);
        }

        if (event.get_string().equals("com.auvilink.play.unshare")
                || event.get_string().equals("com.auvilink.play.addyourdevice")) {

            Bundle bundle = event.get_bundle();

            Message msg = new Message();
            msg.what = MSG_UNSHARE_FINISH;
            msg.obj = bundle;
            mHandler.sendMessage(msg);
        }

    }


}
