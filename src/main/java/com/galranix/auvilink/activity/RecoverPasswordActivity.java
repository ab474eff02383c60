/*
 * Lets a user reset a forgotten password by proving control of an email address or phone number.
 * The screen makes a six-digit code itself and asks the server to deliver it by mail or SMS, then
 * disables the send button behind a one-second countdown. On submit, the form is checked, the
 * typed code must equal the last code this screen made, and a password-recovery request is sent.
 * The phone/email choice made at send time (name_type) also decides whether the chosen country
 * code is prefixed to the user name in both requests. A successful reply stores the account in
 * shared preferences and closes the screen.
 */
package com.galranix.auvilink.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galranix.auvilink.bean.BaseResponse;
import com.galranix.auvilink.bean.RegisterBean;
import com.galranix.auvilink.bean.RegisterResponse;
import com.galranix.auvilink.mynetwork.HttpRequestAsyncTask;
import com.galranix.auvilink.mynetwork.RequestMaker;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.StringUtils;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.vscam.R;

import java.security.SecureRandom;

public class RecoverPasswordActivity extends BaseActivity implements TextWatcher {

    /**
     * Pre-filled from the saved account in dealLogicBeforeInitView, then shown in the user name
     * field.
     */
    String userName = null;
    /**
     * Set only by sendVerification, to "email" or "phone_no"; stays "" until a code has been
     * requested.
     */
    String name_type = "";
    private EditText register_username;
    private EditText register_password;
    private EditText register_repassword;
    private EditText register_code;
    private Button btn_msg;

    private SharedPrefHelper spfs;
    /**
     * Last code this screen generated; null until a code is sent, so submitting before sending
     * always fails the code check.
     */
    private String code;
    private final SecureRandom random = new SecureRandom();
    /**
     * Seconds left on the resend countdown; put back to 60 when the countdown ends.
     */
    private int count = 60;
    Handler handler = new Handler();
    private TextView mTv_country_code;
    private LinearLayout mLl_country;
    private String mCountryCode;
    private static final int SELECT_COUNTRY_CODE_REQ=1;

    /**
     * Countdown tick. It re-posts itself before updating, so it keeps running every second until
     * count reaches zero and removeCallbacks drops the pending post. Example: the first tick shows
     * 60s and leaves 59; the tick that starts at 1 sets 0 and at once swaps the label for the
     * re-gain text and re-enables the button.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            handler.postDelayed(this, 1000);
            try {
                btn_msg.setText(getResources().getString(R.string.sending) + "(" + count + "s)");
                count--;
                btn_msg.setBackgroundResource(R.drawable.re_send_checked);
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
    public void setContentLayout() {
        setContentView(R.layout.activity_re_password);
    }

    @Override
    public void dealLogicBeforeInitView() {
        spfs = SharedPrefHelper.getInstance(this);
        userName = spfs.getUserName();
    }

    @Override
    public void initView() {
        // 初始化头部
        initHeader(1, getResources().getString(R.string.find_password), 0);

        // 初始化控件
        register_username = (EditText) findViewById(R.id.register_username);
        register_password = (EditText) findViewById(R.id.register_password);
        register_repassword = (EditText) findViewById(R.id.register_repassword);
        register_code = (EditText) findViewById(R.id.register_code);

        // The name is set before the listener is attached, so this pre-fill does not pass through
        // onTextChanged; initView applies the visibility rule itself afterwards.
        register_username.setText(userName);
        register_username.addTextChangedListener(this);

        Button btn_commit = (Button) findViewById(R.id.btn_commit);
        btn_commit.setOnClickListener(this);

        btn_msg = (Button) findViewById(R.id.re_send);
        btn_msg.setOnClickListener(this);

        mTv_country_code = (TextView) findViewById(R.id.tv_country_code);
        // The country code saved in preferences is the default until the user picks another one.
        mCountryCode = spfs.getCountryCode();
        mTv_country_code.setText(mCountryCode);
        mLl_country = (LinearLayout) findViewById(R.id.ll_country);
        mLl_country.setOnClickListener(this);

        //判断国家代码显示
        handleCountryCodeVisible(userName);
    }

    @Override
    public void dealLogicAfterInitView() {


    }

    @Override
    public void onClickEvent(View v) {
        switch (v.getId()) {
            case com.galranix.auvilink.vscam.R.id.common_header_left:
                this.finish();
                break;
            case com.galranix.auvilink.vscam.R.id.btn_commit:
                // 验证表单内容
                loginCommit();
                break;
            case com.galranix.auvilink.vscam.R.id.re_send:
                sendVerification();
                break;
            case com.galranix.auvilink.vscam.R.id.ll_country:
                selectCountryCode();
                break;
            default:
                break;

        }
    }

    /**
     * 选择国家代码
     */
    private void selectCountryCode() {
        Intent in = new Intent(this, CountryCodeActivity.class);
        startActivityForResult(in,SELECT_COUNTRY_CODE_REQ);
    }

    /**
     * Only the result code is checked: 2 means a country was picked, and its "countryCode" extra
     * replaces the current code and its label. The request code is not looked at.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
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
     * Result of a send-code request: a toast appears only on a non-zero errcode or when no
     * response could be parsed, and nothing is shown on success.
     */
    private HttpRequestAsyncTask.OnCompleteListener<BaseResponse> onVeriCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<BaseResponse>() {
        @Override
        public void onComplete(BaseResponse result, String resultString) {
            if (result != null) {
                if (result.errcode != 0) {
                    ToastUtils.show(RecoverPasswordActivity.this, result.errinfo);
                }
            } else {
                ToastUtils.show(RecoverPasswordActivity.this, getResources().getString(R.string.net_error));
            }
        }
    };

    /**
     * Prefixes the country code only for phone numbers whose code is not "+86". Example: phone_no,
     * "+44" and "7700" become "+447700". Emails and "+86" numbers are passed through as typed.
     */
    private String handleUserName(String userName) {
        if(name_type.equals("phone_no") && !mCountryCode.equals("+86")){
            userName = mCountryCode+userName;
        }
        return userName;
    }

    /**
     * 点击发送验证码通知服务器发送
     */
    private void sendVerification() {
        // An input that passes StringUtils.emailFormat is sent by mail; any other non-empty input
        // is treated as a phone number.
        String register_username_text = register_username.getText().toString().trim();

        if (TextUtils.isEmpty(register_username_text)) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.edit_username));
            return;
        } else {
            if (StringUtils.emailFormat(register_username_text)) {
                name_type = "email";
                sendVerification_mail(register_username_text);
            } else {
                name_type = "phone_no";
                sendVerification_sms(register_username_text);
            }

        }

    }

    // 向邮箱发送验证码
    private void sendVerification_mail(String username) {
        // 100000 + nextInt(900000) gives 100000 to 999999, so the code is always six digits. Each
        // send overwrites the previous code, so only the newest one is accepted.
        code = (100000 + random.nextInt(900000)) + "";
        btn_msg.setEnabled(false);
        // Starts the countdown one second from now while the button stays disabled until the
        // countdown finishes.
        handler.postDelayed(runnable, 1000);

        username = handleUserName(username);

        HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
        // Differs from the SMS path only in the "send_email" action; the generated code goes in
        // the request for the server to deliver.
        hat.execute(RequestMaker.getInstance().getVerification(this, "send_email", "phone", name_type,
                username, code));
        hat.setOnCompleteListener(onVeriCompleteListener);
    }

    // 向手机发送验证码
    private void sendVerification_sms(String username) {

        code = (100000 + random.nextInt(900000)) + "";
        btn_msg.setEnabled(false);
        handler.postDelayed(runnable, 1000);

        username = handleUserName(username);

        HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
        hat.execute(RequestMaker.getInstance().getVerification(this, "send_sms", "phone", name_type,
                username, code));
        hat.setOnCompleteListener(onVeriCompleteListener);

    }

    /**
     * 修改密码 1、完善表单内容验证 2、提交表单数据到服务器 1、如果请求失败，显示失败信息 2、如果请求成功，保存账号并关闭页面
     */
    private void loginCommit() {
        // Checks run in this order, and only the first failing one is reported: user name, code,
        // password empty, fewer than 8 characters, no letter, no digit, confirmation empty, code
        // mismatch, confirmation mismatch.
        String register_username_text = register_username.getText().toString().trim();
        String password = register_password.getText().toString().trim();
        String rePass = register_repassword.getText().toString().trim();
        String registerCode = register_code.getText().toString().trim();

        // 合理验证
        if (TextUtils.isEmpty(register_username_text)) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.edit_username));
        } else if (TextUtils.isEmpty(registerCode)) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.hint_auth_code));
        } else if (TextUtils.isEmpty(password)) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.enter_new_pws));
        } else if (password.length() < 8) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.user_password_limit));
        } else if (!StringUtils.isContainLetter(password)) { // 密码中必须包含字母
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.user_password_contains_letter));
        } else if (!StringUtils.hasDigit(password)) { // 密码中必须包含数字
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.user_password_contains_number));
        } else if (TextUtils.isEmpty(rePass)) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.edit_userpsw_again));
        }else if (!registerCode.equals(code)) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.error_code));
        } else if (!rePass.equals(password)) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.password_different));
        } else {
            // Uses name_type from the last send, so the name gets the same country-code rule as
            // when the code was requested.
            register_username_text = handleUserName(register_username_text);

            requestRecoverPsw(spfs.getLoginType(), register_username_text, password);
        }
    }

    /**
     * Reads the user name and password back from the fields when the reply arrives, so the stored
     * name is the one the user typed, without the country-code prefix.
     */
    private HttpRequestAsyncTask.OnCompleteListener<RegisterResponse> onCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<RegisterResponse>() {

        @Override
        public void onComplete(RegisterResponse result, String resultString) {
            if (result != null) {
                RegisterBean registerBean = result.registerBean;

                String register_username_text = register_username.getText().toString().trim();
                String password = register_password.getText().toString().trim();

                if (result.errcode == 0) {
                    ToastUtils.show(getApplicationContext(),
                            getResources().getString(R.string.modify_success));
                    // 保存账号、密码
                    spfs.setUserName(register_username_text);
                    // The new user id comes from the reply's registerBean.
                    spfs.setUserId(registerBean.getUser_id());
                    spfs.setPassword(password);
                    finish();
                } else {
                    ToastUtils.show(getApplicationContext(), result.errinfo);
                }
            } else {
                ToastUtils.show(getApplicationContext(), getResources().getString(R.string.net_error));
            }
        }
    };

    private void requestRecoverPsw(String type, String user_name, String user_pass) {
        HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
        // The login type comes from preferences, and name_type tells the server whether the name
        // is an email or a phone number.
        hat.execute(RequestMaker.getInstance().getRecoverPsw(this, type, user_name, user_pass,name_type));
        hat.setOnCompleteListener(onCompleteListener);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Re-evaluates the country selector on every edit of the user name field, the only field
        // this watcher is attached to.
        handleCountryCodeVisible(s);
    }

    /**
     * 根据编辑的用户判断国家号的可见性
     * @param s 用户名
     */
    private void handleCountryCodeVisible(CharSequence s) {
        // Three or more characters without "@" show the selector, and any "@" or an empty field
        // hides it. One or two characters without "@" leave it as it was.
        if(s.length()>=3&&!s.toString().contains("@")){
            mLl_country.setVisibility(View.VISIBLE);
        }else if(s.toString().contains("@")){
            mLl_country.setVisibility(View.GONE);
        }else if(s.length()==0){
            mLl_country.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    protected void onDestroy() {
        // Drops a pending countdown tick so it cannot update the button after the screen is
        // destroyed.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    /**
     * Message 0 closes the progress dialog, opens the device list with a login toast, and finishes
     * this screen; other message codes are ignored.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 0:
                    dismissProgressDialog();
                    Intent intent = new Intent(RecoverPasswordActivity.this, DeviceListActivity.class);
                    startActivity(intent);
                    ToastUtils.showToast(RecoverPasswordActivity.this, getResources().getString(R.string.login_self));
                    finish();
                    break;

                default:
                    break;
            }

        }

    };
}
