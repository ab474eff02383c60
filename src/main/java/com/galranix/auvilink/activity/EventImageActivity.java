/*
 * Shows a swipeable pager of event images whose paths come in the intent's "paths" list. A
 * background thread resolves each path to a cached file through ImageLoaderUtils and posts the
 * resulting list to MyHandler. MyHandler then builds EventImgAdapter on the main thread and
 * chooses the starting page from the "flag" extra.
 */
package com.galranix.auvilink.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.galranix.auvilink.adapter.EventImgAdapter;
import com.galranix.auvilink.utils.ImageLoaderUtils;
import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.vscam.R;
import com.galranix.auvilink.widget.CustomViewPager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class EventImageActivity extends BaseActivity {

    private static final int MSG_IMG_FILE = 0;

    private CustomViewPager mVp_event_img;
    private EventImgAdapter mAdapter;
    private MyHandler mMyHandler;
    private Intent mIntent;
    private ArrayList<File> mStrings;

    @Override
    public void onClickEvent(View v) {
        switch (v.getId()) {
            case R.id.common_header_left:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void setContentLayout() {
        setContentView(R.layout.activity_event_img);
    }

    @Override
    public void dealLogicBeforeInitView() {
        mMyHandler = new MyHandler(this);

        mIntent = getIntent();
        mStrings = new ArrayList<>();
        // If the "paths" extra is missing, paths.size() throws inside the thread; the exception is
        // caught and printed, no message is sent, and the pager stays empty.
        final ArrayList<String> paths = mIntent.getStringArrayListExtra("paths");

        new Thread() {
            @Override
            public void run() {
                super.run();

                try {
                    for (int i = 0; i < paths.size(); i++) {
                        String eventImgPath = paths.get(i);
                        File file = ImageLoaderUtils.getBitmapFromCache(EventImageActivity.this, eventImgPath);
                        LogUtils.i("VK","file -->" + file);
                        // Files are added in path order, so each page index matches its position
                        // in paths.
                        mStrings.add(file);
                    }
                    // The list is handed to the main thread, which is where the adapter and pager
                    // are set up.
                    Message message = mMyHandler.obtainMessage(MSG_IMG_FILE, mStrings);
                    mMyHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void initView() {
        mVp_event_img = (CustomViewPager) findViewById(R.id.vp_event_img);
        mVp_event_img.setPageMargin(20);
        mVp_event_img.setOffscreenPageLimit(0);

        LinearLayout common_header_left = (LinearLayout) findViewById(R.id.common_header_left);
        common_header_left.setOnClickListener(this);
    }

    @Override
    public void dealLogicAfterInitView() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Plays the scale transition as the screen closes.
        overridePendingTransition(R.anim.finish_scale_enter, R.anim.finish_scale_exit);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a queued file list so it is not applied after destruction.
        mMyHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Holds the activity weakly, so a result for an activity that has already been collected is
     * ignored.
     */
    private static class MyHandler extends Handler {
        WeakReference<EventImageActivity> mWf;

        MyHandler(EventImageActivity activity) {
            mWf = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            EventImageActivity activity = mWf.get();

            if (activity != null) {
                switch (msg.what) {
                    case MSG_IMG_FILE:

                        ArrayList<File> data = (ArrayList<File>) msg.obj;

                        activity.mAdapter = new EventImgAdapter(activity, data);
                        activity.mVp_event_img.setAdapter(activity.mAdapter);
                        // Flag 1, also the default, opens the first image and 2 opens the second;
                        // any other value leaves the pager's initial page.
                        int flag = activity.mIntent.getIntExtra("flag", 1);

                        switch (flag) {
                            case 1:
                                activity.mVp_event_img.setCurrentItem(0);
                                break;
                            case 2:
                                activity.mVp_event_img.setCurrentItem(1);
                                break;
                        }

                        break;

                    default:
                        break;
                }
            }
        }
    }
}
