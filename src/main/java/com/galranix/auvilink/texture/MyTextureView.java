/*
 * A TextureView that handles its own touches to detect taps and can be panned by moving its
 * position. onTouch records where a press starts and, on release, calls the OnSingleTouchListener
 * if the finger moved less than 50 pixels on each axis; a second finger sets a pinch mode and the
 * starting distance between fingers. changeSurfaceSize moves the view by an offset, clamped
 * against a view size of mWidth by mHeight and a screen size of mScreenWidth by mScreenHeight.
 * Callers must set those four sizes through the setters first.
 */
package com.galranix.auvilink.texture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.LogUtils;

@SuppressLint("NewApi")
public class MyTextureView extends TextureView implements View.OnTouchListener{
    /**
     * Running top-left position applied by changeSurfaceSize; each offset is added to it.
     */
    PointF currentFirstP = new PointF(0, 0);
    PointF currentCenterP = new PointF(0, 0);
    /**
     * Where the current press started, compared with curP on release to tell a tap from a drag.
     */
    PointF downP = new PointF();
    PointF curP = new PointF();
    private float m_origDist = 0;
    private PointF m_StartPoint = new PointF();
    /**
     * 0 when idle, 1 after the first finger goes down, 2 after a second finger lands more than 10
     * pixels away; ACTION_POINTER_UP resets it to 0.
     */
    private int m_pinchedMode = 0;
    private Context mContext;
    private int mWidth;
    private int mHeight;
    private int mScreenWidth;
    private int mScreenHeight;
    SharedPrefHelper spfs;

    OnSingleTouchListener onSingleTouchListener;

    /**
     * 接口回调监听
     *
     */
    public interface OnSingleTouchListener{
        public void onSingleTouch();

    }

    public MyTextureView(Context context) {
        super(context);
        this.mContext = context;
        // Registers the view as its own touch listener, so onTouch receives this view's events.
        setOnTouchListener(this);

    }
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
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Updated on every event, so on ACTION_UP it holds the release position.
        curP.x = event.getX();
        curP.y = event.getY();

        // Masking strips the pointer index bits, so multi-touch actions match the cases below.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downP.x = event.getX();
                downP.y = event.getY();

                m_pinchedMode = 1;
                m_StartPoint.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // Example: down at (100,100) and up at (130,140) moves 30 and 40, both under 50,
                // so it counts as a tap; up at (100,160) moves 60 and does not.
                if(Math.abs(downP.x - curP.x) < 50 && Math.abs(downP.y - curP.y) < 50 )
                {
                    onSingleTouch();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                m_pinchedMode = 0;

                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Distance between pointers 0 and 1; fingers at (0,0) and (6,8) give 10, which is
                // not above 10, so the mode stays unchanged.
                float dist = Spacing(event);
                if (dist <= 10f) {// 两指距离大于10像素时，有效
                }
                else {
                    m_pinchedMode = 2;
                    m_origDist = dist;
                }
                break;
            default:
                break;
        }
        // Consuming every event, including ACTION_DOWN, keeps the later move and up events of the
        // gesture coming to this listener.
        return true;
    }


    @SuppressLint("NewApi")
    public void changeSurfaceSize(int offsetX, int offsetY) {
        currentFirstP.x += offsetX;
        currentFirstP.y += offsetY;
        // y is held between mScreenHeight - mHeight and 0; the 0 cap runs second, so it wins when
        // the screen is taller than the view, e.g. mHeight 1500 with mScreenHeight 1920 ends at y
        // 0.
        if (currentFirstP.y < mScreenHeight - mHeight) {
            currentFirstP.y = mScreenHeight - mHeight;
        }
        if (currentFirstP.y > 0) {
            currentFirstP.y = 0;
        }
        if (currentFirstP.x > 0) {
            currentFirstP.x = 0;
        }
        LogUtils.d("OpenGLDrawer", " currentFirstP.x="+currentFirstP.x);
        LogUtils.d("OpenGLDrawer", " mWidth - mScreenWidth="+(mWidth - mScreenWidth));
        LogUtils.d("OpenGLDrawer", " offsetX="+offsetX);
        // This lower bound is checked after the cap at 0, so it wins whenever mScreenWidth exceeds
        // mWidth.
        if (currentFirstP.x < mScreenWidth - mWidth) {
            // Example: mWidth 2000 and mScreenWidth 1080 allow x from -920 to 0, so a total offset
            // of -1000 ends at -920; with all sizes left at 0, the view stays at (0,0).
            currentFirstP.x = mScreenWidth - mWidth;
        }
        setX(currentFirstP.x);
        setY(currentFirstP.y);
    }

    private float Spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
    /**
     * 单击时回调
     */
    public void onSingleTouch(){
        // Does nothing when no listener has been set.
        if(null!=onSingleTouchListener){
            onSingleTouchListener.onSingleTouch();
        }

    }
    /**
     * 设置事件监听回调
     * @param onSingleTouchListener 单击监听
     */
    public void setOnSingleTouchListener(OnSingleTouchListener onSingleTouchListener){
        this.onSingleTouchListener = onSingleTouchListener;
    }
}
