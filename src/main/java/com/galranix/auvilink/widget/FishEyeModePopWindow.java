/*
 * Drop-down popup for choosing a fisheye view mode from one of two radio groups. setDisplayModel
 * picks which group is visible: rg1 for display model 1 and rg2 for display model 2. Checking a
 * radio button calls IFishEyeMode.changeFishEyeMode with a fixed mode number and a label string
 * from resources, and then dismisses the window. showPopupWindow toggles the window, opening it
 * below the anchor or closing it if it is already open.
 */
package com.galranix.auvilink.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.galranix.auvilink.network.fisheye.IFishEyeMode;
import com.galranix.auvilink.vscam.R;

public class FishEyeModePopWindow extends PopupWindow implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    private Context mContext;
    private View conentView;
    private RadioGroup rg1;
    private RadioGroup rg2;

    public int getDisplayModel() {
        return displayModel;
    }

    /**
     * The value is always stored, but only 1 and 2 change which group is visible. For 1, rg1 is
     * shown and radio_mode1 is checked. If that button was not checked already, RadioGroup.check
     * fires onCheckedChanged, which calls changeFishEyeMode(5, ...) and dismisses the window. For
     * 2, rg2 is shown and its selection is left as it is.
     */
    public void setDisplayModel(int displayModel) {
        this.displayModel = displayModel;
        if (rg1 != null && rg2 != null) {
            if (displayModel == 1) {
                rg1.setVisibility(View.VISIBLE);
                rg2.setVisibility(View.GONE);
                rg1.check(R.id.radio_mode1);
            } else if (displayModel == 2) {
                rg1.setVisibility(View.GONE);
                rg2.setVisibility(View.VISIBLE);
            }
        }
    }

    private int displayModel;
    private IFishEyeMode mIFishEyeMode;

    public void setFishEyeMode(IFishEyeMode fishEyeMode) {
        this.mIFishEyeMode = fishEyeMode;
    }

    /**
     * Requires an Activity context because of the casts used to read the display size.
     */
    public FishEyeModePopWindow(Context context) {
        this.mContext = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        conentView = inflater.inflate(R.layout.fish_eye_popwindow, null);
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
        // Focusable together with outside-touchable lets a tap outside close the window.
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
        rg2 = (RadioGroup) this.conentView.findViewById(R.id.rg2);
        // Both groups report to the same onCheckedChanged, which uses the group id to tell them
        // apart.
        rg1.setOnCheckedChangeListener(this);
        rg2.setOnCheckedChangeListener(this);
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
     * setFishEyeMode must be called before any selection change, because mIFishEyeMode is used
     * without a null check. In rg1, mode1 and mode2 send 5 and 6. In rg2, mode3 to mode7 send 0,
     * 2, 1, 4 and 3, each with its own label string. A selection in either group dismisses the
     * window.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (group.getId()) {
            case R.id.rg1:
                switch (checkedId) {
                    case R.id.radio_mode1:
                        mIFishEyeMode.changeFishEyeMode(5,
                                mContext.getResources().getString(R.string.tv_fishmode1));
                        break;
                    case R.id.radio_mode2:
                        mIFishEyeMode.changeFishEyeMode(6,
                                mContext.getResources().getString(R.string.tv_fishmode2));
                        break;
                    default:
                        break;
                }
                break;
            case R.id.rg2:
                switch (checkedId) {
                    case R.id.radio_mode3:
                        mIFishEyeMode.changeFishEyeMode(0,
                                mContext.getResources().getString(R.string.tv_fishmode1));
                        break;
                    case R.id.radio_mode4:
                        mIFishEyeMode.changeFishEyeMode(2,
                                mContext.getResources().getString(R.string.tv_fishmode3));
                        break;
                    case R.id.radio_mode5:
                        mIFishEyeMode.changeFishEyeMode(1,
                                mContext.getResources().getString(R.string.tv_fishmode4));
                        break;
                    case R.id.radio_mode6:
                        mIFishEyeMode.changeFishEyeMode(4,
                                mContext.getResources().getString(R.string.tv_fishmode5));
                        break;
                    case R.id.radio_mode7:
                        mIFishEyeMode.changeFishEyeMode(3,
                                mContext.getResources().getString(R.string.tv_fishmode6));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        dismiss();
    }
}
