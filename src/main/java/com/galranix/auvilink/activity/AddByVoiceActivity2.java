/*
 * The phone's current SSID is read in dealLogicBeforeInitView, which runs before initView, so
 * mSsid is ready when the TextView shows it. A press of the commit button sends the SSID and the
 * typed password to commit, which checks them. playVoice then disables the button, builds the
 * whole PCM buffer with encode and plays it on a worker thread. The worker posts back to the main
 * looper to re-enable the button and open AddGuideActivity2. Until that post runs, isPlaying and
 * the disabled button keep a second playback from starting, and a broadcast with the add-finish
 * action closes this screen.
 */
package com.galranix.auvilink.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galranix.auvilink.network.AudioVoiceConfigPlayer;
import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.vscam.R;

import java.nio.charset.StandardCharsets;

/**
 * Sound-wave add, step 2: the password of the phone's Wi-Fi is typed, the network's name and
 * password are played as tones for the camera to hear, then the camera is searched for on the
 * network (AddGuideActivity2) as in the AP-mode add.
 */
public class AddByVoiceActivity2 extends BaseActivity {

    /** Tone code: 44.1 kHz, 16-bit mono; each half-byte is one 80 ms tone. */
    static final int SAMPLE_RATE = 44100;
    /**
     * At 44100 Hz one 80 ms tone is 44100 * 80 / 1000 = 3528 samples, which encode computes once
     * and passes to tone.
     */
    static final int SYMBOL_MS = 80;
    /**
     * The start and end markers lie below BASE_HZ, so neither can match a data tone.
     */
    static final int START_HZ = 1200;
    static final int END_HZ = 1350;
    /** Half-byte n is sent at BASE_HZ + n * STEP_HZ. */
    static final int BASE_HZ = 1500;
    /**
     * Half-bytes 0 to 15 therefore span 1500 Hz to 1500 + 15 * 150 = 3750 Hz.
     */
    static final int STEP_HZ = 150;

    /**
     * Stays empty when the SSID is unknown, and commit then refuses to play.
     */
    private String mSsid = "";
    private EditText edit_voice_psw;
    private Button btn_commit;
    private boolean isPlaying = false;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (intent.getAction().equals("com.auvilink.add.finish")) {
                finish();
            }
        }
    };

    @Override
    public void setContentLayout() {
        setContentView(R.layout.activity_add_voice_2);
    }

    @Override
    public void dealLogicBeforeInitView() {
        registerReceiver(mBroadcastReceiver, new IntentFilter("com.auvilink.add.finish"));
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getSSID returns the name wrapped in double quotes when it decodes as UTF-8; the quotes
        // are stripped so the tones carry the bare name.
        String ssid = wifiManager.getConnectionInfo().getSSID();
        if (ssid != null && !ssid.equals(WifiManager.UNKNOWN_SSID)) {
            mSsid = ssid.replace("\"", "");
        }
    }

    @Override
    public void initView() {
        initHeader(1, getResources().getString(R.string.add_voice), 0);
        TextView tv_voice_ssid = (TextView) findViewById(R.id.tv_voice_ssid);
        tv_voice_ssid.setText(mSsid);
        edit_voice_psw = (EditText) findViewById(R.id.edit_voice_psw);
        btn_commit = (Button) findViewById(R.id.btn_commit);
        btn_commit.setOnClickListener(this);
    }

    @Override
    public void dealLogicAfterInitView() {

    }

    @Override
    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.common_header_left:
                finish();
                break;
            case R.id.btn_commit:
                commit();
                break;
            default:
                break;
        }
    }

    /**
     * The SSID is checked before the password, so with both missing only the SSID toast shows; a
     * press while tones play does nothing.
     */
    private void commit() {
        String wifiPsw = edit_voice_psw.getText().toString().trim();
        if (TextUtils.isEmpty(mSsid)) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.enter_wifi_name));
        } else if (TextUtils.isEmpty(wifiPsw)) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.enter_wifi_psw));
        } else if (!isPlaying) {
            playVoice(mSsid, wifiPsw);
        }
    }

    /**
     * Plays the tones on a worker thread (the player blocks while it writes), then goes on to the
     * search on the UI thread.
     */
    private void playVoice(String ssid, String password) {
        isPlaying = true;
        btn_commit.setEnabled(false);
        btn_commit.setText(getResources().getString(R.string.voice_playing));
        final byte[] pcm = encode(ssid, password);
        new Thread("voice-config") {
            @Override
            public void run() {
                AudioVoiceConfigPlayer player = new AudioVoiceConfigPlayer();
                try {
                    // Stop runs in finally even when Start or SendData throws, and because the
                    // post follows the try block the search screen opens after a failed playback
                    // too.
                    player.Start(SAMPLE_RATE);
                    player.SendData(pcm, 0, pcm.length);
                } catch (Exception e) {
                    LogUtils.e("AddByVoiceActivity2", "play: " + e);
                } finally {
                    player.Stop();
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        isPlaying = false;
                        // The flag is cleared before this check so it never stays set; if the
                        // screen is closing, no new screen is started.
                        if (isFinishing()) {
                            return;
                        }
                        btn_commit.setEnabled(true);
                        btn_commit.setText(getResources().getString(R.string.voice_play));
                        Intent intent = new Intent(AddByVoiceActivity2.this, AddGuideActivity2.class);
                        intent.putExtra("mLastSsid", mSsid);
                        startActivity(intent);
                    }
                });
            }
        }.start();
    }

    /**
     * The message [u8 len][ssid][u8 len][password][u8 sum of the bytes before] as PCM: a start
     * tone, each byte as two half-byte tones (high first), an end tone.
     */
    static byte[] encode(String ssid, String password) {
        byte[] s = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] p = password.getBytes(StandardCharsets.UTF_8);
        // Each length must fit its one-byte field, so longer byte strings are cut to 255 bytes.
        int sl = Math.min(s.length, 255);
        int pl = Math.min(p.length, 255);
        // The SSID length sits at byte 0, the password length at sl + 1, the password from sl + 2
        // and the checksum last; a 2-byte SSID and a 3-byte password give 2 + 3 + 3 = 8 bytes.
        byte[] msg = new byte[sl + pl + 3];
        msg[0] = (byte) sl;
        System.arraycopy(s, 0, msg, 1, sl);
        msg[sl + 1] = (byte) pl;
        System.arraycopy(p, 0, msg, sl + 2, pl);
        int sum = 0;
        // Bytes are summed unsigned through & 0xff; the cast below keeps only the low 8 bits, so a
        // sum of 300 is stored as 44.
        for (int i = 0; i < msg.length - 1; i++) {
            sum += msg[i] & 0xff;
        }
        msg[msg.length - 1] = (byte) sum;

        int samples = SAMPLE_RATE * SYMBOL_MS / 1000;
        // Each tone is 3528 samples and each sample is 2 bytes; the message takes two tones per
        // byte, plus the start and end tones, so 8 message bytes need (16 + 2) * 3528 * 2 = 127008
        // bytes.
        byte[] pcm = new byte[(msg.length * 2 + 2) * samples * 2];
        int pos = tone(pcm, 0, START_HZ, samples);
        for (byte b : msg) {
            // The & 0x0f undoes the sign extension of >> on a negative byte; 0xA3 gives half-bytes
            // 10 and 3, so tones of 3000 Hz and 1950 Hz.
            pos = tone(pcm, pos, BASE_HZ + ((b >> 4) & 0x0f) * STEP_HZ, samples);
            pos = tone(pcm, pos, BASE_HZ + (b & 0x0f) * STEP_HZ, samples);
        }
        tone(pcm, pos, END_HZ, samples);
        return pcm;
    }

    private static int tone(byte[] pcm, int pos, int hz, int samples) {
        for (int i = 0; i < samples; i++) {
            // The phase restarts at zero for each tone, and an amplitude of 16000 stays inside the
            // short range; the low byte is written first, little-endian.
            short v = (short) (Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE) * 16000);
            pcm[pos++] = (byte) (v & 0xff);
            pcm[pos++] = (byte) ((v >> 8) & 0xff);
        }
        return pos;
    }

    @Override
    public int[] hideSoftByEditViewIds() {
        return new int[]{R.id.edit_voice_psw};
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
        // Drops a pending post from the playback thread, so playback that ends after this screen
        // is destroyed does not open the search screen.
        mHandler.removeCallbacksAndMessages(null);
    }
}
