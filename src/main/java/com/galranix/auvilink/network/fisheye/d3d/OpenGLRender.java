/*
 * Draws fisheye frames on the GL thread and saves the latest frame as JPEG files with database
 * records. SetImage copies a decoded frame into a static staging buffer. onDrawFrame then calls
 * LoadImage to move it into the static in-use buffer and hands it to a RenderFisheyeBase subclass
 * chosen by m_nID. Both copies run under s_frameLock, and m_nWidth serves as the hand-off flag:
 * above 0 means a frame is waiting, so SetImage drops new frames until LoadImage takes it and sets
 * the width back to 0. Snapshot and saveLastImg build bitmaps from the in-use buffer, write them
 * to external storage and record their paths with xUtils DbUtils.
 */
package com.galranix.auvilink.network.fisheye.d3d;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.galranix.auvilink.bean.HttpDeviceImageBean;
import com.galranix.auvilink.bean.ScreenCaptureBean;
import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.network.CameraItem;
import com.galranix.auvilink.network.CameraManager;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.BitMapUtils;
import com.galranix.auvilink.utils.ByteUtils;
import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.utils.SDcardUtil;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLRender implements GLSurfaceView.Renderer {

	public boolean m_bSnapshot = false;
	public int m_nID = 0;
	/**
	 * Placeholder scene. The first onSurfaceChanged leads onDrawFrame to call onCreateFrame, which
	 * deletes it and builds the scene for m_nID.
	 */
	RenderFisheyeBase m_renderBase = new RenderTopViewSphere();
	static final int STEPSIZE = 6;
	static final float MAXW = 160;
	private int m_hLock = 0;
	// 鱼眼配置
	int m_xEye = 0;
	int m_yEye = 0;
	int m_rEye = 0;
	int m_type = 0;
	private int m_nWidth = 0;
	private int m_nHeight = 0;
	private int m_size = 0;
	// 正在使用的鱼眼配置
	int m_xEyeUsed = 0;
	int m_yEyeUsed = 0;
	int m_rEyeUsed = 0;
	int m_typeUsed = 0;
	private int m_nWidthUsed = 0;
	private int m_nHeightUsed = 0;
	private int m_sizeUsed = 0;
	// 图像数据
	private static byte[] m_imageData = null;
	private static byte[] m_imageDataUsed = null;
	private static int[] m_rgbUsed = null;
	// Guards the shared frame buffers and the hand-off fields between threads.
	private static final Object s_frameLock = new Object();

	private boolean m_bSurfaceChanged = false;
	private int m_nWndWidth = 0;
	private int m_nWndHeight = 0;

	private int m_nCount = 0;
	private long m_nLastTime = 0;
	private Context mContext;
	private final SharedPrefHelper mSph;

	public String bitName = "";

	public OpenGLRender( int nDisplayMode ,Context c) {
		// The staging and in-use buffers each hold 1024 × 1536 × 3 = 4,718,592 bytes, and the
		// conversion buffer holds 1024 × 1024 × 3 = 3,145,728 ints. A frame larger than the byte
		// buffers makes the arraycopy in SetImage throw.
		if( m_imageData == null ) {
			m_imageData = new byte[1024 * 1536 * 3];
		}
		if( m_imageDataUsed == null ) {
			m_imageDataUsed = new byte[1024 * 1536 * 3];
		}
		if( m_rgbUsed == null )
		{
			int nSize = 1024 * 1024 * 3;
			m_rgbUsed = new int[ nSize ];
		}
		this.mContext = c;
		mSph =SharedPrefHelper.getInstance(mContext);
	}

	private void LoadImage() {
		synchronized (s_frameLock) {
		// Only a pending frame, one with width above 0, is copied. Its fisheye settings are copied
		// with it, so the drawn frame and its circle match. Zeroing the width frees the staging
		// slot for SetImage.
		if( m_nWidth > 0 ) {
			System.arraycopy( m_imageData, 0, m_imageDataUsed, 0, m_size);
			m_sizeUsed = m_size;
			m_nWidthUsed = m_nWidth;
			m_nHeightUsed = m_nHeight;
			m_xEyeUsed = m_xEye;
			m_yEyeUsed = m_yEye;
			m_rEyeUsed = m_rEye;
			m_typeUsed = m_type;

			m_nWidth = 0;
			m_nHeight = 0;


		}
		}
	}

	public int SetImage( byte[] data, int type, int width, int height, int size, int xEye, int yEye, int rEye ) {



		synchronized (s_frameLock) {
		// While a frame is still pending, the new one is dropped instead of overwriting it, so
		// LoadImage never sees a frame mixed with another frame's settings.
		if( m_nWidth <= 0 ) {
			System.arraycopy( data, 0, m_imageData, 0, size );
			m_size = size;
			m_nWidth = width;
			m_nHeight = height;
			m_type = type;
			m_xEye = xEye;
			m_yEye = yEye;
			m_rEye = rEye;

		}
		}

		return 0;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Rebuilding here covers both triggers, onSurfaceChanged and OnFunction. A mode change is
		// therefore applied on the GL thread, with the latest window size.
		if( m_bSurfaceChanged ) {
			onCreateFrame( gl, m_nWndWidth, m_nWndHeight);
			m_bSurfaceChanged = false;
		}
		LoadImage();
		if ( m_imageDataUsed == null || m_nWidthUsed == 0 || m_nHeightUsed == 0 ) {
			return; // 无数据，不显示
		}

		long time = System.currentTimeMillis();
		// Counts frames within one-second windows. If more than 1000 ms have passed since
		// m_nLastTime, the counter restarts at 0; otherwise each frame adds 1.
		if( time - m_nLastTime > 1000 ) {
			m_nCount = 0;
			m_nLastTime = time;
		} else {
			m_nCount++;
		}

		// 普通渲染
		m_renderBase.m_nType = m_typeUsed;
		m_renderBase.SetFisheye( m_xEyeUsed, m_yEyeUsed, m_rEyeUsed );
		m_renderBase.onDrawFrame( gl, m_imageDataUsed, m_nWidthUsed, m_nHeightUsed);


	}

	public void onCreateFrame( GL10 gl, int width, int height ) {
		// The old scene is reset and deleted before a replacement is built.
		if( m_renderBase != null ) {
			m_renderBase.Reset();
			m_renderBase.onDelete();
		}

		// IDs 0–7 each pick a scene class. Any other ID keeps the current object, which onCreate
		// then sets up again after its onDelete.
		switch( m_nID ) {
			case 0:
				m_renderBase = new RenderTopViewSphere();
				break;
			case 1:
				m_renderBase = new RenderTopViewSphere4();
				break;
			case 2:
				m_renderBase = new RenderTopViewCylinder();
				break;
			case 3:
				m_renderBase = new RenderTopViewCylinder2();
				break;
			case 4:
				m_renderBase = new RenderTopViewMixer();
				break;
			case 5:
				m_renderBase = new RenderWallSphere();
				break;
			case 6:
				m_renderBase = new RenderWallCorrect();
				break;
			case 7:
				m_renderBase = new RenderWideAngleCorrect();
				break;
			default:
				break;
		}

		m_renderBase.onCreate( gl, 0, 0, width, height);
		// Cruise comes from the saved preference. m_bUpdateCruise is set in both branches, so the
		// new scene is flagged to pick up the state either way.
		if(mSph.getCruseState()){
			m_renderBase.m_bCruise = true;
			m_renderBase.m_bUpdateCruise = true;
		}else{
			m_renderBase.m_bCruise = false;
			m_renderBase.m_bUpdateCruise = true;
		}

	}

	@Override
	public void onSurfaceChanged( GL10 gl, int width, int height )
	{
		m_nWndWidth = width;
		m_nWndHeight = height;
		m_bSurfaceChanged = true;
	}

	public int OnFunction(int nID) {
		// Only records the mode; the rebuild happens in the next onDrawFrame.
		m_nID = nID;
		m_bSurfaceChanged = true;
		return 0;
	}

	public int Snapshot(String deviceId, boolean isReplay) {

		//保存图片到sd卡
		imageShort("/JJhome/",bitName,".jpg");
		File shotFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/JJhome/"+bitName+".jpg");
		//保存图片到数据库
 		if(!(m_imageDataUsed == null || m_nWidthUsed == 0) && !isReplay && shotFile.exists())
 		{
			ScreenCaptureBean captureBean = new ScreenCaptureBean();
			captureBean.setDeviceId(deviceId);
			captureBean.setFileType(1);
			captureBean.setImgPath(Environment.getExternalStorageDirectory().getAbsolutePath()+"/JJhome/"+bitName+".jpg");
 			updateScreenImgDB(captureBean);
 		}

		return 0;
	}

	/**
	 * 图片形式
	 * @param fileName  保存图片路径
	 * @param bitName  保存图片名称
	 * @param fileType 保存图片后缀
	 */
	public void imageShort(String fileName, String bitName, String fileType){

		if (SDcardUtil.isHasSdcard()) {
			if (m_imageDataUsed != null && m_nWidthUsed != 0) {
				Bitmap mBitmap;
				synchronized (s_frameLock) {
					// Converted under the lock so LoadImage cannot overwrite the in-use buffer in
					// the middle of the conversion.
					mBitmap = BitMapUtils.createMyBitmap(m_rgbUsed,m_imageDataUsed,m_nWidthUsed,m_nHeightUsed);
				}
				LogUtils.d("savebmp", "imageShort");
				String SavePath = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ fileName;
				File path = new File(SavePath);
				String filepath = SavePath + bitName+fileType;
				File file = new File(filepath);
				LogUtils.d("savebmp", "filepath"+filepath);
				boolean written = false;
				try {
					if (!path.exists()) {
						path.mkdirs();
					}
					if (!file.exists()) {
						file.createNewFile();
					}
					FileOutputStream fOut = new FileOutputStream(file);
					boolean encoded;
					try {
						encoded = mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
						fOut.flush();
					} finally {
						fOut.close();
					}
					// compress reports failure by returning false, so that is turned into an
					// exception; the catch then deletes the partly written file.
					if (!encoded) {
						throw new IOException("JPEG encoding failed");
					}
					written = true;
					// Only callers that pass an extension get the success event: Snapshot passes
					// .jpg and posts it, while saveLastImg passes an empty string and does not.
					if(!TextUtils.isEmpty(fileType)){
						TestEvent event = new TestEvent("com.auvilink.short.success");
						Bundle bundle = new Bundle();
						bundle.putParcelable("photo_bitmap", mBitmap);
						event.set_bundle(bundle);
						EventBus.getDefault().post(event);
					}
					//通知图库更新
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri uri = Uri.fromFile(file);
					intent.setData(uri);
					mContext.sendBroadcast(intent);
				} catch (Exception e) {
					e.printStackTrace();
					if (!written) {
						file.delete();
					}
				}

			}
		}
	}


	private HttpDeviceImageBean deviceImageBean;
	public void saveLastImg(final String mDeviceUid) {
		if(!TextUtils.isEmpty(mDeviceUid)){
			// Runs on a new thread, so conversion, file writing and the database update stay off
			// the caller's thread. Nothing happens for an empty uid or for a device that
			// CameraManager does not return.
			new Thread(){
				@Override
				public void run() {
					CameraItem item = CameraManager.getCameraItem(mDeviceUid);
					if (item != null) {
						if(m_imageDataUsed == null || m_nWidthUsed == 0 || m_nHeightUsed == 0){
							return;
						}
						Bitmap bitmap;
						synchronized (s_frameLock) {
							bitmap = BitMapUtils.createMyBitmap(m_rgbUsed, m_imageDataUsed, m_nWidthUsed, m_nHeightUsed);
						}
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						if (bitmap != null) {
							// imageShort builds its own bitmap and writes it to
							// JJhome/LastBmp/<uid> with no extension. The file check below
							// confirms that write before the record is kept, and both paths
							// recycle this thread's bitmap.
							imageShort("/JJhome/LastBmp/", mDeviceUid, "");
							String SavePath = Environment.getExternalStorageDirectory().getAbsolutePath()
									+ "/JJhome/LastBmp/"+ mDeviceUid;
							if (!new File(SavePath).exists()) {
								bitmap.recycle();
								return;
							}
							deviceImageBean = new HttpDeviceImageBean();
							deviceImageBean.setDeviceId(mDeviceUid);
							deviceImageBean.setImageUrl(SavePath);
							LogUtils.d("savebmp", "String" + ByteUtils.bytesToHexString(os.toByteArray()).length());
							updateLastImgDB(deviceImageBean);
							bitmap.recycle();
						}

					}
				}
			}.start();
		}
	}

	/**
	 * Stores the latest-frame path per device in the lastimg database, then posts
	 * com.auvilink.save.success with the deviceId. A DbException is printed and no event is
	 * posted.
	 */
	private void updateLastImgDB(HttpDeviceImageBean obj) {

		try {
			DbUtils db = DbUtils.create(mContext, "lastimg");
			db.configAllowTransaction(true);
			db.configDebug(false);
			HttpDeviceImageBean deviceImageBean = db.findFirst(Selector.from(HttpDeviceImageBean.class).where(
					"deviceId", "=", obj.getDeviceId()));
			// Keeps one row per device: an existing row is deleted and the new one saved.
			if (deviceImageBean == null) {
				db.save(obj);
			} else {
				//先清空  后保存

				db.delete(HttpDeviceImageBean.class, WhereBuilder.b("deviceId", "==", obj.getDeviceId()));
				db.save(obj);
			}
				TestEvent event = new TestEvent("com.auvilink.save.success");
				Bundle bundle = new Bundle();
				bundle.putString("deviceId", obj.getDeviceId());
				event.set_bundle(bundle);
				EventBus.getDefault().post(event);

			LogUtils.d("savebmp", "保存成功");


		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新截图记录到数据库
	 */
	protected void updateScreenImgDB(ScreenCaptureBean screenCaptureBean) {
		try{
			DbUtils db = DbUtils.create(mContext, "captureimginfo");
			db.configAllowTransaction(true);
			db.configDebug(false);
			ScreenCaptureBean imgObj = db.findFirst(Selector.from(ScreenCaptureBean.class).where(
					"deviceId", "=", screenCaptureBean.getDeviceId()));
			if(imgObj == null){
				db.save(screenCaptureBean);
			}else{
				//先清空  后保存

				db.delete(ScreenCaptureBean.class, WhereBuilder.b("deviceId", "==", screenCaptureBean.getDeviceId()));
				db.save(screenCaptureBean);
			}
		}catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void startCrusing(){
		// Affects only the current scene; after a mode change, onCreateFrame takes the cruise
		// state from shared preferences instead.
		m_renderBase.m_bCruise = true;
		m_renderBase.m_bUpdateCruise = true;
	}

	public void stopCrusing(){
		m_renderBase.m_bCruise = false;
		m_renderBase.m_bUpdateCruise = true;
	}
}
