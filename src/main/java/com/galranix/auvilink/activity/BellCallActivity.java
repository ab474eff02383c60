/*
 * Shows an incoming doorbell call over the lock screen. It rings and vibrates according to saved
 * preferences. It also polls the push server until an event arrives, then shows that event's first
 * image. Polling reposts the task runnable on myHandle, and the image path reaches the main thread
 * through MyHandler. PlaySound runs on a background thread. It shares bellStopped with stopSond,
 * and both lock the activity, so a ring that has not started before teardown never starts.
 */
package com.galranix.auvilink.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.galranix.auvilink.bean.DeviceInfo;
import com.galranix.auvilink.bean.HttpEventListBean;
import com.galranix.auvilink.bean.HttpEventListResponse;
import com.galranix.auvilink.mynetwork.HttpRequestAsyncTask;
import com.galranix.auvilink.mynetwork.RequestMaker;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.ImageLoaderUtil;
import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.vscam.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 门铃接听页面
 */
public class BellCallActivity extends BaseActivity 
{	
	private SharedPrefHelper spfs;
	private DeviceInfo deviceInfo;
	private String pushserverIp;
	private String deviceId;
	private int current;
	private MediaPlayer mMediaPlayer;
	private static final int DEILE_IMG = 1;
	private MyHandler myHandle;
	private Vibrator vibrator; // 震动对象
	private ImageView bell_img;
	/**
	 * Set once by stopSond; PlaySound checks it so a ring request arriving after teardown is
	 * dropped.
	 */
	private boolean bellStopped;

	@Override
	public void setContentLayout() 
	{
		// Lets the call screen appear over the lock screen, dismiss a non-secure keyguard, wake
		// the display and keep it on while ringing.
		Window win = getWindow();
        win.addFlags( WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        		| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);  
        win.addFlags( WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        		| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_bell);
	}

	@Override
	public void dealLogicBeforeInitView() 
	{
		spfs = SharedPrefHelper.getInstance(this);
		deviceInfo = (DeviceInfo) getIntent().getSerializableExtra("deviceInfo");
		pushserverIp = getIntent().getStringExtra("pushserverIp");
		deviceId = getIntent().getStringExtra("deviceId");	
		// First event-list poll; task repeats it with the same arguments, so pushserverIp and
		// deviceId must be read before it runs.
		requestEventList("phone", "http://" + pushserverIp + "/ipc", spfs.getUserId(), spfs.getPassword(),deviceId);
	}

	@Override
	public void initView() 
	{
		Button cancel = (Button) findViewById(R.id.btn_cancel);
		Button accept = (Button) findViewById(R.id.btn_call);
		bell_img = (ImageView)findViewById(R.id.bell_img);
		cancel.setOnClickListener(this);
		accept.setOnClickListener(this);
		myHandle = new MyHandler(this);
	}

	@Override
	public void dealLogicAfterInitView() 
	{
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				PlaySound(BellCallActivity.this);
			}
		}).start();
	}

    private HttpRequestAsyncTask.OnCompleteListener<HttpEventListResponse> onCompleteListener = 
    		new HttpRequestAsyncTask.OnCompleteListener<HttpEventListResponse>() {
		@Override
		public void onComplete(HttpEventListResponse result, String resultString) {
			// A null result shows a network error and a nonzero errcode shows the server's
			// errinfo; neither posts a retry, so polling ends there.
			if(result!=null)
			{
			    LogUtils.i("VK", "BellCallActivity resultString"+resultString);
				if(result.errcode==0)
				{
					List<HttpEventListBean> deviceBeans=result.eventListBeans;
					LogUtils.i("VK", "数量:"+deviceBeans.size());
					// Only the first bean is used: the pending retry is cancelled and its
					// file_path1 goes to MyHandler for display in bell_img.
					if (deviceBeans.size() > 0) 
					{
						myHandle.removeCallbacks(task);
						HttpEventListBean eventListBean = deviceBeans.get(0);
						String file_path = eventListBean.getFile_path1(); 
						Message msg = myHandle.obtainMessage();
						msg.what = DEILE_IMG;
						msg.obj = file_path;
						myHandle.sendMessage(msg);
					}
					else if (deviceBeans.size() == 0) 
					{
						// Empty list: ask again in 500 ms, repeating until a bean arrives, an
						// error is returned or the task is removed.
						myHandle.postDelayed(task, 500);
					}
				} 
				else
				{
					ToastUtils.show(BellCallActivity.this, result.errinfo);
				}
			}
			else
			{
				ToastUtils.show(BellCallActivity.this,getResources().getString(R.string.net_error));
			}
		}
	};
	
	/**
	 * Posted on myHandle so that removeCallbacks(task) can cancel a pending poll.
	 */
	private Runnable task = new Runnable() {
		
		@Override
		public void run() {
			requestEventList("phone", "http://" + pushserverIp + "/ipc", spfs.getUserId(), spfs.getPassword(),deviceId);
		}
	};
	
	
	/**
	 * 获取事件列表
	 */
	private void requestEventList(String terminal_type, String serverUrl,String user_id,String user_password,String deviceId)
	{
		HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
		hat.execute(RequestMaker.getInstance().getEventList(this,serverUrl,
				"event_list",terminal_type, user_id,user_password,deviceId,1,1));
		hat.setOnCompleteListener(onCompleteListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onClickEvent(View view) 
	{
		switch (view.getId()) 
		{
		case R.id.btn_call:
			// Stop polling before leaving; finish() leads to onDestroy, which silences the bell.
			myHandle.removeCallbacks(task);
			if (deviceInfo != null) 
			{
				Intent intent = new Intent(this,BellCallPlayActivity.class);
		    	intent.putExtra("deviceInfo", deviceInfo);
		    	intent.putExtra("isOpenMac", true);
		    	// Started from the application context, which requires FLAG_ACTIVITY_NEW_TASK;
		    	// without deviceInfo the screen just closes.
		    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		    	getApplication().startActivity(intent);
			}
			finish();
			break;
		case R.id.btn_cancel:
			myHandle.removeCallbacks(task);
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 播放提示音
	 *
	 * @param context
	 */
	public synchronized void PlaySound(Context context) 
	{
		if (bellStopped)
		{
			return;
		}
		if (spfs.getOpenShock()) 
		{
			 //控制手机振动
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	        // The pattern starts with an off period: 3000 ms still, then 3000 ms vibrating. Repeat
	        // index 0 loops this until stopSond cancels it.
	        vibrator.vibrate(new long[]{3000,3000},0);			
		}
		if (spfs.getOpenBelly())
		{
			RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			}
			try {
				// The tone is read from a bundled asset and loops until stopSond; a load or
				// playback failure is only printed and leaves vibration running.
				AssetFileDescriptor afd = getAssets().openFd("android_bell.mp3");
				try {
					mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
				mMediaPlayer.setLooping(true);// 循环播放
				mMediaPlayer.prepare();
				mMediaPlayer.start(); // 开始播放
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Removes pending polls and image messages before the bell is stopped.
		myHandle.removeCallbacksAndMessages(null);
		stopSond();		
	}

	/**
	 * 关闭铃声
	 */

	private synchronized void stopSond() 
	{
		// Set first, so a PlaySound waiting for the lock returns without playing; errors from
		// stopping or releasing are ignored.
		bellStopped = true;
		try 
		{
			if (vibrator != null) 
			{
				vibrator.cancel();
			}
			if (mMediaPlayer != null) 
			{
				try {
					mMediaPlayer.stop();
				} finally {
					mMediaPlayer.release();
				}
			}
		} catch (Exception e) {

		}
	}
	
	
	/**
	 * Holds the activity weakly; messages that arrive after the activity is collected are ignored.
	 */
	private static class MyHandler extends Handler
	{
		private WeakReference<BellCallActivity> wf;
		MyHandler(BellCallActivity activity)
		{
			wf = new WeakReference<BellCallActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) 
		{
			BellCallActivity act = wf.get();
			if (act != null) 
			{
				switch (msg.what) 
				{
				case DEILE_IMG:
					String filePath = (String)msg.obj;
					ImageLoaderUtil.displayBellImg(filePath, act.bell_img);
					break;

				default:
					break;
				}
			}
		}
	}
}
