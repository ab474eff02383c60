/*
 * A video view built on GLSurfaceView: it takes decoded YUV frames, hands them to an OpenGL
 * renderer and redraws them on demand. The first DrawYUV call starts a 60 ms Timer whose task
 * posts message 1 to a Handler. That handler calls requestRender and posts a "playing" event after
 * a new frame. Touches go either to a GestureDetector or to the view's own drag, pinch and tap
 * handling, which it forwards to the renderer as offset and scale. Snapshots, saved images and
 * gallery records are passed to the renderer using the uuid and bitName set beforehand.
 */
package com.galranix.auvilink.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.galranix.auvilink.bean.ScreenCaptureBean;
import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.utils.SDcardUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import p2ptran.sdk.p2ptransdk;

/**
 * Implements the drawer interface of ImageDrawerManager, so callers drive it through Start,
 * DrawYUV, Stop and the capture setters, and place it on screen through GetView.
 */
public class OpenGLDrawer extends GLSurfaceView implements SurfaceHolder.Callback,
        View.OnTouchListener, GestureDetector.OnGestureListener, ImageDrawerManager.IImageDrawer {

    /**
     * mWidth and mHeight become the layout size in changeSurfaceSize, and mScreenWidth and
     * mScreenHeight bound how far that method may shift the view.
     */
    private int mWidth; // 记录每次的屏幕宽
    private int mHeight; // 记录每次的屏幕高
    private int mScreenWidth; // 屏幕宽；
    private int mScreenHeight; // 屏幕高；
    private GestureListener gestureListener;
    /**
     * Passed to the renderer's saveImg when setSaveBmp(true) is called.
     */
    private String uuid;
    private String mDeviceType;

    public int getmScreenWidth() {
        return mScreenWidth;
    }

    public void setmScreenWidth(int mScreenWidth) {
        this.mScreenWidth = mScreenWidth;
    }

    public int getmScreenHeight() {
        return mScreenHeight;
    }

    public void setmScreenHeight(int mScreenHeight) {
        this.mScreenHeight = mScreenHeight;
    }

    public int getmWidth() {
        return mWidth;
    }

    public void setmWidth(int mWidth) {
        this.mWidth = mWidth;
    }

    public int getmHeight() {
        return mHeight;
    }

    public void setmHeight(int mHeight) {
        this.mHeight = mHeight;
    }

    // 按下点与当前触点
    PointF downP = new PointF();
    PointF curP = new PointF();

    /**
     * setEGLContextClientVersion must come before setRenderer, and setRenderer before any
     * setRenderMode, so render mode is set later in Start rather than here.
     */
    public OpenGLDrawer(Context context) {
        super(context);
        System.gc();
        mContext = context;
        gestureListener = new GestureListener();
        // 注册手势监听
        m_GestureDetector = new GestureDetector(this.getContext(),
                gestureListener);
        // 注册触摸监听
        setOnTouchListener(this);
        // 设置长按监听
        setLongClickable(true);
        // 创建一个OpenGL ES 2.0 context
        this.setEGLContextClientVersion(2);

        // Set the Renderer for drawing on the GLSurfaceView
        m_render = new OpenGLRender(0, this.getContext());
        setRenderer(m_render);
        this.spfs = SharedPrefHelper.getInstance(mContext);
    }

    private boolean m_bCapture = false;// 是否截图
    private String bitName;
    private boolean isSaveBmp = false;// 是否保存
    private boolean isReplay = false;
    private Bitmap mBitmap;
    private boolean isSendPlayState = false;

    public boolean isSendPlayState() {
        return isSendPlayState;
    }

    public void setSendPlayState(boolean isSendPlayState) {
        this.isSendPlayState = isSendPlayState;
    }

    /**
     * With RENDERMODE_WHEN_DIRTY, frames are drawn only when requestRender is called, so the timer
     * started in DrawYUV sets the frame rate. The stored flags decide which touch path onTouch
     * takes.
     */
    @Override
    public int Start(boolean isReplay, String type, boolean isShookHeadModel) {
        this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        this.isReplay = isReplay;
        this.mDeviceType = type;
        this.isShookHeadModel = isShookHeadModel;
        return 0;
    }

    /**
     * Nulling m_timer makes HandleTimer ignore ticks already queued in the handler. It also lets
     * the next DrawYUV build a new Timer, since a cancelled Timer cannot be scheduled again.
     */
    @Override
    public int Stop() {
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
            m_task = null;
        }
        return 0;
    }

    @Override
    public int Reset() {
        return 0;
    }

    Timer m_timer = null;
    TimerTask m_task = null;
    /**
     * Created without a Looper argument, so it runs on the thread that constructs the view; timer
     * ticks are moved here from the Timer thread before rendering is requested.
     */
    Handler m_msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    OpenGLDrawer.this.HandleTimer();
                    // isSendPlayState is reset by every non-null DrawYUV, so the event goes out on
                    // the first tick after each such frame, not only once per session.
                    if (isPlaying) {
                        if (!isSendPlayState) {
                            TestEvent event = new TestEvent("com.auvilink.playing");
                            EventBus.getDefault().post(event);
                            isSendPlayState = true;
                        }
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * The null check means a tick that was queued before Stop does not request another render.
     */
    int HandleTimer() {
        if (m_timer != null) {
            requestRender();
        }
        return 0;
    }

    @Override
    public int OnFunction(int nID) {
        return 0;
    }

    @Override
    public View GetView() {
        return this;
    }

    @Override
    public int setFEConfig(int nWidth, int nHeight, int nApiLevel) {
        return 0;
    }

    @Override
    public int displayModel(int nModel) {
        return 0;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isSaveBmp() {
        return isSaveBmp;
    }

    /**
     * The flag is cleared again before returning, so isSaveBmp reads false after the call. Any
     * exception from saveImg is dropped, and the caller gets no signal.
     */
    @Override
    public void setSaveBmp(boolean isSaveBmp) {
        this.isSaveBmp = isSaveBmp;
        if (isSaveBmp) {
            try {
                m_render.saveImg(uuid);
            } catch (Exception e) {
            }
        }
        this.isSaveBmp = false;
    }

    public boolean isM_bCapture() {
        return m_bCapture;
    }

    SharedPrefHelper spfs;
    private Context mContext;

    /**
     * bitName must already be set through setBitName, since it names the snapshot file under
     * external storage at /JJhome/<bitName>.jpg.
     */
    @Override
    public void setM_bCapture(boolean m_bCapture, String deviceId,
                              boolean isReplay) {
        this.m_bCapture = m_bCapture;
        if (m_bCapture) {
            // 调用GLSurfaceView截图，把内存中的图片保存到缓存
            m_render.imageShort("/JJhome/", bitName, ".jpg");
            // A gallery record is written only once a frame has arrived and been saved, and never
            // during replay.
            if (mYUVDate != null && !isReplay && new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/JJhome/" + bitName + ".jpg").exists()) {
                ScreenCaptureBean vo = new ScreenCaptureBean();
                vo.setDeviceId(deviceId);
                // File type 1 marks this record as an image snapshot in the gallery database.
                vo.setFileType(1);
                vo.setImgPath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/JJhome/" + bitName + ".jpg");
                m_render.updateScreenImgDB(vo);
            }
        }
    }

    public String getBitName() {
        return bitName;
    }

    @Override
    public void setBitName(String bitName) {
        this.bitName = bitName;
    }

    private byte[] mYUVDate;

    /**
     * Only the array reference is kept, and mYUVDate != null later serves as proof that a frame
     * has arrived. A null buffer still starts the timer and is still passed to the renderer, but
     * it does not mark playback.
     */
    @Override
    public int DrawYUV(byte[] pYUVBuffer, int nWidth, int nHeight, int nTime) {
        this.mYUVDate = pYUVBuffer;
        if (pYUVBuffer != null){
            isPlaying = true;
            setSendPlayState(false);
        }
        if (m_timer == null) {
            m_timer = new Timer();
            m_task = new TimerTask() {
                @Override
                public void run() {
                    // 需要做的事:发送消息
                    Message message = new Message();
                    message.what = 1;
                    m_msgHandler.sendMessage(message);
                }
            };
            // First tick after 60 ms, then every 60 ms, which gives about 16 redraws per second
            // whatever the rate at which frames arrive.
            m_timer.schedule(m_task, 60, 60);
        }
        m_render.SetYUV(pYUVBuffer, nWidth, nHeight);
        return 0;
    }

    /**
     * The recording path is /JJhome/ plus whole seconds since the epoch, with no extension; for
     * example 1234567 ms gives the file name 1234. The directory is created first, so AVIOpen gets
     * an existing folder.
     */
    public void startVideo() {
        String SavePath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/JJhome/";
        File path = new File(SavePath);
        if (!path.exists()) {
            path.mkdirs();
        }
        Long tsLong = System.currentTimeMillis() / 1000;
        p2ptransdk.AVIOpen(SavePath + tsLong);
    }

    /**
     * Measures the view with no size limit and then forces a 640x480 layout before building the
     * drawing cache, so the bitmap returned is the cache the view itself holds, at that fixed
     * size.
     */
    public static Bitmap convertViewToBitmap(View view) {
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        view.measure(w, h);
        view.layout(0, 0, 640, 480);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        return bitmap;
    }
    /**
     * fileName is a folder relative to external storage, with slashes on both ends. For example
     * ("/JJhome/", "a", ".jpg") writes <storage>/JJhome/a.jpg as a JPEG at quality 100. The
     * broadcast is sent only after the stream closes with no exception; without an SD card nothing
     * is written and nothing is broadcast.
     */
    public void imageShort(String fileName, String bitName, String fileType) {
        Bitmap bitmap = convertViewToBitmap(this);
        if (SDcardUtil.isHasSdcard()) {
            LogUtils.d("savebmp", "imageShort");
            String SavePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath()
                    + fileName;
            File path = new File(SavePath);
            String filepath = SavePath + bitName + fileType;
            File file = new File(filepath);

            LogUtils.d("savebmp", "filepath" + filepath);
            try {
                if (!path.exists()) {
                    path.mkdirs();
                }
                if (!file.exists()) {
                    file.createNewFile();
                }
                FileOutputStream fOut = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.flush();
                } finally {
                    fOut.close();
                }

                // 截图保存后发广播；
                Intent intent = new Intent("com.auvilink.short.success");
                mContext.sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public int DrawRGB(int[] pYYBuffer, int nWidth, int nHeight) {
        return 0;
    }

    /**
     * True together with device type "0" and live playback, touches go to the GestureDetector
     * instead of the manual drag and zoom code below.
     */
    private boolean isShookHeadModel = false;
    private boolean isPlaying = false;

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    private float m_origDist = 0.0f; // 双指落点距离；
    private PointF m_StartPoint = new PointF(); // 记录初始触点
    /**
     * Set by ACTION_DOWN to 1, raised to 2 by a second finger placed far enough away, and cleared
     * by ACTION_POINTER_UP.
     */
    private int m_pinchedMode = 0; // 记录捏合模式，=0:无，=1:拖动视图，=2:双指捏合缩放

    /**
     * The manual path returns true and so consumes every event. The gesture path returns whatever
     * the detector returns. mDeviceType is read only when isShookHeadModel is true, because &&
     * stops at the first false.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean ret = true;
        if (isShookHeadModel && mDeviceType.equals("0") && !isReplay) {
            ret = m_GestureDetector.onTouchEvent(event);
        } else {
            curP.x = event.getX();
            curP.y = event.getY();
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    downP.x = event.getX();
                    downP.y = event.getY();

                    // 设置拖拉模式，拖动视图
                    m_pinchedMode = 1;
                    // 设置拖拉中心点
                    m_StartPoint.set(event.getX(), event.getY());
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // A second finger 10 px or less from the first is ignored, and drag mode stays
                    // on.
                    float dist = Spacing(event);
                    // 如果连续两点距离大于10，则判定为双指模式
                    if (dist <= 10)
                        break;

                    // 设置视图缩放模式
                    m_pinchedMode = 2;
                    // 记录双指原始按下时屏幕两点间的距离
                    m_origDist = dist;
                    break;
                }
                // A tap needs both axes within 50 px of the press. For example a press at
                // (100,100) and a release at (130,140) fires onSingleTouch, but a release at
                // (160,100) does not.
                case MotionEvent.ACTION_UP: {
                    // 按下与抬起位置相差很小时视为单击
                    if (Math.abs(downP.x - curP.x) < 50
                            && Math.abs(downP.y - curP.y) < 50) {
                        onSingleTouch();
                    }
                    break;
                }
                // Going to mode 0 stops the remaining finger from dragging until a new ACTION_DOWN
                // sets mode 1 again.
                case MotionEvent.ACTION_POINTER_UP: {
                    m_pinchedMode = 0;
                    break;
                }
                // Drag offsets are measured from the previous move event, not from the first
                // press, so the renderer gets small steps. Each coordinate is cut to int before
                // the subtraction, so 10.9 minus 5.2 gives 5.
                case MotionEvent.ACTION_MOVE: {
                    // 如果是拖拉模式，位移视图
                    if (m_pinchedMode == 1) {
                        // 设置当前中心点
                        PointF CurrentPoint = new PointF();
                        CurrentPoint.set(event.getX(), event.getY());
                        // 计算两点间的位移量
                        int nOffsetX = (int) CurrentPoint.x - (int) m_StartPoint.x;
                        int nOffsetY = (int) CurrentPoint.y - (int) m_StartPoint.y;
                        // 设置新的拖拉中心点
                        m_StartPoint = CurrentPoint;
                        m_render.AddCenterOffset(nOffsetX, nOffsetY);
                    }
                    // 双指缩放模式，改变视图大小
                    else if (m_pinchedMode == 2) {
                        // Spacing and Center read pointer index 1, so a single remaining pointer
                        // must skip this move.
                        if (event.getPointerCount() == 1)
                            break;
                        // 求取新的两点间距离，计算出新的尺寸缩放系数
                        float fNewDist = Spacing(event);
                        PointF MidPoint = Center(event);
                        // The ratio is also measured step by step. For example, fingers going from
                        // 200 to 220 px apart give 1.1, and the next move is then measured against
                        // 220.
                        float fScaleValue = fNewDist / m_origDist;
                        m_origDist = fNewDist;
                        m_render.AddScale(fScaleValue, MidPoint);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return ret;
    }

    // 求取两点间距离；
    private float Spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // 求取两点间中心点
    private PointF Center(MotionEvent event) {
        PointF point = new PointF();
        point.x = (event.getX(0) + event.getX(1)) / 2f;
        point.y = (event.getY(0) + event.getY(1)) / 2f;
        return point;
    }

    PointF currentFirstP = new PointF(0, 0);
    PointF currentCenterP = new PointF(0, 0);

    /**
     * Moves the view's top-left corner by the offset, then clamps it between (screen minus view
     * size) and 0. For example, a screen 1080 wide and a view 1620 wide keep x within -540 to 0.
     * If the view is smaller than the screen, the y clamp ends at 0 and the x clamp ends at
     * mScreenWidth - mWidth.
     */
    @SuppressLint("NewApi")
    private void changeSurfaceSize(int offsetX, int offsetY) {
        ViewGroup.LayoutParams lp = this.getLayoutParams();
        lp.width = mWidth;
        lp.height = mHeight;
        currentFirstP.x = currentFirstP.x + offsetX;
        currentFirstP.y = currentFirstP.y + offsetY;
        LogUtils.d("OpenGLDrawer", "offsetY" + offsetY);
        LogUtils.d("OpenGLDrawer", "currentFirstP.y:" + currentFirstP.y);
        LogUtils.d("OpenGLDrawer", "mHeight - mScreenHeight=" + (mHeight - mScreenHeight));
        if (currentFirstP.y < mScreenHeight - mHeight) {
            currentFirstP.y = mScreenHeight - mHeight;
        }
        if (currentFirstP.y > 0) {
            currentFirstP.y = 0;
        }
        if (currentFirstP.x > 0) {
            currentFirstP.x = 0;
        }
        if (currentFirstP.x < mScreenWidth - mWidth) {
            currentFirstP.x = mScreenWidth - mWidth;
        }
        this.setX(currentFirstP.x);
        this.setY(currentFirstP.y);
        this.setLayoutParams(lp);
    }

    // opengl画面视图;
    private OpenGLRender m_render = null;

    /**
     * Called from ACTION_UP in the manual touch path; it does nothing if no listener is set.
     */
    public void onSingleTouch() {
        if (onSingleTouchListener != null) {
            onSingleTouchListener.onSingleTouch();
        }
    }

    @Override
    public void setOnSingleTouchListener(
            OnSingleTouchListener onSingleTouchListener) {
        this.onSingleTouchListener = onSingleTouchListener;

    }

    /**
     * The listener passed here gets the GestureDetector's callbacks only while onTouch is using
     * the gesture path.
     */
    @Override
    public void setIGestureInterface(IGestureInterface gestureInterface) {
        gestureListener.setGestureInterface(gestureInterface);
    }

    OnSingleTouchListener onSingleTouchListener;

    // opengl绘制的手势;
    private GestureDetector m_GestureDetector = null;

    public interface OnSingleTouchListener {
        void onSingleTouch();
    }

}
