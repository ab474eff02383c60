/*
 * Callbacks for a drag offset, a fling's start point and velocity, and a scale factor with its
 * focus.
 */
package com.galranix.auvilink.view.photoview.gesture;

public interface OnGestureListener {

    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX,
                 float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);

}
