/*
 * Horizontal scroll view that reports its scroll state (IDLE, TOUCH_SCROLL or FLING) to a
 * ScrollViewListener. It finds the end of a fling by polling getScrollX on the Handler supplied
 * through setHandler. When the finger lifts or the touch is cancelled, a check is posted. Each
 * check compares the position with the previous sample: if they match it reports IDLE and stops,
 * otherwise it reports FLING and checks again after scrollDealy ms. A move event reports
 * TOUCH_SCROLL and cancels any pending check.
 */
package com.galranix.auvilink.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.galranix.auvilink.utils.LogUtils;

public class MyHorizontalScrollView extends HorizontalScrollView {

    /**
     * The initial value differs from any real scroll position, so the first check after lifting
     * the finger always takes the FLING branch and records a sample.
     */
    private int currentX = -9999999;
    private ScrollType scrollType = ScrollType.IDLE;
    private int scrollDealy = 50;

    /**
     * Example: the finger lifts at scrollX 300. The first check reports FLING and stores 300; 50
     * ms later at 420 it reports FLING with 300 and stores 420; at 420 again it reports IDLE with
     * 420. FLING callbacks therefore carry the previous sample, not the current position.
     */
    private Runnable scrollRunnable = new Runnable() {
        public void run() {
            if (getScrollX() == currentX) {
                LogUtils.d("xm","停止滚动");
                scrollType = ScrollType.IDLE;

                if (scrollViewListener!= null) {
                    scrollViewListener.onScrollChanged(scrollType, currentX);
                }
                mHandler.removeCallbacks(this);
            } else {
                LogUtils.d("xm","Fling。。。。。");
                scrollType = ScrollType.FLING;
                if (scrollViewListener != null) {
                    scrollViewListener.onScrollChanged(scrollType, currentX);
                }
                currentX = getScrollX();
                LogUtils.d("xm","停止滚动 currentX" + currentX);
                mHandler.postDelayed(this, scrollDealy);
            }
        }
    };

    private Handler mHandler;

    /**
     * Must be called before any touch event, because onTouchEvent uses mHandler without a null
     * check.
     */
    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyHorizontalScrollView(Context context) {
        super(context);
    }

    /**
     * 事件方法区
     * 假设getScrollX在一个检测间隔之后没有改变，我们就认为它是真正的停止了
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                //如果手指抬起时小于最小滑动距离，那么很有可能它会一直处于touch状态，并在最小滑动距离内滑动，只有抬起手指
                //的时候，应该认为它idle了，去启动检测滑动距离
                mHandler.post(scrollRunnable);
                break;
            case MotionEvent.ACTION_MOVE:
                scrollType = ScrollType.TOUCH_SCROLL;
                if (scrollViewListener != null) {
                    // During a drag the listener receives 0 as the position, not the current
                    // scroll offset.
                    scrollViewListener.onScrollChanged(scrollType, 0);
                }
                // Stops a polling loop that is still running, so IDLE is not reported while the
                // finger is down.
                mHandler.removeCallbacks(scrollRunnable);
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    public void setOnScrollStateChangedListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    public interface ScrollViewListener {
        void onScrollChanged(ScrollType scrollState, int left);
    }

    public enum ScrollType {
        IDLE, TOUCH_SCROLL, FLING
    }

    private ScrollViewListener scrollViewListener;
}
