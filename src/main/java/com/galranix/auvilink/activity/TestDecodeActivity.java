/*
 * Shows live video from one device full-screen on a surface view and lets the user pinch to zoom
 * it. The device comes from the "deviceInfo" intent extra, and the surface starts at screen width
 * with a 4:3 height. When the surface changes, the shared MyVideoHandler is bound to it and
 * CameraManager starts the live stream. The handler is released when the surface is destroyed, and
 * the stream is stopped in onStop. Touch events switch between one-finger and two-finger modes,
 * and two-finger moves feed changeSurfaceSize, which scales the surface between 1x and 3x around
 * the pinch center.
 */
package com.galranix.auvilink.activity;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.galranix.auvilink.bean.DeviceInfo;
import com.galranix.auvilink.decode.MyVideoHandler;
import com.galranix.auvilink.network.CameraManager;
import com.galranix.auvilink.vscam.R;
import com.galranix.auvilink.widget.MySurfaceView;

public class TestDecodeActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnTouchListener {
	public static final String TAG = "VKable";
	private MySurfaceView mSurface;
	private SurfaceHolder mSurfaceHolder;
	private MyVideoHandler mVideoHandler;
	public String deviceId = "";

	private DisplayMetrics dm;

	private FrameLayout mFl_group;
	/**
	 * The mFirst sizes hold the unzoomed surface size that every zoom is computed from; the
	 * mCurrent sizes hold the size after the latest zoom.
	 */
	private int mCurrentWidth = 0;
	private int mCurrentHeight = 0;
	private int mFirstWidth = 0;
	private int mFirstHeight = 0;

	private String mDeviceUid;
	private DeviceInfo mDeviceInfo;
	@Override
	public void setContentLayout() {
		setContentView(R.layout.test_decode);
	}

	@Override
	public void dealLogicBeforeInitView() {
		dm = this.getResources().getDisplayMetrics();
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setScreanOn();
		this.getIntent().getExtras();
		// The caller must put a DeviceInfo under "deviceInfo"; without it the next line throws
		// NullPointerException.
		mDeviceInfo = (DeviceInfo) this.getIntent()
				.getSerializableExtra("deviceInfo");
		mDeviceUid = mDeviceInfo.getStrUUID();
	}

	@Override
	public void initView() {
		mSurface = (MySurfaceView) findViewById(R.id.surface_view);
		mFl_group = (FrameLayout) findViewById(R.id.fl_group);

	}

	@Override
	public void dealLogicAfterInitView() {
		ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
		// Multiplying before dividing keeps integer precision: a 1080-pixel-wide screen gives 1080
		// * 480 / 640 = 810 pixels of height.
		lp.width = mCurrentWidth = mFirstWidth = dm.widthPixels;
		lp.height = mFirstHeight = dm.widthPixels * 480 / 640;
		mSurface.setLayoutParams(lp);
		mSurfaceHolder = mSurface.getHolder();
		// Registering the callback is what later drives surfaceChanged, which binds the decoder
		// and starts the stream.
		mSurfaceHolder.addCallback(this);

		mSurface.setOnTouchListener(this);

		mVideoHandler = MyVideoHandler.getInstance();

	}

	@Override
	public void onClickEvent(View v) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		log("surfaceCreated");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		log("surfaceChanged");

		// surfaceDestroyed nulls the handler, so a recreated surface fetches the shared instance
		// again.
		if (null == mVideoHandler) {
			mVideoHandler = MyVideoHandler.getInstance();
		}
		// The decoder is bound to the surface before the stream is started. surfaceChanged can
		// fire more than once, and each call re-inits and restarts the stream.
		mVideoHandler.init(holder.getSurface());
		StartAllLive();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		log("surfaceDestroyed");
		if (null != mVideoHandler) {
			mVideoHandler.release();
			mVideoHandler = null;

		}
	}

	private void log(Object msg) {
		Log.d(TAG, "" + msg);
	}

	private int StartAllLive() {
		// Does nothing when there is no device id; the result is 0 either way.
		if (mDeviceUid != null) {
			CameraManager
					.StartLive(mDeviceUid, 0,
							0,
							0);

			CameraManager.setnOffset(mDeviceUid, 0);
		}
		return 0;
	}

	private int StopAllLive() {
		if (mDeviceUid != null) {
			CameraManager.StopLive(mDeviceUid, 0, 0);
		}
		return 0;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only the stream stops here; the decoder is released separately by surfaceDestroyed.
		StopAllLive();

	}


	/** 用于记录开始时候的坐标位置 */
	PointF downP = new PointF();
	PointF curP = new PointF();

	/** 用于记录放大时手指间的距离 */
	private float m_origDist = 0;
	private PointF m_StartPoint = new PointF();
	private int m_pinchedMode = 0; // 0：未触摸 1：一个手指拖动 2：两指缩放
	private GestureDetector m_GestureDetector = null;
	/**
	 * Screen offset applied to the surface's X and Y so the pinch center stays in place.
	 */
	PointF currentFirstP = new PointF(0, 0);
	/**
	 * Pinch center; an x of exactly 0 means no center has been captured yet.
	 */
	PointF currentCenterP = new PointF(0, 0);
	/** 用于纪录当前的缩放比例 */
	private float m_CurrentScale = 1.0f;
	private float m_CurrentMaxScale = 3.0f;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// curP is updated on every event so ACTION_UP can compare the last position with downP.
		curP.x = event.getX();
		curP.y = event.getY();
		// Masking removes the pointer index, so POINTER_DOWN and POINTER_UP match for any finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downP.x = event.getX();
			downP.y = event.getY();
			m_pinchedMode = 1;
			m_StartPoint.set(event.getX(), event.getY());
			Log.i("VKTest", "TestDecodeActivity onTouch() DOWN ");
			break;

		case MotionEvent.ACTION_MOVE:
			if (m_pinchedMode == 1) { //移动
				PointF mCurrentP = new PointF();
				mCurrentP.set(event.getX(), event.getY());
				int ox = (int) mCurrentP.x - (int) m_StartPoint.x, oy = (int) mCurrentP.y
						- (int) m_StartPoint.y;
				// The start point advances each move, so the next offset is measured from the
				// previous event.
				m_StartPoint = mCurrentP;
			} else if (m_pinchedMode == 2) {
				// Spacing and Center read pointers 0 and 1, so they run only while at least two
				// pointers are down.
				if (event.getPointerCount() != 1) {
					float newDist = Spacing(event);

					PointF centerP = Center(event);
					// The center is captured on the first pinch move and then kept for later
					// pinches. It is cleared only by an ACTION_UP after a large movement.
					if (currentCenterP.x == 0) {
						currentCenterP = centerP;
						log("currentCenterP1x:" + currentCenterP.x);
						log("currentCenterP1y:" + currentCenterP.y);
					}
					// The ratio is incremental: with m_origDist 200 and newDist 220, scale is 1.1.
					// That is multiplied into m_CurrentScale, and 220 becomes the base for the
					// next move.
					float scale = newDist / m_origDist;
					m_origDist = newDist;
					log("scale:" + scale);
					changeSurfaceSize(scale);
				}
			}

			break;
		case MotionEvent.ACTION_UP:
			// 仅在手指明显移动后才重置缩放中心
			if (Math.abs(downP.x - curP.x) >= 50
					|| Math.abs(downP.y - curP.y) >= 50) {
				currentCenterP.x = 0;
				currentCenterP.y = 0;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting either finger leaves zoom mode. The remaining finger does not resume
			// dragging until a new ACTION_DOWN.
			m_pinchedMode = 0;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			float dist = Spacing(event);
			// 如果连续两点距离大于10，则判定为多点模式
			if (dist <= 10) {
				return true;
			}

			m_pinchedMode = 2;
			m_origDist = dist;
			break;
		}
		return true;
	}

	@SuppressLint("NewApi")
	private void changeSurfaceSize(float scale) {

		ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
		float oldScale = m_CurrentScale;
		// The total scale is clamped to the range 1 to 3. For example, a current scale of 2.5
		// times a step of 1.5 gives 3.75, which is clamped to 3.
		m_CurrentScale *= scale;

		if (m_CurrentScale > m_CurrentMaxScale) {
			m_CurrentScale = m_CurrentMaxScale;
		}
		if(m_CurrentScale<1){
			m_CurrentScale = 1;
		}
		mCurrentWidth = (int) (mFirstWidth * m_CurrentScale);
		mCurrentHeight = mCurrentWidth * 480 / 640;

	

		lp.width = mCurrentWidth;
		lp.height = mCurrentHeight;
		// An offset of (1 - s) * c keeps the point c fixed, because s * c + (1 - s) * c = c. For
		// example, s = 2 and cx = 300 give x = -300.
		currentFirstP.x = (1- m_CurrentScale) * currentCenterP.x;
		currentFirstP.y = (1 - m_CurrentScale) * currentCenterP.y;
		log("currentFirstP.x:" + currentFirstP.x);
		log("currentFirstP.y:" + currentFirstP.y);
		mSurface.setX(currentFirstP.x);
		mSurface.setY(currentFirstP.y);
		// setX and setY move the view, and setLayoutParams requests the relayout at the new size.
		mSurface.setLayoutParams(lp);
	}

	/** 取两指的中心点坐标 */
	private PointF Center(MotionEvent event) {
		PointF f = new PointF();
		f.x = (event.getX(0) + event.getX(1)) / 2;
		f.y = (event.getY(0) + event.getY(1)) / 2;
		return f;
	}

	private void setScreanOn() {
		/* 保持手机屏幕常亮 */
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/** 计算两指之间的距离 */
	private float Spacing(MotionEvent event) {
		// Only pointers 0 and 1 are measured, even if more fingers are down.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}


}
