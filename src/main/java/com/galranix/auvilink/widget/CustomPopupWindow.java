/*
 * Popup window with three resolution choices (smooth, HD, SD), inflated from item_popu_layout with
 * a caller-chosen size. A tap on a choice calls the matching OnItemClickListener method and then
 * dismisses the window. Overridden setters ignore their arguments and apply fixed values, so
 * callers cannot change focus, outside touch, background or animation.
 */
package com.galranix.auvilink.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.galranix.auvilink.vscam.R;

/**
 * 自定义的PopupWindow
 */
public class CustomPopupWindow extends PopupWindow implements View.OnClickListener{
	/**
	 * Translucent black (alpha 0xc3), used whenever setBackgroundDrawable is called.
	 */
	private final ColorDrawable mDw;
	private Context mContext;
	private OnItemClickListener mOnItemClickListener;
	

	/**
	 * The weight argument is used as the window width.
	 */
	public CustomPopupWindow(Context context, int weight, int height) {
		this.mContext = context;
		mDw = new ColorDrawable(0xc3000000);
		initView(context, weight, height);
	}
	
	private void initView(Context context, int weight, int height){
		View view = LayoutInflater.from(context).inflate(R.layout.item_popu_layout, null);
		this.setContentView(view);
		this.setWidth(weight);
		this.setHeight(height);
		View tvDpiSmooth = view.findViewById(R.id.tv_dpi_smooth);
		View tvDpiHd = view.findViewById(R.id.tv_dpi_hd);
		View tvDpiSd = view.findViewById(R.id.tv_dpi_sd);
		tvDpiSmooth.setOnClickListener(this);
		tvDpiHd.setOnClickListener(this);
		tvDpiSd.setOnClickListener(this);
	}
	
	/**
	 * Whatever value is passed, the window is made focusable.
	 */
	@Override
	public void setFocusable(boolean focusable) {
		super.setFocusable(true);
	}
	
	@Override
	public void setOutsideTouchable(boolean touchable) {
		// Always true, so a touch outside the window can dismiss it.
		super.setOutsideTouchable(true);
	}
	
	@Override
	public void setBackgroundDrawable(Drawable background) {
		// The passed drawable is discarded and mDw is applied instead.
		super.setBackgroundDrawable(mDw);
	}
	
	@Override
	public void setAnimationStyle(int animationStyle) {
		// The passed style is replaced by mypopwindow_anim_style.
		super.setAnimationStyle(R.style.mypopwindow_anim_style);
	}
	
	
	
    /****************************** 接口回调 ***************************/
	public interface OnItemClickListener{
		void onSmoothClick();
		void onHDClick();
		void onSDClick();
	}
	
	public void setOnItemClickListener(OnItemClickListener l){
		this.mOnItemClickListener = l;
	}


	/**
	 * setOnItemClickListener must be called before any tap, since the listener is used without a
	 * null check; the callback runs before dismiss.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_dpi_smooth:
			mOnItemClickListener.onSmoothClick();
			this.dismiss();
			break;
        case R.id.tv_dpi_sd:
        	mOnItemClickListener.onSDClick();
        	this.dismiss();
			break;
        case R.id.tv_dpi_hd:
        	mOnItemClickListener.onHDClick();
        	this.dismiss();
			break;
		}
	}
}
