/*
 * Lays a standard SeekBar on its side. Measure and size passes hand the base class swapped
 * dimensions, and the canvas is turned a quarter turn before the base draws. Touches are turned
 * into progress by this class from the vertical position. The listener is wrapped so that progress
 * set by a touch reports fromUser as true.
 */
package com.galranix.auvilink.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned upright: the top end is the maximum. Touches set the progress, which reaches
 * the OnSeekBarChangeListener as on a plain SeekBar.
 */
public class VerticalSeekBar extends SeekBar {

	private OnSeekBarChangeListener mListener;
	private boolean mFromUser;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// With the sizes swapped, the base lays out its track along this view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The base measured with swapped specs; swapping the result back makes the view tall and
		// narrow.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		c.rotate(-90);
		// After the counter-clockwise quarter turn the drawing lies above the view; shifting by
		// the height brings it back, with the start of the track at the bottom.
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public void setOnSeekBarChangeListener(final OnSeekBarChangeListener l) {
		mListener = l;
		super.setOnSeekBarChangeListener(l == null ? null : new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// onTouchEvent calls setProgress itself, which the base reports as not from the
				// user; mFromUser, true only around that call, corrects the flag.
				l.onProgressChanged(seekBar, progress, fromUser || mFromUser);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				l.onStartTrackingTouch(seekBar);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				l.onStopTrackingTouch(seekBar);
			}
		});
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Re-runs the swapped size pass so the base lays out the thumb for the new progress.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mListener != null) {
				mListener.onStartTrackingTouch(this);
			}
			// fall through
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			int h = getHeight() - getPaddingTop() - getPaddingBottom();
			if (h > 0) {
				float y = Math.max(0, Math.min(h, event.getY() - getPaddingTop()));
				mFromUser = true;
				// Example: max 100 and inner height 200, with a touch 50 below the top padding:
				// 100 - 100*50/200 = 75. The top gives max and the bottom gives 0, and y is
				// clamped first.
				setProgress(getMax() - (int) (getMax() * y / h));
				mFromUser = false;
			}
			if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
				mListener.onStopTrackingTouch(this);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mListener != null) {
				mListener.onStopTrackingTouch(this);
			}
			break;
		default:
			break;
		}
		return true;
	}
}
