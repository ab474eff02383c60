/*
 * Runs one camera's peer-to-peer session on the native p2ptransdk library and turns the frames it
 * receives into app state and events. startCreateReader builds a reader, a client and a search
 * session, logs in and starts a worker thread whose run() loop keeps calling HandleCamera.
 * HandleCamera takes one frame per call: frames with user data 0 carry session traffic (search,
 * address, connection status, login result, user counts), and the others are command replies that
 * are parsed with BufferIn into singleton beans, EventBus TestEvents or messages on the Handler
 * given to Create. StreamItem, PlayBackItem and SpeakItem handle live video, playback and talk
 * over the shared m_client handle. Call Create before start, because the worker posts to
 * m_msgHandler; stop ends the thread before it frees the native objects.
 */
package com.galranix.auvilink.network;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;

import com.galranix.auvilink.bean.MyBodySensity;
import com.galranix.auvilink.bean.MyDeviceInfo;
import com.galranix.auvilink.bean.MyDeviceLedColor;
import com.galranix.auvilink.bean.MyDeviceLevelHomeMode;
import com.galranix.auvilink.bean.MyDeviceVoiceSense;
import com.galranix.auvilink.bean.MyDeviceWifi;
import com.galranix.auvilink.bean.MyFishEyeConfig;
import com.galranix.auvilink.bean.MyFishEyeConfigResult;
import com.galranix.auvilink.bean.MyLockStatus;
import com.galranix.auvilink.bean.MyMoveInfo;
import com.galranix.auvilink.bean.MyRecodeMode;
import com.galranix.auvilink.bean.MyTimeZone;
import com.galranix.auvilink.bean.MyVideoDPI;
import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.utils.ByteUtils;
import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.vscam.R;

import de.greenrobot.event.EventBus;

import p2ptran.sdk.p2ptransdk;

public class CameraItem implements Runnable {
	/**
	 * Goes in Message.obj for status messages from SendClientType; the status itself travels in
	 * Message.what.
	 */
	public class MsgClientType {
		public String strID = null;
		public int nClientType = 0;
	}

	public class MsgPunchResult {
		public String strID = new String();
		public String strLocalNATAddr = new String();
		public String strRemoteNATAddr = new String();
	}

	private Context mContext;
	/**
	 * Cleared when a file-list reply has zero files and begin index -1; while it is false, later
	 * empty lists post no none_replay event.
	 */
	private boolean isContainSDCard = true;
	/**
	 * Native handles; 0 means not created yet. StartLive and Reconnect test m_client against 0.
	 */
	private int m_reader = 0;
	private int m_client = 0;
	private int m_hSearchSession = 0;
	private String m_strCameraID = null;
	private String m_strCameraName = null;
	private String m_strPassword = null;
	private String mDeviceType;
	private String mShareBy;
	/**
	 * Passed as the address to P2PClientLogin; the wake-up calls use only the text before its
	 * first '-'.
	 */
	private String m_strCameraIp = null;
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	private StreamItem m_streamItem = null;
	private PlayBackItem m_playBackItem = null;
	private SpeakItem mSpeakItem = null;
	/**
	 * Set from the first element that ByteUtils.getByteArray returns for byte 3 of the login
	 * reply's 16-byte block.
	 */
	private int m_duplexBuffSize;
	/**
	 * Starts at 40 and is replaced by the size short from the login reply; StartRecord refuses to
	 * start while it is 0.
	 */
	private int localBufferSize = 40;

	private String m_strLocalNATAddr = null;
	private String m_strRemoteNATAddr = null;

	/**
	 * Set by Create; the worker thread posts status and command results here, so it must be set
	 * before start.
	 */
	private Handler m_msgHandler = null;
	private boolean isMineDevice = false;

	public int GetCameraStatus() {
		return m_nStatus;
	}

	public int GetCameraClientType() {
		return m_nClientType;
	}

	public String GetCameraID() {
		return m_strCameraID;
	}

	public String GetCameraIp() {
		return m_strCameraIp;
	}

	public void SetCameraIp(String strCameraIp) {
		m_strCameraIp = strCameraIp;
	}

	public String getDeviceType() {
		return mDeviceType;
	}

	public void setDeviceType(String mDeviceType) {
		this.mDeviceType = mDeviceType;
	}

	public boolean getIsShare() {
		return this.mIsShare;
	}

	public String getShareBy() {
		return this.mShareBy;
	}

	private boolean mIsShare = false;

	public int SetCameraName(String strName) {
		m_strCameraName = strName;
		return 0;
	}

	public int SetCameraPassword(String strPassword) {
		m_strPassword = strPassword;
		return 0;
	}

	public String GetCameraName() {
		return m_strCameraName;
	}

	public String GetCameraPassword() {
		return m_strPassword;
	}

	public String getCameraP2pId() {
		return m_strCameraIp;
	}

	/**
	 * The constructor sets 1; HandleCamera sets 0 while connecting, 1 once connected and 2 on a
	 * password error.
	 */
	private int m_nStatus = 0;
	/**
	 * Set to 1 for connection status codes 1 and 2, and to 3 for codes 3 and 4.
	 */
	private int m_nClientType = 1;
	/**
	 * m_isEnd controls the worker loop and m_isRunning is cleared when run exits; both are
	 * volatile because stop writes one and reads the other from a different thread than the
	 * worker.
	 */
	private volatile boolean m_isRunning = false;
	private volatile boolean m_isEnd = true;
	private Thread m_thread = null;

	/**
	 * Shared 100000-byte buffer for session frames only; HandleCamera rejects session frames
	 * longer than this array.
	 */
	BufferIn m_bufferIn = new BufferIn(100000);

	/**
	 * Both items are built in the constructor, so this works before any connection exists.
	 */
	public void setnOffset(int nOffset) {
		m_streamItem.setnOffset(nOffset);
		m_playBackItem.setnOffset(nOffset);
	}

	public void setLiveBuffSize(int m_nLiveBufferSize) {
		m_streamItem.setLiveBuffSize(m_nLiveBufferSize);
	}

	public void setPlayBackBuffSize(int m_nLiveBufferSize) {
		m_playBackItem.setReplayBuffSize(m_nLiveBufferSize);
	}

	public void setAudioEncodeType(int nAudioEncodeType) {
		mSpeakItem.setAudioEncodeType(nAudioEncodeType);
	}

	public void setDuplexModel(int m_duplexBuffSize) {
		this.m_duplexBuffSize = m_duplexBuffSize;
	}

	public int getDuplexModel() {
		return this.m_duplexBuffSize;
	}

	/**
	 * Marks the camera connected-type 1 with status 1 before any native object exists; the native
	 * objects are made later by startCreateReader.
	 */
	public CameraItem(Context context) {
		mContext = context;
		m_reader = 0;
		m_client = 0;
		m_hSearchSession = 0;
		m_nStatus = 1;
		m_nClientType = 1;
		m_streamItem = new StreamItem(context);
		m_playBackItem = new PlayBackItem();
		mSpeakItem = new SpeakItem();

	}

	/**
	 * Handles at most one frame per call. It returns 1 after a frame is handled, 0 when the reader
	 * has none, and -1 for an empty file list; run sleeps 10 ms whenever the result is 0 or below.
	 */
	private int HandleCamera() {
		int nActionCount = 0;

		int frame = p2ptransdk.P2PReaderGetFrame(m_reader);
		if (frame != 0) {
			int nRequestID = p2ptransdk.P2PFrameGetUserData(frame);
			// User data 0 marks session frames, which are read into the shared m_bufferIn; any
			// other value is a command reply, read into a buffer sized to that frame.
			if (nRequestID == 0) {
				int nLen = p2ptransdk.P2PFrameGetLength(frame);
				int nMsg = p2ptransdk.P2PFrameGetMsg(frame);
				// Keeps P2PFrameGetData from writing past the 100000-byte array; the frame is
				// freed before returning so it is not held by the reader.
				if (nLen < 0 || nLen > m_bufferIn.m_pBuffer.length) {
					LogUtils.d(TAG, "frame length out of range: " + nLen);
					p2ptransdk.P2PReaderFreeFrame(frame);
					return nActionCount + 1;
				}
				switch (nMsg) {
				case 1:
					// Message 1 has no payload and only triggers a search on the search session.
					p2ptransdk.P2PClientSearch(m_hSearchSession);
					LogUtils.d("P2PFrameGetData jjhome ", "搜索  " + m_nClientType + " === " + m_nStatus);
					break;
				case 2:
					p2ptransdk.P2PFrameGetData(frame, m_bufferIn.m_pBuffer, nLen);
					m_bufferIn.Reset();
					// The first 64 bytes hold an address string, which is handed to the client.
					String strAddr = m_bufferIn.GetStringFromByteBuffer(64);
					p2ptransdk.P2PClientSetAddr(m_client, strAddr);
					break;
				case 4:
					p2ptransdk.P2PFrameGetData(frame, m_bufferIn.m_pBuffer, nLen);
					m_bufferIn.Reset();
					int nStatus = m_bufferIn.GetIntFromByteBuffer();
					// Status 1 and 3 mean connecting (status 0), 2 and 4 mean connected (status
					// 1); 1 and 2 set client type 1, 3 and 4 set client type 3. Any other code
					// changes nothing.
					switch (nStatus) {
					case 1:
						m_nStatus = 0;
						m_nClientType = 1;
						LogUtils.d("P2PFrameGetData", "正在穿透  " + m_nClientType + " === " + m_nStatus + " m_strCameraID " + m_strCameraID);
						SendClientType(m_nStatus, m_strCameraID, 1);
						break;
					case 2:
						m_nStatus = 1;
						m_nClientType = 1;
						SendClientType(m_nStatus, m_strCameraID, 1);
						LogUtils.d("P2PFrameGetData", "穿透成功  " + m_nClientType + " === " + m_nStatus + " m_strCameraID " + m_strCameraID);
						break;
					case 3:
						m_nStatus = 0;
						m_nClientType = 3;
						LogUtils.d("P2PFrameGetData", "正在转发  " + m_nClientType + " === " + m_nStatus + " m_strCameraID " + m_strCameraID);
						SendClientType(m_nStatus, m_strCameraID, 1);
						LogUtils.d(TAG, "CLIENT_SYS_CONNECT=" + Integer.toString(m_nStatus));
						break;
					case 4:
						m_nStatus = 1;
						m_nClientType = 3;
						LogUtils.d("P2PFrameGetData", "转发成功  " + m_nClientType + " === " + m_nStatus + " m_strCameraID " + m_strCameraID);
						SendClientType(m_nStatus, m_strCameraID, 1);
						break;
					default:
						break;
					}
					break;
				case 5:
					p2ptransdk.P2PFrameGetData(frame, m_bufferIn.m_pBuffer, nLen);
					m_bufferIn.Reset();
					int nError = m_bufferIn.GetIntFromByteBuffer();
					// Error 2 reports status 2 with client type 0. Any other value is read as a
					// login reply: four shorts (capability, an unused value, rate and size) and
					// then a 16-byte block whose byte 2 is the audio encode type and byte 3 the
					// duplex value.
					if (nError == 2) {
						m_nStatus = 2;
						SendClientType(m_nStatus, m_strCameraID, 0);
						LogUtils.d("P2PFrameGetData", "密码错误  " + m_nClientType + " === " + m_nStatus);
					} else {
						short nCapability = m_bufferIn.GetShortFromByteBuffer();
						short DPDdata = m_bufferIn.GetShortFromByteBuffer();
						short nRate = m_bufferIn.GetShortFromByteBuffer();
						short nsize = m_bufferIn.GetShortFromByteBuffer();
						byte[] data2 = m_bufferIn.GetBufferFromByteBuffer(16);
						byte nAtype = data2[2];
						LogUtils.i("VKaudio", "CameraItem HandleCamera() nAudioEncodeType" + nAtype);
						sendSearchFishConfiger();

						// mDeviceType comes from Create; a null value would throw here.
						if (this.mDeviceType.equals("1")) // doorbell
						{
							TestEvent te = new TestEvent("com.auvilink.bell.wake.up");
							EventBus.getDefault().post(te);
						}

						// The 16-byte block is kept as the function flags only when capability is
						// 1; doorbells also receive it in a checkfunction event.
						if (nCapability == 1) {
							setFunctions(data2);
							if (this.mDeviceType.equals("1")) // doorbell
							{
								TestEvent te = new TestEvent("com.auvilink.checkfunction");
								Bundle bundle = new Bundle();
								bundle.putByteArray("functions", data2);
								te.set_bundle(bundle);
								EventBus.getDefault().post(te);
							}
						}
						this.localBufferSize = nsize;
						setAudioEncodeType(nAtype);
						byte[] duplex1 = ByteUtils.getByteArray(data2[3]);
						setDuplexModel(duplex1[0]);
						LogUtils.v("CameraItem", "Capability:" + nCapability + "," + DPDdata);
						// The rate is applied only when it is 1 to 1000: 25 sets both the live and
						// playback buffer sizes to 25, while 0 or 2000 leaves both unchanged.
						if (nRate > 0 && nRate <= 1000) {
							int m_nLiveBufferSize = nRate;
							setLiveBuffSize(m_nLiveBufferSize);
							setPlayBackBuffSize(m_nLiveBufferSize);
						}
						// Reports connected status 1 with client type 1 once the login reply is
						// processed, whatever m_nStatus holds.
						SendClientType(1, m_strCameraID, 1);
					}
					break;
				case 6:
					p2ptransdk.P2PFrameGetData(frame, m_bufferIn.m_pBuffer, nLen);
					m_bufferIn.Reset();
					// Two shorts give the users now online and the maximum allowed, which are
					// posted as an event.
					int onLineNum = m_bufferIn.GetShortFromByteBuffer();
					int maxNum = m_bufferIn.GetShortFromByteBuffer();
					sendUserCount(onLineNum, maxNum, m_strCameraID);
					break;
				}
				// Every session frame, including unknown message codes, is freed and counted here.
				p2ptransdk.P2PReaderFreeFrame(frame);
				nActionCount += 1;
			} else {
				int nLen = p2ptransdk.P2PFrameGetLength(frame);
				int nMsg = p2ptransdk.P2PFrameGetMsg(frame);
				// Only negative lengths are rejected here, because the buffer below is sized to
				// the frame itself.
				if (nLen < 0) {
					LogUtils.d(TAG, "frame length out of range: " + nLen);
					p2ptransdk.P2PReaderFreeFrame(frame);
					return nActionCount + 1;
				}
				// A fresh buffer per reply keeps replies from overwriting session data in
				// m_bufferIn.
				BufferIn bufferIn = new BufferIn(nLen);
				// BufferIn reads past the end of a short payload surface as RuntimeException; the
				// catch logs the frame so it is still freed below.
				try {
				switch (nMsg) {
				case 2001: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					String szDeviceType = bufferIn.GetStringFromByteBuffer(64);
					String szFirmVersion = bufferIn.GetStringFromByteBuffer(64);
					String szManufacture = bufferIn.GetStringFromByteBuffer(64);
					int nTotalSpace = bufferIn.GetIntFromByteBuffer();
					int nFreeSpace = bufferIn.GetIntFromByteBuffer();

					int batteryValue = 0;
					// Three 64-byte strings plus two 4-byte ints take 200 bytes, so a length of at
					// least 204 means a fourth int (the battery value) follows.
					if (nLen >= 204) {
						batteryValue = bufferIn.GetIntFromByteBuffer();
					}

					MyDeviceInfo.Instant().setResult("" + szDeviceType, "" + szFirmVersion, "" + szManufacture, nTotalSpace + " MB",
							nFreeSpace + " MB", batteryValue + "%");

					break;
				}
				case 2003: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					int nFileBeginIndex = bufferIn.GetShortFromByteBuffer();
					int nFileCount = bufferIn.GetShortFromByteBuffer();
					// Counts outside 0..1000 are ignored; the frame is still freed after the
					// switch.
					if (nFileCount < 0 || nFileCount > 1000)
						break;
					String strDevID = bufferIn.GetStringFromByteBuffer(24);
					FileList.FileItem[] fileItems = new FileList.FileItem[nFileCount];
					// With zero files, begin index -1 means there is no SD card; any other index
					// means no recordings. That event is posted only while no missing SD card has
					// been reported.
					if (nFileCount == 0) {
						if (nFileBeginIndex == -1) {
							TestEvent te = new TestEvent("com.auvilink.none_sdcard");
							EventBus.getDefault().post(te);
							isContainSDCard = false;
						} else {
							if (isContainSDCard) {
								TestEvent te = new TestEvent("com.auvilink.none_replay");
								EventBus.getDefault().post(te);
							}
						}
						// Frees the frame itself because this path returns before the shared free
						// at the end.
						p2ptransdk.P2PReaderFreeFrame(frame);
						return -1;
					} else {
						// Each record is nine ints (36 bytes): four handle words, begin high and
						// low time, end high and low time, and the file size.
						for (int i = 0; i < nFileCount; i++) {
							fileItems[i] = new FileList.FileItem();
							fileItems[i].fileHandler = new int[4];
							fileItems[i].fileHandler[0] = bufferIn.GetIntFromByteBuffer();
							fileItems[i].fileHandler[1] = bufferIn.GetIntFromByteBuffer();
							fileItems[i].fileHandler[2] = bufferIn.GetIntFromByteBuffer();
							fileItems[i].fileHandler[3] = bufferIn.GetIntFromByteBuffer();
							int nBeginHTime = bufferIn.GetIntFromByteBuffer();
							int nBeginLTime = bufferIn.GetIntFromByteBuffer();
							int nEndHTime = bufferIn.GetIntFromByteBuffer();
							int nEndLTime = bufferIn.GetIntFromByteBuffer();
							int nFileSize = bufferIn.GetIntFromByteBuffer();
							int[] Time = new int[7];
							// HL2Time fills the 7-int array from a high/low pair; the same array
							// is filled again for the end time, and each FileTime is built right
							// after its own conversion.
							p2ptransdk.HL2Time(nBeginHTime, nBeginLTime, Time);
							fileItems[i].fileBeginTime = new FileList.FileTime(Time);
							p2ptransdk.HL2Time(nEndHTime, nEndLTime, Time);
							fileItems[i].fileEndTime = new FileList.FileTime(Time);
							fileItems[i].nFileSize = nFileSize;
							LogUtils.d("replay", "nHighBeginTime:" + nBeginHTime);
						}
						// The parsed list is stored in the FileList singleton before the success
						// event is posted, so listeners can read it when the event arrives.
						FileList.Instant().SetSearchResult(strDevID, nFileBeginIndex, nFileCount, fileItems);
						TestEvent te1 = new TestEvent("com.auvilink.getreplay.success");
						EventBus.getDefault().post(te1);
					}
					break;
				}
				case 2005: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					// The success event is posted whatever value this int holds.
					bufferIn.GetIntFromByteBuffer();
					TestEvent te = new TestEvent("com.auvilink.setwifi.success");
					EventBus.getDefault().post(te);
					break;
				}
				case 2007: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					String vide_resolution = "";
					short channel = bufferIn.GetShortFromByteBuffer();
					short vide_resolution_value = bufferIn.GetShortFromByteBuffer();
					short vide_framerate = bufferIn.GetShortFromByteBuffer();
					short vide_bitrate = bufferIn.GetShortFromByteBuffer();
					// Resolution values 0, 1 and 2 map to strings; any other value stores an empty
					// string together with the frame rate.
					if (vide_resolution_value == 0) {
						vide_resolution = mContext.getResources().getString(R.string.btn_video_bpi2);
					} else if (vide_resolution_value == 1) {
						vide_resolution = mContext.getResources().getString(R.string.btn_video_bpi1);
					} else if (vide_resolution_value == 2) {
						vide_resolution = mContext.getResources().getString(R.string.btn_video_bpi3);
					}
					MyVideoDPI.Instant().setResult(vide_resolution, vide_framerate);

					break;
				}
				case 2009: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					int result = bufferIn.GetIntFromByteBuffer();
					// Replies of this form pass their int to m_msgHandler under a fixed what code
					// (2009→1005, 2015→1003, 2019→1001, 2021→1002, 2023→1004, 2027→1006,
					// 2031→1008, 2035→1007, 2081→1011); a result of -1 is not passed on.
					if (result != -1) {
						sendResponseMsg(1005, result);
					}
					break;
				}
				case 2015: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					int result = bufferIn.GetIntFromByteBuffer();
					if (result != -1) {
						sendResponseMsg(1003, result);
					}
					break;
				}
				case 2017: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					int GMT = bufferIn.GetIntFromByteBuffer();
					// An int GMT offset is followed by a 256-byte time-zone string.
					String time = bufferIn.GetStringFromByteBuffer(256);
					LogUtils.d(TAG, "nGMTDiff" + GMT);
					LogUtils.d(TAG, "szTimeZoneString" + time);
					MyTimeZone.Instant().setResult(GMT, time);

					break;
				}
				case 2019: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					int result = bufferIn.GetIntFromByteBuffer();
					if (result != -1) {
						sendResponseMsg(1001, result);
					}
					break;
				}
				case 2021: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					int result = bufferIn.GetIntFromByteBuffer();
					if (result != -1) {
						sendResponseMsg(1002, result);
					}
					break;
				}
				case 2023: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					int result = bufferIn.GetIntFromByteBuffer();
					if (result != -1) {
						sendResponseMsg(1004, result);
					}
					break;
				}
				case 2025: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					short channel = bufferIn.GetShortFromByteBuffer();
					// Layout is a channel short, a mode byte and a reserve byte; modes 0 to 2 get
					// strings and any other mode is stored as empty.
					byte model = bufferIn.GetbyteFromByteBuffer();
					byte reserve = bufferIn.GetbyteFromByteBuffer();
					String mModel = "";
					if (model == 0) {
						mModel = mContext.getResources().getString(R.string.btn_video_model3);
					} else if (model == 1) {
						mModel = mContext.getResources().getString(R.string.btn_video_model2);
					} else if (model == 2) {
						mModel = mContext.getResources().getString(R.string.btn_video_model1);
					}
					MyRecodeMode.Instant().setResult(mModel, String.valueOf(reserve));

					break;
				}
				case 2027: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					int result = bufferIn.GetIntFromByteBuffer();
					if (result != -1) {
						sendResponseMsg(1006, result);
					}
					break;
				}
				case 2029: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					short channel = bufferIn.GetShortFromByteBuffer();
					byte sensitivity = bufferIn.GetbyteFromByteBuffer();
					byte reserve = bufferIn.GetbyteFromByteBuffer();
					String mSensitivity = "";
					// Levels 0 to 4 map to strings; level 0 uses the same string as record mode 0.
					if (sensitivity == 0) {
						mSensitivity = mContext.getResources().getString(R.string.btn_video_model3);
					} else if (sensitivity == 1) {
						mSensitivity = mContext.getResources().getString(R.string.btn_low1);
					} else if (sensitivity == 2) {
						mSensitivity = mContext.getResources().getString(R.string.btn_middle1);
					} else if (sensitivity == 3) {
						mSensitivity = mContext.getResources().getString(R.string.btn_high1);
					} else if (sensitivity == 4) {
						mSensitivity = mContext.getResources().getString(R.string.btn_highest);
					}
					MyMoveInfo.Instant().setResult(mSensitivity, String.valueOf(reserve));
					break;
				}
				case 2031: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					int result = bufferIn.GetIntFromByteBuffer();
					if (result != -1) {
						sendResponseMsg(1008, result);
					}
					break;
				}
				case 2033: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					short channel = bufferIn.GetShortFromByteBuffer();
					byte sensitivity = bufferIn.GetbyteFromByteBuffer();
					byte reserve = bufferIn.GetbyteFromByteBuffer();
					String mSensitivity = "";
					if (sensitivity == 0) {
						mSensitivity = mContext.getResources().getString(R.string.btn_video_model3);
					} else if (sensitivity == 1) {
						mSensitivity = mContext.getResources().getString(R.string.btn_low);
					} else if (sensitivity == 2) {
						mSensitivity = mContext.getResources().getString(R.string.btn_middle);
					} else if (sensitivity == 3) {
						mSensitivity = mContext.getResources().getString(R.string.btn_high);
					} else if (sensitivity == 4) {
						mSensitivity = mContext.getResources().getString(R.string.btn_highest);
					}
					MyBodySensity.Instant().setResult(mSensitivity, String.valueOf(reserve));
					break;
				}
				case 2035: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					int result = bufferIn.GetIntFromByteBuffer();
					if (result != -1) {
						sendResponseMsg(1007, result);
					}
					break;
				}
				case 2043: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					// The SSID takes 32 bytes; an empty one leaves the stored value unchanged.
					String ssid = bufferIn.GetStringFromByteBuffer(32);
					if (!TextUtils.isEmpty(ssid)) {
						MyDeviceWifi.Instant().setResult(ssid);
					}
					break;
				}
				case 2061: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					// The upgrade flag is passed on in the bundle under "result".
					int upgradeFlag = bufferIn.GetIntFromByteBuffer();
					TestEvent event = new TestEvent("com.auvilink.update_device");
					Bundle bundle = new Bundle();
					bundle.putInt("result", upgradeFlag);
					event.set_bundle(bundle);
					EventBus.getDefault().post(event);
					break;
				}
				case 2063: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					TestEvent event = new TestEvent("com.yijian.update.response");
					EventBus.getDefault().post(event);
					break;
				}
				case 2065: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					int result = bufferIn.GetIntFromByteBuffer();
					TestEvent event = new TestEvent("com.auvilink.update_device_progress");
					Bundle bundle = new Bundle();
					bundle.putInt("result", result);
					event.set_bundle(bundle);
					EventBus.getDefault().post(event);
					break;
				}
				case 2069: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					short channel = bufferIn.GetShortFromByteBuffer();

					byte red = bufferIn.GetbyteFromByteBuffer();
					String mColor = "";
					// Colour indexes 0 to 6 map to strings; any other index stores an empty
					// string, but the raw byte is still posted under "ledColor".
					switch (red) {
					case 0:// 红
						mColor = mContext.getResources().getString(R.string.btn_red);
						break;
					case 1:// 绿
						mColor = mContext.getResources().getString(R.string.btn_green);
						break;
					case 2: // 蓝
						mColor = mContext.getResources().getString(R.string.btn_blue);
						break;
					case 3:// 黄
						mColor = mContext.getResources().getString(R.string.btn_yellow);
						break;
					case 4:// 紫
						mColor = mContext.getResources().getString(R.string.btn_purple);
						break;
					case 5: // 青
						mColor = mContext.getResources().getString(R.string.btn_cyan);
						break;
					case 6: // 白
						mColor = mContext.getResources().getString(R.string.btn_white);
						break;
					default:
						break;
					}
					MyDeviceLedColor.Instant().setResult(mColor);
					TestEvent event = new TestEvent("com.test.ledcolor");
					Bundle bundle = new Bundle();
					bundle.putInt("ledColor", red);
					event.set_bundle(bundle);
					EventBus.getDefault().post(event);
					break;
				}
				case 2073:

					// This case has its own try, so a parse failure is printed and the frame
					// continues to the shared free; the result goes both to this object's
					// myFishEyeConfigResult and to the MyFishEyeConfig singleton.
					try {
						p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
						short channel2 = bufferIn.GetShortFromByteBuffer();
						short type = bufferIn.GetShortFromByteBuffer();
						LogUtils.d("MyFishEyeConfig", "m_strCameraID:" + m_strCameraID + "  type:" + type);
						short x = bufferIn.GetShortFromByteBuffer();
						short y = bufferIn.GetShortFromByteBuffer();
						short radius = bufferIn.GetShortFromByteBuffer();

						myFishEyeConfigResult.setType(type);
						myFishEyeConfigResult.setRadius(radius);
						myFishEyeConfigResult.setX(x);
						myFishEyeConfigResult.setY(y);

						MyFishEyeConfig.Instant().setResult(type, x, y, radius);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case 2075: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					bufferIn.GetShortFromByteBuffer();
					// After a skipped channel short, the mirror and flip bytes are posted
					// unchanged in one bundle.
					byte mirror = bufferIn.GetbyteFromByteBuffer();
					byte flip = bufferIn.GetbyteFromByteBuffer();

					TestEvent event = new TestEvent("com.auvilink.picture.query.result");
					Bundle bundle = new Bundle();
					bundle.putByte("mirror", mirror);
					bundle.putByte("flip", flip);
					event.set_bundle(bundle);
					EventBus.getDefault().post(event);
					break;
				}

				case 2077: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					int result = bufferIn.GetIntFromByteBuffer();
					TestEvent event = new TestEvent("com.auvilink.picture.set.result");
					Bundle bundle = new Bundle();
					bundle.putInt("mirrorResult", result);
					event.set_bundle(bundle);
					EventBus.getDefault().post(event);
					break;
				}
				case 2081: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					int result = bufferIn.GetIntFromByteBuffer();
					if (result != -1) {
						sendResponseMsg(1011, result);
					}

					break;
				}
				case 2083: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					bufferIn.GetShortFromByteBuffer();
					byte sensitivity = bufferIn.GetbyteFromByteBuffer();
					byte reserve = bufferIn.GetbyteFromByteBuffer();
					MyDeviceVoiceSense.Instant().setResult(sensitivity, String.valueOf(reserve));
					break;
				}
				case 2087: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					bufferIn.GetShortFromByteBuffer();
					byte levelMode = bufferIn.GetbyteFromByteBuffer();
					byte reserve = bufferIn.GetbyteFromByteBuffer();
					String levelModeTemp = "";
					// Mode 0 and 1 map to strings; any other mode stores an empty string with the
					// reserve byte.
					switch (levelMode) {
					case 0:
						levelModeTemp = mContext.getString(R.string.stay_at_home);
						break;

					case 1:
						levelModeTemp = mContext.getString(R.string.leave_home);
						break;

					default:
						break;
					}
					MyDeviceLevelHomeMode.Instant().setResult(levelModeTemp, "" + reserve);
					break;
				}
				case 2091: {
					p2ptransdk.P2PFrameGetData(frame, bufferIn.m_pBuffer, nLen);
					bufferIn.GetShortFromByteBuffer();
					// Only the byte after the channel short is read; the second value passed is
					// fixed at 0.
					byte lock_status = bufferIn.GetbyteFromByteBuffer();
					MyLockStatus.Instant().setResult(lock_status, 0);
					break;
				}
				default:
					break;
				}
				} catch (RuntimeException e) {
					LogUtils.d(TAG, "malformed frame " + nMsg + " length " + nLen);
				}
				// Reached after every handled or failed reply, so each frame that takes this path
				// is freed once.
				p2ptransdk.P2PReaderFreeFrame(frame);
				nActionCount += 1;
			}
		}
		return nActionCount;
	}

	/**
	 * The int is boxed into Message.obj; m_msgHandler must be set by Create first.
	 */
	private void sendResponseMsg(int what, int obj) {
		Message msg = m_msgHandler.obtainMessage();
		msg.what = what;
		msg.obj = obj;
		m_msgHandler.sendMessage(msg);
	}

	/**
	 * Sends command 2072 with request ID 100 and a 4-byte payload of two zero shorts, routed
	 * through CameraManager by camera ID; HandleCamera calls it after each successful login reply.
	 */
	public void sendSearchFishConfiger() {
		BufferOut out = new BufferOut(4);
		out.SetShortToByteBuffer((short) 0);
		out.SetShortToByteBuffer((short) 0);
		CameraManager.SendCameraCMD(m_strCameraID, 2072, 100, out.m_pBuffer, out.m_nPos);
	}

	/**
	 * The status goes in Message.what and the ID and client type in a MsgClientType object.
	 */
	public void SendClientType(int nMsg, String strID, int nClientType) {
		MsgClientType msgClientType = new MsgClientType();
		msgClientType.strID = strID;
		msgClientType.nClientType = nClientType;
		Message msg = m_msgHandler.obtainMessage();
		msg.what = nMsg;
		msg.obj = msgClientType;
		m_msgHandler.sendMessage(msg);
	}

	public void SendPunch(int nMsg, String strID, String strLocalNATAddr, String strRemoteNATAddr) {
	}

	@Override
	public void run() {
		while (!m_isEnd) {
			try {
				int nActionCount = HandleCamera();
				if (nActionCount <= 0) {
					Thread.sleep(10);
				}
			} catch (InterruptedException e) {

			}
		}
		m_isRunning = false;
	}

	/**
	 * Returns 0 on every path; a null or empty ID returns before anything is stored, so the
	 * handler and credentials stay unset.
	 */
	public int Create(String strCameraID, String strName, String strPassword, Handler msgHandler, String deviceType, boolean isShare,
			String shareBy) {
		if (strCameraID == null) {
			return 0;
		}
		if (strCameraID.length() == 0) {
			return 0;
		}

		m_msgHandler = msgHandler;
		m_strCameraID = strCameraID;
		m_strCameraName = strName;
		m_strPassword = strPassword;

		mDeviceType = deviceType;

		mIsShare = isShare;
		mShareBy = shareBy;

		return 0;
	}

	public int weakUpBell() {
		// Wakes the device using the part of m_strCameraIp before the first '-': "abc-def" gives
		// "abc". With no '-', indexOf returns -1 and substring throws.
		return p2ptransdk.P2PWakeup(this.m_strCameraIp.substring(0, m_strCameraIp.indexOf("-")), this.m_strCameraID);
	}

	public void start(String deviceType) {
		LogUtils.d("cameraitem", "start");
		// Acts only while stopped, so a second call on a running camera does nothing; device type
		// "1" is woken before the reader is built.
		if (this.isStop) {
			if (deviceType.equals("1")) // 门铃
			{
				p2ptransdk.P2PWakeup(this.m_strCameraIp.substring(0, m_strCameraIp.indexOf("-")), this.m_strCameraID);
			}
			startCreateReader();
		}
	}

	public void startBell(String deviceType) {
		LogUtils.d("cameraitem", "start");
		if (this.isStop) {
			if (deviceType.equals("1")) // 门铃
			{
				p2ptransdk.P2PWakeup(this.m_strCameraIp.substring(0, m_strCameraIp.indexOf("-")), this.m_strCameraID);
			}
			startCreateReader();
		}
	}

	/**
	 * The reader must exist first, since the client and search session are created on it; the
	 * password goes through ByteUtils.enCrypt before login, and the stream and playback items are
	 * created before the worker starts.
	 */
	private void startCreateReader() {
		m_reader = p2ptransdk.P2PCreateReader();
		m_client = p2ptransdk.P2PCreateClient(m_reader, 100, 100, 6000, 10000);
		m_hSearchSession = p2ptransdk.P2PCreateSearchSession(m_reader, m_strCameraID);
		String password = ByteUtils.enCrypt(m_strPassword);
		p2ptransdk.P2PClientLogin(m_client, m_strCameraIp, 0, m_strCameraID, "admin", password);
		m_streamItem.Create();
		m_playBackItem.Create();
		// Flags are set before the thread starts so run's loop sees m_isEnd false on its first
		// check and stop sees a running session.
		isStop = false;
		m_isRunning = true;
		m_isEnd = false;
		m_thread = new Thread(this);
		m_thread.start();
	}

	private void sendUserCount(int onLineNum, int maxNum, String deviceUid) {

		TestEvent event = new TestEvent("com.auvilink.online.nums");
		Bundle bundle = new Bundle();
		bundle.putInt("onlineNums", onLineNum);
		bundle.putInt("maxNums", maxNum);
		bundle.putString("deviceId", deviceUid);
		event.set_bundle(bundle);
		EventBus.getDefault().post(event);
	}

	public void Delete() {
	}

	/**
	 * Does nothing if already stopped. It ends the loop and joins the worker before freeing
	 * anything, so HandleCamera never uses a deleted reader; the reader is deleted last because
	 * the client and search session were created on it. Returns 0 in every case.
	 */
	public int stop() {
		if (!isStop) {
			m_isEnd = true;
			try {
				m_thread.join();
				while (m_isRunning) {
					Thread.sleep(1);
				}
			} catch (InterruptedException e) {

			}

			assert (m_client != 0);
			m_streamItem.Delete();
			m_playBackItem.Delete();
			p2ptransdk.P2PClientLogout(m_client);
			p2ptransdk.P2PDeleteObject(m_hSearchSession);
			p2ptransdk.P2PDeleteObject(m_client);
			p2ptransdk.P2PDeleteObject(m_reader);
			isStop = true;
		}
		return 0;
	}

	int SetNATAddr(String strLocalNATAddr, String strRemoteNATAddr) {
		m_strLocalNATAddr = strLocalNATAddr;
		m_strRemoteNATAddr = strRemoteNATAddr;
		return 0;
	}

	String GetLocalNATAddr() {
		return m_strLocalNATAddr;
	}

	String GetRemoteNATAddr() {
		return m_strRemoteNATAddr;
	}

	/**
	 * Reuses the timeout values given when the client was created.
	 */
	public int Reconnect() {
		if (m_client != 0) {
			p2ptransdk.P2PClientReconnect(m_client, 6000, 10000);
		}
		return 0;
	}

	/**
	 * Returns 0 without starting when no client exists.
	 */
	public int StartLive(int nChannel, int nStreamID, int nDataType, IStreamNotify streamNotify) {
		if (m_client == 0)
			return 0;
		else
			return m_streamItem.Start(m_client, nChannel, nStreamID, nDataType, streamNotify);
	}

	public int StartLive(int nChannel, int nStreamID, int nDataType, IStreamNotify streamNotify, Surface surface) {
		if (m_client == 0)
			return 0;
		else
			return m_streamItem.Start(m_client, nChannel, nStreamID, nDataType, streamNotify, surface);
	}

	public int StopLive(int nChannel, int nStreamID) {
		return m_streamItem.Stop();
	}

	/**
	 * Returns -1 while localBufferSize is 0; otherwise the size from the login reply is passed to
	 * SpeakItem.
	 */
	public int StartRecord(int nChannel, int nStreamID, int nDataType) {
		if (localBufferSize == 0) {
			return -1;
		}
		return mSpeakItem.Start(m_client, nChannel, nStreamID, localBufferSize, nDataType);
	}

	public void setUpdateVolume(SpeakItem.UpdateVolume updateVolume) {
		if (mSpeakItem != null) {
			mSpeakItem.setUpdateVolume(updateVolume);
		}
	}

	public int stopRecord() {
		return mSpeakItem.Stop();
	}

	public int StartPlayback(int nChannel, int nStreamID, int nDataType, IStreamNotify streamNotify)
	{
		m_playBackItem.Start(m_client, nChannel, nStreamID, nDataType, streamNotify);
		return 0;
	}

	public int StopPlayback(int nChannel, int nStreamID) {
		m_playBackItem.Stop();
		return 0;
	}

	/**
	 * Returns 1 without sending when stopped, and 0 once the command is handed to the client.
	 */
	public int SendCMD(int nMsg, int nRequestID, byte[] pData, int nLen) {
		if (isStop)
			return 1;
		else
			p2ptransdk.P2PClientSend(m_client, nMsg, nRequestID, pData, nLen);
		return 0;
	}

	/**
	 * Sends six ints (24 bytes of the 64-byte buffer): the four handle words, or four zeros when
	 * handle is null, then the begin high and low time.
	 */
	int Play(int[] handle, int nBeginHTime, int nBeginLTime) {
		BufferOut out = new BufferOut(64);
		if (handle == null) {
			out.SetIntToByteBuffer(0);
			out.SetIntToByteBuffer(0);
			out.SetIntToByteBuffer(0);
			out.SetIntToByteBuffer(0);
		} else {
			out.SetIntToByteBuffer(handle[0]);
			out.SetIntToByteBuffer(handle[1]);
			out.SetIntToByteBuffer(handle[2]);
			out.SetIntToByteBuffer(handle[3]);
		}
		out.SetIntToByteBuffer(nBeginHTime);
		out.SetIntToByteBuffer(nBeginLTime);
		SendCMD(2036, 100, out.m_pBuffer, out.m_nPos);
		return 0;
	}

	/**
	 * Pause and Stop send commands 2038 and 2040 with no payload and return 0 even when SendCMD
	 * refused to send.
	 */
	int Pause() {
		SendCMD(2038, 100, null, 0);
		return 0;
	}

	int Stop() {
		SendCMD(2040, 100, null, 0);
		return 0;
	}

	private static final String TAG = "CameraItem";

	/**
	 * Starts true so the first start call builds the session; start acts only while it is true and
	 * stop sets it back.
	 */
	private boolean isStop = true;

	private String liveTittle = "";
	private boolean isCheckFunction = false;
	private boolean isShowPoint = false;
	/**
	 * The 16-byte capability block from a login reply with capability 1.
	 */
	private byte[] functions;

	public boolean isShowPoint() {
		return isShowPoint;
	}

	public void setIsShowPoint(boolean isShowPoint) {
		this.isShowPoint = isShowPoint;
	}

	public boolean getIsCheckFunction() {
		return isCheckFunction;
	}

	public void setCheckFunction(boolean isCheckFunction) {
		this.isCheckFunction = isCheckFunction;
	}

	/**
	 * @return the functions
	 */
	public byte[] getFunctions() {
		return functions;
	}

	/**
	 * @param functions
	 *            the functions to set
	 */
	public void setFunctions(byte[] functions) {
		this.functions = functions;
	}

	/**
	 * @return the pushIp
	 */
	public String getPushIp() {
		return pushIp;
	}

	/**
	 * @param pushIp
	 *            the pushIp to set
	 */
	public void setPushIp(String pushIp) {
		this.pushIp = pushIp;
	}

	/**
	 * @return the live_broadcast
	 */
	public int getLive_broadcast() {
		return live_broadcast;
	}

	/**
	 * @param live_broadcast
	 *            the live_broadcast to set
	 */
	public void setLive_broadcast(int live_broadcast) {
		this.live_broadcast = live_broadcast;
	}

	/**
	 * @return the isStop
	 */
	public boolean getIsStop() {
		return isStop;
	}

	/**
	 * @param isStop
	 *            the isStop to set
	 */
	public void setIsStop(boolean isStop) {
		this.isStop = isStop;
	}

	/**
	 * @return the isMineDevice
	 */
	public boolean getIsMineDevice() {
		return isMineDevice;
	}

	/**
	 * @param isMineDevice
	 *            the isMineDevice to set
	 */
	public void setIsMineDevice(boolean isMineDevice) {
		this.isMineDevice = isMineDevice;
	}

	public String getLiveTittle() {
		return liveTittle;
	}

	public void setLiveTittle(String liveTittle) {
		this.liveTittle = liveTittle;
	}

	private String pushIp;
	private int live_broadcast;
	/**
	 * Filled by fish-eye config replies in HandleCamera and readable directly by callers.
	 */
	public MyFishEyeConfigResult myFishEyeConfigResult = new MyFishEyeConfigResult();

	/**
	 * Both calls are passed to StreamItem, which owns the live stream.
	 */
	public void startSaveVideo() {
		m_streamItem.startSaveVideo();
	}

	public void closeSaveVideo() {
		m_streamItem.closeSaveVideo();
	}
}
