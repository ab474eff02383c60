/*
 * Contract for detectors that consume touch events, report scaling, and notify a gesture listener.
 */
package com.galranix.auvilink.view.photoview.gesture;

import android.view.MotionEvent;

public interface GestureDetector {

    boolean onTouchEvent(MotionEvent event);

    boolean isScaling();

    void setOnGestureListener(OnGestureListener listener);

}
