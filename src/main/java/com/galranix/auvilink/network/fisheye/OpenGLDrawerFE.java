/*
 * Shows decoded YUV frames through OpenGLRenderFE on a GLSurfaceView, and turns touch gestures and
 * gyroscope readings into view angles, pan offset and zoom depth, written straight into the
 * renderer's public fields. Start registers the gyroscope listener and puts the view in
 * render-when-dirty mode. The first DrawYUV call then creates a 60 ms Timer whose task posts
 * message 1 to a Handler, which calls requestRender while the timer exists. Stop cancels that
 * timer, stops the renderer and unregisters the sensor. onDown saves the renderer's current
 * angles, and onScroll derives new angles from those saved values and the drag distance. Limits
 * come from fhfisheyesdk queries on m_render.m_hWin[0].
 */
package com.galranix.auvilink.network.fisheye;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import com.galranix.auvilink.network.IGestureInterface;
import com.galranix.auvilink.network.ImageDrawerManager;
import com.galranix.auvilink.network.OpenGLDrawer;

import fhfisheye.sdk.fhfisheyesdk;

import java.util.Timer;
import java.util.TimerTask;

public class OpenGLDrawerFE extends GLSurfaceView implements SurfaceHolder.Callback, ImageDrawerManager.IImageDrawer, View.OnTouchListener,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    private String mDeviceId = "";
    OpenGLDrawer.OnSingleTouchListener onSingleTouchListener;
    public OpenGLDrawerFE(Context context)
    {
        super(context);
        System.gc();
        // The view is its own gesture listener; the double-tap listener must be set separately so
        // that onDoubleTap is called.
        m_GestureDetector = new GestureDetector(this);
        m_GestureDetector.setIsLongpressEnabled(true);
        m_GestureDetector.setOnDoubleTapListener(this);

        // The new DisplayMetrics object is replaced at once by the resource metrics, which the
        // renderer receives.
        DisplayMetrics dm = new DisplayMetrics(); //获取窗口大小，显示比例等
        dm = context.getResources().getDisplayMetrics();

        setOnTouchListener(this);
        setLongClickable(true);


        // GLSurfaceView requires the client version to be set before setRenderer, so these two
        // calls must stay in this order.
        this.setEGLContextClientVersion(2);

        m_render = new OpenGLRenderFE(0 ,dm);

        this.setRenderer(m_render);

        m_SensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        m_Gyroscope = m_SensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

    }
    public void setOnTouchNotify(ImageDrawerManager.ITouchNotify notify)
    {
        m_notfiy = notify;
    }
    /**
     * All three parameters are ignored. Because the mode is render-when-dirty, frames are drawn
     * only when the timer path calls requestRender.
     */
    public int Start(boolean isReplay, String deviceType, boolean isShookHeadModel)
    {

        m_SensorManager.registerListener(mySensorListener, m_Gyroscope,
                SensorManager.SENSOR_DELAY_GAME);
        m_render.Start();
        this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        return 0;
    }

    /**
     * Nulling m_timer lets the next DrawYUV create a fresh timer. It also makes HandleTimer skip
     * any tick message still queued after Stop.
     */
    public int Stop()
    {

        if(null != m_timer)
        {
            m_timer.cancel();
            m_timer = null;
            m_task = null;
        }
        m_render.Stop();
        m_SensorManager.unregisterListener(mySensorListener);
        return 0;
    }
    public View GetView()
    {
        return this;
    }

    public void setUuid(String uuid){
        mDeviceId = uuid;
    }


    public int Reset()
    {
        return 0;
    }

    /**
     * Passes the function ID to the renderer and returns the renderer's result unchanged.
     */
    public int OnFunction(
            int nID
    )
    {
        return m_render.OnFunction(nID);
    }
    public int setFEConfig(int nCenterX, int nCenterY, int nZoom)
    {
        return 0;
    }


    /**
     * Runs on the Handler's thread and requests a redraw only while a timer is active.
     */
    int HandleTimer()
    {
        if(m_timer != null)
        {
            requestRender();
        }
        return 0;
    }

    /**
     * nLength is not used. Redraws are driven by the timer, not by frame arrival: the first runs
     * 60 ms after the first frame, then one every 60 ms, about 16 per second.
     */
    public int DrawYUV(
            byte[]pYUVBuffer,
            int nWidth,
            int nHeight,
            int nLength
    )
    {
        m_render.SetYUV(pYUVBuffer, nWidth, nHeight);
        if(null == m_timer)
        {
            m_timer = new Timer();
            m_task = new TimerTask() {

                @Override
                public void run() {

                    // what = 1 is the only code the Handler acts on.
                    Message message = new Message();
                    message.what = 1;
                    m_msgHandler.sendMessage(message);
                }
            };
            m_timer.schedule(m_task, 60, 60);
        }

        return 0;
    }


    public int DrawRGB(
            int[]pYUVBuffer,
            int nWidth,
            int nHeight
    )
    {
        return 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        boolean bResult = false;
        // A new touch stops any fling motion in the renderer. It also sets the pinch baseline to
        // 0, so the next two-finger move records a new baseline.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            m_render.setvelocityX(0.0f);
            m_render.setvelocityY(0.0f);
            m_baseValue = 0;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && isScaleMode) {
            isScaleMode = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // While a pinch is active, a lone remaining finger is swallowed, so lifting one finger
            // after zooming does not pan the view.
            if (event.getPointerCount() == 1 && isScaleMode) {

            } else if (event.getPointerCount() == 2 ) {
                isScaleMode = true;
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                float value = (float) Math.sqrt(x * x + y * y);// 计算两点的距离
                float newScale = 0.0f;
                // The baseline is set only once per touch, so each move compares against the
                // starting finger distance. For example, a baseline of 200 px and a current 260 px
                // gives scale 1.3, so depth grows by 0.1; at 150 px it shrinks by 0.1; an exactly
                // equal distance changes nothing.
                if (m_baseValue == 0) {
                    m_baseValue = value;
                } else {
                    float scale = value / m_baseValue;// 当前两点间的距离除以手指落下时两点间的距离就是需要缩放的比例。

                    if (scale > 1)
                    {
                        newScale = 0.1f;
                    }
                    else if (scale < 1)
                    {
                        newScale = -0.1f;
                    }
                    m_render.m_depth += newScale;
                    // Depth is kept between the SDK's getMaxZDepth value, used as the lower bound,
                    // and 0.
                    if(m_render.m_depth < fhfisheyesdk.getMaxZDepth(m_render.m_hWin[0]))
                    {
                        m_render.m_depth = fhfisheyesdk.getMaxZDepth(m_render.m_hWin[0]);
                    }
                    else if(m_render.m_depth > 0)
                    {
                        m_render.m_depth = 0;
                    }

                    // Pinch moves return false here without reaching the gesture detector.
                    return bResult;
                }
            } else {
                bResult = m_GestureDetector.onTouchEvent(event);
            }
        } else {
            bResult = m_GestureDetector.onTouchEvent(event);
        }
        return bResult;
    }

    /**
     * In eyeMode 3 the saved angles are not refreshed and false is returned.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        boolean bDown = false;
        if(3 != m_render.m_eyeMode)
        {

            m_hOffset = m_render.m_hOffset;
            m_vDegrees = m_render.m_vDegrees;
            m_hDegrees = m_render.m_hDegrees;
            for(int i = 0; i < 4; i++)
            {
                m_hEyeDegrees[i] = m_render.m_hEyeDegrees[i];
            }

            // The touch point picks a screen quadrant: top-left 2, top-right 3, bottom-left 0,
            // bottom-right 1. For example, on a 1080x1920 screen, (800,1500) has x > 540 and y >
            // 960, so it gives 1. A point outside all four quadrants keeps the previous index.
            if(e.getX()<=(m_render.m_nScreenWidth/2) && e.getY()<=(m_render.m_nScreenHeight/2))
            {
                m_curIndex = 2;
            }else if(e.getX()<=(m_render.m_nScreenWidth) && e.getX()>(m_render.m_nScreenWidth/2)&&e.getY()<=(m_render.m_nScreenHeight/2))
            {
                m_curIndex = 3;
            }else if(e.getX()<=(m_render.m_nScreenWidth/2) && e.getY()<=(m_render.m_nScreenHeight) &&e.getY()>(m_render.m_nScreenHeight/2))
            {
                m_curIndex = 0;
            }else if(e.getX()<=(m_render.m_nScreenWidth) && e.getX()>(m_render.m_nScreenWidth/2)&&e.getY()<=(m_render.m_nScreenHeight) && e.getY()>(m_render.m_nScreenHeight/2))
            {
                m_curIndex = 1;
            }
            // The renderer gets the same index, and onScroll uses it to choose which of the four
            // eye angles to move in eyeMode 2.
            m_render.m_curIndex = m_curIndex;
            bDown = true;
        }
        return bDown;
    }



    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // GestureDetector velocities are in pixels per second. Only flings faster than 2000 on an
        // axis set that axis; slower ones leave the zero set at ACTION_DOWN.
        if (Math.abs(velocityX)>2000.0f) {
            m_render.setvelocityX(velocityX);

        }
        if (Math.abs(velocityY)>2000.0f) {
            m_render.setvelocityY(velocityY);

        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {

    }
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY)
    {
        // e1 is the gesture's down event, so distances are totals from where the touch began. In
        // display modes other than 0 and 6, a 250 px drag to the right lowers the offset by 0.5
        // from the value saved in onDown.
        if((m_render.m_nDispMode != 0)&&(6 != m_render.m_nDispMode))
        {
            m_render.m_hOffset = m_hOffset - ((e2.getX() - e1.getX()) / 500.0f);
        }
        else
        {
            float fX  = e2.getX() - e1.getX();
            float fY  = e2.getY() - e1.getY();

            // Drags under 2 px on both axes are ignored.
            if(Math.abs(fX) < 2 && Math.abs(fY) < 2)
            {

                return false;
            }
            if(m_render.m_eyeMode == 0 || m_render.m_eyeMode == 1)
            {
                // Ten pixels of drag make one degree: a 100 px upward drag raises vDegrees by 10
                // from the saved value.
                m_render.m_vDegrees = m_vDegrees - (fY / (float)10);
                m_render.m_hDegrees = m_hDegrees - (fX / (float)10);
                if(6 == m_render.m_nDispMode)
                {

                    if(m_render.m_hDegrees >= fhfisheyesdk.getMaxHDegress(m_render.m_hWin[0]))
                    {
                        m_render.m_hDegrees = fhfisheyesdk.getMaxHDegress(m_render.m_hWin[0]);
                    }
                    if(m_render.m_hDegrees <= fhfisheyesdk.getMinHDegress(m_render.m_hWin[0]))
                    {
                        m_render.m_hDegrees = fhfisheyesdk.getMinHDegress(m_render.m_hWin[0]);
                    }
                }
                // The code uses the getMaxVDegress value as the lower bound and the getMinVDegress
                // value as the upper bound for vDegrees.
                if((m_render.m_vDegrees < fhfisheyesdk.getMaxVDegress(m_render.m_hWin[0])))
                {
                    m_render.m_vDegrees = fhfisheyesdk.getMaxVDegress(m_render.m_hWin[0]);
                }
                else if((m_render.m_vDegrees > fhfisheyesdk.getMinVDegress(m_render.m_hWin[0])))
                {
                    m_render.m_vDegrees = fhfisheyesdk.getMinVDegress(m_render.m_hWin[0]);
                }
            }
            else if(m_render.m_eyeMode == 2)
            {
                // In eyeMode 2 only the horizontal angle of the quadrant chosen in onDown moves.
                m_render.m_hEyeDegrees[m_curIndex] = m_hEyeDegrees[m_curIndex] - (fX / (float)10);
            }
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * The given interface is not stored.
     */
    public void setIGestureInterface(IGestureInterface iGestureInterface) {

    }

    public void setOnSingleTouchListener(OpenGLDrawer.OnSingleTouchListener onSingleTouchListener) {
        this.onSingleTouchListener = onSingleTouchListener;
    }
    /**
     * Does nothing when no listener has been set.
     */
    public void onSingleTouch(){
        if(onSingleTouchListener != null){
            onSingleTouchListener.onSingleTouch();
        }
    }

    public void setBitName(String bitName){
        m_render.bitName = bitName;
    }

    /**
     * Only bCapture reaches the renderer; date and isVideo are ignored.
     */
    public void setM_bCapture(boolean bCapture, String date,boolean isVideo){
        m_render.bSnapshot = bCapture;
    }

    @Override
    public int displayModel(int model) {
        return 0;
    }

    @Override
    public void setSaveBmp(boolean isSaveBmp) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // isDoubleClick is a static field, so the flag is set for the OpenGLRenderFE class, not
        // for one renderer instance.
        OpenGLRenderFE.isDoubleClick = true;
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        //点了一次。
        return true;

    }


    Timer m_timer = null;
    TimerTask m_task = null;
    /**
     * The no-argument Handler is bound to the looper of the thread that builds this view. Timer
     * ticks therefore call requestRender from that thread, not from the Timer thread.
     */
    Handler m_msgHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {

            switch(msg.what)
            {
                case 1:
                    HandleTimer();
                    break;
            }
            super.handleMessage(msg);
        }
    };



    /**
     * Converts sensor timestamps from nanoseconds to seconds.
     */
    private static final float NS2S = 1.0f / 1000000000.0f;
    /**
     * 0 until the first sensor event; that event only records its time.
     */
    private long m_timestamp;

    private static final float SCALE_STEP=0.1f;
    private boolean isScaleMode = false;

    /**
     * Eye angles saved in onDown, one per quadrant index 0 to 3.
     */
    private float[] m_hEyeDegrees = new float[4];
    private int		m_curIndex = 0;

    /**
     * Rotation in radians accumulated for each gyroscope axis.
     */
    private float m_angle[] = new float[3];
    /**
     * Values saved in onDown and used as the base for scroll deltas; they stay -1 until the first
     * onDown.
     */
    private float m_hOffset = -1;
    private float m_hDegrees = -1;
    private float m_vDegrees = -1;
    /**
     * Finger distance at the start of a pinch; 0 means it has not been recorded yet.
     */
    private float m_baseValue = -1;

    private SensorEventListener mySensorListener = new SensorEventListener() {

        private float lastOffsetX;
        private float lastOffsetY;
        private float lastOffsetZ;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            float offsetX=0,offsetY=0,offsetZ=0;

            float[] values=event.values;

            final float dT;
            if (m_timestamp != 0)
            {
                // Integrates angular rate over the time between events. For example, 0.5 rad/s for
                // 0.02 s adds 0.01 rad, which is about 0.57 degrees.
                dT = (event.timestamp - m_timestamp) * NS2S;
                m_angle[0] += event.values[0] * dT;
                m_angle[1] += event.values[1] * dT;
                m_angle[2] += event.values[2] * dT;

                offsetX=(float)Math.toDegrees(m_angle[0]);
                offsetY=(float)Math.toDegrees(m_angle[1]);
                offsetZ=(float)Math.toDegrees(m_angle[2]);

            }
            m_timestamp = event.timestamp;
            WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            float a;

            // Maps the offsets to screen axes for the current display rotation. At 90 degrees, for
            // example, X becomes -Y and Y becomes X.
            switch(wm.getDefaultDisplay().getRotation())
            {
                case Surface.ROTATION_90:
                    a=offsetX;
                    offsetX=-offsetY;
                    offsetY=a;
                    break;
                case Surface.ROTATION_180:
                    offsetX=-offsetX;
                    offsetY=-offsetY;
                    break;
                case Surface.ROTATION_270:
                    a=offsetX;
                    offsetX=offsetY;
                    offsetY=-a;
                    break;
            }

            lastOffsetX=offsetX;
            lastOffsetY=offsetY;

            // Gyroscope steering applies only in display mode 0 with eyeMode 3. The vertical base
            // is reset to the SDK value on every event, and the horizontal angle uses the
            // m_hDegrees last saved in onDown.
            if(m_render.m_nDispMode == 0)
            {
                if(3 == m_render.m_eyeMode)
                {
                    m_vDegrees = fhfisheyesdk.getMaxVDegress(m_render.m_hWin[0]);
                    m_render.m_vDegrees = m_vDegrees - offsetX;
                    m_render.m_hDegrees = m_hDegrees - offsetY;

                    // The result is kept between the getMaxVDegress value and 0.
                    if(m_render.m_vDegrees  <  fhfisheyesdk.getMaxVDegress(m_render.m_hWin[0]))
                    {
                        m_render.m_vDegrees = fhfisheyesdk.getMaxVDegress(m_render.m_hWin[0]);
                    }
                    else if(m_render.m_vDegrees > 0)
                    {
                        m_render.m_vDegrees = 0;
                    }
                }
            }
        }
    };



    private GestureDetector m_GestureDetector = null;		//手势检测
    private OpenGLRenderFE m_render = null;			//OpenGL渲染器
    private ImageDrawerManager.ITouchNotify m_notfiy = null;

    /**
     * The gyroscope found by the constructor, registered in Start and unregistered in Stop.
     */
    SensorManager m_SensorManager;
    Sensor m_Gyroscope;
}
