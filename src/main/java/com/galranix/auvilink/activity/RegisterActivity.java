/*
 * Drives phone-number sign-up: the user requests an SMS code, enters and confirms a password,
 * ticks the agreement box and submits, and the activity then registers the account and logs in at
 * once with the same credentials. sendVerification makes a six-digit code on the device and sends
 * it with the number. Once the server accepts, it stores that number in SharedPrefHelper, and
 * registerCommit later requires both the typed code and the typed number to match these. Network
 * calls go through HttpRequestAsyncTask, whose listeners chain registration into login. A
 * successful login broadcasts an action that this activity also listens for, so it closes itself.
 */
package com.galranix.auvilink.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galranix.auvilink.bean.BaseResponse;
import com.galranix.auvilink.bean.LoginBean;
import com.galranix.auvilink.bean.LoginResponse;
import com.galranix.auvilink.bean.RegisterBean;
import com.galranix.auvilink.bean.RegisterResponse;
import com.galranix.auvilink.mynetwork.HttpRequestAsyncTask;
import com.galranix.auvilink.mynetwork.RequestMaker;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.StringUtils;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.vscam.R;

import java.security.SecureRandom;

/**
 * Implements TextWatcher only for the username field, to show or hide the country-code row as the
 * user types.
 */
public class RegisterActivity extends BaseActivity implements TextWatcher{
    private TextView mTv_country_code;
    private EditText register_username, register_password, register_repassword, register_code;
    private String user_type;
    private Button btn_msg;
    /**
     * Last code made by sendVerification. Until one is sent it is null, so registerCommit rejects
     * every typed code.
     */
    private String code;
    /**
     * Mirrors the agreement checkbox; registerCommit refuses to register while this is false.
     */
    private boolean isCheck = false;
    /**
     * Seconds left on the resend countdown, put back to 60 when the countdown ends.
     */
    private int count = 60;
    Handler handler = new Handler();
    private LinearLayout mLl_country;
    private String mCountryCode;
    private static final int SELECT_COUNTRY_CODE_REQ = 1;

    private SharedPrefHelper spfs;

    /**
     * Runs once per second while a resend countdown is active, updating the resend button's label
     * and background.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Schedules the next tick first. When count reaches zero, the removeCallbacks call
            // below cancels this tick that was just posted.
            handler.postDelayed(runnable, 1000);
            try {
                btn_msg.setText(count + "s");
                count--;
                btn_msg.setBackgroundResource(R.drawable.re_send_checked);
                // Trace from 60: the first tick shows "60s" and leaves 59. The tick that shows
                // "1s" drops count to 0 and at once replaces the text with the re-gain label, so
                // the last number seen is "2s".
                if (count == 0) {
                    btn_msg.setText(getResources().getString(R.string.re_gain));
                    btn_msg.setEnabled(true);
                    btn_msg.setBackgroundResource(R.drawable.re_send);
                    handler.removeCallbacks(runnable);
                    count = 60;
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("exception...");
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 2 carries a chosen country code, in the "countryCode" extra. Any other
        // result keeps the current code.
        switch (resultCode) {
            case 2:
                mCountryCode = data.getStringExtra("countryCode");
                mTv_country_code.setText(mCountryCode);
                break;
            default:
                break;
        }
    }

    /**
     * Verification reply. On errcode 0 it stores the typed number as trimmed but without any
     * country prefix, and registerCommit compares the username field against that stored value.
     */
    private HttpRequestAsyncTask.OnCompleteListener<BaseResponse> onVeriCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<BaseResponse>() {

        @Override
        public void onComplete(BaseResponse result, String resultString) {
            if (result != null) {
                if (result.errcode == 0) {
                    String username = register_username.getText().toString().trim();
                    spfs.setCodePhoneNumber(username);
                } else {
                    ToastUtils.show(RegisterActivity.this, result.errinfo);

                }
            } else {
                ToastUtils.show(RegisterActivity.this, getResources().getString(R.string.net_error));
            }
        }

    };

    /**
     * Registration reply. On success it logs in straight away, re-reading the fields and prefixing
     * the number the same way as registration did, with the user_type that registerCommit set.
     */
    private HttpRequestAsyncTask.OnCompleteListener<RegisterResponse> onCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<RegisterResponse>() {

        @Override
        public void onComplete(RegisterResponse result, String resultString) {
            if (result != null) {
                RegisterBean registerBean = result.registerBean;
                String password = register_password.getText().toString().trim();

                if (result.errcode == 0) {
                    ToastUtils.show(RegisterActivity.this, getResources().getString(R.string.register_login));
                    String username = register_username.getText().toString().trim();
                    username = hanlderUserName(username);
                    requestLogin(username, password, user_type);

                } else {
                    ToastUtils.show(RegisterActivity.this, result.errinfo);
                }
            } else {
                ToastUtils.show(RegisterActivity.this, getResources().getString(R.string.net_error));
            }
        }
    };

    /**
     * Login reply. On success it saves the login data with the typed number and password, opens
     * the device list and broadcasts the login-success action, which mBroadcastReceiver turns into
     * finish().
     */
    private HttpRequestAsyncTask.OnCompleteListener<LoginResponse> onLoginCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<LoginResponse>() {

        @Override
        public void onComplete(LoginResponse result, String resultString) {
            if (result != null) {
                if (result.errcode == 0) {
                    LoginBean loginBean = result.loginBean;
                    String username = register_username.getText().toString().trim();
                    String password = register_password.getText().toString().trim();
                    ToastUtils.show(RegisterActivity.this, getResources().getString(R.string.login_success));

                    Intent intent = new Intent(RegisterActivity.this, DeviceListActivity.class);
                    saveLoginInfo(loginBean, username, password);
                    startActivity(intent);
                    Intent i = new Intent("com.auvilink.login.success");
                    sendBroadcast(i);

                } else {
                    ToastUtils.show(RegisterActivity.this, result.errinfo);
                }
            } else {
                ToastUtils.show(RegisterActivity.this, getResources().getString(R.string.net_error));
            }
        }
    };
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    dismissProgressDialog();
                    Intent intent = new Intent(RegisterActivity.this, DeviceListActivity.class);
                    startActivity(intent);
                    ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.login_self));
                    finish();
                default:
                    break;

            }
        }
    };


    @Override
    public void setContentLayout() {
        setContentView(R.layout.activity_register);
        // spfs must be ready before initView, which reads the saved country code from it.
        spfs = SharedPrefHelper.getInstance(this);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(mBroadcastReceiver, new IntentFilter("com.auvilink.login.success"));


    }

    @Override
    public void dealLogicBeforeInitView() {

    }

    @Override
    public void initView() {
        initHeader(1, getResources().getString(R.string.register), 0);
        register_username = (EditText) findViewById(R.id.register_username);
        register_password = (EditText) findViewById(R.id.register_password);
        register_repassword = (EditText) findViewById(R.id.register_repassword);
        register_code = (EditText) findViewById(R.id.register_code);
        register_username.addTextChangedListener(this);
        TextView tv_register_email = (TextView) findViewById(R.id.tv_register_email);
        tv_register_email.setOnClickListener(this);
        Button btn_commit = (Button) findViewById(R.id.btn_commit);
        btn_commit.setOnClickListener(this);
        btn_msg = (Button) findViewById(R.id.re_send);
        btn_msg.setOnClickListener(this);
        LinearLayout ll_arguement = (LinearLayout) findViewById(R.id.ll_arguement);
        ll_arguement.setOnClickListener(this);
        CheckBox arguement_checkbox = (CheckBox) findViewById(R.id.arguement_checkbox);
        // Keeps isCheck in step with the checkbox, since registerCommit reads the flag rather than
        // the view.
        arguement_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isCheck = isChecked;
            }
        });

        mTv_country_code = (TextView) findViewById(R.id.tv_country_code);
        // Starts from the saved country code; onActivityResult replaces it after a selection.
        // hanlderUserName needs this value to be non-null.
        mCountryCode = spfs.getCountryCode();
        mTv_country_code.setText(mCountryCode);
        mLl_country = (LinearLayout) findViewById(R.id.ll_country);
        mLl_country.setOnClickListener(this);
    }

    @Override
    public int[] hideSoftByEditViewIds() {
        // Ids of all four text inputs on this screen.
        int[] ids = new int[]{R.id.register_username, R.id.register_password, R.id.register_repassword, R.id.register_code};
        return ids;
    }

    @Override
    public void dealLogicAfterInitView() {

    }

    @Override
    public void onClickEvent(View view) {
        // The header's back control closes the screen. Email sign-up opens a separate activity and
        // leaves this one open.
        switch (view.getId()) {
            case R.id.common_header_left:
                finish();
                break;
            case R.id.re_send://短信验证
                sendVerification();
                break;
            case R.id.tv_register_email://邮箱注册
                Intent intent = new Intent(this, RegisterEmailActivity.class);
                startActivity(intent);

                break;
            case R.id.btn_commit:
                registerCommit();

                break;
            case R.id.ll_arguement:
                Intent intent1 = new Intent(this, AgreementActivity.class);
                startActivity(intent1);
                break;
            case R.id.ll_country:
                selectCountryCode();
                break;
            default:
                break;

        }
    }

    /**
     * Opens the country list with request code 1. onActivityResult looks only at the result code.
     */
    private void selectCountryCode() {
        Intent intent = new Intent(this, CountryCodeActivity.class);
        startActivityForResult(intent, SELECT_COUNTRY_CODE_REQ);
    }

    private void sendVerification() {
        String name_type = "phone_no";
        String username = register_username.getText().toString().trim();

        String action = "send_sms";
        if (TextUtils.isEmpty(username)) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.hint_number));

        } else {
            // 六位验证码,范围 100000-999999
            code = "" + (100000 + new SecureRandom().nextInt(900000));
            // The button stays disabled until the countdown re-enables it, and the first tick
            // comes one second later.
            btn_msg.setEnabled(false);
            handler.postDelayed(runnable, 1000);//每秒执行一次runnable.
            username = hanlderUserName(username);
            HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
            hat.execute(RequestMaker.getInstance().getVerification(this, action, "phone", name_type, username, code));
            hat.setOnCompleteListener(onVeriCompleteListener);
        }

    }

    //如果不是中国号码(+86)则在前面加上国家区号
    private String hanlderUserName(String name){
        // Example: with "+44", "7000123" becomes "+447000123"; with "+86", the number comes back
        // unchanged.
        String ret = name;
        if (!mCountryCode.equals("+86")){
            ret = mCountryCode + name;
        }

        return ret;
    }

    private void registerCommit() {
        String username = register_username.getText().toString().trim();
        String password = register_password.getText().toString().trim();
        String rePassword = register_repassword.getText().toString().trim();
        String registerCode = register_code.getText().toString().trim();
        // The checks run in order and stop at the first failure with its own toast. For example,
        // "abcdefgh" passes the length and letter checks but fails the digit check. The number
        // must equal the one the last code was sent to, so changing the number after requesting a
        // code is rejected.
        if (TextUtils.isEmpty(username)) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.hint_number));

        } else {
            // Also read by the registration reply when it logs in.
            user_type = "phone_no";
            if (TextUtils.isEmpty(password)) {
                ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.warm_edit_userpsw));

            } else if (password.length() < 8) {
                ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.user_password_limit));

            } else if (!StringUtils.isContainLetter(password)) {
                ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.user_password_contains_letter));

            } else if (!StringUtils.hasDigit(password)) {
                ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.user_password_contains_number));

            } else if (TextUtils.isEmpty(rePassword)) {
                ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.enter_pwd_again));

            } else if (!password.equals(rePassword)) {
                ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.password_different));

            } else if (TextUtils.isEmpty(registerCode)) {
                ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.hint_auth_code));

            } else if (!registerCode.equals(code)) {
                ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.error_code));

            }else if (!username.equals(spfs.getCodePhoneNumber())){
                // Compared before any prefix is added, because the stored number has none.
                ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.register_different_username));
            } else if (isCheck == false) {
                ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.check_arguement));

            } else {
                // The prefix is added only here, after every check has passed.
                username = hanlderUserName(username);
                requestRegister("phone", username, password, user_type);

            }
        }
    }

    /**
     * 手机号注册
     */
    private void requestRegister(String type, String name, String password, String user_type) {
        // RequestMaker builds a "phone" registration request, and the reply arrives in
        // onCompleteListener.
        HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
        hat.execute(RequestMaker.getInstance().getRegister(this, type, name, password, user_type));
        hat.setOnCompleteListener(onCompleteListener);
    }

    /**
     * Uses the same "phone" type and user_type as registration; the reply arrives in
     * onLoginCompleteListener.
     */
    private void requestLogin(String username, String userpass, String user_type) {
        HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
        hat.execute(RequestMaker.getInstance().getLogin(this, "phone", username, userpass, user_type));
        hat.setOnCompleteListener(onLoginCompleteListener);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast of the login-success action closes this screen, including the one this
            // activity sends after opening the device list.
            if (intent.getAction().equals("com.auvilink.login.success")) {
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending countdown tick so none touches btn_msg after the activity is
        // destroyed.
        handler.removeCallbacks(runnable);
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Three or more characters without "@" show the country row, and any "@" or an empty field
        // hides it. One or two characters without "@" leave it as it was.
        if (s.length() >=3 && !s.toString().contains("@")){
            mLl_country.setVisibility(View.VISIBLE);
        }else if (s.toString().contains("@")){
            mLl_country.setVisibility(View.GONE);
        }else if (s.length() == 0){
            mLl_country.setVisibility(View.GONE);
        }

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
