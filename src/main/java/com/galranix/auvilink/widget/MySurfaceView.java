package com.galranix.auvilink.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The SurfaceView TestDecodeActivity decodes into (R.id.surface_view); moved and resized by its
 * caller through the inherited layout calls.
 */
public class MySurfaceView extends SurfaceView {

	public MySurfaceView(Context context) {
		super(context);
	}

	public MySurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MySurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
