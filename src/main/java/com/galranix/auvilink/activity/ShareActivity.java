/*
 * Lets the user share the device named by the "deviceUid" extra with another account, by phone
 * number or email. It also lists the accounts the device is shared with and revokes a share when a
 * list row is swiped. Each HTTP request runs through HttpRequestAsyncTask with one of three
 * completion listeners. On success, a listener stores the returned SharedDevice, the user id and a
 * command code in fields, then posts messages to mHandler. The handler starts background threads
 * that open a TCP channel to a push server, write a binary command and close the channel. Picking
 * a contact needs READ_CONTACTS and fills the share field; a country code screen supplies the
 * prefix for phone numbers.
 */
package com.galranix.auvilink.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galranix.auvilink.adapter.SharedListAdapter;
import com.galranix.auvilink.bean.SharedDevice;
import com.galranix.auvilink.bean.SharedDeviceResponse;
import com.galranix.auvilink.bean.SharedUnShareResponse;
import com.galranix.auvilink.dd.utils.Util;
import com.galranix.auvilink.mynetwork.HttpRequestAsyncTask;
import com.galranix.auvilink.mynetwork.RequestMaker;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.swipemenulistview.SwipeMenu;
import com.galranix.auvilink.swipemenulistview.SwipeMenuCreator;
import com.galranix.auvilink.swipemenulistview.SwipeMenuItem;
import com.galranix.auvilink.swipemenulistview.SwipeMenuListView;
import com.galranix.auvilink.utils.StringUtils;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.utils.UUIDUtils;
import com.galranix.auvilink.vscam.R;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as the TextWatcher for share_name and as the EasyPermissions callback for the contacts
 * permission.
 */
public class ShareActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks, TextWatcher {
	private static final int MSG_SHARE_OR_UNSHARE_DEVICE = 0;
	private static final int MSG_UNBIND_DEVICE = 1;
	private static final int MSG_TOAST = 2;
	/**
	 * Index of the row being unshared, set by the swipe menu before the request and used by the
	 * unshare listener to drop that row; -1 until a row is swiped.
	 */
	private int removePos = -1;
	private String deviceUid;

	private EditText share_name,share_remark;
	private SharedListAdapter adapter;
	private List<SharedDevice> sharedDevices;
	private SharedPrefHelper spfs;
	private SwipeMenuListView sharedList;
	private int isGoogle = 2; // 1: GCM id present, 2: otherwise
	private String user_id;
	private String username;
	/**
	 * Written by a listener just before it posts MSG_SHARE_OR_UNSHARE_DEVICE, and read later on a
	 * worker thread in sendTcp, so the code sent is whichever was set last.
	 */
	private int cmd; // 103: share, 104: unshare
	private SharedDevice mSharedDevice;
	/**
	 * Push server address from the "pushIp" extra; only the unbind command uses it, while sendTcp
	 * uses the server in mSharedDevice.
	 */
	private String devicePushIp = "";
	String name_type = "";

	private LinearLayout mLl_country;

	private String mCountryCode;
	private TextView mTv_country_code;
	private static final int SELECT_COUNTRY_CODE_REQ = 0x1;

	/**
	 * On errcode 0 it keeps the returned device for its push server, sets cmd to 104 and queues
	 * the unshare and unbind commands, then removes the swiped row. Queued messages run only after
	 * this callback returns, so the row is gone before either thread starts.
	 */
	private HttpRequestAsyncTask.OnCompleteListener<SharedUnShareResponse> onUnsharedCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<SharedUnShareResponse>() {


		@Override
		public void onComplete(SharedUnShareResponse result, String resultString) {
			if (result != null){
				if (result.errcode == 0){
					mSharedDevice = result.sharedDevice; 
					
					cmd = 104;
					mHandler.sendEmptyMessage(MSG_SHARE_OR_UNSHARE_DEVICE);
					mHandler.sendEmptyMessage(MSG_UNBIND_DEVICE);
					
					// A row could only be swiped once a non-empty list was shown, so sharedDevices
					// and adapter are set here.
					sharedDevices.remove(removePos);
					adapter.notifyDataSetChanged();
				}else{
					ToastUtils.show(ShareActivity.this, result.errinfo);
				}
			} else {
				ToastUtils.show(ShareActivity.this, getResources().getString(R.string.net_error));
			}
		};	
	};

	/**
	 * An adapter is created only for a non-empty list, so an empty reply or a nonzero errcode
	 * leaves the rows already on screen.
	 */
	private HttpRequestAsyncTask.OnCompleteListener<SharedDeviceResponse> onDevicesCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<SharedDeviceResponse>() {

		@Override
		public void onComplete(SharedDeviceResponse result, String resultString) {
			if (result != null){
				if (result.errcode == 0){
					sharedDevices = result.sharedDevices;
					if (sharedDevices.size() > 0){
						adapter = new SharedListAdapter(ShareActivity.this, sharedDevices);
						sharedList.setAdapter(adapter);
					}
				}
			}else{
				ToastUtils.show(ShareActivity.this, getResources().getString(R.string.net_error));
			}
		}
	};



	// 回调
	private HttpRequestAsyncTask.OnCompleteListener<SharedUnShareResponse> onCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<SharedUnShareResponse>() {


		// After a share succeeds it stores the device and the new user id. The TCP command is
		// posted only when the server returned a user id, because sendCmd sends nothing without
		// one. The list is then requested again so the new account appears.
		@Override
		public void onComplete(SharedUnShareResponse result, String resultString) {
			if (result != null) {
				if (result.errcode == 0) {

					mSharedDevice = result.sharedDevice;
					user_id = result.user_id;
					if (!TextUtils.isEmpty(user_id)) {
						cmd = 103;
						mHandler.sendEmptyMessage(MSG_SHARE_OR_UNSHARE_DEVICE);
					}

					ToastUtils.show(ShareActivity.this, getResources().getString(R.string.share_success));

					requestSharedDevices();
				} else {
					ToastUtils.show(ShareActivity.this, result.errinfo);
				}
			} else {
				ToastUtils.show(ShareActivity.this, getResources().getString(R.string.net_error));
			}
		};
	};

	//发tcp
	private Handler mHandler = new Handler() {
		// Runs on the main thread, where the field was created, so each network step is moved onto
		// a new thread; Android forbids network I/O on the main thread.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SHARE_OR_UNSHARE_DEVICE:
					sendTcp();
					break;
				case MSG_UNBIND_DEVICE:
					sendUnbindTcp();
					break;
				case MSG_TOAST:
					String toast = (String) msg.obj;
					ToastUtils.showToast(getApplicationContext(), toast);
					break;
					default:
						break;
			}
		}
	};


	@Override
	public void setContentLayout() {
		setContentView(R.layout.activity_share);
	}

	@Override
	public void dealLogicBeforeInitView() {

		spfs = SharedPrefHelper.getInstance(this);

		// deviceUid goes into every request and TCP command. The list request starts before the
		// views exist, and its listener uses sharedList, which initView assigns.
		this.deviceUid = getIntent().getStringExtra("deviceUid");
		devicePushIp = getIntent().getStringExtra("pushIp");

		requestSharedDevices();
	}

	@Override
	public void initView() {
		initHeader(1, getResources().getString(R.string.share), 0);
		sharedList = (SwipeMenuListView) findViewById(R.id.shared_list);

		Button child_btn1 = (Button) findViewById(R.id.child_btn1);
		share_name = (EditText) findViewById(R.id.share_name);
		share_name.addTextChangedListener(this);
		share_remark = (EditText) findViewById(R.id.share_remark);
		ImageView addressBook = (ImageView) findViewById(R.id.img_address_book);

        addressBook.setOnClickListener(this);
		child_btn1.setOnClickListener(this);

		initList();

		//国家码添加
		mTv_country_code = (TextView) findViewById(R.id.tv_country_code);
		// The stored country code is shown here and used by handleUserName for phone numbers until
		// the picker returns another one.
		mCountryCode = spfs.getCountryCode();
		mTv_country_code.setText(mCountryCode);

		mLl_country = (LinearLayout) findViewById(R.id.ll_country);
		mLl_country.setOnClickListener(this);
	}

	@Override
	public void dealLogicAfterInitView() {
		// isGoogle becomes the second byte of the share/unshare command: 1 when a GCM id is
		// stored, 2 otherwise.
		if (!TextUtils.isEmpty(spfs.getGcmId())) {
			isGoogle = 1;
		} else {
			isGoogle = 2;
		}
	}

	@Override
	public void onClickEvent(View v) {
		switch (v.getId()){
		case R.id.common_header_left:
			finish();
			break;
		case R.id.ll_country:
			selectCountryCode();
			break;
		case R.id.img_address_book:
			checkPermission();
			break;
		case R.id.child_btn1:
			requestShare();
			break;
		}
	}

	private void selectCountryCode() {
		Intent in = new Intent(this, CountryCodeActivity.class);
		startActivityForResult(in, SELECT_COUNTRY_CODE_REQ);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK is treated as a contact pick, whatever the request code. The display name
		// goes to username, and the contact's phone rows are queried by its _ID.
		if (resultCode == RESULT_OK) {
			ContentResolver reContentResolverol = getContentResolver();
			Uri contactData = data.getData();
			Cursor cursor = managedQuery(contactData, null, null, null, null);
			cursor.moveToFirst();
			username = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			Cursor phone = reContentResolverol.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
			// Each number overwrites the field, so a contact with several numbers leaves the last
			// one returned.
			while (phone.moveToNext()) {
				String usernumber = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				share_name.setText(usernumber);
			}
			phone.close();
		}

		// Result code 2 carries the chosen code in the "countryCode" extra; it is checked apart
		// from the RESULT_OK branch.
		switch (resultCode) {
			case 2:
				mCountryCode = data.getStringExtra("countryCode");
				mTv_country_code.setText(mCountryCode);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	private void initList() {

		// Each row gets a single delete item 80 dp wide, which is why it arrives as menu index 0
		// below.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xDD, 0x65, 0x89)));
				deleteItem.setWidth(dp2px(80));
				deleteItem.setIcon(R.drawable.ic_delete);
				menu.addMenuItem(deleteItem);
			}
		};
		sharedList.setMenuCreator(creator);
		sharedList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				switch (index) {
					case 0:
						try {
							// The position is recorded before the request so the listener knows
							// which row to drop; an out-of-range position ends in the catch.
							removePos = position;
							requestUnsharedDevice(sharedDevices.get(position).getUser_id());
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
				}
				return false;
			}
		});

		sharedList.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

			@Override
			public void onSwipeStart(int position) {
				// swipe start
			}

			@Override
			public void onSwipeEnd(int position) {
				// swipe end
			}
		});

	}


	/**
	 * Converts dp to pixels using the display density and truncates; for example, 80 dp at density
	 * 2.0 gives 160 px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	private void requestUnsharedDevice(String shared_user_id) {
		HttpRequestAsyncTask hat = new HttpRequestAsyncTask(ShareActivity.this);
		hat.execute(RequestMaker.getInstance().getUnSharedDevices(ShareActivity.this, deviceUid, spfs.getUserId(),
				spfs.getPassword(), shared_user_id));
		hat.setOnCompleteListener(onUnsharedCompleteListener);

		// Remembers the revoked user so the commands sent on success address that user; an empty
		// id leaves the previous user_id in place.
		if (!TextUtils.isEmpty(shared_user_id))
			user_id = shared_user_id;
	}

	private void requestSharedDevices() {
		HttpRequestAsyncTask hat = new HttpRequestAsyncTask(ShareActivity.this);
		hat.execute(RequestMaker.getInstance().getSharedDevices(ShareActivity.this, deviceUid, spfs.getUserId(),
				spfs.getPassword()));
		hat.setOnCompleteListener(onDevicesCompleteListener);
	}


	private void requestShare() {
		// All spaces are removed, so "555 0100 22" becomes "555010022" before the empty checks.
		String shareName = share_name.getText().toString().trim().replace(" ", "");
		String shareRemark = share_remark.getText().toString().trim();
		//判断账号  输入手机号默认为中国
		if (TextUtils.isEmpty(shareName)) {
			ToastUtils.show(this, getResources().getString(R.string.hint_number));
		}   else if (TextUtils.isEmpty(shareRemark)) {
			ToastUtils.show(this, getResources().getString(R.string.enter_remark));
		}else {
			// name_type must be set before handleUserName runs, because that method reads it.
			name_type = StringUtils.emailFormat(shareName)?"email":"phone_no";
			shareName = handleUserName(shareName);
			HttpRequestAsyncTask hat = new HttpRequestAsyncTask(ShareActivity.this);
			hat.execute(RequestMaker.getInstance().shareDevice(ShareActivity.this, deviceUid, spfs.getUserId(), shareName,
					spfs.getPassword(), name_type,shareRemark));
			hat.setOnCompleteListener(onCompleteListener);
		}

	}

	/**
	 * Phone numbers get the selected country code prefixed unless it is "+86"; e.g. "+1" and
	 * "5550100" give "+15550100". Emails pass through unchanged.
	 */
	private String handleUserName(String name) {
		if (name_type.equals("phone_no")) {
			if (!mCountryCode.equals("+86")) {
				return mCountryCode +name;
			}

		}
		return name;
	}

	private void sendTcp() {
		new Thread() {
			@Override
			public void run() {

				// An empty address makes openTcp use the push server in mSharedDevice. If no
				// channel opens, send returns at once and closeTcp skips the null.
				SocketChannel channel = openTcp("");
				sendCmd(channel, cmd, user_id);

				try {
					// The channel stays open for five seconds after writing, then it is closed.
					sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				closeTcp(channel);

			}
		}.start();
	}

	private void sendUnbindTcp() {
		new Thread() {
			@Override
			public void run() {

				// Uses the address from the intent, falling back to the server in mSharedDevice
				// when it is empty.
				SocketChannel channel = openTcp(devicePushIp);
				sendUnbindCmd(channel, deviceUid, 107, user_id);

				try {
					sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				closeTcp(channel);

			}
		}.start();
	}

	/**
	 * Frame: version byte, isGoogle, cmd, a 16-character zero-padded user id, a 2-byte big-endian
	 * deviceUid length, then the deviceUid bytes. That makes 21 + uid length bytes (1+1+1+16+2); a
	 * 20-character uid gives 41. An empty user id sends nothing.
	 */
	private void sendCmd(SocketChannel channel, int cmd, String userid) {
		StringBuffer sb = new StringBuffer();
		if (TextUtils.isEmpty(userid))
			return;

		// Left-pads with zeros to 16 characters: "12345" becomes "0000000000012345".
		if (userid.length() < 16) {
			for (int i = 0; i < 16 - userid.length(); i++) {
				sb.append("0");
			}
		}
		sb.append(userid);
		String s = sb.toString();

		try {
			byte[] buffer = new byte[21 + deviceUid.length()];
			ByteBuffer.wrap(buffer) // length : 21 + deviceUid.length
					.put((byte) org.ddpush.im.v1.client.appuser.Message.version).put((byte) isGoogle)
					.put((byte) cmd)
					.put(s.getBytes()) // length : 16
					.putShort((short) deviceUid.length()).put(deviceUid.getBytes());
			send(channel, buffer);
			sendToastMsg("sendCmd:"+cmd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills a fixed 50-byte buffer in this order: version byte, the byte 2, cmd, the device id
	 * bytes, and a 2-byte length written as 18 + 11. Then come the language byte, a zero byte,
	 * Util.md5Byte of the UUIDUtils id and the user id zero-padded to 11 characters. Bytes left
	 * unwritten stay zero.
	 */
	private void sendUnbindCmd(SocketChannel channel, String deviceid, int cmd, String userid) {
		Locale current = getResources().getConfiguration().locale;
		String language = current.getLanguage();

		int nowLanguage = 0;
		// Checks the end of the locale's language code: "zh" gives 0, "en" gives 1, and any other
		// language keeps 0.
		if (language.endsWith("zh")) {
			nowLanguage = 0;
		} else if (language.endsWith("en")) {
			nowLanguage = 1;
		}

		StringBuffer sb = new StringBuffer();
		if (userid.length() < 11) {
			for (int i = 0; i < 11 - userid.length(); i++) {
				sb.append("0");
			}
		}
		sb.append(userid);
		String s = sb.toString();
		try {
			String id = UUIDUtils.getId(spfs,getApplicationContext());
			byte[] buffer = new byte[50];
			ByteBuffer.wrap(buffer)
					.put((byte) org.ddpush.im.v1.client.appuser.Message.version).put((byte) 2).put((byte) cmd).put(deviceid.getBytes())
					.putShort((short) (18 + 11)).put((byte) nowLanguage).put((byte) 0).put(Util.md5Byte(id))
					.put(s.getBytes());
			send(channel, buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//客户端tcp请求逻辑入口
	private SocketChannel openTcp(String pushIp) {
		sendToastMsg("openTcp1");
		// Both server fields come from mSharedDevice, so a listener must have set it first;
		// returning null makes the callers skip sending.
		if (mSharedDevice == null) {
			return null;
		}
		if (TextUtils.isEmpty(pushIp)) {
			pushIp = mSharedDevice.getPushserver_ip();
		}
		int pushPort = mSharedDevice.getPush_port();
		Log.d("xm3", pushIp+"  "+pushPort);
		if (TextUtils.isEmpty(pushIp) || pushPort == 0) {
			return null;
		}

		SocketChannel channel = null;
		try {
			channel = SocketChannel.open();
			// Blocking mode makes connect wait until the connection is made; the 10-second
			// SO_TIMEOUT limits blocking reads on the socket, not the connect.
			channel.configureBlocking(true);
			channel.socket().connect(new InetSocketAddress(pushIp, pushPort));
			channel.socket().setSoTimeout(10000);
			sendToastMsg("openTcp2");
		} catch (Exception e1) {
			// A failed connect closes the partly opened channel and returns null.
			e1.printStackTrace();
			closeTcp(channel);
			return null;
		}

		return channel;
	}
	private void sendToastMsg(String s){
		Message msg = new Message();
		msg.what = MSG_TOAST;
		msg.obj = s;

	}
	/**
	 * Null is skipped so this can follow a failed openTcp; errors while closing are ignored.
	 */
	private void closeTcp(SocketChannel channel) {
		if (channel != null) {
			try {
				channel.socket().close();
				channel.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Null, closed or unconnected channels are skipped. A single write may send only part of the
	 * buffer, so the loop repeats until nothing remains.
	 */
	private void send(SocketChannel channel, byte[] data) throws Exception {
		if (data == null || channel == null)
			return;

		if (!channel.isOpen() || !channel.isConnected())
			return;

		ByteBuffer bb = ByteBuffer.wrap(data);
		while (bb.hasRemaining()) {
			channel.write(bb);
		}

		channel.socket().getOutputStream().flush();

	}

	/**
	 * With READ_CONTACTS granted, it opens the contact picker with request code 0; otherwise it
	 * requests the permission, and onPermissionsGranted opens the picker.
	 */
	private void checkPermission() {
		String[] perms = { Manifest.permission.READ_CONTACTS };
		if (EasyPermissions.hasPermissions(this, perms)) {
			Intent phoneIntent = new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(phoneIntent, 0);
		} else {
			// Do not have permissions, request them now
			EasyPermissions.requestPermissions(this, (String) getText(R.string.permission_contacts),
					0, perms);
		}
		Map<String,String> map = new HashMap<>();

	}



	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {

		Intent phoneIntent = new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(phoneIntent, 0);
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// Only when the user has chosen not to be asked again does it offer the app settings
		// screen; other denials do nothing.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this)
					.setRationale((String) getText(R.string.permission_contacts))
					.setPositiveButton((String) getText(R.string.btn_setting))
					.build()
					.show();
		}
	}

	/**
	 * EditText监听器
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Three or more characters without "@" show the country row, and any "@" or an empty field
		// hides it. One or two characters without "@" leave it as it was.
		if (s.length() >= 3 && !s.toString().contains("@")) {
			mLl_country.setVisibility(View.VISIBLE);
		} else if (s.toString().contains("@")) {
			mLl_country.setVisibility(View.GONE);
		} else if (s.length() == 0) {
			mLl_country.setVisibility(View.GONE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

}
