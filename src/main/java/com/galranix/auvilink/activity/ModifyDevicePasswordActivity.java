/*
 * Drives the password-change step of adding a camera. The user types a new device password twice,
 * and once it passes validation a handler resends an encrypted old/new password command to the
 * camera every 5 seconds. The camera's answer arrives as a broadcast with msgType 1003. Acceptance
 * starts a trial add-device HTTP request, and rejection deletes the camera, posts a failure event
 * and closes the screen. Any trial answer other than "ok" opens a confirmation dialog that leads
 * to a real add request; on its success, background threads send unbind and bind packets to push
 * servers over TCP. The typed password, the push server addresses and the isModifying/isOnlyShow
 * flags are shared state across these asynchronous callbacks.
 */
package com.galranix.auvilink.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.galranix.auvilink.bean.AddDeviceBean;
import com.galranix.auvilink.bean.AddDeviceResponse;
import com.galranix.auvilink.bean.BaseResponse;
import com.galranix.auvilink.dd.utils.Util;
import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.mynetwork.HttpRequestAsyncTask;
import com.galranix.auvilink.mynetwork.RequestMaker;
import com.galranix.auvilink.network.BufferOut;
import com.galranix.auvilink.network.CameraManager;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.ByteUtils;
import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.utils.PasswordLevelRules;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.utils.UUIDUtils;
import com.galranix.auvilink.vscam.R;

import de.greenrobot.event.EventBus;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Locale;

/**
 * desc : 修改设备密码
 */

public class ModifyDevicePasswordActivity extends BaseActivity {

    private static final int MSG_REQUEST_MODIFY_DEVICE_PSW = 1;
    /**
     * Sent as the old password in every change command; nothing in this class assigns it again.
     */
    private String old_password = "admin";
    private String new_password;
    private String renew_password;
    private EditText modify_new_pass, modify_renew_pass;
    /**
     * Set when the camera accepts the change. From then on sendPasswordSetting returns without
     * sending, while the handler keeps rescheduling itself until onDestroy clears its messages.
     */
    private boolean isModifying = false;
    private String deviceUid = "";
    private String deviceName = "";
    private SharedPrefHelper spfs;
    private String user_id;
    /**
     * Push server addresses and the account id are copied from the first non-"ok" trial-add
     * response, and the TCP threads read them later.
     */
    private String user_puship = "";
    private String device_pushIp = "";
    /**
     * Set to 107 or 105 just before the matching TCP send. sendCmd reads it on the worker thread,
     * while sendUnbindCmd takes 107 as an argument instead.
     */
    private int push_cmd = 0;
    /**
     * Port used by openTcp for both push connections; it stays 9999 unless a trial-add response
     * supplies another.
     */
    private int user_pushport = 9999;
    private boolean isAddSuccess = false;


    AlertDialog mDialog;
    /**
     * Becomes true after the first trial-add response. Each accepting 1003 broadcast sends its own
     * trial request, so this keeps later responses from reopening the dialog or starting
     * AddSuccessActivity again.
     */
    private boolean isOnlyShow;
    /**
     * Retry loop: each message sends the change command once and queues the next one 5000 ms
     * later. The loop stops only through removeMessages on rejection or removeCallbacksAndMessages
     * in onDestroy.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQUEST_MODIFY_DEVICE_PSW:
                    // Drops any queued duplicate, so a commit pressed while the loop runs does not
                    // start a second parallel loop.
                    removeMessages(MSG_REQUEST_MODIFY_DEVICE_PSW);
                    sendPasswordSetting(old_password, new_password);
                    sendEmptyMessageDelayed(MSG_REQUEST_MODIFY_DEVICE_PSW, 5000);
                    break;
            }

        }
    };
    private AlertDialog mShowExitDialog;
    private ImageView mIv_level;

    @Override
    public void setContentLayout() {
        setContentView(R.layout.activity_modify_device_password);
    }

    @Override
    public void dealLogicBeforeInitView() {
        deviceUid = getIntent().getStringExtra("deviceId");
        deviceName = getIntent().getStringExtra("deviceName");
        spfs = SharedPrefHelper.getInstance(this);
        // Both receivers are registered before the views exist and are unregistered in onDestroy,
        // so camera answers are caught for the whole life of the screen.
        registerAppReceiver(mFinishBroadcastReceiver, new IntentFilter(
                "com.auvilink.add.finish"));
        registerAppReceiver(mBroadcastReceiver, new IntentFilter(
                "com.auvilink.responsemsg"));
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 a runtime receiver must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }


    @Override
    public void initView() {
        initHeader(1, getResources().getString(R.string.modify_password), 0);
        modify_new_pass = (EditText) findViewById(R.id.modify_new_pass);
        modify_renew_pass = (EditText) findViewById(R.id.modify_renew_pass);
        Button btn_commit = (Button) findViewById(R.id.btn_commit);
        btn_commit.setOnClickListener(this);
        filterSpace();//过滤密码空格并且密码输入最长20位
        proofreadPsw();//密码强度校准
        mIv_level = (ImageView) findViewById(R.id.iv_level);
    }

    /**
     * 密码强度校准
     */
    private void proofreadPsw() {
        modify_new_pass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Makes the strength icon visible on the first edit; it stays visible even if the
                // field is cleared again.
                mIv_level.setVisibility(View.VISIBLE);

            }

            @Override
            public void afterTextChanged(Editable s) {
                int level = PasswordLevelRules.matchingPsw(s.toString());
                // Levels 0, 1 and 2 pick the weak, middle and strong images. Any other value
                // leaves the previous image in place.
                switch (level) {
                    case 0:
                        mIv_level.setImageResource(R.drawable.psw_level_weak);
                        break;
                    case 1:
                        mIv_level.setImageResource(R.drawable.psw_level_middle);
                        break;
                    case 2:
                        mIv_level.setImageResource(R.drawable.psw_level_strong);
                        break;
                }
            }
        });
    }

    /**
     * 过滤密码空格并且密码输入最长20位
     */
    private void filterSpace() {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                // Drops a typed single space by replacing it with an empty string. Returning null
                // keeps the input unchanged.
                if (source.equals(" ")) {
                    return "";
                }
                return null;
            }
        };
        // Caps both fields at 20 characters. The 8-character minimum is checked only on commit.
        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(20);
        modify_new_pass.setFilters(new InputFilter[]{filter, lengthFilter});
        modify_renew_pass.setFilters(new InputFilter[]{filter, lengthFilter});
    }

    @Override
    public void dealLogicAfterInitView() {

    }

    @Override
    public void onClickEvent(View v) {
        switch (v.getId()) {
            case R.id.btn_commit:
                modifyCommit();
                break;
            case R.id.common_header_left:
                showExitDialog();
                break;
        }

    }

    private void modifyCommit() {


        // Leading and trailing whitespace is trimmed before the checks, so the length test counts
        // only the trimmed text.
        new_password = modify_new_pass.getText().toString().trim();
        renew_password = modify_renew_pass.getText().toString().trim();

        // The checks run in order and only the first failing one shows a toast. An empty field
        // fails the length test, and for example "abc12345" against "abc1234" reaches the mismatch
        // message.
        if (new_password.length() < 8) {
            ToastUtils.showToast(this, getResources().getString(R.string.user_password_limit));
        } else if (TextUtils.isEmpty(renew_password)) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.hint_new_psw_again));
        } else if (!new_password.equals(renew_password)) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.password_different));
        } else {
            showProgressDialog();
            // The first send happens at once through the handler, which then repeats every 5
            // seconds until the camera answers.
            mHandler.sendEmptyMessage(MSG_REQUEST_MODIFY_DEVICE_PSW);
        }
    }

    private void sendPasswordSetting(String szPWOld, String szPWNew) {
        // Skips sending once the camera has accepted, so the pending handler ticks have no further
        // effect.
        if (isModifying) {
            return;
        }

        LogUtils.d("addFailure", "sendPasswordSetting");

        String szNewPWCrypt;
        String szOldPWCrypt;
        // Both passwords are encrypted by ByteUtils.enCrypt, then written into the 100-byte buffer
        // with a length argument of 32 each, old password first.
        szOldPWCrypt = ByteUtils.enCrypt(szPWOld);
        szNewPWCrypt = ByteUtils.enCrypt(szPWNew);


        int nLen = 32;
        BufferOut bufferOut = new BufferOut(100);
        bufferOut.SetStringToByteBuffer(szOldPWCrypt, nLen);
        bufferOut.SetStringToByteBuffer(szNewPWCrypt, nLen);

        // m_nPos gives the number of bytes actually written, so only that part of the buffer is
        // sent with command 2014.
        CameraManager.SendCameraCMD(deviceUid,
                2014, 100,
                bufferOut.m_pBuffer, bufferOut.m_nPos);
    }


    private BroadcastReceiver mFinishBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Another screen in the add flow can close this one by sending this action.
            if (action.equals("com.auvilink.add.finish")) {
                finish();

            }
        }
    };

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.auvilink.responsemsg")) {
                int responseType = intent.getIntExtra("msgType", 0);
                int msgResponse = intent.getIntExtra("msgResponse", 0);
                LogUtils.d("addFailure", "responseType： " + responseType + "   msgResponse:" + msgResponse);
                switch (responseType) {
                    case 1003:
                        switch (msgResponse) {
                            case 0:
                                // Setting the flag first stops the handler's later ticks from
                                // sending the change command again.
                                isModifying = true;
                                // renew_password equals new_password here, because modifyCommit
                                // only starts the loop when both match. The trial request carries
                                // the new password, and isAdded=false routes its reply to
                                // onTryCompleteListener.
                                requestAddDevice("try_add_device", deviceUid, deviceName, renew_password, spfs.getUserId(), spfs.getPassword(), false);
                                break;

                            case 1:
                                dismissProgressDialog();
                                // Stops the retry loop before addFailure closes the screen.
                                mHandler.removeMessages(MSG_REQUEST_MODIFY_DEVICE_PSW);
                                addFailure();
                                break;
                            default:
                                break;
                        }
                        break;
                }
            }
        }
    };

    private HttpRequestAsyncTask.OnCompleteListener<AddDeviceResponse> onTryCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<AddDeviceResponse>() {

        @Override
        public void onComplete(AddDeviceResponse result, String rawResponse) {
            if (result != null) {
                AddDeviceBean addDeviceBean = result.addDeviceBean;
                // "ok" is compared ignoring case. The success screen opens only if no earlier
                // response has already been handled, but the activity finishes in every "ok" case.
                if (result.errinfo.equalsIgnoreCase("ok")) {
                    isAddSuccess = true;
                    if (!isOnlyShow) {
                        dismissProgressDialog();
                        Intent intent = new Intent(ModifyDevicePasswordActivity.this, AddSuccessActivity.class);
                        startActivity(intent);

                    }
                    isOnlyShow = true;
                    ModifyDevicePasswordActivity.this.finish();
                } else {
                    if (!isOnlyShow) {
                        // Push addresses are taken only from the first non-"ok" response;
                        // addExistDevice then asks the user whether to continue.
                        user_id = addDeviceBean.getUser_id();
                        user_puship = addDeviceBean.getPushserver_ip();
                        user_pushport = addDeviceBean.getPush_port();
                        device_pushIp = addDeviceBean.getDevice_pushserver_ip();

                        addExistDevice();
                    }
                    isOnlyShow = true;
                }
            } else {
                ToastUtils.show(getApplicationContext(), getResources().getString(R.string.net_error_modify_pwd));
                dismissProgressDialog();
            }
        }
    };

    private HttpRequestAsyncTask.OnCompleteListener<BaseResponse> onCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<BaseResponse>() {

        @Override
        public void onComplete(BaseResponse result, String rawResponse) {
            if (result != null) {
                // errcode 0 means the real add succeeded. The unbind packet goes to the device's
                // push server and the bind packet to the user's, each only when the address is
                // non-empty.
                if (result.errcode == 0) {
                    dismissProgressDialog();
                    Intent intent = new Intent(ModifyDevicePasswordActivity.this, AddSuccessActivity.class);
                    startActivity(intent);
                    isAddSuccess = true;
                    if (!TextUtils.isEmpty(device_pushIp)) {
                        // push_cmd must be set before each thread starts, because sendCmd reads
                        // the shared field later on its own thread.
                        push_cmd = 107;
                        sendUnbindTcp(device_pushIp);
                    }
                    if (!TextUtils.isEmpty(user_puship)) {
                        push_cmd = 105;
                        // sendTcp also finishes the activity right after starting its thread.
                        sendTcp(user_puship);
                    }
                } else {
                    ToastUtils.show(getApplicationContext(), result.errinfo);
                    dismissProgressDialog();
                }
            } else {
                ToastUtils.show(getApplicationContext(), getResources().getString(R.string.net_error_modify_pwd));
                dismissProgressDialog();
            }
        }
    };

    /**
     * 发送请求，添加设备
     */
    private void requestAddDevice(String action, String deviceId, String device_name, String device_pass, String user_id, String user_pass, boolean isAdded) {
        HttpRequestAsyncTask hat = new HttpRequestAsyncTask(ModifyDevicePasswordActivity.this);
        // Login type and device type come from shared preferences, and the user id and password
        // are passed in.
        hat.execute(RequestMaker.getInstance().
                getAddSingleDevice(ModifyDevicePasswordActivity.this, action,
                        spfs.getLoginType(), deviceId, device_name, device_pass, spfs.getDeviceType(), user_id, user_pass));
        // isAdded selects the listener: false for the trial request and true for the confirmed
        // add.
        if (!isAdded) {
            hat.setOnCompleteListener(onTryCompleteListener);
        } else {
            hat.setOnCompleteListener(onCompleteListener);
        }
    }

    private void addExistDevice() {

        AlertDialog.Builder addExistBuilder = new AlertDialog.Builder(ModifyDevicePasswordActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getText(R.string.tips_warning))
                .setMessage(getText(R.string.tips_add_device_confirm))
                .setPositiveButton(getText(R.string.str_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Confirming repeats the request with the "add_device" action, and
                                // onCompleteListener handles the reply.
                                requestAddDevice("add_device", deviceUid, deviceName, renew_password, spfs.getUserId(), spfs.getPassword(), true);

                            }
                        }
                )
                .setNegativeButton(getText(R.string.string_cancel),

                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancelling treats the whole add as failed.
                                addFailure();

                            }

                        }
                ).setCancelable(false);
        // Skips the dialog when the activity is already finishing, because a dialog cannot be
        // shown for a closing activity.
        if (!isFinishing()) {
            mDialog = addExistBuilder.show();
            mDialog.setCanceledOnTouchOutside(false);
        }
    }

    private void addFailure() {
        LogUtils.d("addFailure", "ssssss");
        // The camera is removed here and again in onDestroy. Each exit path deletes it, success
        // included.
        CameraManager.DeleteCamera(deviceUid);
        ToastUtils.show(getApplicationContext(), getResources().getString(R.string.handle_again));
        //发送添加失败事件
        TestEvent event = new TestEvent("com.auvilink.add.failed");
        // The failure is reported through EventBus as a TestEvent carrying
        // "com.auvilink.add.failed" before the screen closes.
        EventBus.getDefault().post(event);
        ModifyDevicePasswordActivity.this.finish();
    }

    private void sendTcp(final String ip) {
        Thread cmdThread = new Thread() {
            public void run() {
                // A null channel means the address was empty or the connect failed, and then
                // nothing is sent.
                SocketChannel sc = openTcp(ip);
                if (sc != null) {
                    sendCmd(sc, user_id);
                    try {
                        // Holds the connection open for 5 seconds after sending, then closes it.
                        sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    closeTcp(sc);

                }
            }
        };
        cmdThread.start();
        // Runs on the UI thread right after start, so the activity closes while the worker thread
        // is still sending.
        finish();
    }

    private void sendUnbindTcp(final String ip) {
        Thread cmdThread = new Thread() {
            public void run() {
                SocketChannel sc = openTcp(ip);
                LogUtils.d("debug", "unbindtcp:" + ip);
                // The channel may be null here. send then returns without writing, and closeTcp
                // ignores null.
                sendUnbindCmd(sc, deviceUid, 107, user_id);
                try {
                    sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                closeTcp(sc);
            }
        };
        cmdThread.start();
    }

    private void sendUnbindCmd(SocketChannel sc, String deviceId, int cmd, String userId) {
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        int nowLanguage = 0;
        // Any language other than "zh" or "en" keeps the value 0.
        if (language.endsWith("zh"))
            nowLanguage = 0;
        else if (language.endsWith("en"))
            nowLanguage = 1;

        LogUtils.d("debug", "unbindtcp cmd:" + cmd);


        StringBuffer sb = new StringBuffer();
        // Pads the account to 11 characters with leading zeros, e.g. "12345" becomes
        // "00000012345".
        if (userId.length() < 11) {
            for (int i = 0; i < (11 - userId.length()); i++) {
                sb.append("0");
            }
        }
        sb.append(userId);
        String s = sb.toString();

        try {
            String id = UUIDUtils.getId(spfs, getApplicationContext());
            // A fixed 50-byte frame. The trailing comments give field sizes: 1+1+1+16+2+1+1+16
            // bytes before the 11-character account, 50 in total. A longer UID or account
            // overflows the array, and the catch logs the exception so nothing is sent.
            byte[] buffer = new byte[50];
            ByteBuffer.wrap(buffer).put((byte) org.ddpush.im.v1.client.appuser.Message.version)//1
                    .put((byte) 2)//1
                    .put((byte) cmd)//1
                    .put(deviceId.getBytes())//UID16
                    .putShort((short) 29)//2
                    .put((byte) nowLanguage)//1 value of language setting
                    .put((byte) 0)  //1 value of useraccount type
                    .put(Util.md5Byte(id))//16 md5 of deviceToken
                    .put(s.getBytes());
            send(sc, buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendCmd(SocketChannel sc, String userId) {
        StringBuffer sb = new StringBuffer();
        // An empty account sends nothing at all.
        if (!TextUtils.isEmpty(userId)) {
            // Left-pads the account to 16 characters with zeros.
            if (userId.length() < 16) {
                for (int i = 0; i < (16 - userId.length()); i++) {
                    sb.append("0");
                }
            }
            sb.append(userId);
            String s = sb.toString();
            try {
                // The frame is sized as 21 fixed bytes (1+1+1 header, 16 account, 2 UID length)
                // plus the UID. For example, a 20-character UID gives a 41-byte array. An account
                // longer than 16 characters overflows the array and is caught below.
                byte[] buffer = new byte[deviceUid.length() + 21];
                ByteBuffer.wrap(buffer).put((byte) org.ddpush.im.v1.client.appuser.Message.version)
                        .put((byte) 1)
                        .put((byte) push_cmd)
                        .put(s.getBytes())//User account 16
                        .putShort((short) deviceUid.length())//UID Length
                        .put(deviceUid.getBytes());
                send(sc, buffer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns null when ip is empty or the connect fails. The connect blocks without a timeout
     * of its own; setSoTimeout limits only later reads.
     */
    private SocketChannel openTcp(String ip) {
        SocketChannel sc = null;
        if (!TextUtils.isEmpty(ip)) {
            try {
                sc = SocketChannel.open();
                sc.configureBlocking(true);
                sc.socket().connect(new InetSocketAddress(ip, user_pushport));
                sc.socket().setSoTimeout(5000);

            } catch (Exception e) {
                e.printStackTrace();
                // Closes the half-opened channel before returning null, so a failed connect leaves
                // no socket open.
                closeTcp(sc);
                sc = null;
            }
        }
        return sc;
    }

    private void closeTcp(SocketChannel sc) {
        if (sc != null) {
            try {
                // Both the socket and its channel are closed. Exceptions are ignored, because this
                // runs during cleanup on the worker threads.
                sc.socket().close();
                sc.close();
            } catch (Exception e) {

            }
        }
    }

    private void send(SocketChannel sc, byte[] b) throws Exception {
        // Returns silently when there is nothing to write or no live connection. Callers therefore
        // need not check openTcp's null result.
        if (b == null || sc == null || !sc.isOpen() || !sc.isConnected()) {
            return;
        }
        ByteBuffer bb = ByteBuffer.wrap(b);
        // A single write may not send the whole buffer, so writing repeats until every byte is
        // gone.
        while (bb.hasRemaining())
            sc.write(bb);
        sc.socket().getOutputStream().flush();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // back按键弹出退出提示
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showExitDialog();
        }

        // The key event still goes to the default handling after the dialog is requested.
        return super.onKeyDown(keyCode, event);
    }

    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ModifyDevicePasswordActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getText(R.string.tips_warning))
                .setMessage(getText(R.string.warm_modify_dev_pwd))
                .setPositiveButton(getText(R.string.str_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming the exit counts as a failed add: the camera is
                                // deleted, the failure event is posted and the screen closes.
                                addFailure();
                            }
                        }
                )
                .setNegativeButton(getText(R.string.string_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }
                );
        if (!isFinishing()) {
            mShowExitDialog = builder.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mShowExitDialog != null) {
            mShowExitDialog.dismiss();
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }


        // Deletes the camera on every teardown, whether the add succeeded or failed.
        CameraManager.DeleteCamera(deviceUid);
        unregisterReceiver(mBroadcastReceiver);
        unregisterReceiver(mFinishBroadcastReceiver);
        // Clearing all messages ends the 5-second retry loop, so no command is sent after the
        // activity is gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public int[] hideSoftByEditViewIds() {
        return new int[]{R.id.modify_new_pass, R.id.modify_renew_pass};
    }
}
