/*
 * Shows fisheye video in a GLSurfaceView drawn by OpenGLRender, and stores touch, gesture and
 * gyroscope input in RenderFisheyeBase's static fields. Decoded YUV frames arrive through DrawYUV
 * and go to the renderer. The first frame starts a 40 ms Timer, and its ticks are relayed through
 * m_msgHandler to requestRender; with the when-dirty mode set in Start, the scene redraws about 25
 * times per second. Stop cancels that timer, and the next DrawYUV starts a new one. The gyroscope
 * listener is registered in the constructor and stays active until unregisterListener is called.
 */
package com.galranix.auvilink.network.fisheye.d3d;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.network.IGestureInterface;
import com.galranix.auvilink.network.ImageDrawerManager;
import com.galranix.auvilink.network.OpenGLDrawer;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

public class OpenGLDrawerWA extends GLSurfaceView implements SurfaceHolder.Callback, View.OnTouchListener
		, GestureDetector.OnGestureListener, ImageDrawerManager.IImageDrawer, GestureDetector.OnDoubleTapListener {

	private boolean isSaveBmp = false;
	private boolean isPlaying = false;
	OpenGLDrawer.OnSingleTouchListener onSingleTouchListener;

	// 计时器
	Timer m_timer = null;
	TimerTask m_task = null;
	/**
	 * Handles messages on the thread whose looper was current when the view was built. The Timer
	 * thread only posts what=1 here, so requestRender and the EventBus post run off the timer
	 * thread.
	 */
	Handler m_msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					HandleTimer();

					// Once any non-null frame has arrived, every tick posts a playing event;
					// nothing in this class sets isPlaying back to false.
					if(isPlaying){
						TestEvent event = new TestEvent("com.auvilink.playing");
						EventBus.getDefault().post(event);
					}
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	//陀螺仪
	SensorManager m_SensorManager;
	Sensor m_Gyroscope;

	private static final float NS2S = 1.0f / 1000000000.0f;
	private long m_timestamp;

	/**
	 * Integrates gyroscope angular velocity, in radians per second, over the time between events.
	 * This builds a running rotation per axis in m_angle, which is then converted to degrees.
	 */
	private SensorEventListener mySensorListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent event) {
			float anglex = 0;
			float angley = 0;
			float anglez = 0;
			final float[] values = event.values;
			// The first event only records its timestamp, so all three angles stay 0 and the
			// offset is set to 0. Example: a rate of 0.5 rad/s over an event gap of 20,000,000 ns
			// adds 0.5 × 0.02 = 0.01 rad to that axis.
			if (m_timestamp != 0) {
				final float dT = (event.timestamp - m_timestamp) * NS2S;
				m_angle[0] += event.values[0] * dT;
				m_angle[1] += event.values[1] * dT;
				m_angle[2] += event.values[2] * dT;

				anglex = (float) Math.toDegrees(m_angle[0]);
				angley = (float) Math.toDegrees(m_angle[1]);
				anglez = (float) Math.toDegrees(m_angle[2]);

			}

			m_timestamp = event.timestamp;

			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			// Remaps sensor axes to screen axes for the display rotation, where 0–3 stand for 0°,
			// 90°, 180° and 270°. Example: at rotation 1 with anglex 10 and angley 5, the result
			// is anglex -5 and angley 10.
			int uiRot = wm.getDefaultDisplay().getRotation();
			if (1 == uiRot) {
				float tmp = anglex;
				anglex = -angley;
				angley = tmp;
			} else if (2 == uiRot) {
				anglex = -anglex;
				angley = -angley;
			} else if (3 == uiRot) {
				float tmp = anglex;
				anglex = angley;
				angley = -tmp;
			}

			// These are static fields, so the offsets are shared by every render instance in the
			// process.
			RenderFisheyeBase.m_curOffsetX = anglex;
			RenderFisheyeBase.m_curOffsetY = angley;
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	//手势
	private float m_xDown = 0;
	private float m_yDown = 0;
	private boolean m_isScaleMode = false;
	/**
	 * Running sums of integrated rotation in radians for the three sensor axes. They are never
	 * reset, so the offset keeps accumulating while the listener is registered.
	 */
	private float[] m_angle = new float[3];
	private GestureDetector m_GestureDetector = null;
	private OpenGLRender m_render = null;

	/**
	 * Fisheye circle centre and radius from setFEConfig, passed with every frame in DrawYUV; they
	 * are 0 until setFEConfig is called.
	 */
	private int x;
	private int y;
	private int r;

	public OpenGLDrawerWA(Context context) {
		super(context);

		System.gc();

		// 手势处理
		m_GestureDetector = new GestureDetector(this);
		setOnTouchListener(this);
		setLongClickable(true);

		// GLSurfaceView requires the client version to be set before setRenderer. The renderer is
		// built with display mode 1.
		setEGLContextClientVersion(2);
		m_render = new OpenGLRender(1, context);
		setRenderer(m_render);

		// 设备方向
		m_SensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		m_Gyroscope = m_SensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		// The registration lasts until unregisterListener is called, so the owner must call it
		// when the view is discarded.
		m_SensorManager.registerListener(mySensorListener, m_Gyroscope, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public int Start(boolean isReplay, String deviceType, boolean isShookHeadModel) {
		// Frames are drawn only when requestRender is called, which happens from the timer and
		// from OnFunction.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		return 0;
	}

	@Override
	public void setIGestureInterface(IGestureInterface gestureInterface) {

	}

	@Override
	public void setOnSingleTouchListener(OpenGLDrawer.OnSingleTouchListener onSingleTouchListener) {
		this.onSingleTouchListener = onSingleTouchListener;
	}

	@Override
	public void setBitName(String bitName) {
		m_render.bitName = bitName;
	}

	@Override
	public void setM_bCapture(boolean m_bCapture, String deviceId, boolean isReplay) {
		// The capture flag is not read; each call takes a snapshot.
		Snapshot(deviceId, isReplay);
	}

	@Override
	public void setSaveBmp(boolean issSaveBmp) {
		// Works as a one-shot request. When true, the renderer saves the latest frame under the
		// uuid set by setUuid, and any exception is ignored. The flag ends false whatever value
		// was passed.
		this.isSaveBmp = issSaveBmp;
		if (isSaveBmp) {
			try {
				m_render.saveLastImg(uuid);
			} catch (Exception e) {

			}
		}
		this.isSaveBmp = false;
	}

	@Override
	public View GetView() {
		return this;
	}

	private String uuid;

	@Override
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@Override
	public int Stop() {
		// Cancelling stops the redraw ticks. Clearing the references lets the next DrawYUV create
		// a fresh Timer, because a cancelled Timer cannot schedule again.
		if(m_timer != null){
			m_timer.cancel();
			m_timer = null;
			m_task = null;
		}

		return 0;
	}

	@Override
	public int Reset(){
		return 0;
	}

	@Override
	public int DrawYUV( byte[] pYUVBuffer, int nWidth, int nHeight, int nLength ) {
		// The renderer copies the frame only if no earlier frame is still pending, so frames that
		// arrive faster than they are drawn are dropped. Type 1 and the stored fisheye circle
		// travel with each frame.
		m_render.SetImage(pYUVBuffer, 1, nWidth, nHeight, nLength, x, y ,r);

		//是否正常返回数据
		if(pYUVBuffer != null ){
			isPlaying = true;
		}

		// Only the first frame after construction or after Stop creates the timer. A 40 ms period
		// gives about 25 redraw requests per second.
		if( m_timer == null )
		{
			m_timer = new Timer();
			m_task = new TimerTask() {
				@Override
				public void run() {
					Message message = new Message();
					message.what = 1;
					m_msgHandler.sendMessage(message);
				}
			};

			m_timer.schedule(m_task, 40L, 40L);
		}

		return 0;
	}

	@Override
	public int DrawRGB( int[] pRGBBuffer, int nWidth, int nHeight ) {
		return 0;
	}

	int HandleTimer() {
		// A tick that was already queued when Stop ran finds m_timer null and skips the redraw.
		if( m_timer != null ) {
			requestRender();
		}
		return 0;
	}

	public int Refresh(){
		// Toggles visibility to push the view through a hide-and-show cycle.
		setVisibility(View.GONE);
		setVisibility(View.VISIBLE);
		return 0;
	}

	@Override
	public int OnFunction(int nID) {
		// The renderer only records the mode and rebuilds its scene on the next frame.
		// requestRender forces that frame even if no timer is running.
		m_render.OnFunction(nID);
		requestRender();
		return 0;
	}

	@Override
	public int setFEConfig(int x, int y, int r) {
		this.x = x;
		this.y = y;
		this.r = r;
		return 0;
	}

	@Override
	public int displayModel(int model) {
		return 0;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// A new touch resets the drag distances to 0 and records the start point that onDrag
		// measures from.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			m_xDown = event.getX(0);
			m_yDown = event.getY(0);
			RenderFisheyeBase.m_distanceH = 0;
			RenderFisheyeBase.m_distanceV = 0;
			RenderFisheyeBase.m_bDrag = true;
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			RenderFisheyeBase.m_bDrag = false;
			// After a pinch, the release is returned here and never reaches the gesture detector,
			// so lifting the fingers does not produce a tap or fling.
			if (m_isScaleMode) {
				m_isScaleMode = false;
				return false;
			}
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (event.getPointerCount() == 1) {
				onDrag(event);
				// Once a pinch has started, single-finger moves still update the drag distance but
				// are kept from the gesture detector until the finger lifts.
				if (m_isScaleMode) {
					return false;
				}
			}

			if (event.getPointerCount() == 2) {
				m_isScaleMode = true;
				// Both finger positions are captured only while m_bUpdatDouble is false. Setting
				// it keeps later moves from overwriting them until the flag is false again.
				if (!RenderFisheyeBase.m_bUpdatDouble) {
					RenderFisheyeBase.m_nX1 = event.getX(0);
					RenderFisheyeBase.m_nX2 = event.getX(1);
					RenderFisheyeBase.m_nY1 = event.getY(0);
					RenderFisheyeBase.m_nY2 = event.getY(1);
					RenderFisheyeBase.m_bUpdatDouble = true;
				}
				return false;
			}
		}

		// Events not returned above go to the gesture detector, which calls onDown, onSingleTapUp,
		// onFling and onDoubleTap in this class.
		return m_GestureDetector.onTouchEvent(event);

	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Records the touch point, zeroes the fling velocity and scroll step, and sets the
		// down-update flag.
		RenderFisheyeBase.m_nX = e.getX();
		RenderFisheyeBase.m_nY = e.getY();
		RenderFisheyeBase.m_velocityX = 0;
		RenderFisheyeBase.m_velocityY = 0;
		RenderFisheyeBase.m_scrollStep = 0;
		RenderFisheyeBase.m_bUpdateDown = true;
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(onSingleTouchListener!= null){
			onSingleTouchListener.onSingleTouch();
		}
		return false;
	}

	public boolean onDrag(MotionEvent event) {
		// Distances are measured from the ACTION_DOWN point, not from the previous move. Example:
		// down at (100, 200) with the finger now at (160, 180) gives distanceH 60 and distanceV
		// -20.
		if (RenderFisheyeBase.m_bDrag) {
			float x = event.getX(0);
			float y = event.getY(0);

			float distH = x - m_xDown;
			float distV = y - m_yDown;
			RenderFisheyeBase.m_distanceV = distV;
			RenderFisheyeBase.m_distanceH = distH;
		}

		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only the dominant axis keeps its velocity; the other is set to 0. Example: velocityX
		// -3500 and velocityY 200 store m_velocityX -3500, m_velocityY 0 and step 200.
		if (Math.abs(velocityX) > Math.abs(velocityY)) {
			RenderFisheyeBase.m_velocityX = velocityX;
			RenderFisheyeBase.m_velocityY = 0;

			// The speed is compared regardless of direction, so flings faster than 3000 px/s get
			// step 200. Slower flings get step 100.
			if (Math.abs(RenderFisheyeBase.m_velocityX) > 3000) {
				RenderFisheyeBase.m_scrollStep = 200;
			} else {
				RenderFisheyeBase.m_scrollStep = 100;
			}

		} else {
			RenderFisheyeBase.m_velocityY = velocityY;
			RenderFisheyeBase.m_velocityX = 0;

			if (Math.abs(RenderFisheyeBase.m_velocityY) > 3000) {
				RenderFisheyeBase.m_scrollStep = 200;
			} else {
				RenderFisheyeBase.m_scrollStep = 100;
			}

		}
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// Stores the tap point and sets the double-click update flag.
		RenderFisheyeBase.m_nDoubleX = e.getX();
		RenderFisheyeBase.m_nDoubleY = e.getY();

		RenderFisheyeBase.m_bUpdateDoubleClick = true;

		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	 public int Snapshot(String deviceId, boolean isReplay) {
		m_render.Snapshot(deviceId, isReplay);
		return 0;
	}

	/**
	 * 反注册陀螺仪
	 */
	public void unregisterListener(){
		 m_SensorManager.unregisterListener(mySensorListener, m_Gyroscope);
	 }

	public void startCrusing(){
		// Cruise is set on the renderer's current scene object. A mode change rebuilds that object
		// and reloads the cruise state from shared preferences.
		m_render.startCrusing();
	}

	public void stopCrusing(){
		m_render.stopCrusing();
	}
}
