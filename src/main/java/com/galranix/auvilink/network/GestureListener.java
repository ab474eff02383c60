/*
 * Turns scroll gestures into direction codes for an IGestureInterface and forwards single taps to
 * it. Horizontal scrolls fire at most once per second and vertical ones at most once per 600 ms.
 * Both kinds share one startTime, so firing either kind also delays the other. Scrolls whose two
 * distances are equal fire nothing.
 */
package com.galranix.auvilink.network;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureListener extends GestureDetector.SimpleOnGestureListener {
	private Context mContext;
	long startTime = 0;
	long endTime = 0;

	public void setGestureInterface(IGestureInterface iGestureInterface) {
		this.iGestureInterface = iGestureInterface;
	}

	private IGestureInterface iGestureInterface;

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// With no listener, scrolls are reported as not handled.
		if (iGestureInterface == null)
			return false;
		// 左右滑动
		if (Math.abs(distanceX) > Math.abs(distanceY)) {
			endTime = System.currentTimeMillis();
			// startTime is shared with the vertical branch below.
			if (endTime - startTime > 1000) {
				startTime = endTime;
				if (e2 != null && e1 != null) {
					// The direction comes from the whole move between the down event e1 and the
					// current event e2, not from distanceX. Code 1 means rightward and code 2
					// means leftward.
					if (e2.getX() - e1.getX() > 0) {
						iGestureInterface.onScroll(1);
						return true;// 右
					} else {
						iGestureInterface.onScroll(2);
						return true;
					}
				}
			}
		}
		// 上下滑动
		if (Math.abs(distanceY) > Math.abs(distanceX)) {
			endTime = System.currentTimeMillis();
			if (endTime - startTime > 600) {
				startTime = endTime;
				if (e2 != null && e1 != null) {
					// A positive Y difference means the finger moved down, which gives code 4;
					// otherwise the code is 3.
					if (e2.getY() - e1.getY() > 0) {
						iGestureInterface.onScroll(4);// 滑动向下
					} else {
						iGestureInterface.onScroll(3);
					}
				}
			}
		}
		// Vertical firings and throttled moves fall through to the default result.
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (iGestureInterface != null) {
			iGestureInterface.onSingleDown();
		}
		return super.onSingleTapUp(e);
	}

}
