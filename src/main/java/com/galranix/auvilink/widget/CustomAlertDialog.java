/*
 * Shows a confirm dialog with a title, a message and cancel/commit text buttons, laid out from
 * item_dialog_layout. The class extends AlertDialog but builds a separate inner AlertDialog,
 * mDialog, and forwards show, dismiss and setCanceledOnTouchOutside to it, so that inner dialog is
 * the window the user sees. Every constructor runs initView, so the text views exist before any
 * setter or getter is used. Taps on either button go through onClick to the
 * CustomDialogClickListener.
 */
package com.galranix.auvilink.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galranix.auvilink.vscam.R;

public class CustomAlertDialog extends AlertDialog implements View.OnClickListener {
	/**
	 * The dialog that is actually displayed; window settings for this popup have to be applied to
	 * it, not to this object.
	 */
	private AlertDialog mDialog;
	private View mView;
	private TextView mTv_title;
	private TextView mTv_content;
	private TextView mTv_click_cancel;
	private TextView mTv_click_commit;
	private CustomDialogClickListener mListener;
	
	
	public CustomAlertDialog(Context context) {
		super(context);
		initView();
	}
	
	public CustomAlertDialog(Context context,boolean cancelable,DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		 initView();
	}
	public CustomAlertDialog(Context context, int themeResId) {
		super(context, themeResId);
		 initView();
	}
	
	/**
	 * Wraps the context in Theme_Transparent so the built dialog uses that style, then registers
	 * this object as the click handler for both buttons.
	 */
	private void initView(){
		 AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.Theme_Transparent));

	        mDialog = builder.create();
	        mView = LayoutInflater.from(getContext()).inflate(R.layout.item_dialog_layout, null);
	        mDialog.setView(mView);
	        mTv_title = (TextView)mView.findViewById(R.id.tv_title);
	        mTv_content = (TextView) mView.findViewById(R.id.tv_content);
	        mTv_click_cancel = (TextView)mView.findViewById(R.id.tv_click_cancel);
	        mTv_click_commit = (TextView)mView.findViewById(R.id.tv_click_commit);
	        mTv_click_cancel.setOnClickListener(this);
	        mTv_click_commit.setOnClickListener(this);
	    }
	 
	public void setDialogMsg(String str) {
	        mTv_content.setText(str);
	    }

	 public void setDialogTitle(String str) {
	        mTv_title.setText(str);
	    }
	 
	 public void setCustomClickListener(CustomDialogClickListener l) {
	        mListener = l;
	    }

	/**
	 * setCustomClickListener must be called before a button is tapped, because mListener is used
	 * without a null check. Neither branch closes the dialog, so the listener has to call dismiss
	 * itself.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_click_cancel:
			mListener.onCancel();
			break;
        case R.id.tv_click_commit:
        	mListener.onCommit();
			break;
		}
	}
	
	
	@SuppressLint("NewApi")
	@Override
	public void show() {
		mDialog.show();
		Window window = mDialog.getWindow();
		if (window != null) {
			// Context.getDrawable(int) exists only from API 21, so older devices keep the default
			// window background.
			if (Build.VERSION.SDK_INT >= 21) {
				Drawable drawable = getContext().getDrawable(R.drawable.shape_rectangle_angle);
				window.setBackgroundDrawable(drawable);
			}
			// 宽度为屏幕宽度的4/5
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Point point = new Point();
            wm.getDefaultDisplay().getSize(point);
            // The width is four fifths of the display width, for example 1080 px gives 864 px; the
            // height wraps the content.
            window.setLayout((point.x * 4 / 5), WindowManager.LayoutParams.WRAP_CONTENT);
		}

	}
	

	@Override
	public void dismiss() {
		// Dismissing a dialog that was never shown or is already closed does nothing.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
	
	

	public TextView getTitleView() {
		return mTv_title;
	}



	public TextView getContentView() {
		return mTv_content;
	}



	public TextView getCommitButton() {
		return mTv_click_commit;
	}



	public TextView getCancelButton() {
		return mTv_click_cancel;
	}


	public interface CustomDialogClickListener{
		void onCancel();
		void onCommit();
	}

	@Override
	public void setCanceledOnTouchOutside(boolean cancel) {
		
		// Forwarded because the inner dialog is the window whose outside touches matter.
		mDialog.setCanceledOnTouchOutside(cancel);
	}




}
