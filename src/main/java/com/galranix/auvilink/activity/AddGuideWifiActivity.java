/*
 * Lists nearby Wi-Fi access points whose SSID starts with "auvi". When the user taps one, it joins
 * that network with a fixed password and opens AddGuideActivity2, passing along the SSID the phone
 * was on before. The scan list is filtered once at setup and again on each pull-to-refresh, which
 * waits two seconds in mHandler before rescanning and stopping the spinner. Connecting and
 * finishing both go through mHandler, so they run on the main thread. The screen closes on the
 * "com.auvilink.add.finish" broadcast or on a TestEvent carrying "com.auvilink.add.failed", and
 * both registrations are undone in onDestroy.
 */
package com.galranix.auvilink.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galranix.auvilink.adapter.GuideWifiListAdapter;
import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.utils.WifiAdmin;
import com.galranix.auvilink.vscam.R;

import de.greenrobot.event.EventBus;

import java.util.Iterator;
import java.util.List;

@SuppressLint("InlinedApi")
public class AddGuideWifiActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout mSwipeLayout;

	private ListView wifi_list;
	/**
	 * Filtered scan results captured at setup and handed to the adapter; a refresh gives the
	 * adapter a new list and does not update this field.
	 */
	private List<ScanResult> scanList;
	private GuideWifiListAdapter adapter;

	private WifiManager wifiManager;
	/**
	 * SSID of the last tapped entry, read later by the MSG_WIFI_CONNECT branch of mHandler.
	 */
	private String mSsid;
	private final int MSG_WIFI_CONNECT = 1;
	private final int MSG_ACTIVITY_FINISH = 2;
	private final int MSG_WIFI_REFRESH = 3;
	private EventBus eventBus;
	/**
	 * SSID the phone was on when this screen opened, with double quotes stripped, e.g.
	 * "\"HomeNet\"" becomes "HomeNet"; it is forwarded to AddGuideActivity2 as the "mLastSsid"
	 * extra.
	 */
	private String mLastSsid = "";

	@Override
	public void setContentLayout() {
		setContentView(R.layout.activity_guide_wifi);
	}

	@Override
	public void dealLogicBeforeInitView() {

		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		registerReceiver(mBroadcastReceiver, new IntentFilter("com.auvilink.add.finish"));
		scanList = getWifiList();
		// Read before any tap can trigger a connect, so it records the user's own network rather
		// than the device's.
		mLastSsid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
		EventBus.getDefault().register(this);
	}

	@Override
	public void initView() {

		initHeader(1, getResources().getString(R.string.add_guide), 0);
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
		wifi_list = (ListView) findViewById(R.id.wifi_list);
		adapter = new GuideWifiListAdapter(this);
		adapter.setWifiList(scanList);
		wifi_list.setAdapter(adapter);
		wifi_list.setOnItemClickListener(wifiListItemListener);

		wifi_list.setVisibility(View.VISIBLE);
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

		default:
			break;
		}
	}

	private AdapterView.OnItemClickListener wifiListItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

			// The toast and the next screen start at once; the join itself runs later, when
			// mHandler handles MSG_WIFI_CONNECT using the mSsid stored here.
			mSsid = adapter.getItem(arg2).SSID;
			mHandler.sendEmptyMessage(MSG_WIFI_CONNECT);
			ToastUtils.show(AddGuideWifiActivity.this, getResources().getString(R.string.connect_wifi));
			Intent intent = new Intent(AddGuideWifiActivity.this, AddGuideActivity2.class);
			intent.putExtra("mLastSsid", mLastSsid);
			AddGuideWifiActivity.this.startActivity(intent);
		}

	};

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {

			// Same action string that AddSuccessActivity broadcasts after a device is added, so
			// every screen of the add flow closes together.
			if (intent.getAction().equals("com.auvilink.add.finish")) {

				finish();
			}
		}
	};

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_WIFI_CONNECT:
				commitWifiPsw(mSsid);
				break;
			case MSG_ACTIVITY_FINISH:
				finish();
				break;
			case MSG_WIFI_REFRESH:
				adapter.setWifiList(getWifiList());
				adapter.notifyDataSetChanged();
				mSwipeLayout.setRefreshing(false);
				break;
			}
		}

	};

	private void commitWifiPsw(String mSsid) {

		WifiAdmin wifiAdmin = new WifiAdmin(AddGuideWifiActivity.this);
		// Builds a network configuration for the tapped SSID with a fixed password literal and
		// type code 3, then adds it through WifiAdmin; no result of the join is checked here.
		wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(mSsid, "12345678", 3));
	}

	public boolean isOpenWifi() {
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Reports whether the Wi-Fi network is connected, not merely whether the radio is switched
		// on.
		return wifiNetworkInfo.isConnected();
	}

	/**
	 * Static form of isOpenWifi that takes any Context, so it can be called without this activity.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = cm
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		return wifiNetworkInfo.isConnected();
	}

	public void checkNetCardState() {
		if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
			// network card is offline
		} else if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING) {
			// network card is shutting down
		} else if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			// network card is online
		} else if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
			// network card is starting up
		} else if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_UNKNOWN) {
			// network card is in an unknown state
		}
	}

	// Get the current WiFi name
	private String getSSid() {
		// The method returns an empty string when the service or the connection info is null, when
		// the SSID has two or fewer characters, or when it is not wrapped in double quotes; only a
		// quoted value comes back, unwrapped.
		String ssid = "";
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			WifiInfo wi = wm.getConnectionInfo();
			if (wi != null) {
				ssid = wi.getSSID();
				if (ssid.length() > 2 && ssid.charAt(0) == '"'
						&& ssid.charAt(ssid.length() - 1) == '"') {
					return ssid.substring(1, ssid.length() - 1);
				}
			}
		}

		return "";
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
		EventBus.getDefault().unregister(this);
	}

	/**
	 * greenrobot EventBus calls onEvent on the posting thread, so finishing is handed to mHandler
	 * to run on the main thread.
	 */
	public void onEvent(TestEvent event) {

		if (event.get_string().equals("com.auvilink.add.failed")) {

			mHandler.sendEmptyMessage(MSG_ACTIVITY_FINISH);
		}
	}

	@Override
	public void onRefresh() {
		// The two-second delay keeps the refresh spinner visible before MSG_WIFI_REFRESH rebuilds
		// the list.
		mHandler.sendEmptyMessageDelayed(MSG_WIFI_REFRESH, 2000);
	}
	
	//Get wifi list and add filter
	 private List<ScanResult> getWifiList() {
		 // startScan only requests a scan; getScanResults returns whatever results WifiManager
		 // holds at that moment.
		 wifiManager.startScan();
		 List<ScanResult> scanList = wifiManager.getScanResults();
		 Iterator<ScanResult> sListIterator = scanList.iterator();
			while (sListIterator.hasNext()) {
				String e = sListIterator.next().SSID;
				// Keeps only SSIDs longer than four characters whose first four letters match
				// "auvi", ignoring case. "AUVI_0001" stays, while "auvi" (exactly four characters)
				// and "HomeNet" are removed through the iterator, editing the list in place.
				if (e.length() > 4) {
					if (!e.substring(0, 4).equalsIgnoreCase("auvi")) {
						sListIterator.remove();
					}
				} else {
					sListIterator.remove();
				}
			}
		 return scanList;
		 
	 }

}
