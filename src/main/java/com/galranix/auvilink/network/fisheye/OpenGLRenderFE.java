/*
 * Renders fisheye video through the fhfisheyesdk native library on a GLSurfaceView, producing the
 * selected corrected view (single, quad, split or unrolled). Decoded YUV frames pass from SetYUV
 * to the GL thread through a one-slot handoff (m_yuv to m_yuvUsed, guarded by the object lock). A
 * Handler loop runs every 40 ms on the constructing thread and updates the static view angles,
 * depth and offset from fling velocity and double-tap zoom; onDrawFrame reads those values.
 * onSurfaceChanged must run before drawing, because it initialises the SDK and creates the window
 * handle in m_hWin[0]. Snapshots are read back on the GL thread, then flipped and saved as JPEG on
 * a new worker thread.
 */
package com.galranix.auvilink.network.fisheye;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.galranix.auvilink.bean.MyFishEyeConfig;
import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.utils.LogUtils;

import de.greenrobot.event.EventBus;

import fhfisheye.sdk.fhfisheyesdk;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLRenderFE implements GLSurfaceView.Renderer {

	public static int m_nDrawWidth;
	public static int m_nDrawHeight;
	public static int m_nScreenWidth;
	public static int m_nScreenHeight;
	/**
	 * Both buffers hold YUV 4:2:0 data (width*height*3/2 bytes, e.g. 1280x720 gives 1382400) and
	 * are sized for frames up to 2048x1536.
	 */
	private static byte[] m_yuv = null;
	private static byte[] m_yuvUsed = null;

	public static int[] m_hWin = new int[4];// 给到sdk用的
	public static float m_vDegrees=0.0f;
	public static float m_hDegrees=0.0f;
	public static float m_depth=0.0f;
	public static float m_hOffset=0.0f;
	/**
	 * Starting headings of the four panes in eye mode 2; a fling rotates only the pane at
	 * m_curIndex.
	 */
	public static float[] m_hEyeDegrees = { 0.0f, 90.0f, 180.0f, 270.0f };
	public static boolean isDoubleClick=false;
	public static boolean isZoomIn=false;
	public static float velocityX =0.0f;
	public static float velocityY =0.0f;
	public static float scrollStep =0.0f;
	/**
	 * Starting scrollStep chosen by setvelocityX; it shrinks by STEP_OFFSET on each 40 ms tick.
	 */
	private static final float STEP_BASE_FAST=200.0f;//惯性滑动系数最大\最小值(每次调用onFling得到不同的)
	private static final float STEP_BASE_SLOW=100.0f;
	private static final float H_OFFSET_BASE=1000.0f;
	private static final float STEP_OFFSET=5.0f;//滑动惯性的衰减
	
	
	Runnable scaleView = new Runnable() {
		@Override
		public void run() {
			// Zooming in takes steps of 1/50 of the SDK's maximum depth and vertical angle;
			// zooming out takes four times those steps (temp).
			float fPinchDegreesStep = Math.abs(fhfisheyesdk.getMaxVDegress(m_hWin[0]) / 50);
			float fPinchDepthStep = Math.abs(fhfisheyesdk.getMaxZDepth(m_hWin[0]) / 50);
			float fPinchHorDegreesStep = Math.abs(1.8f);
			
			float temp = 4;
			if (isZoomIn) {
					m_vDegrees -= fPinchDegreesStep;
					m_hDegrees += fPinchHorDegreesStep;
					m_depth += fPinchDepthStep;
			} else {
					m_vDegrees += fPinchDegreesStep * temp;
					m_hDegrees -= fPinchHorDegreesStep * temp;
					m_depth -= fPinchDepthStep * temp;
			}
			
			
			// Keeps vertical angle and depth between the SDK maximum and 0, so getMaxVDegress and
			// getMaxZDepth act as the lower bounds. The clamping makes the exact end values
			// reachable for the equality test below.
			if (m_vDegrees < fhfisheyesdk.getMaxVDegress(m_hWin[0]))
				m_vDegrees =fhfisheyesdk.getMaxVDegress(m_hWin[0]);
			else if (m_vDegrees > 0)
				m_vDegrees = 0;
			if (m_depth < fhfisheyesdk.getMaxZDepth(m_hWin[0]))
				m_depth = fhfisheyesdk.getMaxZDepth(m_hWin[0]);
			else if (m_depth > 0)
				m_depth = 0;
			// 未到达目标深度时继续缩放动画
			if(isZoomIn&&m_depth!=0||!isZoomIn&&m_depth!=fhfisheyesdk.getMaxZDepth(m_hWin[0]))
				mHandler.postDelayed(scaleView, 40);
		}
	};
	
	Runnable requestRender=new Runnable() {
		@Override
		public void run() {
			
			// Only modes 0 and 6 support split eye views, so every other mode falls back to a
			// single view.
			if (m_nDispMode != 0 && 6 != m_nDispMode){
					m_eyeMode=0;
			}
			
			// A double tap toggles: it zooms in when depth already sits at the maximum (fully
			// zoomed out), and zooms out otherwise.
			if(isDoubleClick&&((m_nDispMode==0&&m_eyeMode==0)||6==m_nDispMode))
			{
				isDoubleClick=false;
				if(m_depth!=fhfisheyesdk.getMaxZDepth(m_hWin[0]))
				{
					isZoomIn=false;
				}
				else
				{
					isZoomIn=true;
				}
				mHandler.post(scaleView);
			}
			
			// Fling inertia: velocity drops by scrollStep per tick, and each tick turns the view
			// by scrollStep/20 degrees. From setvelocityX(2500), scrollStep runs 100, 95 … 5,
			// which turns the view 1050/20 = 52.5 degrees. Velocity is then zeroed once scrollStep
			// falls below 5.
			if(velocityX>0){
				velocityX-=scrollStep ;
				if(velocityX<0||scrollStep/1000.0f<0.005f){velocityX=0;}
				// In unrolled modes the fling shifts the horizontal offset by scrollStep/1000
				// instead of turning the view.
				if (m_nDispMode != 0 && 6 != m_nDispMode){
					m_hOffset-=scrollStep/1000;
				}
				else if(m_eyeMode == 0||1 == m_eyeMode)
				{
					m_hDegrees-=scrollStep/1000*50;	
				}
				else if(2 == m_eyeMode)
				{				
					m_hEyeDegrees[m_curIndex]-=scrollStep/1000*50;
				}
			}
			else if(velocityX<0){
				velocityX+=scrollStep ;
				if(velocityX>0||scrollStep/1000.0f<0.005f){velocityX=0;}
				if (m_nDispMode != 0 && 6 != m_nDispMode){
					m_hOffset+=scrollStep/1000;
				}
				else if(m_eyeMode == 0||1 == m_eyeMode)
				{
					m_hDegrees+=scrollStep/1000*50;	
				}
				else if(2 == m_eyeMode)
				{
					m_hEyeDegrees[m_curIndex]+=scrollStep/1000*50;
				}
			}
			// Vertical fling shares scrollStep with horizontal fling; it tilts the view in mode 6
			// and otherwise shifts the offset.
			if(velocityY>0){
				velocityY-=scrollStep ;
				if(velocityY<0||scrollStep/1000.0f<0.005f){velocityY=0;}
				if (6 == m_nDispMode)
				{
					m_vDegrees-=scrollStep/1000*50;
				}
				else
				{
					m_hOffset-=scrollStep/1000;
				}
			}
			else if(velocityY<0){ 
				velocityY+=scrollStep ;
				if(velocityY>0||scrollStep/1000.0f<0.005f){velocityY=0;}
				if (6 == m_nDispMode)
				{
					m_vDegrees+=scrollStep/1000*50;
				}
				else
				{
					m_hOffset+=scrollStep/1000;
				}
			}
			if(scrollStep>0){
				scrollStep-=STEP_OFFSET;
			}	
			// Keeps the tick loop alive with no end condition; only Stop or Start removes it.
			mHandler.postDelayed(requestRender, 40);
		}
	};
	private int m_nViewX, m_nViewY, m_nViewW, m_nViewH;
	private byte[] frameBuf = null;
	private int m_nWidth = 0;
	private int m_nHeight = 0;
	private int m_nWidthUsed = 0;
	private int m_nHeightUsed = 0;
	private int m_nCount=0;
	private long m_nLastTime=0;

	/**
	 * new Handler() binds to the calling thread's Looper, so the tick loops run there, not on the
	 * GL thread.
	 */
	public OpenGLRenderFE(int nm_nDispMode, DisplayMetrics dm) {
		m_nScreenWidth = dm.widthPixels;
		m_nScreenHeight = dm.heightPixels;
		if (m_yuv == null)
			m_yuv = new byte[2048 * 1536 * 3 / 2];
		if (m_yuvUsed == null)
			m_yuvUsed = new byte[2048 * 1536 * 3 / 2];
		m_nDispMode = 6;
		m_eyeMode = 0;
		mHandler = new Handler();
		mHandler.post(requestRender);
		mSnapshotThread = new SnapshotThread();
	}

	public void Start() {
		// Removing first prevents a second concurrent 40 ms loop.
		mHandler.removeCallbacks(requestRender);
		mHandler.post(requestRender);
	}

	public void Stop() {
		mHandler.removeCallbacks(requestRender);
		mHandler.removeCallbacks(scaleView);
	}

	/**
	 * Takes the pending frame only when SetYUV has filled the slot (m_nWidth > 0). Resetting
	 * m_nWidth to 0 frees the slot for the next SetYUV.
	 */
	private synchronized void LoadYUV() {
		if (m_nWidth > 0) {
			int nLen = m_nWidth * m_nHeight * 3 / 2;
			System.arraycopy(m_yuv, 0, m_yuvUsed, 0, nLen);
			m_nWidthUsed = m_nWidth;
			m_nHeightUsed = m_nHeight;
			m_nWidth = 0;
			m_nHeight = 0;
		}
	}

	/**
	 * While a frame waits unconsumed, new frames are dropped. The caller gets 0 either way.
	 */
	public synchronized int SetYUV(byte[] yuv, int nWidth, int nHeight) {
		
		if (m_nWidth <= 0) {
			int nLen = nWidth * nHeight * 3 / 2;
			System.arraycopy(yuv, 0, m_yuv, 0, nLen);
			m_nWidth = nWidth;
			m_nHeight = nHeight;
		}
		return 0;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		LoadYUV();
		if (m_yuvUsed == null || m_nWidthUsed == 0 || m_nHeightUsed == 0)
			return;

		long nTimeNow = System.currentTimeMillis();
		// m_nCount counts the frames drawn since the last roll-over of a window longer than one
		// second.
		if (nTimeNow - m_nLastTime > 1000) {
			m_nCount = 0;
			m_nLastTime = nTimeNow;
		} else {
			m_nCount++;
		}

			// A mode change from OnFunction takes effect here by replacing the SDK window with one
			// of the new display mode.
			if (m_nDispMode != fhfisheyesdk.getDisplayMode(m_hWin[0])) {
				fhfisheyesdk.destroyWindow(m_hWin[0]);
				m_hWin[0] = fhfisheyesdk.createWindow(m_nDispMode);
			}
	
			LogUtils.i("GL","hWin="+Integer.toString(m_hWin[0]));
			fhfisheyesdk.setStandardCircle(m_hWin[0], MyFishEyeConfig.Instant().getResult().x, MyFishEyeConfig.Instant().getResult().y, MyFishEyeConfig.Instant().getResult().radius);
			fhfisheyesdk.update(m_yuvUsed, m_nWidthUsed, m_nHeightUsed);
			fhfisheyesdk.clear();
	
			if (m_nDispMode == 0 || 6 == m_nDispMode) { // 全景与球体的四视图模式
				if (m_eyeMode == 0) { // 默认为输入的单视图
					GLES20.glViewport(m_nViewX, m_nViewY, m_nViewW, m_nViewH);
					fhfisheyesdk.eyeLookAt(m_hWin[0],m_vDegrees,  m_hDegrees, m_depth);
					fhfisheyesdk.draw(m_hWin[0]);
				} else if (1 == m_eyeMode) {
					// GL viewport origins are bottom-left: panes 0 and 1 form the bottom row, and
					// panes 2 and 3 the top row.
					int nX[] = { m_nViewX, m_nViewX + m_nViewW / 2, m_nViewX,
							m_nViewX + m_nViewW / 2 };
					int nY[] = { m_nViewY, m_nViewY, m_nViewY + m_nViewH / 2,
							m_nViewY + m_nViewH / 2 };
					for (int i = 0; i < 4; i++) {
						GLES20.glViewport(nX[i],nY[i],m_nViewW/2,m_nViewH/2);
						// Each pane looks 90 degrees further around from m_hDegrees, at the
						// maximum vertical angle and depth 0.
						fhfisheyesdk.eyeLookAt(m_hWin[0],fhfisheyesdk.getMaxVDegress(m_hWin[0]),   m_hDegrees+i*90, 0.0f);
						fhfisheyesdk.draw(m_hWin[0]);
					}
				} else if (2 == m_eyeMode) {
					int nX[] = { m_nViewX, m_nViewX + m_nViewW / 2, m_nViewX,
							m_nViewX + m_nViewW / 2 };
					int nY[] = { m_nViewY, m_nViewY, m_nViewY + m_nViewH / 2,
							m_nViewY + m_nViewH / 2 };
					for (int i = 0; i < 4; i++) {
						GLES20.glViewport(nX[i], nY[i], m_nViewW / 2, m_nViewH / 2);
						fhfisheyesdk.eyeLookAt(m_hWin[0], fhfisheyesdk.getMaxVDegress(m_hWin[0]),   m_hEyeDegrees[i], 0.0f);
						fhfisheyesdk.draw(m_hWin[0]);
					}
				}else if (3 == m_eyeMode) {
	
					// Two half-width panes sit side by side and use the same view angles.
					int nX[] = { m_nViewX, m_nViewX + m_nViewW / 2 };
					int nY[] = { m_nViewY, m_nViewY };
	
					for (int i = 0; i < 2; i++) {
						GLES20.glViewport(nX[i], nY[i], m_nViewW / 2, m_nViewH);
						fhfisheyesdk.eyeLookAt(m_hWin[0], m_vDegrees,   m_hDegrees, 0.0f);
						fhfisheyesdk.draw(m_hWin[0]);
					}
				}
				
			} else {
				// 移动拉伸的鱼眼矫正合集
				GLES20.glViewport(m_nViewX, m_nViewY, m_nViewW, m_nViewH);
				fhfisheyesdk.expandLookAt(m_hWin[0], m_hOffset);
				fhfisheyesdk.draw(m_hWin[0]);
			}
	
			if (bSnapshot) {
				bSnapshot = false;
	
				// 先绘制展开后的
				if (m_nDispMode == 0) {
					GLES20.glClearColor(0, 0, 0, 1);
					GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
					GLES20.glViewport(m_nViewX, m_nViewY, m_nViewW, m_nViewH);
					fhfisheyesdk.expandLookAt(m_hWin[0], m_hOffset);
					fhfisheyesdk.draw(m_hWin[0]);
	
					// snapshot returns the viewport pixels for SnapshotThread, which reads
					// frameBuf and the view size later on its own thread.
					frameBuf = fhfisheyesdk.snapshot(m_nViewX, m_nViewY, m_nViewW,
							m_nViewH);
					mSnapshotThread.start();
	
					GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
					GLES20.glViewport(m_nViewX, m_nViewY, m_nViewW, m_nViewH);
					fhfisheyesdk.draw(m_hWin[0]);
				} else {
					frameBuf = fhfisheyesdk.snapshot(m_nViewX, m_nViewY, m_nViewW,
							m_nViewH);
					mSnapshotThread.start();
				}
			}				
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		m_nScreenWidth = width;
		m_nScreenHeight = height;
		// In portrait the drawing area is square and centred vertically. For 1080x1920, draw size
		// is 1080x1080 and viewY = (1920-1080)/2 = 420. In landscape it fills the screen.
		if (m_nScreenWidth < m_nScreenHeight) {
			m_nDrawWidth = m_nScreenWidth;
			m_nDrawHeight = m_nScreenWidth;
		} else {
			m_nDrawWidth = m_nScreenWidth;
			m_nDrawHeight = m_nScreenHeight;
		}

		fhfisheyesdk.init(m_nDrawWidth, m_nDrawHeight, 0);

		if (m_hWin[0] != 0) {
			fhfisheyesdk.destroyWindow(m_hWin[0]);
		}
		// Each surface change recreates the window in mode 0 and resets depth to the maximum
		// (fully zoomed out). onDrawFrame then switches to m_nDispMode.
		m_hWin[0] = fhfisheyesdk.createWindow(0);
		
		m_depth = fhfisheyesdk.getMaxZDepth(m_hWin[0]);

		m_bSurfaceChanged = true;

		m_nViewX = (m_nScreenWidth - m_nDrawWidth) / 2;
		m_nViewY = (m_nScreenHeight - m_nDrawHeight) / 2;
		m_nViewW = m_nDrawWidth;
		m_nViewH = m_nDrawHeight;

	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		LogUtils.i("OpenGLRender","onSurfaceCreated()");


		m_bSurfaceCreate = true;
	}

	private boolean m_bSurfaceCreate = false;
	private boolean m_bSurfaceChanged = false;
	public int m_nDispMode = 0;
	public int m_curIndex = 0;
	public int m_eyeMode = 0;

	/**
	 * Resets view state and depth before choosing the display and eye mode for nID. An nID outside
	 * 0–8 still resets but keeps the current mode.
	 */
	public int OnFunction(int nID) {
			fhfisheyesdk.setImagingType(m_hWin[0], 0);
			fhfisheyesdk.setStandardCircle(m_hWin[0],  MyFishEyeConfig.Instant().getResult().x, MyFishEyeConfig.Instant().getResult().y,  MyFishEyeConfig.Instant().getResult().radius);
			m_eyeMode = 0;
			m_vDegrees=0.0f;
			m_hDegrees=0.0f;
			m_hOffset=0.0f;
			m_depth = fhfisheyesdk.getMaxZDepth(m_hWin[0]);
	
			switch (nID) {			
			case 0://俯视
				m_nDispMode = 0;
				m_eyeMode=0;			
				m_vDegrees=0.0f;
				m_hDegrees=0.0f;			
				break;
			case 1://全景拉伸
				m_nDispMode = 0;
				m_eyeMode =2;
				break;
			case 2:
				m_nDispMode = 0;
				m_eyeMode = 3;
				// The split view starts at the maximum vertical angle.
				m_vDegrees=fhfisheyesdk.getMaxVDegress(m_hWin[0]);
				break;
					
			case 3://球面全景
				m_nDispMode = 5;
				break;
			case 4://圆柱全景
				m_nDispMode = 3;
				break;
			case 5://平面全景
				m_nDispMode = 4;
				break;									
	
			case 6://矩形
				m_nDispMode = 6;
				break;
	
			case 7:
				m_nDispMode = 6;
				m_eyeMode = 3;
				break;
			case 8://远眼
				m_nDispMode = 7;
				break;
			}
		return 0;
	}


	public void setvelocityX(float velocityX) {
		this.velocityX = velocityX;
		// A speed above 3000 starts the inertia at step 200 (40 ticks to stop); otherwise at 100
		// (20 ticks).
		if(Math.abs(velocityX)>3*H_OFFSET_BASE){
			scrollStep = STEP_BASE_FAST;
		}else{
			scrollStep = STEP_BASE_SLOW;
		}
		
	}

	public void setvelocityY(float velocityY) {
		
	}

	private Handler mHandler = null;
	// snapshot
	public boolean bSnapshot = false;
	public String bitName = "";
	private SnapshotThread mSnapshotThread;

	class SnapshotThread implements Runnable {

		private boolean isShoting = false;

		/**
		 * Each call starts a new Thread.
		 */
		public void start() {
			new Thread(this).start();
		}

		public boolean isShoting() {
			return isShoting;
		}

		@Override
		public void run() {
			synchronized (this) {
				// 先反转
				byte[] tmpbuff = new byte[frameBuf.length];
				// glReadPixels-style data is bottom-up, so row i is written to row H-1-i (4 bytes
				// per pixel). For H = 1080, row 0 lands in row 1079.
				for (int i = 0; i < m_nViewH; i++) {
					int dest = m_nViewW * i * 4;
					int src = (m_nViewH - i - 1) * m_nViewW * 4;
					for (int j = 0; j < m_nViewW * 4; j++)
						tmpbuff[src + j] = frameBuf[dest + j];
				}
				// 采用bitmap_pixels.copyPixelsFromBuffer(btBuf);需要
				ByteBuffer btBuf = ByteBuffer.wrap(tmpbuff);
				btBuf.order(ByteOrder.LITTLE_ENDIAN);
				btBuf.rewind();

				// 这里再保存为bitmap
				BufferedOutputStream bos = null;
				File sd = Environment.getExternalStorageDirectory();


				// The JPEG is written to JJhome/<bitName>.jpg under external storage; missing
				// parent folders are created first.
				String tmpfile = sd.getAbsolutePath() + // 这里建议写为全局遍历，用于配置文件存放路径。
						"/JJhome/" + bitName + ".jpg";
				new File(tmpfile).getParentFile().mkdirs();

				try {
					bos = new BufferedOutputStream(new FileOutputStream(tmpfile));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// If the file cannot be opened, the thread returns without posting the success
					// event.
					return;
				}
				try {
					Bitmap bmp = Bitmap.createBitmap(m_nViewW, m_nViewH,
							Bitmap.Config.ARGB_8888);
					// ARGB_8888 bitmaps take bytes in R,G,B,A memory order, which matches the RGBA
					// read-back.
					bmp.copyPixelsFromBuffer(btBuf);
					bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
					bmp.recycle();
					// 这里在保存完成之后，发出通知。
					TestEvent e = new TestEvent("com.auvilink.short.success");
					EventBus.getDefault().post(e);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (bos != null) {
						try {
							bos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

}
