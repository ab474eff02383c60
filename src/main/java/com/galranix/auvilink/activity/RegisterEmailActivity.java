/*
 * Runs an email sign-up screen: it checks the email and password fields and the agreement
 * checkbox, sends a register request, and on success logs in with the same credentials. A
 * successful login saves the login info, opens the device list and broadcasts a login-success
 * action. The receiver this activity registers for that action closes the screen, and onDestroy
 * unregisters it. A separate verification path makes a six-digit code, sends it with the email,
 * and drives a sixty-second resend countdown on the resend button through a self-reposting Handler
 * task.
 */
package com.galranix.auvilink.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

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
 * Each network call gets its own HttpRequestAsyncTask, and each response comes back through one of
 * the three listener fields below.
 */
public class RegisterEmailActivity extends BaseActivity {
	private Button btn_msg;
    private EditText register_username, register_password, register_repassword,register_code;
    private SharedPrefHelper spfs;
    /**
     * Mirrors the agreement checkbox; registerCommit will not send anything while it is false.
     */
    private boolean isCheck = false;
	/**
	 * Holds the last code made in sendVerification; it is not read anywhere else here.
	 */
	private String code;
	/**
	 * Seconds left on the resend countdown; the runnable puts it back to 60 when it reaches 0, so
	 * the next countdown starts full.
	 */
	private int count = 60;
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {
		public void run() {
			// The next tick is posted before the label is updated, so the loop only stops through
			// removeCallbacks at zero or in onDestroy.
			handler.postDelayed(runnable, 1000);
			try {
				btn_msg.setText(getResources().getString(R.string.sending)+"(" + count + "s)");
				count--;
				btn_msg.setBackgroundResource(R.drawable.re_send_checked);
				// Worked through: the first tick shows 60 and leaves 59, and so on; the tick that
				// shows 1 drops count to 0 and at once replaces the text with the re-gain label.
				// The user sees 60 down to 2, then the button is enabled again.
				if (count == 0) {
					btn_msg.setText(getResources().getString(R.string.re_gain));
					btn_msg.setEnabled(true);
					btn_msg.setBackgroundResource(R.drawable.re_send);
					handler.removeCallbacks(runnable);
					count = 60;
				}
			} catch (Exception e) {
				// The next tick is already posted, so an exception here does not stop the
				// countdown.
				e.printStackTrace();
				System.out.println("exception...");
			}
		}
	};
    /*
     * 获取验证码回调
     */
    private HttpRequestAsyncTask.OnCompleteListener<BaseResponse> onVeriCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<BaseResponse>(){
		@Override
		public void onComplete(BaseResponse result,String resultString) {
			// A null result counts as a network failure, and errcode 0 is the only success case.
			if (result != null) {
				if (result.errcode == 0) {
					String username = register_username.getText().toString().trim();
					//保存获取验证码的邮箱
					spfs.setCodePhoneNumber(username);
				} else {
					ToastUtils.show(RegisterEmailActivity.this, result.errinfo);
				}
			}else{
				ToastUtils.show(RegisterEmailActivity.this, getResources().getString(R.string.net_error));
			}
		}
    };
    /**
     * 注册提交回调
     */
    private HttpRequestAsyncTask.OnCompleteListener<RegisterResponse> onCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<RegisterResponse>() {
        @Override
        public void onComplete(RegisterResponse result,String resultString) {
            if (result != null) {
            	RegisterBean registerBean = result.registerBean;
            	// The password is read from the field when the response arrives, not when the
            	// request was sent.
            	String password = register_password.getText().toString().trim();
                if (result.errcode == 0) {
                    ToastUtils.show(RegisterEmailActivity.this,getResources().getString(R.string.register_login));
                    // On success it logs in straight away with the same email, the field's
                    // password and the "email" user type.
                    String username = register_username.getText().toString().trim();
                    //自动登录
                    requestLogin(username,password,user_type);
                } else {
                    ToastUtils.show(RegisterEmailActivity.this, result.errinfo);
                }
            } else {
                ToastUtils.show(RegisterEmailActivity.this, getResources().getString(R.string.net_error));
            }
        }
    };
    /**
     * 注册完成后自动登陆
     */
    private HttpRequestAsyncTask.OnCompleteListener<LoginResponse> onLoginCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<LoginResponse>() {
        @Override
        public void onComplete(LoginResponse result,String resultString) {
            if (result != null) {
                if (result.errcode == 0) {
                    // The email and password are read again from the fields so they can be saved
                    // with the returned login bean.
                    LoginBean loginBean = result.loginBean ;
                    String username = register_username.getText().toString().trim();
                    String password = register_password.getText().toString().trim();
                    ToastUtils.show(RegisterEmailActivity.this, getResources().getString(R.string.login_success));
                    //跳转到设备列表
                    Intent intent = new Intent(RegisterEmailActivity.this, DeviceListActivity.class);
                    // The login info is saved before the device list activity is started.
                    saveLoginInfo(loginBean,username,password);
                    startActivity(intent);
                    //通知登录成功
            		Intent i = new Intent("com.auvilink.login.success");
            		// This activity's own receiver gets this action and finishes the screen, so
            		// the activity does not close itself here.
            		sendBroadcast(i);
                } else {
                    ToastUtils.show(RegisterEmailActivity.this, result.errinfo);
                }
            } else {
                ToastUtils.show(RegisterEmailActivity.this, getResources().getString(R.string.net_error));
            }
        }
    };
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context arg0, Intent intent) {
    		String action = intent.getAction();
    		// Closes the registration screen once any sender broadcasts the login-success action.
    		if(action.equals("com.auvilink.login.success")){
    			finish();
    		}
		};
    };
	@Override
	public void setContentLayout() {
		setContentView(R.layout.activity_register_email);
		spfs = SharedPrefHelper.getInstance(RegisterEmailActivity.this);
		// Registered here and unregistered in onDestroy; the two calls must stay paired, because
		// Android throws IllegalArgumentException when a receiver that is not registered is
		// unregistered.
		registerReceiver(mBroadcastReceiver, new IntentFilter("com.auvilink.login.success"));
	}

	@Override
	public void dealLogicBeforeInitView() {
	}

	@Override
	public void initView() {
		 initHeader(1, (getResources().getString(R.string.register_email)), 0);
	        register_username = (EditText) findViewById(R.id.register_username);
	        register_password = (EditText) findViewById(R.id.register_password);
	        register_repassword = (EditText) findViewById(R.id.register_repassword);
	        register_code = (EditText) findViewById(R.id.register_code);
	        Button btn_commit = (Button) findViewById(R.id.btn_commit);
	        btn_commit.setOnClickListener(this);
			btn_msg = (Button) findViewById(R.id.re_send);
			btn_msg.setOnClickListener(this);
	        LinearLayout ll_arguement = (LinearLayout)findViewById(R.id.ll_arguement);
	        ll_arguement.setOnClickListener(this);
	        CheckBox arguement_checkbox = (CheckBox)findViewById(R.id.arguement_checkbox);
	        // Tracks each change of the checkbox in isCheck instead of reading the checkbox when
	        // the form is submitted.
	        arguement_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					isCheck = arg1;
				}
			});
	}

	@Override
	public void dealLogicAfterInitView() {
	}

	@Override
	public void onClickEvent(View view) {
		// Submit, the agreement row and the header's left control are handled here; other ids fall
		// through to default and do nothing.
		switch (view.getId()) {
        case R.id.ll_arguement:
            Intent intent = new Intent(RegisterEmailActivity.this, AgreementActivity.class);
            startActivity(intent);
            break;
        case R.id.btn_commit:
            registerCommit();
            break;
		case R.id.common_header_left:
			finish();
			break;
		default:
		    break;
		}
	}
	//获取验证码
	private void sendVerification() {
		String username = register_username.getText().toString().trim();
		String name_type = "email";
		//要请求的方法，用到的是发送验证码的方法
		String action = "send_email";
		// The email must be non-empty and pass StringUtils.emailFormat before a code is made or
		// sent.
		if (TextUtils.isEmpty(username)) {
			ToastUtils.showToast(getApplicationContext(),
					getResources().getString(R.string.hint_email));
		}else if (!StringUtils.emailFormat(username)) {
			ToastUtils.showToast(getApplicationContext(),
					getResources().getString(R.string.edit_username_email));
		}else {
			// 六位验证码：100000 ~ 999999
			code = (100000 + new SecureRandom().nextInt(900000)) + "";
			// The button stays disabled until the countdown reaches zero; the first tick runs one
			// second after the click.
			btn_msg.setEnabled(false);
			handler.postDelayed(runnable, 1000);
			//发网络请求
			HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
			// Sends the "send_email" action with type "phone", name type "email", the email and
			// the generated code.
			hat.execute(RequestMaker.getInstance().getVerification(RegisterEmailActivity.this,
					action, "phone", name_type, username, code));
			hat.setOnCompleteListener(onVeriCompleteListener);
		}
	}
	//注册提交
    private void registerCommit() {
        String username = register_username.getText().toString().trim();
        String password = register_password.getText().toString().trim();
        String rePassword = register_repassword.getText().toString().trim();
        
    	// The checks run in order and only the first failure is shown. For example, "abcdefgh"
    	// passes the length and letter checks but fails the digit check, while "abc12345" passes
    	// all three password rules.
    	if (TextUtils.isEmpty(username)) {
			ToastUtils.showToast(getApplicationContext(),
					getResources().getString(R.string.hint_email));
		} else if (!StringUtils.emailFormat(username)) {
			ToastUtils.showToast(getApplicationContext(),
					getResources().getString(R.string.edit_username_email));
		}else if (TextUtils.isEmpty(password)) {
			ToastUtils.showToast(getApplicationContext(),
					getResources().getString(R.string.edit_userpsw));
		} else if(password.length()<8){
			ToastUtils.showToast(getApplicationContext(),
					getResources().getString(R.string.user_password_limit));
		}else if(!StringUtils.isContainLetter(password)){
			ToastUtils.showToast(getApplicationContext(),
					getResources().getString(R.string.user_password_contains_letter));
		}else if(!StringUtils.hasDigit(password)){
			ToastUtils.showToast(getApplicationContext(),
					getResources().getString(R.string.user_password_contains_number));
		} else if (TextUtils.isEmpty(rePassword)) {
			ToastUtils.showToast(getApplicationContext(),
					getResources().getString(R.string.edit_userpsw_again));
		} else if (!password.equals(rePassword)) {
			ToastUtils.showToast(getApplicationContext(),
					getResources().getString(R.string.password_different));
		} else if (!isCheck) {
            // Every field rule has passed by this point; only the agreement still has to be
            // accepted.
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.check_arguement));
        } else {
                //发送网络请求
            requestRegister("phone",username,password,user_type);
        }
    }

    /**
     * Sent as the user type in both the register and login requests; field initialisers run before
     * any method here is called, so declaring it below its first use is fine.
     */
    private String user_type = "email";
    /**
     * The user_type parameter hides the field; both callers pass the field's value.
     */
    private void requestRegister(String type,String name,String password,String user_type) {
        HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
        hat.execute(RequestMaker.getInstance().getRegister(this,type,name,password,user_type));
        hat.setOnCompleteListener(onCompleteListener);
    }
    private void requestLogin(String username,String userpass,String user_type) {
        HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
        // Login uses the same "phone" type that registration sends.
        hat.execute(RequestMaker.getInstance().getLogin(RegisterEmailActivity.this, "phone", username, userpass, user_type));
        hat.setOnCompleteListener(onLoginCompleteListener);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Removes a pending countdown tick so it cannot touch btn_msg after the activity is
    	// destroyed.
    	handler.removeCallbacks(runnable);
    	unregisterReceiver(mBroadcastReceiver);
    }
}
