package com.galranix.auvilink.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.galranix.auvilink.bean.LoginBean;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.vscam.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. onCreate runs the four steps every screen fills in, in order:
 * setContentLayout, dealLogicBeforeInitView, initView, dealLogicAfterInitView. It is the click
 * listener the screens pass as "this"; clicks arrive in onClickEvent.
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

    /** Every screen that is alive, so that all of them can be finished at once. */
    private static final List<BaseActivity> sActivities = new ArrayList<BaseActivity>();

    private ProgressDialog mProgressDialog;
    private String mPageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (sActivities) {
            sActivities.add(this);
        }
        setContentLayout();
        dealLogicBeforeInitView();
        initView();
        dealLogicAfterInitView();
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        synchronized (sActivities) {
            sActivities.remove(this);
        }
        super.onDestroy();
    }

    public abstract void setContentLayout();

    public abstract void dealLogicBeforeInitView();

    public abstract void initView();

    public abstract void dealLogicAfterInitView();

    public abstract void onClickEvent(View view);

    @Override
    public void onClick(View v) {
        onClickEvent(v);
    }

    /**
     * Fills the title bar (layout/common_header): left 0 hides the back button, 1 keeps the
     * layout's back button, any other value is a drawable shown on it; the back button's clicks
     * reach onClickEvent. right 0 leaves the right view as the layout has it, else it shows that
     * drawable.
     */
    public void initHeader(int left, String title, int right) {
        View leftView = findViewById(R.id.common_header_left);
        if (leftView != null) {
            if (left == 0) {
                leftView.setVisibility(View.INVISIBLE);
            } else {
                leftView.setVisibility(View.VISIBLE);
                if (left != 1) {
                    if (leftView instanceof TextView) {
                        ((TextView) leftView).setCompoundDrawablesWithIntrinsicBounds(left, 0, 0, 0);
                    } else {
                        leftView.setBackgroundResource(left);
                    }
                }
                leftView.setOnClickListener(this);
            }
        }
        TextView titleView = (TextView) findViewById(R.id.common_header_title);
        if (titleView != null) {
            titleView.setText(title);
        }
        View rightView = findViewById(R.id.common_header_right);
        if (rightView != null && right != 0) {
            rightView.setVisibility(View.VISIBLE);
            rightView.setBackgroundResource(right);
        }
    }

    public void setPageName(String pageName) {
        mPageName = pageName;
    }

    public String getPageName() {
        return mPageName;
    }

    public void showProgressDialog() {
        showProgressDialog(getString(R.string.loading));
    }

    public void showProgressDialog(String msg) {
        if (isFinishing()) {
            return;
        }
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        mProgressDialog.setMessage(msg);
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /** Changes the text of the dialog that shows (e.g. "upgrading 40%"). */
    public void setProgressDialog(String msg) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(msg);
        }
    }

    /** Safe to call when no dialog shows. */
    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Ids of the EditTexts of this screen: a touch outside all of them hides the soft keyboard.
     * null: the keyboard is left alone.
     */
    public int[] hideSoftByEditViewIds() {
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int[] ids = hideSoftByEditViewIds();
            if (ids != null && !isTouchInViews(ids, ev)) {
                View focus = getCurrentFocus();
                if (focus != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isTouchInViews(int[] ids, MotionEvent ev) {
        for (int id : ids) {
            View view = findViewById(id);
            if (view == null) {
                continue;
            }
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
            if (rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps what a successful login reply gives, where the other screens and the services read it.
     */
    public void saveLoginInfo(LoginBean bean, String userName, String password) {
        SharedPrefHelper spfs = SharedPrefHelper.getInstance(this);
        spfs.setUserName(userName);
        spfs.setPassword(password);
        spfs.setLoginType("phone");
        spfs.setUserId(bean.getUser_id());
        spfs.setLoginToken(bean.getUser_token());
        spfs.setP2pIp(bean.getP2pserver_ip() + "-" + bean.getP2pserver_port());
        spfs.setPushIp(bean.getPushserver_ip());
        spfs.setPushPort(bean.getPush_port() == null ? 0 : bean.getPush_port());
        spfs.setIsLogin(true);
    }

    /** Finishes every screen that is alive. */
    public static void finishAll() {
        List<BaseActivity> activities;
        synchronized (sActivities) {
            activities = new ArrayList<BaseActivity>(sActivities);
        }
        for (BaseActivity activity : activities) {
            activity.finish();
        }
    }
}
