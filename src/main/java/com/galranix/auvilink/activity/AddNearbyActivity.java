/*
 * Finds devices on the local network through p2ptransdk, lists them, and opens
 * AddDeviceNormalActivity for the tapped device. A scan starts when the layout is set, and
 * mHandler repeats it once a second until four scans have been made. Each
 * "com.auvilink.nearby.device" broadcast adds a device to deviceBeans unless its uid is already
 * listed, then refreshes the adapter that holds the same list. The "com.auvilink.add.finish"
 * broadcast closes the screen, and onDestroy drops pending scans and the receiver.
 */
package com.galranix.auvilink.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galranix.auvilink.adapter.NearbyDeviceListAdapter;
import com.galranix.auvilink.bean.NearbyDeviceBean;
import com.galranix.auvilink.vscam.R;

import java.util.ArrayList;
import java.util.List;

import p2ptran.sdk.p2ptransdk;

public class AddNearbyActivity extends BaseActivity {

	private NearbyDeviceListAdapter adapter;
	private static final int MSG_SEND_SEARCH_NEARBY = 1;
	/**
	 * Counts handled scan messages. The first scan runs in setContentLayout; counts 1 to 3 each
	 * trigger another scan and 4 stops, so four scans run in total.
	 */
	private int mCount = 0;

	/**
	 * 点击item跳转到设备添加界面
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			NearbyDeviceBean deviceBean = adapter.getItem(arg2);
			Intent intent = new Intent(AddNearbyActivity.this, AddDeviceNormalActivity.class);
			// Action 1 is passed to AddDeviceNormalActivity together with the tapped device's uid.
			intent.putExtra("deviceUid", deviceBean.getDeviceUid());
			intent.putExtra("action", 1);
			startActivity(intent);
		}
	};

	/**
	 * Shared with NearbyDeviceListAdapter through its constructor, so adding an item here and
	 * calling notifyDataSetChanged updates the list on screen.
	 */
	private List<NearbyDeviceBean> deviceBeans = new ArrayList<NearbyDeviceBean>();

	/**
	 * 广播接收
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {

			if (intent.getAction().equals("com.auvilink.add.finish")) {

				finish();
				return;
			}

			if (intent.getAction().equals("com.auvilink.nearby.device")) {
				String deviceUid = intent.getStringExtra("nearbyUid");
				String deviceIp = intent.getStringExtra("nearbyIp");

				NearbyDeviceBean deviceBean = new NearbyDeviceBean();
				deviceBean.setDeviceIp(deviceIp);
				deviceBean.setDeviceUid(deviceUid);
				boolean isContain = false;
				// Deduplicates by uid: a later broadcast for a uid already in the list is dropped,
				// and its new IP is not stored.
				if (deviceBeans.size() > 0) {
					for (int i = 0; i < deviceBeans.size(); i++) {
						String uid = deviceBeans.get(i).getDeviceUid();
						if (uid.equals(deviceUid)) {
							isContain = true;
							break;
						} else {
							isContain = false;
						}
					}
					if (!isContain) {
						deviceBeans.add(deviceBean);
					}

				} else {
					deviceBeans.add(deviceBean);
				}

				adapter.notifyDataSetChanged();
			}
		}

	};

	@Override
	public void setContentLayout() {
		setContentView(R.layout.activity_nearby);
		p2ptransdk.P2PClientScan();
		mHandler.sendEmptyMessageDelayed(MSG_SEND_SEARCH_NEARBY, 1000);

	}

	@Override
	public void dealLogicBeforeInitView() {
		registerReceiver(mBroadcastReceiver, new IntentFilter("com.auvilink.add.finish"));
		// One receiver is registered with two filters and handles both actions, telling them apart
		// by action string.
		registerReceiver(mBroadcastReceiver, new IntentFilter("com.auvilink.nearby.device"));
	}

	@Override
	public void initView() {
		initHeader(1, getResources().getString(R.string.search_nearby), 0);
		ListView nearby_device_list = (ListView) findViewById(R.id.nearby_device_list);
		adapter = new NearbyDeviceListAdapter(this, deviceBeans);
		nearby_device_list.setAdapter(adapter);
		nearby_device_list.setOnItemClickListener(itemClickListener);
	}

	@Override
	public void dealLogicAfterInitView() {

	}

	@Override
	public void onClickEvent(View view) {
		switch (view.getId()) {
		case R.id.common_header_left:// 头部左按钮
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the pending scan message so that no scan runs after the screen is gone.
		mHandler.removeCallbacksAndMessages(null);
		unregisterReceiver(mBroadcastReceiver);
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEND_SEARCH_NEARBY:

				// Clears any other queued scan message before deciding whether to schedule the
				// next one.
				mHandler.removeMessages(MSG_SEND_SEARCH_NEARBY);
				mCount++;
				if (mCount < 4) {
					p2ptransdk.P2PClientScan();
					mHandler.sendEmptyMessageDelayed(MSG_SEND_SEARCH_NEARBY,
							1000);
				}
			}
		}

	};
}
