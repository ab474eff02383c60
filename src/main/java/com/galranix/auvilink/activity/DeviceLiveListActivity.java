/*
 * Lists the monitoring devices of a fixed account in a grid with pull-to-refresh. Each load first
 * logs in, then uses the returned user id and token to fetch the device list. Every listed device
 * is re-registered in CameraManager and the list goes to LiveDeviceListAdapter; saved last-frame
 * image URLs are then loaded from the lastimg database. Connection-state broadcasts and
 * image-saved events update the adapter in place, and logout broadcasts or events close the
 * screen. Leaving through back or the header button removes the listed devices from CameraManager.
 */
package com.galranix.auvilink.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.galranix.auvilink.adapter.LiveDeviceListAdapter;
import com.galranix.auvilink.bean.DeviceState;
import com.galranix.auvilink.bean.HttpDeviceBean;
import com.galranix.auvilink.bean.HttpDeviceImageBean;
import com.galranix.auvilink.bean.HttpDeviceResponse;
import com.galranix.auvilink.bean.LoginBean;
import com.galranix.auvilink.bean.LoginResponse;
import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.mynetwork.HttpRequestAsyncTask;
import com.galranix.auvilink.mynetwork.RequestMaker;
import com.galranix.auvilink.network.CameraItem;
import com.galranix.auvilink.network.CameraManager;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.utils.MemoryCache;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.vscam.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备监控列表界面
 */
public class DeviceLiveListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener
{
	private GridView grid_live_list; // 网格布局
	private LiveDeviceListAdapter adapter; // 适配器
	// 设备连接状态
	private Map<String, Integer> stateMap = new HashMap<String, Integer>();
	/**
	 * Device id to saved image URL, filled from the database. Entries persist across reloads, and
	 * a later row replaces an earlier one for the same id.
	 */
	private Map<String, String> dbBmpMap = new HashMap<String, String>();
	private SwipeRefreshLayout mSwipeLayout; // 下拉刷新布局
	/**
	 * Has the same value as MSG_IMG_ELAPSED, so mHandler treats it as a request to reload the
	 * saved images.
	 */
	private static final int MSG_REFRESH_ADAPTER = 1; // 刷新数据
	private SharedPrefHelper spfs;
	private DbUtils bitmapDb;

	@Override
	public void setContentLayout() 
	{
		setContentView(R.layout.activity_live_list);
	}

	@Override
	public void dealLogicBeforeInitView() 
	{
		spfs = SharedPrefHelper.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
       	// The receiver and EventBus registered here are undone in onDestroy.
       	intentFilter.addAction("com.auvilink.updateState");
       	intentFilter.addAction("com.auvilink.loginout");
       	registerReceiver(mBroadcastReceiver, intentFilter);
       	bitmapDb = DbUtils.create(this, "lastimg");
       	EventBus.getDefault().register(this);
	}

	@Override
	public void initView() 
	{
		initHeader(1, getResources().getString(R.string.show_point), 0);
		grid_live_list = (GridView) findViewById(R.id.grid_live_list);
		// 初始化适配器
		adapter = new LiveDeviceListAdapter(this);
		grid_live_list.setAdapter(adapter);	
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light, android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
	}

	/**
	 * Loading starts with a login; the device-list request is sent only from a successful login
	 * reply.
	 */
	@Override
	public void dealLogicAfterInitView() 
	{
		// 请求监控设备列表
		requestLogin("guest@vendor.example", "<guest-password>");
	}

	@Override
	public void onClickEvent(View view) 
	{
		switch (view.getId())
		{
			case R.id.common_header_left:
			    // Unregisters the listed devices from CameraManager before closing, the same as
			    // the back key does.
			    deleteCamera();
				finish();
				overridePendingTransition(R.anim.show_point_finish_enter, R.anim.show_point_finish_exit);
				break;
			
			default:
				break;
		}
		
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean isKeyEvent = false; // 是否捕获改事件
		// Only the first back event is consumed; repeats while the key is held go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
		{

			deleteCamera();

			finish();
			isKeyEvent = true;
		} 
		else 
		{
			isKeyEvent = super.onKeyDown(keyCode, event);
		}
		return isKeyEvent;
	}

	public void setListNumColumns(int columnNum) {
		grid_live_list.setNumColumns(columnNum);
	}

	private HttpRequestAsyncTask.OnCompleteListener<LoginResponse> onLoginCompleteListener = 
			new HttpRequestAsyncTask.OnCompleteListener<LoginResponse>() {
		@Override
		public void onComplete(LoginResponse result, String resultString) {
			if(result!=null)
			{
				// On success the device-list request reuses the login's user id and token. On
				// failure the spinner is stopped here, because no list request will follow.
				if(result.errcode==0)
				{
					LoginBean loginBean = result.loginBean;
					requestDeviceList("phone",
							loginBean.getUser_id(),
							"<guest-password>",
							loginBean.getUser_token());
				}
				else
				{
					mSwipeLayout.setRefreshing(false);
					ToastUtils.show(DeviceLiveListActivity.this,result.errinfo);
				}

			}
			else
			{
				mSwipeLayout.setRefreshing(false);
				ToastUtils.show(DeviceLiveListActivity.this,getResources().getString(R.string.net_error));
			}
		}
	};

	/**登录
	 * @param userName
	 * @param pwd
	 */
	private void requestLogin(String userName, String pwd) {
		HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
		hat.execute(RequestMaker.getInstance().getLogin(this,"phone",
				userName,pwd,"email"));
		hat.setOnCompleteListener(onLoginCompleteListener);
	}
	/**
	 * Replaced by each successful device-list reply; deleteCamera walks it, so before the first
	 * reply it removes nothing.
	 */
	private List<HttpDeviceBean> m_lstDevice = new ArrayList<HttpDeviceBean>(); // 监控设备列表
	private HttpRequestAsyncTask.OnCompleteListener<HttpDeviceResponse> onCompleteListener =
			new HttpRequestAsyncTask.OnCompleteListener<HttpDeviceResponse>() {
		@Override
		public void onComplete(HttpDeviceResponse result, String resultString) {
			// The spinner stops on every reply; only a null result shows a message, and a nonzero
			// errcode leaves the grid as it was.
			mSwipeLayout.setRefreshing(false);

			if(result!=null)
			{
				if(result.errcode==0)
				{
					m_lstDevice = result.deviceBeans;
					
					for(int i=0;i<m_lstDevice.size();i++)
					{
						HttpDeviceBean httpDeviceBean = m_lstDevice.get(i);
						// Each device is removed and added again, so its entry carries the newly
						// returned name, password, type and sharing fields.
						CameraManager.DeleteCamera(httpDeviceBean.getDevice_id());
						CameraManager.cameraP2pIp=httpDeviceBean.getP2pserver_ip()+"-"+httpDeviceBean.getP2pserver_port();
						CameraManager.AddCamera(httpDeviceBean.getDevice_id(), httpDeviceBean.getDevice_name(),
								httpDeviceBean.getDevice_pass(),httpDeviceBean.getDeviceType(),
								httpDeviceBean.getShare(),httpDeviceBean.getShared_by());
					}
					initData(m_lstDevice);
				}
			}
			else
			{
				ToastUtils.show(DeviceLiveListActivity.this,getResources().getString(R.string.net_error));
			}
		}
	};

	/**
	 * 获取设备列表
	 * @param terminal_type
	 * @param user_id
	 * @param user_pass
	 * @param token
	 */
	private void requestDeviceList(String terminal_type,
								   String user_id, String user_pass, String token) 
	{
		LogUtils.d("DeviceListActivity", "time:"+System.currentTimeMillis());
		HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
		hat.execute(RequestMaker.getInstance().getDeviceList(this, terminal_type,user_id,user_pass,token));
		hat.setOnCompleteListener(onCompleteListener);
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Both actions are checked independently. An update carries id, state and type, and a
			// missing state or type reads as 0.
			if (intent.getAction().equals("com.auvilink.updateState")) 
			{
				setDeviceState(intent.getStringExtra("clientStrId"),
						intent.getIntExtra("clientState", 0),
						intent.getIntExtra("clientType", 0));
			}
			if (intent.getAction().equals("com.auvilink.loginout")) 
			{
				finish();
			}
		}
	};
	
	private void initData(List<HttpDeviceBean> m_lstDevice)
	{
		for(int i=0;i<m_lstDevice.size();i++)
		{
			// Relies on the camera that onCompleteListener has just added for this id; each one is
			// flagged to show its point.
			CameraItem camItem=CameraManager.getCamera(m_lstDevice.get(i).getDevice_id());
			camItem.setIsShowPoint(true);
			
		}
		adapter.setDeviceList(m_lstDevice);
		// A full reload refreshes both connection states and images.
		adapter.setIsRefreshState(true);
		adapter.setIsRefreshBmp(true);
		adapter.notifyDataSetChanged();
		// Value 1 equals MSG_IMG_ELAPSED, so this makes mHandler run getLastDeviceBmp right after
		// the list is shown.
		mHandler.sendEmptyMessage(MSG_REFRESH_ADAPTER);
	}

	/**
	 * State 0 keeps the reported client type, states 1 and 2 pass type 0, and any other state is
	 * ignored. For example, (id, 1, 3) becomes setDeviceStatus(id, 1, 0).
	 */
	public void setDeviceState(String strId, int clientState, int clientType) {
		switch (clientState) {
		case 0:
			setDeviceStatus(strId, 0, clientType);
			break;
		case 1:
			setDeviceStatus(strId, 1, 0);
			break;
		case 2:
			setDeviceStatus(strId, 2, 0);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	// 更新设备连接状态
	private int setDeviceStatus(String strID, int nStatus, int nClientType)
	{
		// Before initView the adapter is null, and the update, including its stateMap entry, is
		// dropped.
		if (null != adapter)
		{
			stateMap.put(strID, nStatus);
			LogUtils.d("xm", "stateMap.size()" + stateMap.size());
			DeviceState.Instant().setResult(stateMap);
			adapter.SetDeviceStatus(strID, nStatus, nClientType);
			adapter.setIsRefreshState(true);
			// State-only refresh that leaves images alone; the method returns 0 in every case.
			adapter.setIsRefreshBmp(false);
			adapter.notifyDataSetChanged();
		}
		return 0;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	private void deleteCamera()
	{
	    // Uses the last device-list reply, so the cameras added by onCompleteListener are the ones
	    // removed.
	    int nCameraCount = m_lstDevice.size();
        for (int i = 0; i < nCameraCount; i++)
        {
        	CameraManager.DeleteCamera(m_lstDevice.get(i).getDevice_id());
        }
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
		EventBus.getDefault().unregister(this);
	}

    private static final int MSG_IMG_ELAPSED = 0x01;
    
    /**
     * Main-thread handler, reached right away from initData and 200 ms after an image-saved event.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_IMG_ELAPSED:
                    getLastDeviceBmp();
                    
                    break;
                default:
                    break;
            }
        }
    };
    

	/**
	 * 更新最后保存的设备的图片
	 */
	private void getLastDeviceBmp()
	{
        int nCameraCount = CameraManager.GetCameraCount();
        
        try
        {
            // Reads every saved row. A missing or empty table leaves the adapter untouched, and a
            // DbException is only printed.
            List<HttpDeviceImageBean> deviceImageBeans = bitmapDb.findAll(HttpDeviceImageBean.class);
            MemoryCache memoryCache;
            
            if (deviceImageBeans == null || deviceImageBeans.size() == 0)
            {
                return ;
            }
            
            memoryCache = new MemoryCache();
            for (int i = 0; i < deviceImageBeans.size(); i++)
            {
               dbBmpMap.put(deviceImageBeans.get(i).getDeviceId(), deviceImageBeans.get(i).getImageUrl());
            }
            LogUtils.d("savebmp", "nCameraCount" + nCameraCount + "deviceImageBeans" + deviceImageBeans.size());
            // Image-only refresh, with flags opposite to the ones setDeviceStatus sets.
            adapter.setBmpList(dbBmpMap);
            adapter.setIsRefreshState(false);
            adapter.setIsRefreshBmp(true);
            adapter.notifyDataSetChanged();
            
        }
        catch (DbException e)
        {
            e.printStackTrace();
        }

	}
	
	/**
	 * EventBus calls this on the main thread. An image-saved event schedules a reload of the saved
	 * images after 200 ms; a logout event closes the screen.
	 */
	public void onEventMainThread(TestEvent event) {
		LogUtils.d("onevent","deviceListActivity"+event.get_string());
		if (event.get_string().equals("com.auvilink.save.success")) 
		{
			LogUtils.d("savebmp", "arg1.getAction() ACTION_SAVE_IMG_SUCCESS");
			
			mHandler.sendEmptyMessageDelayed(MSG_IMG_ELAPSED, 200);
		}
		if(event.get_string().equals("com.auvilink.loginout")){
			finish();
		}
	}

	@Override
	public void onRefresh() {

		// Pull-to-refresh repeats the whole login and device-list sequence.
		requestLogin("guest@vendor.example", "<guest-password>");
	}
	
}
