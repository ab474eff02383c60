/*
 * Keeps UDP push clients connected to one or more push servers and turns the binary messages they
 * deliver into stored events, notifications, bus events and an incoming-bell screen. onCreate
 * starts a repeating five-minute wake-up alarm, a call-state listener, a network checker and a
 * partial wake lock, then builds the clients through resetClient, which every start command and
 * the "com.auvilink.resetclient" broadcast run again. Each client hands messages to onPushMessage,
 * which branches on the command code. A fresh doorbell event stores the device id in mDeviceId and
 * requests the device list; the shared onCompleteListener then registers that camera and opens the
 * bell activity.
 */
package com.galranix.auvilink.ddpush.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.galranix.auvilink.activity.BellCallActivity;
import com.galranix.auvilink.activity.BellCallPlayActivity;
import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.activity.EventListActivity;
import com.galranix.auvilink.activity.VideoFEPlayActivity;
import com.galranix.auvilink.activity.VideoPlayActivity;
import com.galranix.auvilink.activity.VideoReplayActivity;
import com.galranix.auvilink.bean.DeviceInfo;
import com.galranix.auvilink.bean.EventBean;
import com.galranix.auvilink.bean.EventNumBean;
import com.galranix.auvilink.bean.HttpDeviceBean;
import com.galranix.auvilink.bean.HttpDeviceResponse;
import com.galranix.auvilink.dd.utils.ActivityUtil;
import com.galranix.auvilink.dd.utils.Util;
import com.galranix.auvilink.ddpush.receiver.TickAlarmReceiver;
import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.mynetwork.HttpRequestAsyncTask;
import com.galranix.auvilink.mynetwork.RequestMaker;
import com.galranix.auvilink.network.BufferIn;
import com.galranix.auvilink.network.CameraItem;
import com.galranix.auvilink.network.CameraManager;
import com.galranix.auvilink.network.NetworkChecker;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.DateUtils;
import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.utils.UUIDUtils;
import com.galranix.auvilink.vscam.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class OnlineService extends Service {

	protected TickAlarmReceiver tickAlarmReceiver = new TickAlarmReceiver();
	/**
	 * Set by setTickAlarm with request code 0 and FLAG_UPDATE_CURRENT, so repeated calls reuse one
	 * PendingIntent, which cancelTickAlarm needs in order to cancel the same alarm.
	 */
	protected PendingIntent tickPendIntent;
	/**
	 * Clients from the latest resetClient run, one per push server; resetClient stops and clears
	 * them all before building new ones.
	 */
	List<MyUdpClient> myUdpClients = new ArrayList<MyUdpClient>();
	/**
	 * Push server addresses last read in resetClient; when empty, the single address from
	 * getPushIp is used instead.
	 */
	private Set<String> pushSets;
	/**
	 * Started in onCreate and ended in onDestroy, so its lifetime matches the service.
	 */
	private NetworkChecker m_networkChecker = new NetworkChecker();

	/**
	 * Partial wake lock created in onCreate; TICK, RESET and goToBell acquire it only when not
	 * held, and trySystemSleep or onDestroy release it.
	 */
	PowerManager.WakeLock wakeLock;

	/**
	 * Push client bound to this service, so it can check connectivity, release the service wake
	 * lock and reach the shared preferences and resources while handling messages.
	 */
	public class MyUdpClient extends UDPClientBase {

		public MyUdpClient(byte[] uuid, int uuid_codetype, String server_ip,
				int server_port) throws Exception {
			super(uuid, uuid_codetype, server_ip, server_port);
		}

		@Override
		public boolean hasNetworkConnection() {

			return Util.hasNetwork(OnlineService.this);
		}

		/**
		 * Called by the client when it may let the device sleep; it releases the wake lock that a
		 * TICK, RESET or bell request took.
		 */
		@Override
		public void trySystemSleep() {
			tryReleaseWakeLock();
		}

		@Override
		public void onPushMessage(PushMessage message) {
			if (message == null || message.getData() == null
					|| message.getData().length == 0) {
				return;
			}
			// Messages are dropped while logged out, so nothing is stored or notified for a
			// signed-out account.
			if (!spfs.getIsLogin()) {
				return;
			}
			// Layout from offset 5: type (5), recmode (6), value (7), five skipped bytes (8-12), a
			// short year (13-14), month, day, hour, minute and second bytes (15-19), then a
			// 16-byte device id (20-35), so at least 36 bytes are needed.
			if (message.getCmd() == 17 && message.getData().length >= 36) {
				BufferIn bufferIn = null;
				bufferIn = new BufferIn(message.getData().length);
				bufferIn.FillBuffer(message.getData(), message.getData().length);
				bufferIn.setPos(5);
				byte type = bufferIn.GetbyteFromByteBuffer();
				byte recmode = bufferIn.GetbyteFromByteBuffer();
				byte value = bufferIn.GetbyteFromByteBuffer();
				bufferIn.GetBufferFromByteBuffer(5);
				short time1 = bufferIn.GetShortFromByteBuffer();
				byte time2 = bufferIn.GetbyteFromByteBuffer();
				byte time3 = bufferIn.GetbyteFromByteBuffer();
				byte time4 = bufferIn.GetbyteFromByteBuffer();
				byte time5 = bufferIn.GetbyteFromByteBuffer();
				byte time6 = bufferIn.GetbyteFromByteBuffer();
				byte[] sourcebuffer = bufferIn.GetBufferFromByteBuffer(16);
				// Builds "year-month-day hour:minute:second" with no zero padding, since each
				// field is printed as a plain int; a negative byte would print with a minus sign.
				String timestring = ((int) time1) + "-" + ((int) time2) + "-"
						+ ((int) time3) + " " + ((int) time4) + ":"
						+ ((int) time5) + ":" + ((int) time6);
				// The parsed device time is divided by 1000 to get seconds, so it can be compared
				// with currenttime, which is also in seconds.
				Long timestamp = (DateUtils.string2Timestamp(timestring) / 1000);
				Long currenttime = System.currentTimeMillis() / 1000;
				// raw offset of the default time zone, in seconds
				TimeZone tz = TimeZone.getDefault();
				long rawoffset = tz.getRawOffset() / 1000;

				// Decodes the 16 id bytes with the platform default charset; any padding bytes
				// stay in the string as characters, and the same id is later matched against the
				// server device list.
				String deviceId = new String(sourcebuffer);
				// This broadcast is sent for every event type before any type-specific handling.
				Intent i = new Intent("com.auvilink.get.event");
				i.putExtra("deviceId", deviceId);
				sendBroadcast(i);

				EventBean eventbean = new EventBean();
				EventNumBean eventNumBean = new EventNumBean();
				eventNumBean.setDeviceId(deviceId);
				// The count is read from the database and raised by one here, but it is only saved
				// through updateEventNum on the notify paths of types 2 to 5.
				eventNumBean.setEventNum((getEventNum(deviceId)) + 1);
				LogUtils.d("xm",
						"event num:"
								+ getEventNum(deviceId));
				// Type 1 stores a visitor event but posts no notification and does not raise the
				// count; it may open the bell flow instead.
				if (type == 1) {
					eventbean.setDeviceId(deviceId);
					eventbean.setEventTime(currenttime + "");
					eventbean.setRecmode(recmode + "");
					eventbean.setEventTittle(getResources().getString(
							R.string.visitor));
					eventbean.setEventContent(getResources().getString(
							R.string.visitor_content));

					// Only events less than 180 seconds old ring. Example: now 1,000,000 s, raw
					// offset 28,800 s, device timestamp 971,250 s gives 1,000,000 - 28,800 -
					// 971,250 = -50, absolute 50, under 180.
					if (Math.abs(currenttime - rawoffset - timestamp) < 3 * 60) {
						// The bell screen opens only when neither live player nor bell player is
						// in the foreground and no phone call is active; otherwise a toast is
						// shown instead.
						if (!ActivityUtil.isActivityForeground(
								OnlineService.this.getApplicationContext(),
								VideoPlayActivity.class.getName())
								&& !ActivityUtil
										.isActivityForeground(
												OnlineService.this
														.getApplicationContext(),
												BellCallPlayActivity.class
														.getName())
								&& !phoneStateListener.isCall()) {
							goToBell(deviceId);
						} else {
							ToastUtils.show(
									OnlineService.this.getApplicationContext(),
									getResources().getString(
											R.string.visitor_content1));
						}

					}
				} else if (type == 2) {
					eventbean.setDeviceId(deviceId);
					eventbean.setRecmode(recmode + "");
					eventbean.setEventTime(currenttime + "");
					eventbean.setEventTittle(getResources().getString(
							R.string.text_battery));
					// A positive value is shown as a percentage after the low-battery text; zero
					// or a negative byte uses the plain message instead.
					if (value > 0) {
						eventbean.setEventContent(getResources().getString(
								R.string.battery_not_enough) + value + "%");
						if (spfs.getAcceptNotify()) {
							updateEventNum(eventNumBean, deviceId);
							// Notification id 18 is used for every battery event, so a new one
							// replaces the one already shown.
							notifyUser(
									18,
									getResources().getString(
											R.string.text_battery),
									getResources().getString(
											R.string.battery_not_enough)
											+ value + "%",
									getResources()
											.getString(R.string.battery_info),
									deviceId);
						}
					} else {
						eventbean.setEventContent(getResources().getString(
								R.string.battery_not_enough1));
						if (spfs.getAcceptNotify()) {
							updateEventNum(eventNumBean, deviceId);
							notifyUser(
									18,
									getResources().getString(
											R.string.text_battery),
									getResources().getString(
											R.string.battery_not_enough1),
									getResources()
											.getString(R.string.battery_info),
									deviceId);
						}
					}
				} else if (type == 3) {
					eventbean.setDeviceId(deviceId);
					eventbean.setRecmode(recmode + "");
					eventbean.setEventTime(currenttime + "");
					eventbean.setEventTittle(getResources().getString(
							R.string.tv_move_senser));
					eventbean.setEventContent(getResources().getString(
							R.string.movesenser_content));
					if (spfs.getAcceptNotify()) {
						updateEventNum(eventNumBean, deviceId);
						// Motion events use notification id 19.
						notifyUser(19,
								getResources()
										.getString(R.string.tv_move_senser),
								getResources().getString(
										R.string.movesenser_content),
								getResources()
										.getString(R.string.tv_move_senser),
								deviceId);
					}
				} else if (type == 4) {
					eventbean.setDeviceId(deviceId);
					eventbean.setRecmode(recmode + "");
					eventbean.setEventTime(currenttime + "");
					eventbean.setEventTittle(getResources().getString(
							R.string.bodysensity_content));
					eventbean.setEventContent(getResources().getString(
							R.string.bodysensity_content));
					if (spfs.getAcceptNotify()) {
						updateEventNum(eventNumBean, deviceId);
						// Types 4 and 5 both use notification id 20, so either one replaces the
						// other in the notification tray.
						notifyUser(
								20,
								getResources().getString(
										R.string.tv_body_sensity),
								getResources().getString(
										R.string.bodysensity_content),
								getResources().getString(
										R.string.tv_body_sensity), deviceId);
					}
				} else if (type == 5) {
					eventbean.setDeviceId(deviceId);
					eventbean.setRecmode(recmode + "");
					eventbean.setEventTime(currenttime + "");
					eventbean.setEventTittle(getResources().getString(
							R.string.voice_senser));
					eventbean.setEventContent(getResources().getString(
							R.string.voice_senser));
					if (spfs.getAcceptNotify()) {
						updateEventNum(eventNumBean, deviceId);
						notifyUser(
								20,
								getResources().getString(
										R.string.voice_senser),
								getResources().getString(
										R.string.voice_senser_content),
								getResources().getString(
										R.string.voice_senser), deviceId);
					}
				}
				// Runs after the type branches, so every parsed event of type 1 to 5 is stored
				// whether or not a notification was posted.
				updateEventDB(eventbean);
			}
			if (message.getCmd() == 0x10 && message.getData().length >= 5) {
				BufferIn bufferIn = new BufferIn(message.getData().length);
				bufferIn.FillBuffer(message.getData(), message.getData().length);
				bufferIn.setPos(5);
			}
			// Needs the 5-byte header plus the 16-byte device id, hence 21 bytes.
			if (message.getCmd() == 104 && message.getData().length >= 21) {// unshare

				BufferIn bufferIn = new BufferIn(message.getData().length);
				bufferIn.FillBuffer(message.getData(), message.getData().length);
				bufferIn.setPos(5);

				byte[] sourcebuffer = bufferIn.GetBufferFromByteBuffer(16);
				String deviceId = new String(sourcebuffer);

				// With any of the four player screens in front, the play-side event is posted so
				// the open player can react; otherwise the device-list event is posted.
				if (ActivityUtil.isActivityForeground(
						getApplicationContext(),
						BellCallPlayActivity.class.getName())
						|| ActivityUtil.isActivityForeground(
								getApplicationContext(),
								VideoReplayActivity.class.getName())
						|| ActivityUtil.isActivityForeground(
								getApplicationContext(),
								VideoPlayActivity.class.getName())
						|| ActivityUtil.isActivityForeground(
								getApplicationContext(),
								VideoFEPlayActivity.class.getName())) {
					TestEvent event = new TestEvent("com.auvilink.play.unshare");
					Bundle bundle = new Bundle();
					bundle.putString("deviceId", deviceId);
					event.set_bundle(bundle);
					EventBus.getDefault().post(event);
				} else {
					TestEvent event = new TestEvent(
							"com.auvilink.devicelist.unshare");
					Bundle bundle = new Bundle();
					bundle.putString("deviceId", deviceId);
					event.set_bundle(bundle);
					EventBus.getDefault().post(event);
				}

				// Notification id 104 equals the command code, as 103 and 105 do below, so each
				// kind replaces only its own earlier notice.
				notifyShare(
						104,
						getResources().getString(R.string.share),
						getResources()
								.getString(R.string.cancel_share));
				// Sets the refresh flag, as the share and unbind branches also do.
				spfs.setIsRefresh(true);
				LogUtils.d("debug", "message.getCmd():" + message.getCmd());

			}

			if (message.getCmd() == 105 && message.getData().length >= 21) {// unbind

				BufferIn bufferIn = new BufferIn(message.getData().length);
				bufferIn.FillBuffer(message.getData(), message.getData().length);
				bufferIn.setPos(5);

				byte[] sourcebuffer = bufferIn.GetBufferFromByteBuffer(16);
				String deviceId = new String(sourcebuffer);

				// Same routing as the unshare branch, but only three player screens are checked
				// here.
				if (ActivityUtil.isActivityForeground(
						getApplicationContext(),
						BellCallPlayActivity.class.getName())
						|| ActivityUtil.isActivityForeground(
								getApplicationContext(),
								VideoPlayActivity.class.getName())
						|| ActivityUtil.isActivityForeground(getApplicationContext(),
								VideoReplayActivity.class.getName())) {
					TestEvent event = new TestEvent("com.auvilink.play.addyourdevice");
					Bundle bundle = new Bundle();
					bundle.putString("deviceId", deviceId);
					event.set_bundle(bundle);
					EventBus.getDefault().post(event);
				} else {
					TestEvent event = new TestEvent(
							"com.auvilink.addyourdevice");
					Bundle bundle = new Bundle();
					bundle.putString("deviceId", deviceId);
					event.set_bundle(bundle);
					EventBus.getDefault().post(event);
				}
				notifyShare(
						105,
						getResources()
								.getString(R.string.unbind_device_tips),
						getResources().getString(R.string.unbind_device));
				spfs.setIsRefresh(true);
				LogUtils.d("debug", "message.getCmd():" + message.getCmd());

			}

			// Unlike unshare and unbind, this branch posts its bus event no matter which screen is
			// in front.
			if (message.getCmd() == 103 && message.getData().length >= 21) {// share
				BufferIn bufferIn = new BufferIn(message.getData().length);
				bufferIn.FillBuffer(message.getData(), message.getData().length);
				bufferIn.setPos(5);

				byte[] sourcebuffer = bufferIn.GetBufferFromByteBuffer(16);
				String deviceId = new String(sourcebuffer);

				TestEvent event = new TestEvent(
						"com.auvilink.sharetoyou");
				Bundle bundle = new Bundle();
				bundle.putString("deviceId", deviceId);
				event.set_bundle(bundle);
				EventBus.getDefault().post(event);

				notifyShare(
						103,
						getResources().getString(R.string.share),
						getResources()
								.getString(R.string.get_share));
				spfs.setIsRefresh(true);
				LogUtils.d("debug", "message.getCmd():" + message.getCmd());
			}

			// Requires a non-negative content length that fits within the data after the 5-byte
			// header.
			if (message.getCmd() == 0x20 && message.getContentLength() >= 0
					&& message.getData().length - 5 >= message.getContentLength()) {
				String message3 = null;
				try {
					message3 = new String(message.getData(), 5,
							message.getContentLength(), "utf-8");
				} catch (Exception e) {
					// If UTF-8 decoding throws, the bytes are converted by Util.convert instead.
					message3 = Util.convert(message.getData(), 5, message
							.getContentLength());
				}

			}

		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound; it only runs through start commands.
		return null;
	}

	/**
	 * Reads the stored count for a device from the "eventNum" database; both a missing row and a
	 * DbException give 0.
	 */
	private int getEventNum(String ID) {
		DbUtils db = DbUtils.create(OnlineService.this, "eventNum");
		db.configAllowTransaction(true);
		db.configDebug(false);
		try {
			EventNumBean eventbean1 = db.findFirst(Selector.from(
					EventNumBean.class).where("deviceId", "=", ID));
			if (eventbean1 != null) {
				return eventbean1.getEventNum();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Keeps at most one count row per device: when a row exists it is deleted and the new bean
	 * saved; when none exists the bean is just saved. Any exception is swallowed, so a failed
	 * write leaves the old count.
	 */
	private void updateEventNum(EventNumBean bean,String ID){
		DbUtils db = DbUtils.create(OnlineService.this, "eventNum");
		db.configAllowTransaction(true);
		db.configDebug(false);
		try {
			EventNumBean eventbean1 = db.findFirst(Selector.from(
					EventNumBean.class).where("deviceId", "=", ID));
			if (eventbean1 == null) {
				db.save(bean);
			} else {
				db.delete(EventNumBean.class,
						WhereBuilder.b("deviceId", "==", ID));
				db.save(bean);
			}

		} catch (Exception e) {

		}
	}
	
	/**
	 * Saves an event unless one with the same eventTime and deviceId already exists. eventTime is
	 * whole seconds, so a second event from one device within the same second is not stored.
	 */
	private void updateEventDB(EventBean bean) {
		try {
			DbUtils db = DbUtils.create(OnlineService.this, "event");
			db.configAllowTransaction(true);
			db.configDebug(false);

			EventBean eventbean1 = db.findFirst(Selector.from(EventBean.class)
					.where("eventTime", "=", bean.getEventTime()).and("deviceId", "=", bean.getDeviceId()));
			if (eventbean1 == null) {
				db.save(bean);
			}
			List<EventBean> allevents = db.findAll(EventBean.class);
			// Once the table holds more than 1000 rows, one row from the findAll list is deleted
			// on each call, which keeps the row count near that limit.
			if (allevents != null && allevents.size() > 1000) {
				db.delete(allevents.get(1));
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Completes the bell flow started by goToBell: on a successful response, each device whose id
	 * equals mDeviceId is registered in CameraManager and the bell activity is launched for it. A
	 * null result or nonzero errcode ends the flow with no screen.
	 */
	private HttpRequestAsyncTask.OnCompleteListener<HttpDeviceResponse> onCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<HttpDeviceResponse>() {
		@Override
		public void onComplete(HttpDeviceResponse result, String resultString) {
			if (result == null || result.errcode != 0) {
				return;
			}
			List<HttpDeviceBean> deviceBeans = result.deviceBeans;
			if (deviceBeans != null && deviceBeans.size() > 0) {
				for (int i = 0; i < deviceBeans.size(); i++) {
					HttpDeviceBean httpDeviceBean = deviceBeans.get(i);
					// mDeviceId holds only the latest bell request, so if a second bell arrives
					// before this reply, the earlier device is never matched.
					if (httpDeviceBean.getDevice_id().equals(mDeviceId)) {
						httpDeviceBean.setUserName(spfs.getUserName());
						CameraManager.cameraP2pIp = httpDeviceBean
								.getP2pserver_ip()
								+ "-"
								+ httpDeviceBean.getP2pserver_port();
						CameraManager.AddCamera(
								httpDeviceBean.getDevice_id(),
								httpDeviceBean.getDevice_name(),
								httpDeviceBean.getDevice_pass(),
								httpDeviceBean.getDeviceType(),
								httpDeviceBean.getShare(),
								httpDeviceBean.getShared_by());
						(CameraManager.getCamera(httpDeviceBean.getDevice_id()))
								.setLive_broadcast(httpDeviceBean
										.getLive_broadcast());
						CameraManager.getCamera(httpDeviceBean.getDevice_id())
								.setPushIp(httpDeviceBean.getPushserver_ip());

						Intent dialogIntent = new Intent(getBaseContext(),
								BellCallActivity.class);
						dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Must follow AddCamera above, because the DeviceInfo is built from the
						// CameraItem that getCamera returns for the same id.
						DeviceInfo device = initDeviceInfo(CameraManager
								.getCamera(mDeviceId));
						dialogIntent.putExtra("deviceInfo", device);
						dialogIntent.putExtra("pushserverIp",
								httpDeviceBean.getPushserver_ip());
						dialogIntent.putExtra("deviceId",
								httpDeviceBean.getDevice_id());
						// FLAG_ACTIVITY_NEW_TASK is set above because the activity is started from
						// a service context, not from an activity.
						getApplication().startActivity(dialogIntent);

					}
				}

			}

		}
	};
	/**
	 * Last notification built by notifyRunning.
	 */
	Notification n;
	/**
	 * Posts notification id 0, which opens the device list once, since the PendingIntent uses
	 * FLAG_ONE_SHOT.
	 */
	protected void notifyRunning() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		n = new Notification();

		Intent i = new Intent(this, DeviceListActivity.class);

		PendingIntent pi = PendingIntent.getActivity(this, 0, i,
				PendingIntent.FLAG_ONE_SHOT);

		n.contentIntent = pi;
		notificationManager.notify(0, n);
	}

	/**
	 * Removes notification id 0 posted by notifyRunning; onDestroy calls it.
	 */
	protected void cancelNotifyRunning() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
	}

	protected void setTickAlarm() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(this, TickAlarmReceiver.class);
		int requestCode = 0;
		tickPendIntent = PendingIntent.getBroadcast(this, requestCode, i,
				PendingIntent.FLAG_UPDATE_CURRENT);

		long triggerAtTime = System.currentTimeMillis();
		int interval = 5 * 60 * 1000;// 时间间隔


		// RTC_WAKEUP fires even while the device sleeps; the first broadcast goes right away and
		// then every 300,000 ms to TickAlarmReceiver.
		am.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime,
				interval, tickPendIntent);

	}

	protected void cancelTickAlarm() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(tickPendIntent);
	}

	private MyPhoneStateListener phoneStateListener;

	@Override
	public void onCreate() {
		// Order matters: spfs and the wake lock must exist before resetClient runs at the end,
		// since resetClient and message handling read them.
		super.onCreate();
		setTickAlarm();

		m_networkChecker.Start(getApplicationContext());
		phoneStateListener = new MyPhoneStateListener();
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Service.TELEPHONY_SERVICE);
		// The listener records call state so the bell screen is not opened during a phone call.
		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
		spfs = SharedPrefHelper.getInstance(getApplicationContext());
		PowerManager pm = (PowerManager) this
				.getSystemService(Service.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OnlineService");
		IntentFilter filter = new IntentFilter("com.auvilink.resetclient");
		registerReceiver(mBR, filter);
		resetClient();

	}

	/**
	 * Lets other components rebuild the push clients by sending the "com.auvilink.resetclient"
	 * broadcast.
	 */
	private BroadcastReceiver mBR = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction()
					.equals("com.auvilink.resetclient")) {
				resetClient();
			}
		}
	};

	/**
	 * Device whose bell is waiting for the device-list reply; written by goToBell and read by
	 * onCompleteListener.
	 */
	private String mDeviceId = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 1 is the value of START_STICKY, so the system may restart the service after it is
		// killed.
		if (intent == null) {
			return 1;
		}
		String cmd = intent.getStringExtra("CMD");
		if (cmd == null) {
			cmd = "";
		}
		if (cmd.equals("TICK")) {
			// The isHeld check keeps the reference-counted wake lock from being acquired more than
			// once. A client releases it in trySystemSleep once its work is done.
			if (wakeLock != null && !wakeLock.isHeld()) {
				wakeLock.acquire();
			}

		}

		if (cmd.equals("RESET")) {
			if (wakeLock != null && !wakeLock.isHeld()) {
				wakeLock.acquire();
			}
			resetClient();
		}
		// Every start command, including each TICK, ends by rebuilding the UDP clients, so
		// connections are recreated at least every alarm interval.
		resetClient();
		return super.onStartCommand(intent, flags, startId);
	}

	private SharedPrefHelper spfs;



	/**
	 * Keeps the CPU awake while the device list is fetched; the reply then opens the bell screen
	 * through onCompleteListener.
	 */
	private void goToBell(String deviceId) {
		mDeviceId = deviceId;
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
		requestDeviceList(spfs.getLoginType(), spfs.getUserId(),
				spfs.getPassword());

	}

	/**
	 * Sends the device-list request with the saved login token; the result goes to
	 * onCompleteListener.
	 */
	private void requestDeviceList(String logintype, String userId,
			String userpwd) {

		HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
		hat.execute(RequestMaker.getInstance().getDeviceList(this, logintype,
				userId, userpwd, spfs.getLoginToken()));
		hat.setOnCompleteListener(onCompleteListener);

	}

	/**
	 * Copies the camera fields into a DeviceInfo so they can travel as an intent extra.
	 */
	private DeviceInfo initDeviceInfo(CameraItem camItem) {

		DeviceInfo deviceInfo = new DeviceInfo();

		deviceInfo.clientType = camItem.GetCameraClientType();
		deviceInfo.devicePsw = camItem.GetCameraPassword();
		deviceInfo.deviceType = camItem.getDeviceType();
		deviceInfo.isShare = camItem.getIsShare();
		deviceInfo.shareBy = camItem.getShareBy();
		deviceInfo.status = camItem.GetCameraStatus();
		deviceInfo.strCameraName = camItem.GetCameraName();
		deviceInfo.strUUID = camItem.GetCameraID();
		deviceInfo.strUUID = camItem.GetCameraID();
		deviceInfo.live_broadcast = camItem.getLive_broadcast();
		deviceInfo.functions = camItem.getFunctions();
		deviceInfo.setPushIp(camItem.getPushIp());
		return deviceInfo;
	}

	/**
	 * Does nothing, and leaves existing clients running, when there is neither a single push
	 * address nor any address in the set. Otherwise it stops and drops every current client, then
	 * starts new ones.
	 */
	protected void resetClient() {
		pushSets = spfs.getPushIps();
		if (TextUtils.isEmpty(spfs.getPushIp()) && pushSets.size() == 0) {
			LogUtils.d("debug",
					"debug:" + spfs.getPushIp());
			return;
		}
		LogUtils.d("xm3", "pushSets.size():" + pushSets.size());
		for (int j = 0; j < myUdpClients.size(); j++) {
			MyUdpClient myUdpClient = myUdpClients.get(j);
			try {
				myUdpClient.stop();
			} catch (Exception e) {
			}

		}
		myUdpClients.clear();
		if (pushSets.size() == 0) {
			// With an empty set, one client is built for the single saved address. A failure is
			// shown to the user in a toast.
			try {
				String UUID = UUIDUtils.getId(spfs,
						getApplicationContext());
				// The device id is hashed with MD5 into bytes for the client identity; code type 1
				// and server port 9966 are used by all clients.
				MyUdpClient myUdpClient = new MyUdpClient(Util.md5Byte(UUID),
						1, spfs.getPushIp(), 9966);
				myUdpClient.setHeartbeatInterval(5);
				myUdpClient.start();
				myUdpClients.add(myUdpClient);
				LogUtils.d("xm3", "setHeartbeatInterval");
			} catch (Exception e) {
				ToastUtils.show(getApplicationContext(),
						"操作失败：" + e.getMessage());
			}
		} else {

			// One client per non-empty address; a failure for one address is swallowed, so the
			// others still start.
			for (String pushIp : pushSets) {
				try {
					String UUID = UUIDUtils.getId(spfs,
							getApplicationContext());

					if (!TextUtils.isEmpty(pushIp)) {
						MyUdpClient myUdpClient = new MyUdpClient(Util.md5Byte(UUID),
								1, pushIp, 9966);
						myUdpClient.setHeartbeatInterval(5);
						myUdpClient.start();
						myUdpClients.add(myUdpClient);
					}
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Intent i = new Intent("com.dbjtech.waiqin.destroy");
		sendBroadcast(i);
		LogUtils.d("mservice", "onDestroy");
		unregisterReceiver(mBR);
		((TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE)).listen(phoneStateListener,
				PhoneStateListener.LISTEN_NONE);
		for (MyUdpClient myUdpClient : myUdpClients) {
			try {
				myUdpClient.stop();
			} catch (Exception e) {
			}
		}
		m_networkChecker.End();
		cancelNotifyRunning();
		tryReleaseWakeLock();
	}

	/**
	 * Synchronized because client threads reach it through trySystemSleep while onDestroy may call
	 * it too; the isHeld check avoids releasing a lock that is not held, which throws.
	 */
	protected synchronized void tryReleaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Posts "event_num_change" on the event bus first so screens can refresh counts, then shows a
	 * notification that opens the event list for the device.
	 */
	public void notifyUser(int notificationId, String title, String content,
			String tickker, String deviceId) {
		TestEvent event = new TestEvent("event_num_change");
		Bundle bundle = new Bundle();
		bundle.putString("deviceId", deviceId);
		event.set_bundle(bundle);
		EventBus.getDefault().post(event);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(getApplicationContext(),
				EventListActivity.class);
		intent.putExtra("deviceId", deviceId);
		// Request code 0 with FLAG_UPDATE_CURRENT means all such notifications share one
		// PendingIntent, so the deviceId extra of the newest one replaces the earlier ones.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.ic_launcher_jjhome)
				.setTicker(content).setContentInfo(tickker)
				.setContentTitle(title).setContentText(content)
				.setAutoCancel(true).setContentIntent(pendingIntent)
				.setDefaults(Notification.DEFAULT_ALL);
		if (!spfs.getOpenBelly()) {
			// Vibrate
			builder.setDefaults(Notification.FLAG_ONLY_ALERT_ONCE);
			// The pattern waits 0 ms, vibrates 500 ms, pauses 500 ms, then vibrates 500 ms.
			builder.setVibrate(new long[] { 0, 500, 500, 500 });
		}
		if (!spfs.getOpenShock()) {
			// Sound
			builder.setDefaults(Notification.FLAG_ONLY_ALERT_ONCE);
			Uri defaultUri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			builder.setSound(defaultUri);
		}
		// When both settings are off, this block runs last and overrides both earlier blocks,
		// clearing vibration and sound.
		if (!spfs.getOpenBelly() && !spfs.getOpenShock()) {
			builder.setDefaults(Notification.FLAG_ONLY_ALERT_ONCE);
			builder.setVibrate(new long[] { 0 });
			builder.setSound(null);
		}
		Notification notification = builder.build();
		nm.notify(notificationId, notification);
	}

	/**
	 * Works like notifyUser but posts no bus event and sets no content intent, so tapping it only
	 * dismisses it.
	 */
	public void notifyShare(int notificationId, String title, String content) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher_jjhome).setTicker(content)
				.setContentTitle(title).setContentText(content)
				.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
		if (!spfs.getOpenBelly()) {
			// Vibrate
			builder.setDefaults(Notification.FLAG_ONLY_ALERT_ONCE);
			builder.setVibrate(new long[] { 0, 500, 500, 500 });
		}
		if (!spfs.getOpenShock()) {
			// Sound
			builder.setDefaults(Notification.FLAG_ONLY_ALERT_ONCE);
			Uri defaultUri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			builder.setSound(defaultUri);
		}
		if (!spfs.getOpenBelly() && !spfs.getOpenShock()) {
			builder.setDefaults(Notification.FLAG_ONLY_ALERT_ONCE);
			builder.setVibrate(new long[] { 0 });
			builder.setSound(null);
		}

		Notification notification = builder.build();
		nm.notify(notificationId, notification);
	}

}
