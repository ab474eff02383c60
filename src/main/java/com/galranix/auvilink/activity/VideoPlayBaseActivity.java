/*
 * Base activity that queries and sets a camera's video resolution and reads the latest stored
 * screen capture for a device. dealLogicBeforeInitView registers a broadcast receiver for firmware
 * responses, creates the handler and opens the capture database, so it has to run before the other
 * methods are used; onDestroy undoes the receiver and any pending poll. searchVideoDPI polls:
 * while the resolution cached in the MyVideoDPI singleton is empty, it sends a query command and
 * reschedules itself through MyHandler every 500 ms; once a value is cached, it shows it in the
 * given TextView. sendVideoDpi sends a set command, clears the cache and queries again, and a
 * response broadcast of type 1005 shows a toast and restarts the polling.
 */
package com.galranix.auvilink.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.galranix.auvilink.bean.MyVideoDPI;
import com.galranix.auvilink.bean.ScreenCaptureBean;
import com.galranix.auvilink.network.BufferOut;
import com.galranix.auvilink.network.CameraManager;
import com.galranix.auvilink.vscam.R;

import java.lang.ref.WeakReference;

/***
 * 视频播放基类
 */
@SuppressLint("NewApi")
public class VideoPlayBaseActivity extends BaseActivity {

    /**
     * Device key and target view of the last searchVideoDPI call; they are kept so the handler's
     * retry and the broadcast receiver can repeat the search with the same arguments.
     */
    private String mDeviceUID;
    private TextView mTv;
    private DbUtils mDbCapture;

    /**
     * Message code for one resolution-poll retry; COUNT_SEARCH_TIMES is the delay in milliseconds
     * between retries, so an uncached resolution is queried about twice a second.
     */
    private final static  int MSG_SEARCH_VIDEO_DPI = 0;//搜索摄像机分辨率
    private final static int  COUNT_SEARCH_TIMES = 500;// 每次搜索需要间隔的时间
    private  MyHandler mHandler;

    /**
     * Holds the activity only weakly so delayed messages do not keep a finished activity
     * reachable; if the activity has been collected, the message is dropped.
     */
    private static class MyHandler extends Handler {
        WeakReference<VideoPlayBaseActivity> mWr = null;

        public MyHandler(VideoPlayBaseActivity activity) {
            mWr = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            VideoPlayBaseActivity activity = mWr.get();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_SEARCH_VIDEO_DPI:
                        // Clears any other queued retry before searching again, so at most one
                        // retry stays pending; searchVideoDPI queues the next one itself if the
                        // value is still missing.
                        removeMessages(MSG_SEARCH_VIDEO_DPI);
                        activity.searchVideoDPI(activity.mDeviceUID,activity.mTv);
                        break;
                }
            }
        }
    }

    //广播接受者
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only response type 1005 is handled. Code 0 shows the success toast, 1 the failure
            // toast and other codes show nothing, and in each case the resolution is searched
            // again so the label is refreshed from the device.
            if (intent.getAction().equals("com.auvilink.responsemsg")) {
                int responseType = intent.getIntExtra("msgType", 0);
                int msgResponse = intent.getIntExtra("msgResponse", 0);
                switch (responseType) {
                    case 1005:
                        switch (msgResponse) {
                            case 0:
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.resolution_succeed), Toast.LENGTH_SHORT).show();
                                break;

                            case 1:
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_field), Toast.LENGTH_SHORT).show();
                                break;
                        }
                        searchVideoDPI(mDeviceUID,mTv);
                        break;
                }
            }
        }
    };


    @Override
    public void setContentLayout() {

    }

    @Override
    public void dealLogicBeforeInitView() {
        // 注册广播(固件响应)
        registerReceiver(mReceiver, new IntentFilter("com.auvilink.responsemsg"));

        // The handler must exist before searchVideoDPI runs, because that method posts retries to
        // it directly.
        mHandler = new MyHandler(this);

        // Opens the xUtils database named captureimginfo, which getLastCaptureImg queries.
        mDbCapture = DbUtils.create(this, "captureimginfo");
    }

    @Override
    public void initView() {

    }

    @Override
    public void dealLogicAfterInitView() {

    }

    @Override
    public void onClickEvent(View view) {

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in dealLogicBeforeInitView and drops a pending poll,
        // so no search runs after the activity is destroyed.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if (mHandler != null) {
            mHandler.removeMessages(MSG_SEARCH_VIDEO_DPI);
        }
    }

    /**
     * 设置视频分辨率
     *
     * @param dpiNum       分辨率
     * @param deviceUniKey 设备唯一的UID号
     */
    public void sendVideoDpi(short dpiNum, String deviceUniKey) {
        // The payload is four shorts: channel 0, the requested resolution code, then two
        // constants; the write position m_nPos is passed as the length, so only the written bytes
        // of the 100-byte buffer count.
        BufferOut bufferOut = new BufferOut(100);
        bufferOut.SetShortToByteBuffer((short) 0);//channelID
        bufferOut.SetShortToByteBuffer(dpiNum);
        bufferOut.SetShortToByteBuffer((short) 25);// 固定值
        bufferOut.SetShortToByteBuffer((short) 0);// 固定值
        CameraManager.SendCameraCMD(deviceUniKey, 2008, 100, bufferOut.m_pBuffer, bufferOut.m_nPos);
        //清空返回数据，重新设置视频分辨率之后需要重新查询
        MyVideoDPI.Instant().setResult("",(short) 0);
        sendSearchVideoDpi(deviceUniKey);
    }

    /**
     * 查询key对应设备的分辨率
     *
     * @param deviceUniKey
     */
    public void searchVideoDPI(String deviceUniKey,TextView tv) {
        // Stores the arguments first, so the handler retry and the receiver reuse them; a null key
        // or view skips the search, which also ends the retry loop.
        mDeviceUID = deviceUniKey;
        mTv = tv;
        if (mDeviceUID!=null && mTv!=null) {
            // Hides the label while the value is being fetched; it is shown again only once a
            // resolution is cached.
            if (mTv.getVisibility() == View.VISIBLE) {
                mTv.setVisibility(View.GONE);
            }
            //查询分辨率的本地缓存
            String dpi = MyVideoDPI.Instant().getResult().resolution;
            // Example: with an empty cache the call sends query 2006 and schedules a retry 500 ms
            // later; if the cache has been filled by then, the retry takes the else branch, shows
            // the text and schedules nothing more.
            if (TextUtils.isEmpty(dpi)){
                sendSearchVideoDpi(deviceUniKey);
                //延时发送，获取下条数据
                mHandler.sendEmptyMessageDelayed(MSG_SEARCH_VIDEO_DPI,COUNT_SEARCH_TIMES);
            }else {
                mTv.setVisibility(View.VISIBLE);
                tv.setText(MyVideoDPI.Instant().getResult().resolution);
            }
        }
    }

    /**
     * 查询视频分辨率
     *
     * @param deviceUniKey
     */
    public void sendSearchVideoDpi(String deviceUniKey) {
        // The query payload is two shorts, channel 0 and 0, which fill the 4-byte buffer exactly.
        BufferOut bufferOut = new BufferOut(4);
        bufferOut.SetShortToByteBuffer((short) 0);//channelID
        bufferOut.SetShortToByteBuffer((short) 0);
        CameraManager.SendCameraCMD(deviceUniKey, 2006, 100, bufferOut.m_pBuffer, bufferOut.m_nPos);
    }

    /***
     * 得到最后一张截图
     * @param deviceId  设备id
     * @return  截图信息
     */
    public ScreenCaptureBean getLastCaptureImg(String deviceId){
        // Returns the first stored capture whose deviceId column equals the argument, or null when
        // none matches or the query throws a DbException, so callers must handle null.
        ScreenCaptureBean screenCaptureBean = null;
        try {
            screenCaptureBean = mDbCapture.findFirst(Selector.from(ScreenCaptureBean.class).where("deviceId", "==", deviceId));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return screenCaptureBean;
    }
}
