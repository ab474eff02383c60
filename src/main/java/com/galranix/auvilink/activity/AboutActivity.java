/*
 * Shows an about screen: a header, a version line built from VersionUtil, and two rows that open
 * UseGuideActivity and AgreementActivity. Between onResume and onPause it listens to the default
 * orientation sensor and logs each reading's three values. After view setup it runs a URL regex
 * over a fixed sample message, swaps each match for a numbered placeholder and logs the text; the
 * result is never put on screen.
 */
package com.galranix.auvilink.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.utils.VersionUtil;
import com.galranix.auvilink.vscam.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 关于我们界面
 *
 */
public class AboutActivity extends BaseActivity {

    private SensorManager sm;
    private Sensor sensor;
    private float cur_x = 0;
    private float cur_y = 0;
    private int arc_x;
    private int arc_y;
    /**
     * Last orientation reading, overwritten by every sensor event and read only for logging.
     */
    private float x = 0, y = 0, z = 0;
    private int count = 0;

    SensorEventListener mySensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            x = event.values[0];
            y = event.values[1];
            z = event.values[2];

            LogUtils.d("mysensor1", "x=" + x);
            LogUtils.d("mysensor2", "y=" + y);
            LogUtils.d("mysensor3", "z=" + z);

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @Override
    public void setContentLayout() {
        setContentView(R.layout.activity_about);
    }

    @Override
    public void dealLogicBeforeInitView() {

    }

    @Override
    public void initView() {
        initHeader(1,
                getResources().getString(R.string.user_about), 0);
        // 使用说明
        LinearLayout ll_use_guide = (LinearLayout) findViewById(R.id.ll_use_guide);
        ll_use_guide.setOnClickListener(this);
        // 用户协议
        LinearLayout user_agreement = (LinearLayout) findViewById(R.id.user_agreement);
        user_agreement.setOnClickListener(this);
        // 版本号
        TextView tv_version = (TextView) findViewById(R.id.tv_version);
        // Text is the version label, then " V", then the app's version name.
        tv_version.setText(getResources().getString(R.string.version) + " V"
                + VersionUtil.getVersionName(getApplicationContext()));
    }

    @Override
    public void dealLogicAfterInitView() {
        String msgContent =
                "尊敬医生，您参与的访谈《访谈私信消息测试01》已可以在PC网站 http://www.wenwo.com 预答问题，点击 http://www.wenwo.com/forward/privateLetter/weitalk/57e9ebdd0cf224488df651f4?busType=ready 查看详情。";
        // Needs a scheme, a dotted host with a 2 to 6 letter ending or a dotted IPv4 address,
        // optional ports, a path starting with "/", and a final literal "?". In the sample only
        // the second link matches, since the first has no "/" after its host, and the match stops
        // at that "?".
        String check = "((http|ftp|https)://)(([a-zA-Z0-9\\._-]+\\.[a-zA-Z]{2,6})|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,4})*(/[a-zA-Z0-9\\&%_\\./-~-]*)[?]";
        Pattern p = Pattern.compile(check);
        Matcher m = p.matcher(msgContent);
        int i = 0;
        // The matcher keeps scanning the original string, so rewriting msgContent does not shift
        // later matches; placeholders are numbered 0, 1, ... in match order.
        while(m.find()){
            String url = m.group();
            if(url !=null){
                String shortUrlInfo = "《替换文本》" + i++;
                LogUtils.d("test", "msgContent:" + msgContent.contains(url));
                // Pattern.quote makes "." and "?" in the URL literal; only the first occurrence is
                // replaced.
                msgContent = msgContent.replaceFirst(Pattern.quote(url), shortUrlInfo);
                LogUtils.d("test", "msgContent:" + msgContent);
            }
        }
    }

    @Override
    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.common_header_left:
                finish();
                break;
            case R.id.ll_use_guide: {
                // 使用说明界面
                Intent intent = new Intent(this, UseGuideActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.user_agreement: {
                // 用户协议界面
                Intent intent = new Intent(this, AgreementActivity.class);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // sm is set in onResume, which always runs before onPause, so the listener is removed
        // whenever the screen is paused.
        sm.unregisterListener(mySensorListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        sm.registerListener(mySensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

}
