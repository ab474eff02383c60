/*
 * Drop-down popup that lets the user pick between two fisheye check modes with radio buttons in
 * rg1. A change of selection is forwarded to IFishEyeCheckMode as mode 1 or 2, and the window is
 * then dismissed. showPopupWindow toggles the window: it opens below the anchor view if hidden and
 * closes it if shown. setDisplayMode selects the radio button that matches the current mode.
 */
package com.galranix.auvilink.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galranix.auvilink.network.fisheye.d3d.IFishEyeCheckMode;
import com.galranix.auvilink.vscam.R;

public class FishEyeCheckModePopWindow extends PopupWindow implements View.OnClickListener,RadioGroup.OnCheckedChangeListener {

	private Context mContext;
	private View conentView;
	private RadioGroup rg1;
	private RadioGroup rg2;
	private int displayModel;
	private IFishEyeCheckMode mIFishEyeMode;
	
	public void setFishEyeMode(IFishEyeCheckMode fishEyeMode){
		this.mIFishEyeMode = fishEyeMode;
	}
	/**
	 * Only modes 1 and 2 select a button; any other value leaves the selection unchanged. When the
	 * selection changes, RadioGroup.check fires onCheckedChanged, which reports the mode and
	 * dismisses the window.
	 */
	public void setDisplayMode(int mode){
		if (rg1!= null) {
			if (mode == 1) {
				rg1.check(R.id.radio_mode1);
			}else if (mode == 2) {
				rg1.check(R.id.radio_mode2);
			}
		}
	}
	
	public FishEyeCheckModePopWindow(Context context) {
		this.mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		conentView = inflater.inflate(R.layout.fisheye_mode_popwindow,null);
		// The constructor casts the context to Activity, so it must be given an Activity.
		int h = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
		int w = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
		// 设置弹出窗体的View
		this.setContentView(conentView);
		// 设置弹出窗体的宽
		this.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体的高
		this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// A focusable window that is touchable outside closes when the user taps outside it.
		this.setOutsideTouchable(true);
		// 刷新状态
		this.update();
		// 实例化一个ColorDrawable颜色为透明
		ColorDrawable dw = new ColorDrawable(0x00000000);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimationPreview);
		
		rg1 = (RadioGroup) this.conentView.findViewById(R.id.rg1);
		rg1.setOnCheckedChangeListener(this);
		RadioButton rb1 = (RadioButton) this.conentView.findViewById(R.id.radio_mode1);
		RadioButton rb2 = (RadioButton) this.conentView.findViewById(R.id.radio_mode1);
	}

	/**
	 * 显示popupWindow
	 * 
	 * @param parent
	 */
	public void showPopupWindow(View parent) {
		if (!this.isShowing()) {
			// 以下拉方式显示popupwindow
			this.showAsDropDown(parent, parent.getLayoutParams().width / 2, 18);
		} else {
			this.dismiss();
		}
	}

	@Override
	public void onClick(View arg0) {
		int id = arg0.getId();
		dismiss();
	}
	/**
	 * Reports the mode only when a mode checker has been set, but dismisses the window in every
	 * case.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (group.getId()) {
		case R.id.rg1:
			if (mIFishEyeMode != null) {
				switch (checkedId) {
				case R.id.radio_mode1:
					mIFishEyeMode.checkFishEyeMode(1);
					break;
				case R.id.radio_mode2:
					mIFishEyeMode.checkFishEyeMode(2);
					break;
				default:
					break;
				}
			}
			break;
		default:
			break;
		}
		dismiss();
	}
}
