/*
 * Account menu screen. Its rows open the photo, settings, password and about screens, and the
 * settings and password rows are hidden for guests. Logout runs after the user confirms a dialog.
 * It opens the login screen, broadcasts "com.auvilink.loginout" and clears the stored login flag.
 * It then sends command 106 over TCP, on a background thread, to each saved push server, and
 * closes the activity. The packet is a version byte, 0x02, the command byte, a 16-character user
 * id, a 2-byte token length and the token bytes.
 */
package com.galranix.auvilink.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.utils.UUIDUtils;
import com.galranix.auvilink.vscam.R;
import com.galranix.auvilink.widget.CustomAlertDialog;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

import org.ddpush.im.v1.client.appuser.Message;

public class UserInfoActivity extends BaseActivity {

	private SharedPrefHelper spfs;
	private String phoneToken;
	private Set<String> pushSets;
	private CustomAlertDialog mDialog;

	@Override
	public void setContentLayout() {
		setContentView(R.layout.activity_user_info);
	}

	@Override
	public void dealLogicBeforeInitView() {
		spfs = SharedPrefHelper.getInstance(this);
		// This id is sent as the token in the logout packet.
		phoneToken = UUIDUtils.getId(spfs, getApplicationContext());
	}

	@Override
	public void initView() {
		SharedPrefHelper spfs = SharedPrefHelper.getInstance(this);
		initHeader(1, getResources().getString(R.string.user_info), 0);
		LinearLayout ll_photo = (LinearLayout) findViewById(R.id.ll_device_photo);
		ll_photo.setOnClickListener(this);

		LinearLayout ll_setting = (LinearLayout) findViewById(R.id.ll_setting);
		ll_setting.setOnClickListener(this);

		LinearLayout modify_psw = (LinearLayout) findViewById(R.id.ll_modify_psw);
		modify_psw.setOnClickListener(this);

		LinearLayout user_about = (LinearLayout) findViewById(R.id.ll_user_about);
		user_about.setOnClickListener(this);

		LinearLayout ll_shopping_mall = (LinearLayout) findViewById(R.id.ll_shopping_mall);
		ll_shopping_mall.setOnClickListener(this);

		TextView nickname = (TextView) findViewById(R.id.nickname);
		if (!TextUtils.isEmpty(spfs.getUserName())) {
			nickname.setText(spfs.getUserName());
		}
		TextView exit_login = (TextView) findViewById(R.id.exit_login);
		exit_login.setOnClickListener(this);

		// Guests see the visitor label even when a user name is stored.
		if (!spfs.getIsLogin()) {
			nickname.setText(getResources().getString(R.string.visitor));
			ll_setting.setVisibility(View.GONE);
			modify_psw.setVisibility(View.GONE);
		}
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
		case R.id.ll_device_photo:
			Intent intent = new Intent(UserInfoActivity.this,
					PhotoActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_setting:
			Intent intentSetting = new Intent(UserInfoActivity.this,
					UserSettingActivity.class);
			startActivity(intentSetting);
			break;
		case R.id.ll_modify_psw:
			Intent intentModify = new Intent(UserInfoActivity.this,
					ModifyPasswordActivity.class);
			startActivity(intentModify);
			break;
		case R.id.ll_user_about:
			Intent intentAbout = new Intent(UserInfoActivity.this,
					AboutActivity.class);
			startActivity(intentAbout);
			break;
		case R.id.exit_login:
			alertLogout();
			break;

		default:
			break;
		}

	}

	/**
	 * 弹出退出提示框
	 */
	private void alertLogout() {
		mDialog = new CustomAlertDialog(this);
		mDialog.setDialogTitle((String) this.getText(R.string.exit_login));
		mDialog.setDialogMsg((String) this.getText(R.string.logout_ask));

		mDialog.setCustomClickListener(new CustomAlertDialog.CustomDialogClickListener() {
			@Override
			public void onCommit() {
				// 执行退出的逻辑
				Logout();
				
				mDialog.dismiss();
			}

			@Override
			public void onCancel() {
				mDialog.dismiss();
			}
		});
		mDialog.show();
	}

	/**
	 * 退出
	 */
	private void Logout() {
		Intent mainIntent = new Intent(UserInfoActivity.this,
				LoginActivity.class);
		startActivity(mainIntent);
		// Any receiver registered for this action can react to the logout.
		Intent intent = new Intent("com.auvilink.loginout");
		sendBroadcast(intent);
		spfs.setIsLogin(false);
		spfs.setIsRefresh(true);
		// 发送tcp
		sendTcp();
		finish();

	}

	/**
	 * 发送tcp退出登录
	 */
	private void sendTcp() {
		pushSets = spfs.getPushIps();
		// With no saved single IP and an empty set, nothing is sent and only a log line is
		// written.
		if ((TextUtils.isEmpty(spfs.getPushIp())) && pushSets.size() == 0) {
			LogUtils.d("debug", "debug:" + spfs.getPushIp());
		} else {
			new Thread() {
				@Override
				public void run() {
					// The saved set wins. The single saved IP is used only when the set is empty,
					// through openTcp's empty-host fallback.
					if (pushSets.size() > 0) {
						Iterator<String> it = pushSets.iterator();
						while (it.hasNext()) {
							String pushIp = it.next();
							// openTcp returns null on failure. send then returns early, so the
							// loop moves on to the next host.
							SocketChannel socketChannel = openTcp(pushIp);
							sendCmd(socketChannel, 106,
									phoneToken);
							try {
								// Waits 500 ms after writing before closing the connection. An
								// interrupt only prints the stack trace, and the channel is still
								// closed.
								sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							closeTcp(socketChannel);
						}
					} else {
						SocketChannel socketChannel = openTcp("");
						sendCmd(socketChannel, 106,
								phoneToken);
						try {
							sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						closeTcp(socketChannel);
					}
				}
			}.start();
		}
	}

	/**
	 * 发送命令
	 * 
	 * @param socketChannel
	 * @param cmd
	 * @param deviceDdpToken
	 */
	private void sendCmd(SocketChannel socketChannel, int cmd,
			String deviceDdpToken) {
		StringBuffer sb = new StringBuffer();
		String userid = spfs.getUserId();
		String extra = "";
		// No packet is built when the user id is empty.
		if (!TextUtils.isEmpty(userid)) {
			// Short ids are left-padded with zeros to 16 characters; for example, "1234" becomes
			// twelve zeros followed by "1234". Ids of 16 or more characters are used unchanged.
			if (userid.length() < 16) {
				for (int i = 0; i < 16 - userid.length(); i++) {
					sb.append("0");
				}
				sb.append(userid);
				extra = sb.toString();

			} else {
				extra = userid;
			}

			try {
				
				// The 21 bytes are the fixed header (1 + 1 + 1 + 16 + 2). The size matches only
				// when extra is 16 bytes and the token encodes as one byte per character;
				// otherwise put throws and the catch below prints it.
				byte[] req = new byte[21 + deviceDdpToken.length()];
				ByteBuffer dataBuffer = ByteBuffer.wrap(req);
				dataBuffer.put((byte) Message.version);
				dataBuffer.put((byte) 0x02);
				dataBuffer.put((byte) cmd);
				dataBuffer.put(extra.getBytes());
				// ByteBuffer is big-endian by default, so the length goes high byte first.
				dataBuffer.putShort((short) deviceDdpToken.length());
				dataBuffer.put(deviceDdpToken.getBytes());
				send(socketChannel, req);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 连接Tcp服务器
	 * 
	 * @param host 为空时使用保存的推送地址
	 * @return 连接失败时返回null
	 */
	private SocketChannel openTcp(String host) {
		SocketChannel socketChannel = null;
		int port = 9999;

		String address;
		// An empty host falls back to the saved push IP.
		if (TextUtils.isEmpty(host)) {
			address = spfs.getPushIp();
		} else {
			address = host;
		}

		try {
			socketChannel = SocketChannel.open();
			socketChannel.configureBlocking(true);
			socketChannel.socket().connect(new InetSocketAddress(address, port));
			socketChannel.socket().setSoTimeout(5000);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while opening or connecting closes the partly opened channel and returns
			// null.
			closeTcp(socketChannel);
			socketChannel = null;
		}
		return socketChannel;
	}

	/**
	 * 关闭Tcp服务器连接
	 * 
	 * @param socketChannel
	 */
	private void closeTcp(SocketChannel socketChannel) {
		try {
			if (socketChannel != null) {
				// Both the socket and the channel are closed, and any exception is swallowed so
				// closing never throws.
				socketChannel.socket().close();
				socketChannel.close();
			}
		} catch (Exception e) {
		}
	}

	private void send(SocketChannel socketChannel, byte[] req) throws Exception {
		// Returns silently when there is no open, connected channel, which covers a null from
		// openTcp.
		if (null == req || null == socketChannel || !socketChannel.isOpen()
				|| !socketChannel.isConnected()) {
			return;
		}
		ByteBuffer bb = ByteBuffer.wrap(req);
		// write may send only part of the buffer, so the loop repeats until every byte is out.
		while (bb.hasRemaining()) {
			socketChannel.write(bb);
		}
		socketChannel.socket().getOutputStream().flush();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the logout dialog from outliving the activity.
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

}
