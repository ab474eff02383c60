/*
 * Collects a device name, Wi-Fi SSID and password, then passes the credentials and the phone's
 * gateway address to ConfigDevice and listens on UDP port 5001 for the device's reply. A progress
 * dialog advances once per second until a reply arrives or it reaches 100. A parsed reply yields
 * deviceUid, which is sent to the server as a try-add request. If the server does not answer "ok",
 * the user confirms a second add request, and success there sends a bind command to the push
 * server over TCP. The flags isStopReceive and configRun are shared by the UI thread and the
 * worker threads so that loops from finished or earlier runs stop.
 */
package com.galranix.auvilink.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galranix.auvilink.adapter.WifiListAdapter;
import com.galranix.auvilink.bean.BaseResponse;
import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.mynetwork.HttpRequestAsyncTask;
import com.galranix.auvilink.mynetwork.RequestMaker;
import com.galranix.auvilink.network.BufferOut;
import com.galranix.auvilink.network.CameraManager;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.BitMapUtils;
import com.galranix.auvilink.utils.ConfigDevice;
import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.vscam.R;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.ddpush.im.v1.client.appuser.Message;

import p2ptran.sdk.p2ptransdk;

/**
 * initView reads spfs and mLastSsid, so it depends on setContentLayout having run before it.
 */
public class AddConfigActivity extends BaseActivity {
    private Bitmap bmp;
    private View progressView;
    private ProgressBar progressBar;
    private final int MSG_YIJIAN_WIFI_CONNECT = 1;
    private final int MSG_WIFI_CHECK_CONNECT = 2;
    private final int MSG_CHENGE_DEVICE_WIFI = 3;
    private final int MSG_ADD_DEVICE_SUCCESS = 5;
    private final int MSG_WAIT_CONNECT = 4;
    private Button btn_commit;
    private InputMethodManager imm;
    private EditText edit_device_name, edit_device_wifiname, edit_device_wifipsw;
    private LinearLayout ll_blur;
    private Animation outToTop;
    private List<ScanResult> scanList;
    private View child;
    private String checkSsid;
    private WifiManager wifiManager;
    private ListView wifi_list;
    private SharedPrefHelper spfs;
    private EventBus eventBus;
    private int count = 60;
    private String deviceUid;
    private String mLastSsid = "";
    private ProgressDialog progressDialog;

    @Override
    public void setContentLayout() {
        // getStringExtra returns null when the extra is absent, which replaces the empty default;
        // initView later puts this value into the Wi-Fi name field.
        mLastSsid = getIntent().getStringExtra("mLastSsid");
        setContentView(R.layout.activity_guide3);
        spfs = SharedPrefHelper.getInstance(this);
    }

    @Override
    public void dealLogicBeforeInitView() {
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // getDefault is static, so the call goes through the class; this registration makes
        // onEvent receive TestEvent posts and is paired with the unregister in onDestroy.
        eventBus.getDefault().register(this);
        scanList = wifiManager.getScanResults();
    }

    @Override
    public void initView() {
        initHeader(1, getResources().getString(R.string.add_guide), 0);
        btn_commit = (Button) findViewById(R.id.btn_commit);
        btn_commit.setOnClickListener(this);
        edit_device_name = (EditText) findViewById(R.id.edit_device_name);
        edit_device_wifiname = (EditText) findViewById(R.id.edit_device_wifiname);
        edit_device_wifipsw = (EditText) findViewById(R.id.edit_device_wifipsw);
        // 设置设备名称的初始值
        if (spfs.getDeviceType().equals("1")) {
            edit_device_name.setText("My DoorBell");
        } else {
            edit_device_name.setText("My Camera");
        }
        edit_device_wifiname.setText(mLastSsid);

        ImageView check_wifi = (ImageView) findViewById(R.id.img_check_wifi);
        check_wifi.setOnClickListener(this);
        ll_blur = (LinearLayout) findViewById(R.id.ll_blur);
        initProgress();
        try {
            // The 5 second timeout makes receive throw regularly, so ReceiveThread rechecks its
            // stop flags instead of blocking forever; if binding fails, mSocket stays null and
            // ReceiveThread never calls receive.
            mSocket = new DatagramSocket(5001);
            mSocket.setBroadcast(true);
            mSocket.setSoTimeout(5000);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dealLogicAfterInitView() {
        outToTop = AnimationUtils.loadAnimation(this, R.anim.translate_bottom_out);
    }

    @Override
    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.ll_blur:
                if (ll_blur.getVisibility() == View.VISIBLE) {
                    hideLL_blur();
                }
                break;
            case R.id.btn_commit:
                startConfig();
                break;
            case R.id.img_check_wifi:
                // 点击搜索wifi按钮
                initSettingIcon(R.layout.child_check_wifi);
                break;
            case R.id.common_header_left:
                // The header back button closes the Wi-Fi overlay first, and only when the overlay
                // is hidden does it stop configuration and close the screen.
                if (ll_blur.getVisibility() == View.VISIBLE) {
                    hideLL_blur();
                } else {
                    stopConfig();
                    finish();
                }
                break;
        }

    }

    private void requestAddDevice(String action, String deviceId,
                                  String device_name,
                                  String device_pass,
                                  String user_id,
                                  String user_pass,
                                  boolean isAdded) {
        HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
        // The request carries the login type and device type from preferences along with the given
        // credentials.
        hat.execute(RequestMaker.getInstance().getAddSingleDevice(this, action, spfs.getLoginType(), deviceId, device_name, device_pass, spfs.getDeviceType(), user_id, user_pass));
        // isAdded picks the handler: false is the first try from parserConfigData and may lead to
        // a confirm dialog, while true is the confirmed add and leads to the TCP bind.
        if (!isAdded) {
            hat.setOnCompleteListener(onTryCompleteListener);
        } else {
            hat.setOnCompleteListener(onCompleteListener);
        }
    }

    /**
     * Taken from a try-add response that is not "ok", then padded and sent by sendCmd in the bind
     * packet.
     */
    private String user_id;

    private HttpRequestAsyncTask.OnCompleteListener<BaseResponse> onTryCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<BaseResponse>() {
        @Override
        public void onComplete(BaseResponse result, String resultString) {
            if (result != null) {
                // Only the text "ok" in any letter case counts as success here; any other errinfo
                // is treated as an existing device and leads to the confirmation dialog.
                if (result.errinfo.equalsIgnoreCase("ok")) {
                    Intent intent = new Intent(AddConfigActivity.this, AddSuccessActivity.class);
                    startActivity(intent);
                    isAddSuccess = true;
                    alertDialog.dismiss();
                    finish();
                } else {
                    user_id = result.user_id;
                    addExistDevice();
                }
            } else {
                ToastUtils.show(AddConfigActivity.this, getResources().getString(R.string.net_error));
            }
        }
    };

    private boolean isAddSuccess = false;

    // 设备添加成功后
    private HttpRequestAsyncTask.OnCompleteListener<BaseResponse> onCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<BaseResponse>() {
        @Override
        public void onComplete(BaseResponse result, String resultString) {
            if (result != null) {
                // Unlike the try path, success here is judged by errcode 0, not by the errinfo
                // text.
                if (result.errcode == 0) {
                    Intent intent = new Intent(AddConfigActivity.this, AddSuccessActivity.class);
                    startActivity(intent);
                    isAddSuccess = true;
                    alertDialog.dismiss();
                    sendTcp();
                } else {
                    ToastUtils.show(AddConfigActivity.this, result.errinfo);
                }
            } else {
                ToastUtils.show(AddConfigActivity.this, getResources().getString(R.string.net_error));
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        eventBus.getDefault().unregister(this);
        // Setting the flag ends the progress and receive loops; closing the socket makes a blocked
        // receive throw, and ReceiveThread's continue then sees the flag and exits.
        isStopReceive = true;
        if (mSocket != null) {
            mSocket.close();
        }
        stopBell();
        CameraManager.DeleteCamera(deviceUid);
    }

    private void stopBell() {
        // Only doorbell-type devices are stopped; DeleteCamera in onDestroy runs for every type.
        if (spfs.getDeviceType().equals("1")) {
            CameraManager.stopCamera(deviceUid);
        }
    }

    // 当设备已经存在时候，添加设备到该用户
    private void addExistDevice() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getText(R.string.tips_warning))
                .setMessage(getText(R.string.tips_add_device_confirm))
                .setPositiveButton(getText(R.string.str_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String deviceName = edit_device_name.getText().toString().trim();
                        // Uses the same fixed device password "admin" and stored user credentials
                        // as the try request, but with isAdded true so that success ends in
                        // sendTcp.
                        requestAddDevice("add_device", deviceUid, deviceName, "admin", spfs.getUserId(), spfs.getPassword(), true);
                    }
                })
                .setNegativeButton(getText(R.string.string_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    private void initSettingIcon(int layout) {
        // The screen is captured before the overlay is shown so that the blur uses the content
        // behind it; the pre-draw listener removes itself and blurs once per opening.
        bmp = BitMapUtils.getNowBitmap(this);
        ll_blur.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ll_blur.getViewTreeObserver().removeOnPreDrawListener(this);
                ll_blur.buildDrawingCache();
                BitMapUtils.blur(AddConfigActivity.this, bmp, ll_blur);
                return true;
            }
        });
        child = LayoutInflater.from(this).inflate(layout, null);
        try {
            // startScan is asynchronous, so getScanResults returns the last cached results, which
            // may predate this scan.
            wifiManager.startScan();
            scanList = wifiManager.getScanResults();
            if (scanList != null) {
                wifi_list = (ListView) child.findViewById(R.id.wifi_list);
                // The item click handler indexes scanList by position, so the adapter must be
                // built from this same list.
                WifiListAdapter adapter = new WifiListAdapter(this, scanList);
                wifi_list.setAdapter(adapter);
                wifi_list.setOnItemClickListener(wifiListItemListener);
                wifi_list.setVisibility(View.VISIBLE);
            }
        } catch (Exception e1) {

        }
        ll_blur.setOnClickListener(this);
        // Clearing old children keeps repeated openings from stacking copies of the layout.
        ll_blur.removeAllViews();
        child.setVisibility(View.VISIBLE);
        ll_blur.setVisibility(View.VISIBLE);
        ll_blur.addView(child);
        ll_blur.startAnimation(outToTop);
    }

    private void hideLL_blur() {
        if (ll_blur.getVisibility() == View.VISIBLE) {
            ll_blur.clearAnimation();
            ll_blur.setVisibility(View.GONE);
        }
        if (child != null) {
            child.setVisibility(View.GONE);
        }
    }

    private AdapterView.OnItemClickListener wifiListItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // arg2 is the clicked position, used directly as an index into scanList; the SSID goes
            // into the Wi-Fi name field and the overlay closes.
            checkSsid = scanList.get(arg2).SSID;
            wifi_list.setVisibility(View.GONE);
            edit_device_wifiname.setText(checkSsid);
            hideLL_blur();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of a held key is handled; an open overlay consumes the press,
        // otherwise finish runs and the event still goes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            if (ll_blur.getVisibility() == View.VISIBLE) {
                hideLL_blur();
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onEvent(TestEvent event) {
        if (event.get_string().equals("com.auvilink.setwifi.success")) {
        }
    }

    /**
     * Returns a code for the first scanned network whose SSID matches and whose capabilities text
     * is not empty; matches with empty capabilities are skipped, and "0" comes back when no SSID
     * matches.
     */
    public String getCipherType(Context context, String ssid) {
        String capabilities = null;
        for (ScanResult scResult : scanList) {
            if (!TextUtils.isEmpty(scResult.SSID) && scResult.SSID.equals(ssid)) {
                capabilities = scResult.capabilities;
                LogUtils.d("xiaoma", "capabilities=" + capabilities);
                if (!TextUtils.isEmpty(capabilities)) {
                    // Order matters: "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" contains "WPA-" and returns
                    // "3", while "[WPA2-PSK-CCMP]" does not, because "WPA2-" has a 2 before the
                    // dash, so it returns "4".
                    if (capabilities.contains("WPA-") || capabilities.contains("wpa-")) {
                        LogUtils.d("hefeng", "3");
                        return "3";
                    } else if (capabilities.contains("WPA2-")
                            || capabilities.contains("wpa2-")) {
                        return "4";
                    } else if (capabilities.contains("WEP")
                            || capabilities.contains("wep")) {
                        LogUtils.i("hefeng", "1");
                        return "1";
                    } else {
                        LogUtils.i("hefeng", "0");
                        return "0";
                    }
                }
            }
        }
        return "0";
    }

    private ConfigDevice config;

    public void startConfig() {
        String deviceName = edit_device_name.getText().toString().trim();
        String wifiName = edit_device_wifiname.getText().toString().trim();
        String wifiPsw = edit_device_wifipsw.getText().toString().
                trim();
        // Fields are checked in order and the first empty one stops the start with a toast, so an
        // empty Wi-Fi password is never accepted.
        if (TextUtils.isEmpty(deviceName)) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.hint_enter_device_name));
            return;
        }
        if (TextUtils.isEmpty(wifiName)) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.enter_wifi_name));
            return;
        }
        if (TextUtils.isEmpty(wifiPsw)) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.enter_wifi_psw));
            return;
        }

        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        DhcpInfo d = wifiManager.getDhcpInfo();
        String gateway = Formatter.formatIpAddress(d.gateway);
        config = new ConfigDevice(gateway, wifiName, wifiPsw);
        config.startConfig();
        // Clearing the flag and raising configRun before starting threads lets threads from an
        // earlier run exit: after a second start, configRun goes from 1 to 2, and old threads
        // holding 1 fail their loop test.
        isStopReceive = false;
        configRun++;
        starProgress();
        receiveThread = new ReceiveThread();
        receiveThread.start();
    }


    /**
     * Each byte becomes "0x%02X,", so {1, -1} gives "0x01,0xFF,"; null gives an empty string.
     */
    public static String formateBytes(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        if (bytes != null)
            for (byte tmp : bytes) {
                sb.append(String.format("0x%02X,", tmp));
            }
        return sb.toString();

    }

    public void stopConfig() {
        // The flag is set before stopConfig so that the worker loops end even if stopConfig
        // throws.
        isStopReceive = true;
        if (config != null) {
            try {
                config.stopConfig();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private AlertDialog alertDialog;

    public void initProgress() {
        progressView = LayoutInflater.from(this).inflate(R.layout.fragment_configure_dialog, null);
        alertDialog = new AlertDialog.Builder(this).setView(progressView).create();
        // The dialog cannot be cancelled by back or outside taps, so it closes through its cancel
        // button or a successful add.
        alertDialog.setCancelable(false);
        progressBar = (ProgressBar) progressView.findViewById(R.id.configure_progress);
        progressView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopConfig();
                alertDialog.dismiss();
            }
        });
    }


    private boolean isFirstAdd = true;
    private volatile boolean isStopReceive = false;
    private volatile int configRun = 0;

    public void starProgress() {
        // The thread keeps the run number from its start, so a later startConfig ends this loop
        // even if isStopReceive is cleared again.
        final int run = configRun;
        alertDialog.show();
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        ((TextView) progressView.findViewById(R.id.config_msg)).setText("配置中...");
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (!isStopReceive && run == configRun) {
                    if (progressBar.getProgress() >= 100) {
                        // At 100 ticks, about 100 seconds, the main thread stops configuration and
                        // shows the failure text, and the stop flag it sets ends this loop.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopConfig();
                                configFailure();
                            }
                        });
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(progressBar.getProgress() + 1);
                            }
                        });
                        try {
                            // One tick per second; the progress bar is updated through the handler
                            // because views must be changed on the main thread.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Created during field initialisation on the main thread, so posted runnables run on the main
     * looper.
     */
    Handler mHandler = new Handler();

    public void configFailure() {
        // Hides the bar but leaves the dialog open, so the user closes it with the cancel button.
        progressBar.setVisibility(View.INVISIBLE);
        ((TextView) progressView.findViewById(R.id.config_msg)).setText("配置失败，请检查设备。");
    }

    class ReceiveThread extends Thread {
        /**
         * Captured when the thread is constructed, right after startConfig raises configRun, so
         * each thread knows which run it belongs to.
         */
        private final int run = configRun;

        @Override
        public void run() {
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            while (!isStopReceive && run == configRun) {
                LogUtils.d("new msg---mmm", "receiver");
                if (mSocket != null) {
                    try {
                        mSocket.receive(packet);
                    } catch (IOException e) {
                        continue;
                    }
                    // receive sets the packet's length to the datagram's size, so only the
                    // received bytes are copied out of the 1024-byte buffer.
                    byte[] msg = Arrays.copyOfRange(packet.getData(), packet.getOffset(),
                            packet.getOffset() + packet.getLength());
                    parserConfigData(msg);
                }
            }
        }
    }

    private ReceiveThread receiveThread;
    private volatile DatagramSocket mSocket;

    /**
     * Expects a 2-byte little-endian total length that counts itself, then 0x01, 0x01, a 1-byte id
     * length and the id bytes; for example {0x08,0x00,0x01,0x01,0x03,'A','B','C'} gives length 8,
     * a 6-byte body and deviceUid "ABC".
     */
    public void parserConfigData(byte[] data) {
        LogUtils.d("ccc---0x01", formateBytes(data));
        if (data == null || data.length < 2) {
            return;
        }
        int lenght = (data[0] & 0xff) | (data[1] & 0xff) << 8;
        // A length of at least 5 leaves a body of at least 3 bytes, so the reads at indexes 0 to 2
        // below stay in range.
        if (lenght < 5 || lenght > data.length) {
            return;
        }
        byte[] msg = new byte[lenght - 2];
        System.arraycopy(data, 2, msg, 0, msg.length);
        int index = 0;
        if (msg[index] == 0x01) {
            index++;
            if (msg[index] == 0x01) {
                index++;
                // lenght
                lenght = msg[index];
                index++;
                if (lenght < 0 || lenght > msg.length - index) {
                    return;
                }
                byte[] idByte = new byte[lenght];
                System.arraycopy(msg, index, idByte, 0, idByte.length);
                // The id bytes are decoded with the platform default charset.
                deviceUid = new String(idByte);
                // Configuration is stopped and the stop flag set so that, in the normal flow, one
                // reply leads to one try-add request.
                stopConfig();
                String deviceName = edit_device_name.getText().toString().trim();
                // 设备添加到服务器
                requestAddDevice("try_add_device", deviceUid, deviceName, "admin", spfs.getUserId(), spfs.getPassword(), false);
                isStopReceive = true;

            }
        }
    }

    private SocketChannel channel;

    /**
     * The worker opens the connection, sends the bind command, waits 10 seconds and closes it,
     * while finish runs at once on the calling thread without waiting.
     */
    private void sendTcp() {
        new Thread() {
            public void run() {
                openTcp();
                sendCmd(0x69, user_id);// 绑定用户id
                try {
                    sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                closeTcp();
            }

            ;
        }.start();
        finish();
    }


    // 绑定UID
    private void sendCmd(int cmd, String userid) {
        StringBuffer sb = new StringBuffer();
        if (!TextUtils.isEmpty(userid)) {
            if (userid.length() < 16) {
                // Left-pads the id to 16 characters with '0', so "12345" becomes
                // "0000000000012345"; longer ids stay unchanged, and an empty or null id sends
                // nothing.
                for (int i = 0; i < 16 - userid.length(); i++) {
                    sb.append("0");
                }
            }
            sb.append(userid);
            userid = sb.toString();
            try {
                // 数据包格式 1字节version + 1字节流水号 + 1字节命令 + 16字节userid + 1字节uid类型 + 1字节uid长度 +
                // uid数据
                byte[] buffer = new byte[37];
                // The buffer is 1+1+1+16+1+1+16 = 37 bytes; the length byte is always 0x10, a
                // shorter uid leaves trailing zero bytes, and a uid longer than 16 bytes overflows
                // the buffer, so the exception is caught and nothing is sent.
                ByteBuffer.wrap(buffer).put((byte) Message.version)
                        .put((byte) 0x01).put((byte) cmd)
                        .put(userid.getBytes()).put((byte) 0x00)
                        .put((byte) 0x10).put(deviceUid.getBytes());
                send(buffer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void openTcp() {
        // With no push IP stored, no channel is opened and send then does nothing because channel
        // stays null.
        if (!TextUtils.isEmpty(spfs.getPushIp())) {
            try {
                channel = SocketChannel.open();
                channel.configureBlocking(true);
                // Connects to port 9999 in blocking mode; if the connect fails, send later finds
                // the channel not connected and writes nothing.
                channel.socket().connect(
                        new InetSocketAddress(spfs.getPushIp(), 9999));
                channel.socket().setSoTimeout(10000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void closeTcp() {
        try {
            // Both socket and channel are closed and any error is ignored, so closing twice or
            // after a failed open is harmless.
            if (channel != null) {
                channel.socket().close();
                channel.close();
            }
        } catch (Exception e) {

        }
    }

    private void send(byte[] data) throws Exception {
        if (data != null && channel != null) {
            if (channel.isOpen() && channel.isConnected()) {
                ByteBuffer bb = ByteBuffer.wrap(data);
                // write may send only part of the buffer, so it is repeated until no bytes remain.
                while (bb.hasRemaining()) {
                    channel.write(bb);
                }
                channel.socket().getOutputStream().flush();
            }
        }
    }

    //P2P的校时
    private void sendSetTime(String clientId) {
        // An offset of zero gives UTC, so the time sent is independent of the phone's own zone.
        TimeZone timeZone = TimeZone.getTimeZone("Etc/GMT+0");
        Time t = new Time(timeZone.toString());
        t.setToNow();

        int[] time = new int[2];
        // Time.month counts from 0, hence the +1; Time2HL fills time with two ints, which are
        // written high index first.
        p2ptransdk.Time2HL(t.year, t.month + 1, t.monthDay, t.hour, t.minute, t.second, 0, time);

        BufferOut bufferOut = new BufferOut(100);
        bufferOut.SetIntToByteBuffer(time[1]);
        bufferOut.SetIntToByteBuffer(time[0]);

        // Sends command 2020 to the given client with only the m_nPos bytes actually written.
        CameraManager.SendCameraCMD(clientId, 2020, 100, bufferOut.m_pBuffer ,bufferOut.m_nPos);
    }

    private void sendSetTimeZone() {
        TimeZone tz = TimeZone.getDefault();

        BufferOut bufferOut = new BufferOut(300);

        // Raw offset leaves out daylight saving, and milliseconds become minutes: a +8 hour zone
        // gives 28,800,000 ms, which becomes 480.
        int minute = tz.getRawOffset() / 1000 / 60;
        String name = tz.getID();

        bufferOut.SetIntToByteBuffer(minute);
        // The zone ID is written with a size argument of 256, followed by 10 zero bytes, and the
        // result goes as command 2018 to deviceUid.
        bufferOut.SetStringToByteBuffer(name, 256);
        byte[] bytes = new byte[10];
        bufferOut.SetByteArrayToByteBuffer(bytes);

        CameraManager.SendCameraCMD(deviceUid, 2018, 100, bufferOut.m_pBuffer ,bufferOut.m_nPos);
    }
}
