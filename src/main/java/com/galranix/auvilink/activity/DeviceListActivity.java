/*
 * Shows the signed-in user's cameras and doorbells in a grid and drives everything done from that
 * screen. On each resume a signed-in user's device list is fetched from the server, every device
 * is registered again in the static CameraManager, and initData turns CameraManager's contents
 * into DeviceInfo rows for the adapter; guests skip the fetch and only rebuild from CameraManager.
 * After each successful fetch, background threads open raw TCP connections to the push servers and
 * send small fixed-layout registration packets. Taps on a cell open a blurred overlay menu whose
 * actions act on mDeviceInfo, while status broadcasts and EventBus events refresh single grid
 * cells through updateView. A version check can lead to downloading and installing an APK.
 */
package com.galranix.auvilink.activity;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.galranix.auvilink.adapter.DeviceListAdapter;
import com.galranix.auvilink.bean.BaseResponse;
import com.galranix.auvilink.bean.DeviceInfo;
import com.galranix.auvilink.bean.DeviceListInfoBean;
import com.galranix.auvilink.bean.DeviceState;
import com.galranix.auvilink.bean.EventBean;
import com.galranix.auvilink.bean.EventNumBean;
import com.galranix.auvilink.bean.HttpDeviceBean;
import com.galranix.auvilink.bean.HttpDeviceImageBean;
import com.galranix.auvilink.bean.HttpDeviceResponse;
import com.galranix.auvilink.bean.SharedDevice;
import com.galranix.auvilink.bean.SharedDeviceResponse;
import com.galranix.auvilink.bean.VerResponse;
import com.galranix.auvilink.bean.VersionBean;
import com.galranix.auvilink.ddpush.service.OnlineService;
import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.mainapp.AppConst;
import com.galranix.auvilink.mynetwork.HttpRequestAsyncTask;
import com.galranix.auvilink.mynetwork.RequestMaker;
import com.galranix.auvilink.network.CameraItem;
import com.galranix.auvilink.network.CameraManager;
import com.galranix.auvilink.network.DBCenter;
import com.galranix.auvilink.network.ImageDrawerManager;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.BitMapUtils;
import com.galranix.auvilink.utils.DownLoadManager;
import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.utils.UUIDUtils;
import com.galranix.auvilink.utils.Util;
import com.galranix.auvilink.utils.VersionUtil;
import com.galranix.auvilink.vscam.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as its own click listener for the header, the add button and every overlay menu item, as
 * the pull-to-refresh listener, as the EasyPermissions callback target for the upgrade download,
 * and as the grid's scroll listener.
 */
public class DeviceListActivity extends BaseActivity
                        implements SwipeRefreshLayout.OnRefreshListener,
                        EasyPermissions.PermissionCallbacks, AbsListView.OnScrollListener {

    /**
     * Window in milliseconds for the guest double-back exit: a second back press within 2000 ms of
     * the first calls finish, a later one only shows the toast again.
     */
    private static final long TIME_DIFF = 2000;
    private Calendar m_Calendar = null;

    /**
     * Id of the device in the pending delete or live-removal request; onDeleteCompleteListener
     * reads it when the reply arrives, so a newer request overwrites the id an older reply will
     * use.
     */
    private String mDeleteUid = "";

    /**
     * Latest device list from the server, replaced as a whole by each successful fetch; sendTcp
     * reads it on a background thread and MSG_SAVE_DEVICELIST_INFO summarises it.
     */
    private List<HttpDeviceBean> deviceBeans = new ArrayList<>();
    private GridView list_device;
    /**
     * Rows currently handed to the adapter; a position here is the adapter position that
     * updateView, findDevice and getDeviceIndex work with, and initData rebuilds it from scratch.
     */
    private List<DeviceInfo> m_lstDevice = new ArrayList<>();
    private DeviceListAdapter adapter;

    /**
     * Size of the previous server list; when a new list has a different size, every camera is
     * dropped from CameraManager before the devices are added again.
     */
    private int mLastDeviceUnm = 0;

    Map<String, String> onlinesNumMap = new HashMap<>();
    private ImageView mAdd_device;

    private boolean isPlayVideo = false;

    private View child;
    private LinearLayout ll_blur;
    private ListView m_settingMenu;
    /**
     * Device whose overlay menu is open, set by OnSetting or setDeviceInfo; several menu actions
     * read its fields without a null check, so a device must be selected before those items can be
     * tapped.
     */
    private DeviceInfo mDeviceInfo;
    private EditText edit_old_psw, edit_new_psw, edit_renew_psw;
    private EventBus eventBus;

    private DbUtils bitmapDb;
    private DbUtils eventNumDb;
    private DbUtils eventDb;
    /**
     * 1 when a GCM id is stored and 2 otherwise; it goes into the second byte of each registration
     * packet and chooses which packet layout sendCmd builds.
     */
    private int isGoogle = 2;

    /**
     * Distinct push server addresses from the latest list; lastPushSet keeps the previous set so a
     * change of servers can trigger resetServiceClient.
     */
    private Set<String> pushSet = new HashSet<>();
    private Set<String> lastPushSet = new HashSet<>();
    /**
     * The user id left-padded with zeros to 11 characters; it forms the last 11 bytes of each
     * registration packet built by sendCmd.
     */
    private String pushUserId;

    private Animation topToOut, outToTop;

    private SwipeRefreshLayout mSwipeLayout;
    private TextView common_header_left;
    private ImageView common_header_right;

    /**
     * Y position of the last ACTION_DOWN seen by the grid; the swipe layout's own listener
     * compares against it too, because that listener does not record a down position.
     */
    private float mStartY;
    private long exitTime;
    private DeviceListInfoBean deviceListInfoBean;
    private DbUtils deviceDefaultDb;

    private AppConst appConst;
    private String downloadUrl = "";
    /**
     * Kind of the last delete request; sendUnbindTcp reads it on its background thread to choose
     * whether the packet carries the user id or an empty id.
     */
    private boolean isDeleteShare = false;
    /**
     * Users a device is shared with, filled by onDevicesCompleteListener and walked by the
     * background thread in sendUnshareTcp.
     */
    private List<SharedDevice> sharedDevices;
    /**
     * Device passed to the last RemoveDevice call; sendUnbindTcp takes the push server address and
     * device id from it after the server confirms the delete.
     */
    private DeviceInfo mNowDeleteDeviceInfo;
    private SharedPrefHelper spfs;
    /**
     * Device id to last status, published whole to DeviceState on each change, including ids that
     * are not shown in the grid.
     */
    private Map<String, Integer> stateMap;

    @Override
    public void setContentLayout() {
        // System.gc is only a hint to the VM and gives no guarantee that memory is reclaimed
        // before the layout is inflated.
        System.gc();
        setContentView(R.layout.activity_device);
    }

    @Override
    public void dealLogicBeforeInitView() {
        // Runs before the views exist: it registers the broadcast receiver and EventBus here so
        // onDestroy can unregister both, and opens the three xUtils databases the rest of the
        // class queries.
        stateMap = new HashMap<>();
        appConst = AppConst.getInstance();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.auvilink.updateState");
        intentFilter.addAction("com.auvilink.loginout");
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The four actions are told apart in mBroadcastReceiver; the receiver is unregistered in
        // onDestroy.
        registerReceiver(mBroadcastReceiver, intentFilter);

        // topToOut holds translate_bottom_in and plays in hideLL_blur, while outToTop holds
        // translate_bottom_out and plays when initSettingIcon opens the menu.
        topToOut = AnimationUtils.loadAnimation(this, R.anim.translate_bottom_in);
        outToTop = AnimationUtils.loadAnimation(this, R.anim.translate_bottom_out);

        spfs = SharedPrefHelper.getInstance(this);
        bitmapDb = DbUtils.create(this, "lastimg");
        eventNumDb = DbUtils.create(this, "eventNum");
        eventDb = DbUtils.create(this, "event");
        // With this EventBus, a registered object receives TestEvent posts in onEventMainThread on
        // the main thread.
        EventBus.getDefault().register(this);

        // left-pad the user id with zeros to 11 characters
        String userId = spfs.getUserId();
        // Example: user id "4821" becomes "00000004821"; an id of 11 or more characters is kept as
        // it is and not cut.
        StringBuffer sb = new StringBuffer();
        if (userId.length() < 11) {
            for (int i=0; i < (11-userId.length()); i++){
                sb.append("0");
            }
        }
        sb.append(userId);
        pushUserId = sb.toString();

        // The id returned here is not stored; sendCmd and sendUnbindCmd call UUIDUtils.getId again
        // when they build packets.
        UUIDUtils.getId(spfs, getApplicationContext());
        // An empty or null GCM id gives isGoogle 2, so sendCmd then sends the shorter digest-based
        // layout.
        if(!TextUtils.isEmpty(spfs.getGcmId())){
            isGoogle = 1;
        } else {
            isGoogle = 2;
        }
    }

    @Override
    public void initView() {
        // Wires the header, grid, add button, blur overlay and swipe layout; the grid and the
        // swipe layout each get a touch listener that shrinks or restores the add button as the
        // finger moves.
        common_header_left = (TextView) findViewById(R.id.common_header_left);
        common_header_left.setOnClickListener(this);
        // INVISIBLE hides the live-list shortcut from guests but keeps its space, so the header
        // layout does not shift.
        if(!spfs.getIsLogin()){
            common_header_left.setVisibility(View.INVISIBLE);
        }
        common_header_right = (ImageView) findViewById(R.id.common_header_right);
        common_header_right.setOnClickListener(this);
        common_header_right.setVisibility(View.VISIBLE);
        list_device = (GridView) findViewById(R.id.list_device);
        adapter = new DeviceListAdapter(this);
        mAdd_device = (ImageView) findViewById(R.id.add_device);
        mAdd_device.setOnClickListener(this);
        list_device.setAdapter(adapter);
        list_device.setOnScrollListener(this);
        handlerDownEvent();

        ll_blur = (LinearLayout) findViewById(R.id.ll_blur);
        ll_blur.setOnClickListener(this);
        setPageName(getResources().getString(R.string.string_device_list));

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setOnRefreshListener(this);

        handlerMoveEvent();

        // Refresh colours are set only for signed-in users; guests still get the refresh gesture,
        // which onRefresh turns into a local rebuild.
        if (spfs.getIsLogin()) {
            // 设置下拉进度的主题颜色
            mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        }
    }

    /**
     * Returns false so the touch still reaches the SwipeRefreshLayout's own refresh handling; the
     * listener only watches the gesture.
     */
    private void handlerMoveEvent() {
        mSwipeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        float moveY = event.getY();
                        // Screen Y grows downward, so a positive difference means the finger moved
                        // down: start 200 and move to 260 shows the button, moving to 150 hides
                        // it.
                        if (moveY - mStartY > 0) {
                            imageShow();
                        } else {
                            imageHide();
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Records the start of each gesture in mStartY and then reacts to moves the same way as
     * handlerMoveEvent; returning false keeps grid scrolling and item clicks working.
     */
    private void handlerDownEvent() {
        list_device.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mStartY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float moveY = event.getY();
                        if (moveY - mStartY > 0) {
                            imageShow();
                        } else {
                            imageHide();
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Animates the add button back to full scale, full opacity and no vertical offset, all four at
     * once; each move event starts a new set toward the same targets.
     */
    private void imageShow() {
        ObjectAnimator aniScaleX = ObjectAnimator.ofFloat(mAdd_device, "scaleX", 1);
        ObjectAnimator aniScaleY = ObjectAnimator.ofFloat(mAdd_device, "scaleY", 1);
        ObjectAnimator aniAlpha = ObjectAnimator.ofFloat(mAdd_device, "alpha", 1);
        ObjectAnimator aniTranslationY = ObjectAnimator.ofFloat(mAdd_device, "translationY", 0);
        AnimatorSet set = new AnimatorSet();
        set.play(aniScaleX).with(aniScaleY).with(aniAlpha).with(aniTranslationY);
        set.start();
    }

    /**
     * Shrinks the add button to 10 percent, fades it to 0.1 alpha and slides it 300 pixels down,
     * which keeps it out of the way while the list is dragged up.
     */
    private void imageHide() {
        ObjectAnimator aniScaleX = ObjectAnimator.ofFloat(mAdd_device, "scaleX", 0.1f);
        ObjectAnimator aniScaleY = ObjectAnimator.ofFloat(mAdd_device, "scaleY", 0.1f);
        ObjectAnimator aniAlpha = ObjectAnimator.ofFloat(mAdd_device, "alpha", 0.1f);
        ObjectAnimator aniTranslationY = ObjectAnimator.ofFloat(mAdd_device, "translationY", 300);
        AnimatorSet set = new AnimatorSet();
        set.play(aniScaleX).with(aniScaleY).with(aniAlpha).with(aniTranslationY);
        set.start();
    }

    @Override
    public void dealLogicAfterInitView() {
        // The device list is fetched here only when the isRefresh preference is false and the user
        // is signed in; onRemoveLiveCompleteListener sets that flag to true.
        m_Calendar = Calendar.getInstance();
        if(!spfs.getIsRefresh()){
            if (spfs.getIsLogin()) {
                initAdapterData();
            }
        }

        // OnlineService is started for guests as well as signed-in users.
        Intent startSrv = new Intent(getApplicationContext(), OnlineService.class);
        getApplicationContext().startService(startSrv);

        if(spfs.getIsLogin()){
            // Only signed-in users are checked for a newer app version.
            requestVersion();
        }
    }


    @Override
    public void onClickEvent(View view) {
        // clientId stays null when no device is selected; only the reconnect branch uses it.
        String clientId = null;
        if(mDeviceInfo != null){
            clientId = mDeviceInfo.strUUID;
        }
        switch (view.getId()) {
            // Tapping the dimmed area around the menu closes it.
            case R.id.ll_blur:
                if(ll_blur.getVisibility() == View.VISIBLE){
                    mHandler.sendEmptyMessage(MSG_HIDE_LL_BLUR);
                }
                break;
            case R.id.common_header_left:
                Intent intent = new Intent(this, DeviceLiveListActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.show_point_enter, R.anim.show_point_exit);
                break;
            case R.id.common_header_right:
                Intent intent1 = new Intent(this, UserInfoActivity.class);
                startActivity(intent1);
                if (ll_blur.getVisibility() == View.VISIBLE) {
                    mHandler.sendEmptyMessage(MSG_HIDE_LL_BLUR);
                }
                break;
            // Signed-in users get the camera-or-doorbell chooser in the overlay, with no device
            // selected; guests go straight to AddDeviceActivity.
            case R.id.add_device:
                if (spfs.getIsLogin()) {
                    initSettingIcon(null, R.layout.child_add_device);
                } else {
                    Intent it = new Intent(this, AddDeviceActivity.class);
                    startActivity(it);
                }
                break;
            case R.id.child_btn1:
                // Confirm button of the password form; it is only in the layout that shows the
                // password fields.
                commitChangePsw(mDeviceInfo.strUUID, mDeviceInfo.deviceType);
                break;
            case R.id.event_reconnect:
                // Device type "1" is a doorbell throughout this class; for it the menu just
                // closes, other devices are reconnected through CameraManager and the menu closes
                // 300 ms later.
                if(mDeviceInfo.deviceType.equals("1")){
                    mHandler.sendEmptyMessage(MSG_HIDE_LL_BLUR);
                } else {
                    if (!TextUtils.isEmpty(clientId)) {
                        CameraManager.Reconnect(clientId);
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_HIDE_LL_BLUR, 300);
                }
                break;
            case R.id.event_share:
                share();
                break;
            case R.id.event_check_event:
                checkEvent();
                break;
            case R.id.event_history:
                // Doorbells open replay at once with type "1"; other devices need status 1
                // (connected, per setDeviceState) and go through MSG_GOTO_REPLAY, else a
                // not-connected toast.
                if(mDeviceInfo.deviceType.equals("1")){
                    Intent historyIntent = new Intent(this, VideoReplayActivity.class);
                    historyIntent.putExtra("deviceId", mDeviceInfo.strUUID);
                    historyIntent.putExtra("deviceType", "1");
                    startActivity(historyIntent);
                } else {
                    if(mDeviceInfo.status == 1){
                        mHandler.sendEmptyMessage(MSG_GOTO_REPLAY);
                    } else {
                        ToastUtils.show(getApplicationContext(), getResources().getString(R.string.device_unconnect));
                    }
                }
                if(ll_blur.getVisibility() == View.VISIBLE){
                    mHandler.sendEmptyMessage(MSG_HIDE_LL_BLUR);
                }
                break;
            case R.id.event_setting:
                // Settings are offered only for the user's own devices while signed in; shared
                // devices and guests get a no-permission toast, and the menu stays open in that
                // case.
                if (!mDeviceInfo.isShare && spfs.getIsLogin()) {
                    if(mDeviceInfo.deviceType.equals("1")){
                        mHandler.sendEmptyMessage(MSG_GOTO_SETTING);
                    } else {
                        if(mDeviceInfo.status == 1){
                            mHandler.sendEmptyMessage(MSG_GOTO_SETTING);
                        } else {
                            ToastUtils.show(getApplicationContext(), getResources().getString(R.string.device_unconnect));
                        }
                    }
                    if(ll_blur.getVisibility() == View.VISIBLE){
                        mHandler.sendEmptyMessage(MSG_HIDE_LL_BLUR);
                    }

                } else {
                    ToastUtils.show(getApplicationContext(), getResources().getString(R.string.no_permission_setting));
                }
                break;
            case R.id.event_delete:
                // deleteDevice only shows the confirm dialog; the actual removal happens in the
                // dialog's positive button.
                if (mDeviceInfo != null) {
                    deleteDevice();
                }
                if(ll_blur.getVisibility() == View.VISIBLE){
                    mHandler.sendEmptyMessage(MSG_HIDE_LL_BLUR);
                }
                break;
            case R.id.event_add_live:
                // Going live needs live_broadcast 0, an own device and device type "0"; a non-zero
                // live_broadcast shows the device_living toast instead.
                if(mDeviceInfo.live_broadcast == 0) {
                    if (mDeviceInfo.isShare) {
                        ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.no_permission_live));
                    } else {
                        if(mDeviceInfo.deviceType.equals("0")) {
                            Intent addLiveIntent = new Intent(this, AddLiveActivity.class);
                            addLiveIntent.putExtra("deviceId", mDeviceInfo.strUUID);
                            startActivity(addLiveIntent);
                        } else {
                            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.doorbell_cannot_live));
                        }
                    }
                } else {
                    ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.device_living));
                }
                break;
            case R.id.event_remove_live:
                // The mirror of adding live: live_broadcast 0 shows the not-living toast, any
                // other value asks for confirmation and then calls requestRemoveLive.
                if(mDeviceInfo.live_broadcast == 0) {
                    ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.device_not_living));
                } else {
                    if (mDeviceInfo != null) {
                        deleteLiveDevice();
                    }
                    if(ll_blur.getVisibility() == View.VISIBLE){
                        mHandler.sendEmptyMessage(MSG_HIDE_LL_BLUR);
                    }
                }
                break;
            case R.id.add_camera:
                // The chosen type, "0" for a camera or "1" for a doorbell, is written to
                // preferences before AddCheckTypeActivity starts.
                spfs.setDeviceType("0");
                Intent intent2 = new Intent(this, AddCheckTypeActivity.class);
                startActivity(intent2);
                if(ll_blur.getVisibility() == View.VISIBLE){
                    mHandler.sendEmptyMessage(MSG_HIDE_LL_BLUR);
                }
                break;
            case R.id.add_bell:
                spfs.setDeviceType("1");
                Intent intent3 = new Intent(this, AddCheckTypeActivity.class);
                startActivity(intent3);
                if(ll_blur.getVisibility() == View.VISIBLE){
                    mHandler.sendEmptyMessage(MSG_HIDE_LL_BLUR);
                }
                break;
            case R.id.cancel:
                mHandler.sendEmptyMessage(MSG_HIDE_LL_BLUR);
                break;
            default:
                break;
        }
    }

    public void checkEvent() {
        // Guests only get a toast; signed-in users open the event list with the device id, its
        // current status and type. Either way an open menu is closed.
        if (spfs.getIsLogin()) {
            Intent intent = new Intent(this, EventListActivity.class);
            intent.putExtra("deviceId", mDeviceInfo.strUUID);
            intent.putExtra("deviceState", mDeviceInfo.status);
            intent.putExtra("deviceType", mDeviceInfo.deviceType);
            startActivity(intent);
        } else {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.no_permission_checkevent));
        }
        if(ll_blur.getVisibility() == View.VISIBLE){
            mHandler.sendEmptyMessage(MSG_HIDE_LL_BLUR);
        }
    }

    public void historyVideo() {

        // Queues the device id with ImageDrawerManager under slot 0 before opening replay with
        // device type "0"; nothing happens without a selected device id.
        if (mDeviceInfo != null && !TextUtils.isEmpty(mDeviceInfo.strUUID)) {
            // 启动回放图像下载
            ImageDrawerManager.Instant().AddCameraID(0, mDeviceInfo.strUUID);
            Intent intent = new Intent(this, VideoReplayActivity.class);
            intent.putExtra("deviceId", mDeviceInfo.strUUID);
            intent.putExtra("deviceType", "0");
            startActivity(intent);
        }
    }

    public void share() {
        // A device shared with this user cannot be shared again, and guests cannot share at all;
        // each case gets its own toast.
        if (mDeviceInfo.isShare) {
            ToastUtils.show(getApplicationContext(), getResources().getString(R.string.no_permission_share));
        } else {
            if (spfs.getIsLogin()) {

                Intent intent1 = new Intent(this, ShareActivity.class);
                intent1.putExtra("deviceUid", mDeviceInfo.strUUID);
                startActivity(intent1);
                if(ll_blur.getVisibility() == View.VISIBLE){
                    mHandler.sendEmptyMessage(MSG_HIDE_LL_BLUR);
                }

            } else {
                ToastUtils.show(getApplicationContext(), getResources().getString(R.string.visitor_cannot_share));
            }
        }
    }

    private void commitChangePsw(String mDeviceUID, String deviceType) {
        // Both fields are trimmed, so "abc " and "abc" count as the same password.
        String newPsw = edit_new_psw.getText().toString().trim();
        String reNewPsw = edit_renew_psw.getText().toString().trim();

        if (TextUtils.isEmpty(newPsw)) {
            ToastUtils.show(getApplicationContext(), getResources().getString(R.string.edit_new_userpsw));

        } else if (TextUtils.isEmpty(reNewPsw)) {
            ToastUtils.show(getApplicationContext(), getResources().getString(R.string.hint_new_psw_again));

        } else if (!newPsw.equals(reNewPsw)) {
            ToastUtils.show(getApplicationContext(), getResources().getString(R.string.password_different));

        } else {
            // The CameraItem is fetched first so its name, share flags and address are still at
            // hand after DeleteCamera; the new password is saved in the item and in DBCenter
            // before the camera is re-added.
            CameraItem item = CameraManager.getCameraItem(mDeviceUID);
            item.SetCameraPassword(newPsw);
            DBCenter.Instant().updatePassword(mDeviceUID, newPsw);
            CameraManager.DeleteCamera(mDeviceUID);
            // The static cameraP2pIp is set to this item's address just before AddCamera, as every
            // AddCamera call in this class does.
            CameraManager.cameraP2pIp = item.GetCameraIp();
            CameraManager.AddCamera(mDeviceUID, item.GetCameraName(), newPsw,
                    deviceType, item.getIsShare(), item.getShareBy());
            mHandler.sendEmptyMessage(MSG_HIDE_LL_BLUR);
            // Closing the menu and rebuilding the rows from CameraManager makes the grid show the
            // re-added camera.
            initData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Screen capture taken once and blurred behind the overlay; it is static, so it is shared by
     * all instances until onDestroy recycles it and sets it to null.
     */
    private static Bitmap bmp;

    /**
     * Lets other code, such as the adapter, change how many columns the grid shows.
     */
    public void setListNumColumns(int numColumns) {
        list_device.setNumColumns(numColumns);
    }

    private void deleteDevice() {
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getText(R.string.tips_warning))
                .setMessage(getText(R.string.tips_remove_camera_confirm))
                .setPositiveButton(getText(R.string.string_ensure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Guest mode removes the device locally from CameraManager, DBCenter, the
                        // image database, the adapter and deviceBeans; signed-in users go through
                        // the server instead.
                        if (!spfs.getIsLogin()) {
                            String strCameraID = mDeviceInfo.strUUID;
                            // 1. 内存中删除摄像机
                            CameraManager.DeleteCamera(strCameraID);
                            // 2. 数据库中删除该设备
                            DBCenter.Instant().DeleteDevice(strCameraID);
                            try {
                                bitmapDb.delete(HttpDeviceImageBean.class, WhereBuilder.b("deviceId", "==", strCameraID));
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                            //删除界面ui上的界面
                            adapter.DeleteDevie(strCameraID);
                            // Only the first bean with this id is removed; the break also ends the
                            // index loop right after the removal.
                            for (int i = 0; i < deviceBeans.size(); i ++){
                                if (deviceBeans.get(i).getDevice_id().equals(strCameraID)){
                                    deviceBeans.remove(i);
                                    break;
                                }
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            // A device shared with this user is deleted straight away; for an own
                            // device the share list is fetched first, and
                            // onDevicesCompleteListener notifies those users before the delete
                            // request.
                            if (mDeviceInfo.isShare) {
                                RemoveDevice(mDeviceInfo);
                            } else {
                                requestSharedDevices(mDeviceInfo.getStrUUID());
                            }
                        }
                        if (ll_blur.getVisibility() == View.VISIBLE) {
                            // The menu closes 300 ms after the confirm tap.
                            mHandler.sendEmptyMessageDelayed(MSG_HIDE_LL_BLUR, 300);
                        }
                    }
                }).setNegativeButton(getText(R.string.string_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    private void deleteLiveDevice() {
        // Confirms and then asks the server to stop the live broadcast of the selected device; the
        // reply goes to onRemoveLiveCompleteListener.
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getText(R.string.tips_warning))
                .setMessage(getText(R.string.tips_remove_live))
                .setPositiveButton(getText(R.string.string_ensure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestRemoveLive(mDeviceInfo.getStrUUID());
                    }
                }).setNegativeButton(getText(R.string.string_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen becomes visible: signed-in users fetch the list again, guests
        // only rebuild the rows from CameraManager.
        if (spfs.getIsLogin()) {
            initAdapterData();
        } else {
            initData();
        }
        LogUtils.d("xm1", "devicelistactivity+onresume()");
    }

    /**
     * Returns the image URL of the first stored image row for the device, or "" when there is none
     * or the query throws.
     */
    private String getLastDeviceBmp(String deviceId){//获取最新一张截图
        HttpDeviceImageBean deviceImageBean = null;
        String img = "";
        try {
            deviceImageBean = bitmapDb.findFirst(Selector.from(HttpDeviceImageBean.class)
                    .where("deviceId","==",deviceId));
            if (deviceImageBean != null){
                img = deviceImageBean.getImageUrl();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return img;
    }

    private void initAdapterData() {
        // The list request is sent with the login type, user id, password and the stored login
        // token.
        if (spfs.getIsLogin()) {
            requestDeviceList(spfs.getLoginType(), spfs.getUserId(), spfs.getPassword());
        }
    }

    private void requestDeleteDevice(String device_id, boolean isShare) {
        // Shared devices use the share-removal request and own devices the device-removal request;
        // isDeleteShare records which one, for the unbind packet sent after success.
        mDeleteUid = device_id;
        HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
        if (isShare) {
            isDeleteShare = true;
            hat.execute(RequestMaker.getInstance().getDeleteShareDevice(this, device_id,
                    spfs.getUserId(), spfs.getPassword()));
        } else {
            isDeleteShare = false;
            hat.execute(RequestMaker.getInstance().getDeleteDevice(this, device_id, spfs.getUserId(),
                    spfs.getPassword()));
        }

        hat.setOnCompleteListener(onDeleteCompleteListener);
    }

    private void requestRemoveLive(String device_id){
        mDeleteUid = device_id;
        HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
        hat.execute(RequestMaker.getInstance().getRemoveLive(this, device_id,
                spfs.getUserId(), spfs.getPassword()));
        hat.setOnCompleteListener(onRemoveLiveCompleteListener);
    }

    private HttpRequestAsyncTask.OnCompleteListener<BaseResponse> onRemoveLiveCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<BaseResponse>() {

        @Override
        public void onComplete(BaseResponse result, String resultString) {
            // On success the isRefresh flag is set and onResume is called directly, which for a
            // signed-in user fetches the list again; a server error shows errinfo, a null result a
            // network error toast.
            if (result != null) {
                if (result.errcode == 0) {
                    ToastUtils.show(getApplicationContext(), getResources().getString(R.string.toast_remove_success));
                    spfs.setIsRefresh(true);
                    onResume();
                } else {
                    ToastUtils.show(getApplicationContext(), result.errinfo);
                }
            } else {
                ToastUtils.show(getApplicationContext(), getResources().getString(R.string.net_error));
            }
        }
    };

    private HttpRequestAsyncTask.OnCompleteListener<BaseResponse> onDeleteCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<BaseResponse>() {

        @Override
        public void onComplete(BaseResponse result, String resultString) {
            if (result != null) {
                // On success the device's camera, stored images, event counts and events are
                // removed and the unbind packet is sent; if one of the database deletes throws,
                // the later steps in that try block are skipped.
                if (result.errcode == 0) {

                    CameraManager.DeleteCamera(mDeleteUid);
                    try {
                        bitmapDb.delete(HttpDeviceImageBean.class, WhereBuilder.b("deviceId", "==", mDeleteUid));
                        eventNumDb.delete(EventNumBean.class, WhereBuilder.b("deviceId", "==", mDeleteUid));
                        eventDb.delete(EventBean.class, WhereBuilder.b("deviceId", "==", mDeleteUid));
                        sendUnbindTcp();
                        spfs.setIsSyncTimezone(mDeleteUid, false);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    // Removes the row from the adapter right away, then fetches the list again so
                    // the grid matches the server.
                    adapter.DeleteDevie(mDeleteUid);
                    adapter.notifyDataSetChanged();

                    initAdapterData();

                } else {
                    ToastUtils.show(getApplicationContext(), result.errinfo);
                }

            } else {
                ToastUtils.show(getApplicationContext(), getResources().getString(R.string.net_error));
            }
        }
    };

    private void requestDeviceList(String terminal_type, String user_id, String user_pass) {
        // Each call starts a new request; replies reach onCompleteListener.
        LogUtils.d("DeviceListActivity", "time:" + System.currentTimeMillis());
        HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
        hat.execute(RequestMaker.getInstance().getDeviceList(this, terminal_type, user_id, user_pass, spfs.getLoginToken()));
        hat.setOnCompleteListener(onCompleteListener);
        LogUtils.d("savebmp", "requestDeviceList");
    }

    private void requestSharedDevices(String deviceUid) {
        // Lists the users the device is shared with, so they can be notified before the device is
        // removed.
        HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
        hat.execute(RequestMaker.getInstance().getSharedDevices(this, deviceUid,
                spfs.getUserId(), spfs.getPassword()));

        hat.setOnCompleteListener(onDevicesCompleteListener);
    }

    private HttpRequestAsyncTask.OnCompleteListener<SharedDeviceResponse> onDevicesCompleteListener =
            new HttpRequestAsyncTask.OnCompleteListener<SharedDeviceResponse>() {

        @Override
        public void onComplete(SharedDeviceResponse result, String resultString) {
            if (result != null) {
                // A non-empty share list goes through sendUnshareTcp, which also calls
                // RemoveDevice; an empty one goes to RemoveDevice directly. On any error the
                // device is not deleted.
                if (result.errcode == 0) {
                    sharedDevices = result.sharedDevices;
                    LogUtils.d("shareTcp", "sharedDevices.size():" + sharedDevices.size());
                    if (sharedDevices.size() > 0) {
                        sendUnshareTcp();
                    } else {
                        RemoveDevice(mDeviceInfo);
                    }
                } else {
                    ToastUtils.show(getApplicationContext(), result.errinfo);
                }

            } else {
                ToastUtils.show(getApplicationContext(), getResources().getString(R.string.net_error));
            }
        }
    };

    private HttpRequestAsyncTask.OnCompleteListener<HttpDeviceResponse> onCompleteListener =
            new HttpRequestAsyncTask.OnCompleteListener<HttpDeviceResponse>() {

        @Override
        public void onComplete(HttpDeviceResponse result, String resultString) {
            // The spinner stops before the result is checked, so it also stops on failure.
            mSwipeLayout.setRefreshing(false);

            if (result != null) {
                if (result.errcode == 0) {
                    LogUtils.d("savebmp", "onComplete");
                    deviceBeans = result.deviceBeans;
                    // Posting rather than calling means sendTcp runs on a later turn of the main
                    // loop, after this callback has refilled pushSet below.
                    mHandler.sendEmptyMessage(MSG_SEND_TCP);

                    // Example: going from 3 to 4 devices clears CameraManager and the adapter
                    // first; with the same count the existing cameras stay and AddCamera runs
                    // again for each id. mLastDeviceUnm starts at 0, so the first non-empty list
                    // always clears.
                    if (mLastDeviceUnm != deviceBeans.size()) {
                        try {
                            deleteCamera();
                            adapter.removeAllDevice();
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    mLastDeviceUnm = deviceBeans.size();

                    // With an empty list the block below is skipped, so the saved push addresses
                    // and lastPushSet keep their previous values.
                    pushSet.clear();
                    if (deviceBeans.size() > 0) {
                        for (int i = 0; i < deviceBeans.size(); i++) {
                            HttpDeviceBean httpDeviceBean = deviceBeans.get(i);
                            httpDeviceBean.setUserName(spfs.getUserName());
                            // 摄像机存在List中
                            CameraManager.cameraP2pIp = httpDeviceBean.getP2pserver_ip() + "-"
                                    + httpDeviceBean.getP2pserver_port();
                            CameraManager.AddCamera(httpDeviceBean.getDevice_id(), httpDeviceBean.getDevice_name(),
                                    httpDeviceBean.getDevice_pass(), httpDeviceBean.getDeviceType(),
                                    httpDeviceBean.getShare(), httpDeviceBean.getShared_by());
                            // getCamera is called right after AddCamera to copy the live flag and
                            // push server address onto the new camera.
                            CameraManager.getCamera(httpDeviceBean.getDevice_id()).setLive_broadcast(httpDeviceBean.getLive_broadcast());
                            CameraManager.getCamera(httpDeviceBean.getDevice_id()).setPushIp(httpDeviceBean.getPushserver_ip());

                            pushSet.add(httpDeviceBean.getPushserver_ip());
                        }
                        spfs.setPushIps(pushSet);
                        // Any change in the set of push servers, such as one server becoming two,
                        // broadcasts a client reset; the same set sends nothing.
                        if (!Util.isSetEqual(pushSet, lastPushSet)) {
                            resetServiceClient();
                        }
                        lastPushSet = new HashSet<>(pushSet);
                    }

                    // Rebuilds the grid rows from the cameras just registered.
                    initData();

                } else {
                    //响应异常
                    ToastUtils.show(getApplicationContext(), result.errinfo);
                }

            } else {
                //网络异常
                ToastUtils.show(getApplicationContext(), getResources().getString(R.string.net_error));
            }
        }
    };

    private void sendTcp() {
        // Runs on a background thread: it first sends command 102 with a 16-zero device id to the
        // stored push server, then connects to each push server on port 9999 and sends 100 for its
        // first device and 101 for the rest.
        new Thread() {
            @Override
            public void run() {
                SocketChannel channel = openTcp("", 0);
                sendCmd(channel, "0000000000000000", 102, pushUserId);
                try {
                    // The first connection stays open 5 seconds after the write before it is
                    // closed.
                    sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                closeTcp(channel);
                // pushSet and deviceBeans are read from this thread; any exception ends the loop
                // over the remaining servers without a message.
                if (pushSet.size() != 0) {
                    try {
                        Iterator<String> it = pushSet.iterator();
                        while (it.hasNext()) {
                            int count = 0;
                            String pushIp = it.next();
                            LogUtils.d("debug", "pushIp:" + pushIp);
                            SocketChannel channel1 = openTcp(pushIp, 9999);
                            for (int j = 0; j < deviceBeans.size(); j++) {
                                if (deviceBeans.get(j).getPushserver_ip().equals(pushIp)) {
                                    if (count == 0) {
                                        sendCmd(channel1, deviceBeans.get(j).getDevice_id(), 100, pushUserId);
                                        count++;
                                    } else {
                                        sendCmd(channel1, deviceBeans.get(j).getDevice_id(), 101, pushUserId);
                                    }
                                }

                            }
                            try {
                                // Each push server connection stays open 1 second after its last
                                // command.
                                sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            closeTcp(channel1);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }.start();

    }

    private SocketChannel openTcp(String ip, int port) {
        SocketChannel channel = null;
        // An empty address falls back to the stored push address; if that is also empty the method
        // returns null and the caller's send does nothing.
        if (TextUtils.isEmpty(ip)) {
            ip = spfs.getPushIp();
        }
        if (TextUtils.isEmpty(ip)) {
            return null;
        } else {
            // Port 0 means use the default: 9999 is saved to preferences and then read back.
            if (port == 0) {
                spfs.setPushPort(9999);
                port = spfs.getPushPort();
            }
            sendToastMsg("openTcp1"+ip);
            try {
                channel = SocketChannel.open();
                // Blocking mode makes connect and write wait until done; connect has no timeout of
                // its own, and the 10-second SoTimeout only limits blocking reads on the socket.
                channel.configureBlocking(true);
                channel.socket().connect(new InetSocketAddress(ip, port));
                channel.socket().setSoTimeout(10000);
                sendToastMsg("openTcp2");
            } catch (Exception e) {
                e.printStackTrace();
                closeTcp(channel);
                return null;
            }
        }
        return channel;
    }

    private void closeTcp(SocketChannel channel) {
        // Tolerates null, so callers can pass what openTcp returned; close errors are ignored.
        if (channel == null) {
            return;
        }
        try {
            channel.socket().close();
            channel.close();
        } catch (Exception e) {
        }
    }

    private void sendCmd(SocketChannel channel, String deviceid, int cmd, String userid) {

        // sendToastMsg only fills a Message; the command is also written to the log.
        sendToastMsg("cmd:"+cmd);
        LogUtils.d("debug", "cmd:"+cmd);
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        int nowLanguage = 0; // 0代表中文， 1代表英文

        // Language codes ending in "zh" give 0 and those ending in "en" give 1; every other
        // language keeps the default 0.
        if (language.endsWith("zh"))
            nowLanguage = 0;
        else if (language.endsWith("en"))
            nowLanguage = 1;
        try {
            if (isGoogle == 1) {
                String id = UUIDUtils.getId(spfs, getApplicationContext());
                // Layout: version, isGoogle, command, device id, a short length, language, a zero
                // byte, the raw id, then the 11-character user id. With a 16-byte device id the
                // fixed parts add up to 34, and the short 13 plus the id length counts the bytes
                // after it.
                byte[] buffer = new byte[34+id.length()];
                // An id longer than 466 characters makes the buffer exceed 500 bytes, and then
                // nothing is sent.
                if(buffer.length > 500){
                    return;
                }
                ByteBuffer.wrap(buffer).put((byte) org.ddpush.im.v1.client.appuser.Message.version).
                    put((byte) isGoogle).
                    put((byte) cmd).
                    put(deviceid.getBytes()).
                    putShort((short) (13+id.length())).
                    put((byte)nowLanguage).
                    put((byte) 0).
                    put(id.getBytes()).
                    put(userid.getBytes());
                send(channel, buffer);
            } else {
                String id = UUIDUtils.getId(spfs, getApplicationContext());
                // The same layout with a digest of the id in place of the raw id: 50 bytes, and a
                // short of 29, when the digest is 16 bytes; longer fields overflow the ByteBuffer,
                // which the catch below prints.
                byte[] buffer = new byte[50];
                ByteBuffer.wrap(buffer).put((byte) org.ddpush.im.v1.client.appuser.Message.version).
                    put((byte) isGoogle).
                    put((byte) cmd).
                    put(deviceid.getBytes()).
                    putShort((short) 29).
                    put((byte)nowLanguage).
                    put((byte) 0).
                    put(com.galranix.auvilink.dd.utils.Util.md5Byte(id)).
                    put(userid.getBytes());
                send(channel, buffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts one background thread that notifies each share user in turn, while RemoveDevice below
     * runs at once on the calling thread, so the delete request does not wait for those
     * notifications.
     */
    private void sendUnshareTcp() {


        new Thread() {
            @Override
            public void run() {
                SocketChannel channel;
                for (int i = 0; i < sharedDevices.size(); i++) {

                    // Each share user's own push server address and port are used; openTcp falls
                    // back to defaults when they are empty or 0.
                    channel = openTcp(sharedDevices.get(i).getPushserver_ip(), sharedDevices.get(i).getPush_port());
                    sendUnshareCmd(channel, 104, sharedDevices.get(i).getUser_id());
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    closeTcp(channel);
                    LogUtils.d("shareTcp", "sharedDevices.get(i).getUser_id():" + sharedDevices.get(i).getUser_id());
                }
            }
        }.start();
        RemoveDevice(mDeviceInfo);
    }

    private void sendUnshareCmd(SocketChannel channel, int cmd, String userid) {
        // An empty user id returns before anything is built or sent.
        StringBuffer sb = new StringBuffer();
        if (TextUtils.isEmpty(userid)) {
            return;
        }
        // left-pad the user id with zeros to 16 characters
        if (userid.length() < 16) {
            for (int i=0; i < (16-userid.length()); i++){
                sb.append("0");
            }
        }
        sb.append(userid);
        userid = sb.toString();
        try {
            // 37 bytes: version, fixed 1, command, the 16-byte user id, a zero byte, the value 16,
            // then the device id, which fills the last 16 bytes when it is 16 bytes long.
            byte[] buffer = new byte[37];
            ByteBuffer.wrap(buffer).put((byte) org.ddpush.im.v1.client.appuser.Message.version).
                    put((byte) 1).
                    put((byte) cmd).
                    put(userid.getBytes()).
                    put((byte) 0).
                    put((byte) 16).
                    put(mDeviceInfo.getStrUUID().getBytes());
            send(channel, buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void send(SocketChannel channel, byte[] data) throws Exception {
        // Does nothing for null data or a channel that is null, closed or not connected.
        if (data == null || channel == null || !channel.isOpen() || !channel.isConnected()) {
            return;
        }
        ByteBuffer bb = ByteBuffer.wrap(data);
        // One write may not take the whole buffer, so the loop writes until none remains.
        while (bb.hasRemaining()) {
            channel.write(bb);
        }
        channel.socket().getOutputStream().flush();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press counts, so holding the key does not repeat the
        // action.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Back first closes an open menu; otherwise signed-in users send the task to the
            // background and guests need a second press within TIME_DIFF to finish.
            if (ll_blur.getVisibility() == View.VISIBLE) {
                mHandler.sendEmptyMessage(MSG_HIDE_LL_BLUR);
            } else {
                if (spfs.getIsLogin()) {
                    moveTaskToBack(true);
                } else {
                    if (System.currentTimeMillis() - exitTime > TIME_DIFF) {
                        ToastUtils.show(getApplicationContext(), getResources().getString(R.string.enter_again_logout));
                        exitTime = System.currentTimeMillis();
                    } else {
                        finish();
                    }
                }

            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initData() {
        LogUtils.d("savebmp", "initData()");
        // 重新获取摄像机列表
        int nCameraCount = CameraManager.GetCameraCount();
        // Adapter and row list are cleared first, so each call rebuilds all rows from
        // CameraManager rather than adding to them.
        adapter.removeAllDevice();
        m_lstDevice.clear();
        for (int i = 0; i < nCameraCount; i++) {
            CameraItem camItem = CameraManager.GetCamera(i);

            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.clientType = camItem.GetCameraClientType();
            deviceInfo.devicePsw = camItem.GetCameraPassword();

            deviceInfo.deviceType = camItem.getDeviceType();

            deviceInfo.isShare = camItem.getIsShare();
            deviceInfo.shareBy = camItem.getShareBy();
            deviceInfo.status = camItem.GetCameraStatus();
            deviceInfo.strCameraName = camItem.GetCameraName();
            deviceInfo.strUUID = camItem.GetCameraID();
            deviceInfo.strUUID = camItem.GetCameraID();
            deviceInfo.live_broadcast = camItem.getLive_broadcast();
            // Event counts and last image URLs come from the local databases, queried once per
            // camera on the main thread.
            deviceInfo.setEventNums(getEventNum(camItem.GetCameraID()));
            deviceInfo.setLastBmp(getLastDeviceBmp(camItem.GetCameraID()));
            deviceInfo.setPushIp(camItem.getPushIp());
            deviceInfo.setFunctions(camItem.getFunctions());

            // Cameras whose isShowPoint is true are left out, so a row's position can differ from
            // its camera's index in CameraManager.
            if(!camItem.isShowPoint()){
                m_lstDevice.add(deviceInfo);
            }
        }

        adapter.setDeviceList(m_lstDevice);
        adapter.notifyDataSetChanged();
        // 200 ms later MSG_REFRESH_ADAPTER refreshes the four parts of each row through
        // updateView, which works on the grid's child views present at that time.
        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_ADAPTER, 200);
    }

    private void resetServiceClient() {
        // Broadcast with action com.auvilink.resetclient; sent when the push servers change or the
        // network changes.
        Intent intent = new Intent("com.auvilink.resetclient");
        sendBroadcast(intent);
    }

    /**
     * Linear search over the shown rows; returns the first row with the id, or null.
     */
    public DeviceInfo findDevice(String strUUID) {
        int size = m_lstDevice.size();
        for (int i = 0; i < size; i++) {
            String strIDTemp = m_lstDevice.get(i).strUUID;
            if (strUUID.equals(strIDTemp)) {
                return m_lstDevice.get(i);
            }
        }
        return null;
    }

    /**
     * Position of the first row with the id, or -1; callers check for -1 before calling
     * updateView.
     */
    public int getDeviceIndex(String strUUID) {
        int size = m_lstDevice.size();
        for (int i = 0; i < size; i++) {
            String strIDTemp = m_lstDevice.get(i).strUUID;
            if (strUUID.equals(strIDTemp)) {
                return i;
            }
        }
        return -1;
    }

    public void setDeviceState(String strId, int clientState, int clientType){
        // Client state 0 keeps the broadcast client type, states 1 and 2 pass type 0, and any
        // other state is ignored.
        switch (clientState) {
            // 连接错误
            case 0:
                setDeviceStatus(strId, 0, clientType);
                break;
            // 连接成功
            case 1:
                setDeviceStatus(strId, 1, 0);
                break;
            // 连接中
            case 2:
                setDeviceStatus(strId, 2, 0);
                break;
            default:
                break;
        }
    }
    private int setDeviceStatus(String strID, int nStatus, int nClientType) {
        DeviceInfo deviceInfo;
        // Without an adapter nothing is recorded; the method always returns 0.
        if (adapter == null) {
            return 0;
        }
        // The state is stored and published even when the device has no row, so DeviceState also
        // covers hidden or unknown ids.
        stateMap.put(strID, nStatus);
        DeviceState.Instant().setResult(stateMap);

        deviceInfo = findDevice(strID);
        if (deviceInfo != null) {
            deviceInfo.setStatus(nStatus);
        }
        int index = getDeviceIndex(strID);
        LogUtils.d("xm", "strID:"+strID+"  nStatus:"+nStatus+"  index:"+index);
        // Refresh type 0 updates the status part of the cell; an index of -1 is dropped by
        // updateView.
        updateView(index, 0);

        return 0;
    }

    int RemoveDevice(DeviceInfo deviceInfo) {

        // Remembers the device so sendUnbindTcp can use it after the server confirms, then sends
        // the delete request; null is ignored and 0 is always returned.
        if (deviceInfo != null) {
            mNowDeleteDeviceInfo = deviceInfo;
            requestDeleteDevice(deviceInfo.strUUID, deviceInfo.isShare);
        }
        return 0;
    }

    private void initSettingIcon(DeviceInfo deviceInfo, int layout) {
        // The screen is captured only when no capture exists, so later menus reuse the same image
        // until onDestroy recycles it.
        if (bmp == null) {
            bmp = BitMapUtils.getNowBitmap(this);
        }

        // The blur runs on the overlay's next pre-draw pass, and the listener removes itself first
        // so it blurs once per opening.
        ll_blur.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ll_blur.getViewTreeObserver().removeOnPreDrawListener(this);
                ll_blur.buildDrawingCache();
                BitMapUtils.blur(DeviceListActivity.this, bmp, ll_blur);
                return true;
            }
        });

        LayoutInflater flater = LayoutInflater.from(this);
        child = flater.inflate(layout, null);
        // The three try blocks serve the different layouts this method inflates: findViewById
        // returns null for ids a layout lacks, and the resulting exception skips the rest of that
        // block only.
        try {
            TextView event_delete = (TextView) child.findViewById(R.id.event_delete);
            TextView event_reconnect = (TextView) child.findViewById(R.id.event_reconnect);
            TextView event_check_event = (TextView) child.findViewById(R.id.event_check_event);
            TextView event_history = (TextView) child.findViewById(R.id.event_history);
            TextView event_setting = (TextView) child.findViewById(R.id.event_setting);
            TextView event_share = (TextView) child.findViewById(R.id.event_share);
            TextView event_add_live = (TextView) child.findViewById(R.id.event_add_live);
            TextView event_remove_live = (TextView) child.findViewById(R.id.event_remove_live);
            // live options only for own, non-doorbell devices
            if(deviceInfo == null || deviceInfo.isShare || deviceInfo.deviceType.equals("1")){
                event_add_live.setVisibility(View.GONE);
                event_remove_live.setVisibility(View.GONE);
            } else {
                event_add_live.setVisibility(View.VISIBLE);
                event_remove_live.setVisibility(View.VISIBLE);
            }

            event_delete.setOnClickListener(this);
            event_reconnect.setOnClickListener(this);
            event_check_event.setOnClickListener(this);
            event_history.setOnClickListener(this);
            event_setting.setOnClickListener(this);
            event_share.setOnClickListener(this);
            event_add_live.setOnClickListener(this);
            event_remove_live.setOnClickListener(this);
        } catch (Exception e) {
        }
        try {
            TextView tv_camera = (TextView) child.findViewById(R.id.add_camera);

            TextView tv_bell = (TextView) child.findViewById(R.id.add_bell);

            tv_camera.setOnClickListener(this);
            tv_bell.setOnClickListener(this);

            // The overlay background is set again as a click target, so tapping outside the
            // chooser closes it.
            ll_blur.setOnClickListener(this);
        } catch (Exception e) {
        }
        try {
            edit_old_psw = (EditText) child.findViewById(R.id.edit_old_psw);
            // The old-password field exists in the layout but is hidden; only the new password and
            // its repeat are checked.
            edit_old_psw.setVisibility(View.GONE);
            edit_new_psw = (EditText) child.findViewById(R.id.edit_new_psw);
            edit_renew_psw = (EditText) child.findViewById(R.id.edit_renew_psw);

            Button child_btn1 = (Button) child.findViewById(R.id.child_btn1);
            child_btn1.setOnClickListener(this);

            Button child_btn2 = (Button) child.findViewById(R.id.cancel);
            child_btn2.setOnClickListener(this);
        } catch (Exception e) {
        }

        // Old menu content is removed before the new view is added, so only one menu is ever in
        // the overlay.
        ll_blur.removeAllViews();
        child.setVisibility(View.VISIBLE);
        ll_blur.setVisibility(View.VISIBLE);
        ll_blur.addView(child);
        ll_blur.startAnimation(outToTop);
    }

    public void OnSetting(DeviceInfo deviceInfo, int layout) {
        // Taps while a menu is already open are ignored; the selection is stored only after the
        // menu is built.
        if (ll_blur.getVisibility() != View.VISIBLE) {
            initSettingIcon(deviceInfo, layout);
            mDeviceInfo = deviceInfo;
        }
    }

    /**
     * Selects a device without opening the menu.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onDestroy() {
        super.onDestroy();

        // Every camera is removed from the static CameraManager, so a new instance starts from an
        // empty registry.
        deleteCamera();

        EventBus.getDefault().unregister(this);

        // The shared capture is recycled and cleared, so the next menu opening takes a new
        // screenshot.
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
            bmp = null;
            LogUtils.d("BitMapUtils", "bmp isRecycled");
        }
        System.gc();

        // Matches the registration in dealLogicBeforeInitView.
        if(mBroadcastReceiver != null){
            unregisterReceiver(mBroadcastReceiver);
        }
    }

    private void deleteCamera(){
        // 删除全部摄像机
        int nCameraCount = CameraManager.GetCameraCount();
        // Ids are collected first and deleted in a second pass, so the deletion loop does not read
        // m_lstCamera by index while DeleteCamera runs.
        String[] strId = new String[nCameraCount];
        for (int i = 0; i < nCameraCount; i++) {
            strId[i] = CameraManager.m_lstCamera.get(i).GetCameraID();
        }
        for (int i = 0; i < strId.length; i++) {
            CameraManager.DeleteCamera(strId[i]);
        }
    }

    public boolean isPlayVideo() {
        return isPlayVideo;
    }

    public void setPlayVideo(boolean isPlayVideo) {
        this.isPlayVideo = isPlayVideo;
    }

    private void stopCamera(){
        // 1. 关闭全部摄像机
        int nCameraCount = CameraManager.GetCameraCount();
        // The same two-pass pattern as deleteCamera, stopping each camera instead of removing it.
        String[] strId = new String[nCameraCount];
        for (int i = 0; i < nCameraCount; i++) {
            strId[i] = CameraManager.m_lstCamera.get(i).GetCameraID();
        }
        for (int i = 0; i < strId.length; i++) {
            CameraManager.stopCamera(strId[i]);
        }
    }

    private void connectCamera(){
        // Asks CameraManager to connect each registered camera with its device type.
        int nCameraCount = CameraManager.GetCameraCount();
        for (int i = 0; i < nCameraCount; i++) {
            CameraManager.connectCamera(CameraManager.m_lstCamera.get(i).GetCameraID(),
                    CameraManager.m_lstCamera.get(i).getDeviceType());
        }
    }


    /**
     * Exposes the main-thread handler so other code can post these message codes to the screen.
     */
    public Handler getmHandler() {
        return mHandler;
    }

    public void setmHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * 发送更新数据Handler
     *
     */
    private static final int MSG_SEND_TCP = 3;
    /**
     * All message codes from 0 to 11 are distinct, because the single handler below tells them
     * apart by value.
     */
    private static final int MSG_REFRESH_ADAPTER = 4;
    private static final int MSG_REFESH_EVENT_NUMS = 5;
    private static final int MSG_REFESH_ONLINE_NUMS = 6;
    private static final int MSG_SHARE_REFESH_ADAPTERSHARE = 7;
    private static final int MSG_UNSHARE_REFESH_ADAPTERSHARE = 8;
    private static final int MSG_SAVE_DEVICELIST_INFO = 9;
    private static final int MSG_DELETE_YOUR_DEVICE = 10;
    private static final int MSG_TOAST = 11;

    private static final int MSG_GOTO_REPLAY = 0;
    private static final int MSG_HIDE_LL_BLUR = 1;
    private static final int MSG_GOTO_SETTING = 2;
    /**
     * Set from the clientState extra of the last status broadcast for a device that is registered.
     */
    private boolean isOnline = false;

    /**
     * Created on the main thread, so every case runs there and may touch views; background threads
     * reach the UI only through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_LL_BLUR:
                    hideLL_blur();
                    break;
                case MSG_GOTO_REPLAY:
                    // Queues the device id with ImageDrawerManager under slot 0 before opening
                    // replay; unlike the doorbell path, no device type extra is passed.
                    if (mDeviceInfo != null) {
                        String clientId = mDeviceInfo.strUUID;
                        if (!TextUtils.isEmpty(clientId)) {
                            // 启动回放图像下载
                            ImageDrawerManager.Instant().AddCameraID(0, mDeviceInfo.strUUID);
                            Intent intent = new Intent(DeviceListActivity.this, VideoReplayActivity.class);
                            intent.putExtra("deviceId", clientId);
                            startActivity(intent);
                        }
                    }
                    break;
                case MSG_GOTO_SETTING:
                    if (mDeviceInfo != null && !TextUtils.isEmpty(mDeviceInfo.strUUID)) {
                        Intent intent1 = new Intent(DeviceListActivity.this, EventSettingActivity.class);
                        // The whole DeviceInfo object goes to the settings screen as an extra.
                        intent1.putExtra("deviceInfo", mDeviceInfo);
                        startActivity(intent1);
                    }
                    break;
                case MSG_SEND_TCP:
                    // Pending duplicate messages are dropped, so several quick list replies start
                    // sendTcp once for this run.
                    mHandler.removeMessages(MSG_SEND_TCP);
                    sendTcp();
                    break;
                case MSG_REFRESH_ADAPTER:
                    mHandler.removeMessages(MSG_REFRESH_ADAPTER);
                    // Types 3, 1, 0 and 2 are the event count, last image, status and online count
                    // parts, as the event handlers below use them.
                    for (int i = 0; i < m_lstDevice.size(); i++) {
                        DeviceInfo deviceInfo = m_lstDevice.get(i);
                        if (deviceInfo != null) {
                            updateView(i, 3);
                            updateView(i, 1);
                            updateView(i, 0);
                            updateView(i, 2);
                        }
                    }
                    // Guests get no network reply to stop the spinner, so it is stopped here.
                    if(!spfs.getIsLogin()){
                        if (mSwipeLayout != null && mSwipeLayout.isRefreshing()) {
                            mSwipeLayout.setRefreshing(false);
                        }
                    }
                    break;
                case MSG_SHARE_REFESH_ADAPTERSHARE:
                    initAdapterData();
                    ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.get_share));
                    break;
                case MSG_UNSHARE_REFESH_ADAPTERSHARE:
                    initAdapterData();
                    ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.cancel_share));
                    break;
                case MSG_DELETE_YOUR_DEVICE:
                    initAdapterData();
                    ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.unbind_device));
                    break;
                case MSG_SAVE_DEVICELIST_INFO:
                    mHandler.removeMessages(MSG_SAVE_DEVICELIST_INFO);
                    deviceListInfoBean = new DeviceListInfoBean();
                    // Stores the user id, the device count and the ids joined with a leading space
                    // each, such as " A B", then writes them on a background thread.
                    deviceListInfoBean.setUserId(spfs.getUserId());
                    deviceListInfoBean.setDevicelistNum(deviceBeans.size());

                    StringBuffer deviceIds = new StringBuffer();
                    for (int i = 0; i < deviceBeans.size(); i++) {
                        deviceIds.append(" " + deviceBeans.get(i).getDevice_id());
                    }
                    deviceListInfoBean.setDeviceIds(deviceIds.toString());
                    new Thread(){
                        @Override
                        public void run() {
                            updateDeviceListInfoDb(deviceListInfoBean);
                        }

                    }.start();

                    break;
                case MSG_TOAST:
                    // msg.obj is expected to be a String.
                    String toast = (String) msg.obj;
                    ToastUtils.showToast(getApplicationContext(), toast);
                    break;
                default:
                    break;
            }
        }
    };

    private void sendUnbindTcp() {
        // Does nothing unless RemoveDevice stored a device first.
        if (mNowDeleteDeviceInfo != null) {
            new Thread() {
                @Override
                public void run() {
                    // Connects to the deleted device's push server on port 9999, sends command
                    // 107, and keeps the connection open 5 seconds before closing.
                    SocketChannel channel = openTcp(mNowDeleteDeviceInfo.getPushIp(), 9999);

                    // A shared-device delete sends the user's id; an own-device delete sends an
                    // empty id, which sendUnbindCmd pads to eleven zeros.
                    if (isDeleteShare) {
                        sendUnbindCmd(channel, mNowDeleteDeviceInfo.getStrUUID(), 107, spfs.getUserId());
                    } else {
                        sendUnbindCmd(channel, mNowDeleteDeviceInfo.getStrUUID(), 107, "");
                    }
                    try {
                        sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    closeTcp(channel);
                }
            }.start();
        }
    }

    private void sendUnbindCmd(SocketChannel channel, String deviceid, int cmd, String userid) {
        LogUtils.d("debug", "cmd:"+cmd);
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        int nowLanguage = 0; // 0代表中文， 1代表英文

        if (language.endsWith("zh"))
            nowLanguage = 0;
        else if (language.endsWith("en"))
            nowLanguage = 1;

        // left-pad the user id with zeros to 11 characters
        StringBuffer sb = new StringBuffer();
        // Example: "4821" becomes "00000004821" and the empty id becomes "00000000000".
        if (userid.length() < 11) {
            for (int i=0; i < (11-userid.length()); i++){
                sb.append("0");
            }
        }
        sb.append(userid);
        userid = sb.toString();

        try {

            String id = UUIDUtils.getId(spfs, getApplicationContext());
            // Same 50-byte layout as sendCmd's digest branch, but the second byte is always 2,
            // whatever isGoogle holds.
            byte[] buffer = new byte[50];
            ByteBuffer.wrap(buffer).put((byte) org.ddpush.im.v1.client.appuser.Message.version).
                    put((byte) 2).
                    put((byte) cmd).
                    put(deviceid.getBytes()).
                    putShort((short) 29).
                    put((byte)nowLanguage).
                    put((byte) 0).
                    put(com.galranix.auvilink.dd.utils.Util.md5Byte(id)).
                    put(userid.getBytes());
                send(channel, buffer);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideLL_blur() {
        // Removing queued hide messages stops delayed hides from running again after this one.
        mHandler.removeMessages(MSG_HIDE_LL_BLUR);
        if (ll_blur.getVisibility() == View.VISIBLE) {
            ll_blur.startAnimation(topToOut);
            // The animation is cleared right after it starts and the overlay is hidden at once.
            ll_blur.clearAnimation();
            ll_blur.setVisibility(View.GONE);
        }
        // The menu content is hidden as well, though it stays in the overlay until the next menu
        // replaces it.
        if (child != null) {
            child.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        LogUtils.d("xm1", "devicelistactivity+onStop()");
    }

    /**
     * Deletes each stored device bean by id and then saves the current deviceBeans; a database
     * error stops at the first failing step.
     */
    private void saveDeviceList(){
        List<HttpDeviceBean> dbDeviceBean = null;
        try {
            dbDeviceBean = deviceDefaultDb.findAll(HttpDeviceBean.class);

            if (dbDeviceBean != null && dbDeviceBean.size() > 0) {
                for (int i = 0; i < dbDeviceBean.size(); i++) {
                    deviceDefaultDb.delete(HttpDeviceBean.class, WhereBuilder.b("device_id",
                            "==", dbDeviceBean.get(i).getDevice_id()));
                }
            }
            deviceDefaultDb.saveAll(deviceBeans);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes one stored device bean by id; errors are only printed.
     */
    private void deleteDefaultDevice(String deviceId){
        try {
            deviceDefaultDb.delete(HttpDeviceBean.class, WhereBuilder.b("device_id", "==", deviceId));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the stored beans for the current user name and registers them the same way the network
     * reply does, but without push addresses or the push server set.
     */
    private void selectDefaultDevice(){
        if (spfs.getIsLogin()) {
            try {
                deviceBeans = deviceDefaultDb.findAll(Selector.from(HttpDeviceBean.class)
                        .where("userName", "==", spfs.getUserName()));

            } catch (DbException e) {
                e.printStackTrace();
            }

            if (deviceBeans != null && deviceBeans.size() > 0) {
                for (int i = 0; i < deviceBeans.size(); i++) {
                    HttpDeviceBean httpDeviceBean = deviceBeans.get(i);
                    // 摄像机存在List中
                    CameraManager.cameraP2pIp = httpDeviceBean.getP2pserver_ip() + "-"
                            + httpDeviceBean.getP2pserver_port();
                    CameraManager.AddCamera(httpDeviceBean.getDevice_id(), httpDeviceBean.getDevice_name(),
                            httpDeviceBean.getDevice_pass(), httpDeviceBean.getDeviceType(),
                            httpDeviceBean.getShare(), httpDeviceBean.getShared_by());
                    CameraManager.getCamera(httpDeviceBean.getDevice_id()).setLive_broadcast(httpDeviceBean.getLive_broadcast());
                }
                // Rows are rebuilt only when stored devices were found.
                initData();
            }
        }
    }

    /**
     * Fills a Message with MSG_TOAST and the text.
     */
    private void sendToastMsg(String text){
        Message msg = new Message();
        msg.what = MSG_TOAST;
        msg.obj = text;
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent arg1) {
            // For a status update the camera's own status is used, not the clientState extra; the
            // extra only sets isOnline. Unknown ids return early.
            if (arg1.getAction().equals("com.auvilink.updateState")) {
                String clientStrId = arg1.getStringExtra("clientStrId");


                CameraItem cameraItem = CameraManager.getCamera(clientStrId);
                if(cameraItem == null){
                    return;
                }
                setDeviceState(clientStrId, cameraItem.GetCameraStatus(),
                        arg1.getIntExtra("clientType", 0));

                if (arg1.getIntExtra("clientState", 0) == 1) {
                    isOnline = true;
                } else {
                    isOnline = false;
                }
            }

            // A logout broadcast closes this screen; onDestroy then clears the cameras.
            if (arg1.getAction().equals("com.auvilink.loginout")) {
                finish();
            }
            // The dialog-closing reasons homekey and recentapps are told apart but trigger
            // nothing.
            if (arg1.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = arg1.getStringExtra("reason");
                if (reason == null) {
                } else {
                    if (reason.equals("homekey")) {
                    }else if (reason.equals("recentapps")){
                    }
                }
            }
            // Any connectivity change resets the push client and shows a toast.
            if (arg1.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                resetServiceClient();
                ToastUtils.showToast(getApplicationContext(),
                        getResources().getString(R.string.network_change));
                LogUtils.d("xm3", "网络改变");
            }
        }
    };

    /**
     * Events are matched by their string; the same event is tested against every string, so only
     * one branch can match.
     */
    public void onEventMainThread(TestEvent event) {

        LogUtils.d("onevent", "deviceListActivity"+event.get_string());
        // A new event count for a device refreshes only that cell's type-3 part.
        if (event.get_string().equals("event_num_change")) {
            String deviceId = event.get_bundle().getString("deviceId");
            DeviceInfo deviceInfo = findDevice(deviceId);
            if (deviceInfo != null) {
                deviceInfo.setEventNums(getEventNum(deviceId));
                if(getDeviceIndex(deviceId) != -1){
                    updateView(getDeviceIndex(deviceId), 3);
                }
            }
        }
        if(event.get_string().equals("com.auvilink.loginout")){
            finish();
        }
        // After a new snapshot is saved, the last image URL is read again and only the type-1 part
        // of that cell is refreshed.
        if(event.get_string().equals("com.auvilink.save.success")){
            LogUtils.d("savebmp1", "arg1.getAction() ACTION_SAVE_IMG_SUCCESS");
            String deviceId = event.get_bundle().getString("deviceId");
            DeviceInfo deviceInfo = findDevice(deviceId);
            if(deviceInfo != null){
                deviceInfo.setLastBmp(getLastDeviceBmp(deviceId));
                if(getDeviceIndex(deviceId) != -1){
                    updateView(getDeviceIndex(deviceId), 1);
                }
            }
        }
        if (event.get_string().equals("com.auvilink.online.nums")){
            Bundle bundle = event.get_bundle();
            String deviceId = bundle.getString("deviceId");
            DeviceInfo deviceInfo = findDevice(deviceId);
            if (deviceInfo != null) {
                int onlineNums = bundle.getInt("onlineNums");
                int maxNums = bundle.getInt("maxNums");
                // Example: onlineNums 3 and maxNums 8 give the label "3/8", refreshed as type 2.
                deviceInfo.setOnLineNums(onlineNums + "/" + maxNums);
                if (getDeviceIndex(deviceId) != -1) {
                    updateView(getDeviceIndex(deviceId), 2);
                }
            }

        }
        // Share, unshare and device-added events each fetch the list again through the handler and
        // then show their own toast.
        if (event.get_string().equals("com.auvilink.sharetoyou")){
            mHandler.sendEmptyMessage(MSG_SHARE_REFESH_ADAPTERSHARE);
        }
        if (event.get_string().equals("com.auvilink.devicelist.unshare")){
            mHandler.sendEmptyMessage(MSG_UNSHARE_REFESH_ADAPTERSHARE);
        }
        if (event.get_string().equals("com.auvilink.addyourdevice")){
            mHandler.sendEmptyMessage(MSG_DELETE_YOUR_DEVICE);
        }

    }

    private int getEventNum(String deviceId){
        // Returns the stored count for the device, or 0 when there is no row or the query throws;
        // SQLite accepts "=" as well as the "==" used elsewhere.
        eventNumDb.configAllowTransaction(true);
        eventNumDb.configDebug(false);
        int i = 0;
        try {
            EventNumBean eventNumBean = eventNumDb.findFirst(Selector.from(EventNumBean.class)
                    .where("deviceId", "=", deviceId));
            if (eventNumBean != null) {
                i = eventNumBean.getEventNum();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return i;
    }

    private void updateDeviceListInfoDb(DeviceListInfoBean deviceListInfoBean) {
        try {
            // All rows are deleted before the save, so the table holds a single summary row
            // whichever user wrote it.
            DbUtils db = DbUtils.create(this, "devicelistinfo");
            db.configAllowTransaction(true);
            db.configDebug(false);

            db.deleteAll(DeviceListInfoBean.class);
            db.save(deviceListInfoBean);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stored device count for the current user; -1 means no row or a failed query.
     */
    private int getDeviceListSize(){
        DbUtils db = DbUtils.create(this, "devicelistinfo");
        db.configAllowTransaction(true);
        db.configDebug(false);
        int i = -1;
        try {
            DeviceListInfoBean deviceListInfoBean = db.findFirst(Selector.from
                    (DeviceListInfoBean.class).where("userId", "==", spfs.getUserId()));

            if (deviceListInfoBean != null) {
                i = deviceListInfoBean.getDevicelistNum();
            }

        } catch (DbException e) {
            e.printStackTrace();
        }

        return i;
    }

    /**
     * True when every current device id appears in the stored id string; the test is a substring
     * match, and a failed query also yields true.
     */
    private boolean isMatchDeviceList(){
        DbUtils db = DbUtils.create(this, "devicelistinfo");
        db.configAllowTransaction(true);
        db.configDebug(false);
        try {
            DeviceListInfoBean deviceListInfoBean = db.findFirst(Selector.from
                    (DeviceListInfoBean.class).where("userId", "==", spfs.getUserId()));

            if (deviceListInfoBean != null) {
                String deviceIdList = deviceListInfoBean.getDeviceIds();
                if (deviceIdList != null) {
                    for (int i = 0; i < deviceBeans.size(); i++) {
                        if (!deviceIdList.contains(deviceBeans.get(i).getDevice_id())) {
                            return false;
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Converts the adapter position into a child index of the grid; a negative result, from -1 or
     * a row above the first visible one, skips the update.
     */
    private void updateView(int itemIndex, int refreshType) {
        int visiblePosition = list_device.getFirstVisiblePosition();
        if (itemIndex - visiblePosition >= 0) {
            // For a row below the visible window getChildAt returns null, and that null is passed
            // to the adapter as it is.
            View view = list_device.getChildAt(itemIndex - visiblePosition);
            adapter.updateView(view, itemIndex, refreshType);
        }
    }

    private void requestVersion() {
        // Sends the package name and the current version code as a string.
        HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
        hat.execute(RequestMaker.getInstance().getVerision(this,
                getApplicationContext().getPackageName(),
                ""+VersionUtil.getVersionCode(this)));
        hat.setOnCompleteListener(onVersionCompleteListener);
    }

    private HttpRequestAsyncTask.OnCompleteListener<VerResponse> onVersionCompleteListener =
            new HttpRequestAsyncTask.OnCompleteListener<VerResponse>() {

        @Override
        public void onComplete(VerResponse result, String resultString) {

            if (result != null) {
                if (result.errcode == 0) {
                    try {
                        VersionBean versionBean = result.versionBean;
                        int nowVersion = VersionUtil.getVersionCode(DeviceListActivity.this);
                        // A newer server version stores the download URL and shows the dialog; a
                        // version string that is not a number is caught, and a non-zero errcode
                        // shows nothing.
                        if (nowVersion < Integer.parseInt(versionBean.getVer())) {
                            downloadUrl = versionBean.getUrl();
                            showUpdateDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            } else {
                ToastUtils.show(getApplicationContext(), getResources().getString(R.string.net_error));
            }
        }
    };

    protected void showUpdateDialog() {
        // The dialog cannot be dismissed with back; confirm checks for a URL and then for storage
        // permissions before downloading.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.UMUpdateTitle));
        builder.setTitle(getResources().getString(R.string.unbind_device_tips));
        builder.setPositiveButton(getResources().getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 开启下载
                dialog.dismiss();
                if (TextUtils.isEmpty(downloadUrl)) {
                    ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.none_url));
                } else {
                    checkPermission();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 关闭dialog
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.create().show();

    }

    protected void downLoadApk() {
        if (TextUtils.isEmpty(downloadUrl)) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.none_upgrade_url));
        }

        final ProgressDialog pd;
        // The progress dialog is handed to the downloader, which is expected to update it while
        // the file loads.
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage(getResources().getString(R.string.UMToast_IsUpdating));
        pd.show();

        new Thread() {
            @Override
            public void run() {
                // Runs off the main thread; after the download it waits 3 seconds and then starts
                // the installer.
                try {
                    File file = DownLoadManager.getFileFromServer(downloadUrl, pd);
                    sleep(3000);
                    installApk(file);
                    pd.dismiss();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }


    private void checkPermission() {
        // Request code 0; EasyPermissions reports the result through onPermissionsGranted or
        // onPermissionsDenied.
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            downLoadApk();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, (String) getText(R.string.warm_update_permission), 0, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the system result to EasyPermissions, which then calls the granted or denied
        // callback below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        downLoadApk();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        ToastUtils.show(getApplicationContext(), getResources().getString(R.string.request_permission_fail));
    }

    protected void installApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // From Android N on, the file is shared through the FileProvider authority with read
        // permission; older versions use a file URI and a new-task flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(this,
                    "com.galranix.auvilink.vscam.fileProvider", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
        // The app's own process is killed right after the installer is started.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh fetches from the server for signed-in users; guests only rebuild, and
        // the handler stops their spinner.
        if (spfs.getIsLogin()) {
            initAdapterData();
        } else {
            initData();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When scrolling stops, all four parts of every row are refreshed; rows outside the
        // visible window reach the adapter with a null view.
        if (scrollState == SCROLL_STATE_IDLE) {
            if (m_lstDevice != null) {
                for (int i = 0; i < m_lstDevice.size(); i++) {
                    updateView(i, 1);
                    updateView(i, 3);
                    updateView(i, 0);
                    updateView(i, 2);
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
}
