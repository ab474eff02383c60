/*
 * Lets the user pick how to add a device: scan a QR code, search nearby, or enter it by hand. Each
 * choice stores a mode in addType and slides in a blurred overlay that asks for a camera or a
 * bell. That pick is saved as the device type in SharedPrefHelper, and goToAdd then opens the
 * screen for the stored mode. Scanning first needs the camera permission, checked through
 * EasyPermissions. A "com.auvilink.add.finish" broadcast closes the screen, so the receiver
 * registered in setContentLayout is unregistered in onDestroy.
 */
package com.galranix.auvilink.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.BitMapUtils;
import com.galranix.auvilink.vscam.R;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class AddDeviceActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks{

    // 扫描完二维码
    private static final int SCANNIN_GREQUEST_CODE = 1;
    public static final int LOGISTICS_REQUEST_CODE = 2;
    private LinearLayout ll_blur;
    private Animation outToTop;// 从顶进入的动画
    private View child;
    /**
     * Screenshot taken just before the overlay is shown; it is the source image the blur is drawn
     * from.
     */
    private Bitmap bmp;
    /**
     * Set only by initSettingIcon; the shown code passes 1, 2 or 3, and goToAdd reads it after the
     * camera or bell pick.
     */
    private int addType;// 添加类型（0:热点 1：二维码 2：附近搜索 3：手工输入）
    private String loginType;
    private SharedPrefHelper spfs;

    @Override
    public void setContentLayout() {
        setContentView(R.layout.activity_add_device);
        // Stays registered until onDestroy, so the screen also closes while later add screens are
        // on top of it.
        registerReceiver(mBroadcastReceiver, new IntentFilter("com.auvilink.add.finish"));
        spfs = SharedPrefHelper.getInstance(this);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.auvilink.add.finish")) {
                AddDeviceActivity.this.finish();
            }
        }
    };

    @Override
    public void dealLogicBeforeInitView() {
        loginType = getIntent().getStringExtra("logintype");
    }

    @Override
    public void initView() {
        this.initHeader(1, this.getResources().getString(R.string.add_device), 0);

        LinearLayout btn_decode = (LinearLayout) findViewById(R.id.btn_decode);
        btn_decode.setOnClickListener(this);
        LinearLayout add_nomal = (LinearLayout) findViewById(R.id.add_nomal);
        add_nomal.setOnClickListener(this);
        LinearLayout add_location = (LinearLayout) findViewById(R.id.add_location);
        add_location.setOnClickListener(this);

        ll_blur = (LinearLayout) findViewById(R.id.ll_blur);
        outToTop = AnimationUtils.loadAnimation(this, R.anim.translate_bottom_out);
    }

    @Override
    public void dealLogicAfterInitView() {

    }

    /**
     * Hides the overlay without animation. It is called from the backdrop tap, the header back
     * button and the back key, and after every goToAdd.
     */
    private void hideLL_blur() {
        if (ll_blur.getVisibility() == View.VISIBLE) {
            ll_blur.clearAnimation();
            ll_blur.setVisibility(View.GONE);
        }
        // 防止设置子层View未消失，导致init未置空child
        if (child != null) {
            child.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClickEvent(View view) {
        switch (view.getId()) {
        // 扫码添加
            case R.id.btn_decode:
                checkPermission();
                break;
            case R.id.add_location:
                // Nearby search and manual entry use the same chooser layout and differ only in
                // the mode they store.
                initSettingIcon(R.layout.child_add_device, 2);
                break;
            case R.id.add_nomal:
                initSettingIcon(R.layout.child_add_device, 3);
                break;
            case R.id.ll_blur:
                if (ll_blur.getVisibility() == View.VISIBLE) {
                    hideLL_blur();
                }
                break;
            // The header back button first closes an open overlay, and finishes the screen only
            // when none is shown.
            case R.id.common_header_left:
                if (ll_blur.getVisibility() == View.VISIBLE) {
                    hideLL_blur();
                } else {
                    this.finish();
                }
                break;
            // Device type "0" is stored for the camera choice and "1" for the bell. Later add
            // screens such as AddDeviceNormalActivity and AddGuideActivity1 read it back.
            case R.id.add_camera:
                spfs.setDeviceType("0");
                goToAdd();
                break;
            case R.id.add_bell:
                spfs.setDeviceType("1");
                goToAdd();
                break;
            default:
                break;
        }
    }

    /**
     * 处理扫描结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without an Intent are ignored before the request code is checked, so a cancelled
        // scan does nothing.
        if (null == data) {
            return;
        }
        switch (requestCode) {
            // A successful scan forwards the decoded "result" text as the deviceUid extra, which
            // AddDeviceNormalActivity puts into its UID field.
            case SCANNIN_GREQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    startActivity(new Intent(this, AddDeviceNormalActivity.class).putExtra("deviceUid", data.getStringExtra("result")));
                }
                break;
            default:
                break;
        }
    }

    private void initSettingIcon(int resource, int addTypeSet) {

        addType = addTypeSet;

        // The screen is captured before the overlay becomes visible, so the blur shows the page
        // behind it.
        bmp = BitMapUtils.getNowBitmap(this);

        // The listener removes itself on its first call, so the blur is built once, on the frame
        // right after the overlay is made visible below.
        ll_blur.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                ll_blur.getViewTreeObserver().removeOnPreDrawListener(this);
                ll_blur.buildDrawingCache();

                BitMapUtils.blur(AddDeviceActivity.this, bmp, ll_blur);
                return true;
            }
        });

        child = LayoutInflater.from(this).inflate(resource, null);
        try {
            TextView tv_camera = (TextView) child.findViewById(R.id.add_camera);
            TextView tv_bell = (TextView) child.findViewById(R.id.add_bell);
            tv_camera.setOnClickListener(this);
            tv_bell.setOnClickListener(this);
            ll_blur.setOnClickListener(this);
        } catch (Exception e) {
        }

        // Any earlier chooser is removed first, so repeated taps leave a single child in the
        // overlay.
        ll_blur.removeAllViews();
        child.setVisibility(View.VISIBLE);
        ll_blur.setVisibility(View.VISIBLE);
        ll_blur.addView(child);
        ll_blur.startAnimation(outToTop);
    }

    /**
     * Mode 0 opens the hotspot guide, 1 the QR scanner, 2 the nearby search and 3 the manual form.
     * For any other value nothing opens, but the overlay is still hidden.
     */
    private void goToAdd() {
        switch (addType) {
            case 0:
                Intent intent = new Intent(this, AddGuideActivity1.class);
                this.startActivity(intent);
                break;
            case 1:
                Intent intent1 = new Intent();
                intent1.setClass(AddDeviceActivity.this, MipcaActivityCapture.class);
                // FLAG_ACTIVITY_CLEAR_TOP reuses a scanner activity already in the task and clears
                // the activities above it, instead of stacking a second one.
                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent1);
                break;
            case 2:
                Intent intent2 = new Intent(this, AddNearbyActivity.class);
                this.startActivity(intent2);
                break;
            case 3:
                Intent intent3 = new Intent(this, AddDeviceNormalActivity.class);
                this.startActivity(intent3);
                break;
        }
        hideLL_blur();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a back press is handled here; repeats from a held key go
        // straight to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (ll_blur.getVisibility() == View.VISIBLE) {
                hideLL_blur();
                return true;
            } else {
                // With no overlay the screen finishes, and the event is still passed on to
                // super.onKeyDown.
                this.finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    private void checkPermission(){
        String[] perms = {Manifest.permission.CAMERA};
        // If the permission is already held, the chooser opens at once. Otherwise the system
        // prompt is shown with request code 1, and onPermissionsGranted opens the chooser once the
        // user allows it.
        if (EasyPermissions.hasPermissions(this, perms)) {
            initSettingIcon(R.layout.child_add_device, 1);
        } else {
            EasyPermissions.requestPermissions(this, (String) this.getText(R.string.warm_scan_qrcode_permission),
                    1, perms);
        }
    }

    /**
     * EasyPermissions needs the raw result forwarded here to call onPermissionsGranted or
     * onPermissionsDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        initSettingIcon(R.layout.child_add_device, 1);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A plain denial does nothing, so the user can tap scan again. Only a permanent denial
        // leads to the app settings dialog, since the system will no longer show its prompt.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).setRationale((String) this.getText(R.string.warm_scan_qrcode_permission))
                    .setPositiveButton((String) this.getText(R.string.btn_setting))
                    .build().show();
        }
    }
}
