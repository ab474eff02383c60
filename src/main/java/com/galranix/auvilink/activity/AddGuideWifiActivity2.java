/*
 * Second guide step, in which the user joins the device's Wi-Fi by hand. The skip button opens the
 * system Wi-Fi settings. The commit button moves on to AddGuideActivity2 only if the phone is now
 * on a network named like the device, forwarding the SSID that was in use when this screen opened.
 * The screen closes on the "com.auvilink.add.finish" broadcast or on a TestEvent carrying
 * "com.auvilink.add.failed", and onDestroy removes both registrations.
 */
package com.galranix.auvilink.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.vscam.R;

import de.greenrobot.event.EventBus;

public class AddGuideWifiActivity2 extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

	private WifiManager wifiManager;
	private String mLastSsid = "";

	@Override
	public void setContentLayout() {
		setContentView(R.layout.activity_guide_wifi2);
	}

	@Override
	public void dealLogicBeforeInitView() {
		
		registerReceiver(mBroadcastReceiver, new IntentFilter("com.auvilink.add.finish"));
		wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		
		// Captured at setup, before the user switches networks, so it names the network to return
		// to; quotes are stripped.
		mLastSsid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
		
		EventBus.getDefault().register(this);

	}

	@Override
	public void initView() {
		
		initHeader(1,getResources().getString(R.string.add_guide),0);
		Button btn_commit = (Button)findViewById(R.id.btn_commit);
		btn_commit.setOnClickListener(this);
		Button btn_skip = (Button)findViewById(R.id.btn_skip);
		btn_skip.setOnClickListener(this);
		
	}

	@Override
	public void dealLogicAfterInitView() {
		
	}

	@Override
	public void onClickEvent(View view) {
		
		switch (view.getId()) {
		
		case R.id.common_header_left:
			finish();
			break;
			
		case R.id.btn_commit:
			getNowSSID() ;
			break;
			
		case R.id.btn_skip:
			Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context arg0, Intent intent) {
			
			if (intent.getAction().equals("com.auvilink.add.finish")) {
				
				finish();
			}
		}
	};
	
	private void getNowSSID() {
		
		String mNowSsid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
		
		// The prefix match is case-sensitive and runs after quote stripping: "\"AUVI_01\"" becomes
		// "AUVI_01" and passes, while "auvi_01" or an empty SSID shows the tip toast instead.
		if (!TextUtils.isEmpty(mNowSsid) && (mNowSsid.startsWith("AUVI") || mNowSsid.startsWith("YJ"))) {
			
			Intent intent = new Intent(this,AddGuideActivity2.class);
			intent.putExtra("mLastSsid", mLastSsid);
			startActivity(intent);
			
		}else {
			
			ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.tip_connect_wifi));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onRefresh() {
		
	}
	
	/**
	 * EventBus delivers onEventMainThread on the main thread, so finish can be called directly
	 * here.
	 */
	public void onEventMainThread(TestEvent event) {
		
		if (event.get_string().equals("com.auvilink.add.failed")) {
			
			finish();
		}
	}
}
