/*
 * Signs a user in: username and password are restored from SharedPrefHelper, checked on submit,
 * classified as email or phone number, and sent through an HttpRequestAsyncTask built by
 * RequestMaker. A phone number gets the selected dial code prefixed unless it is "+86"; the code
 * comes from prefs or from CountryCodeActivity through onActivityResult. On success the login is
 * saved, DeviceListActivity opens and this screen finishes; failures show a toast. The username
 * watcher shows or hides the dial-code row and writes every edit to prefs, and a visitor link
 * opens the device list without signing in.
 */
package com.galranix.auvilink.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

import com.galranix.auvilink.bean.LoginBean;
import com.galranix.auvilink.bean.LoginResponse;
import com.galranix.auvilink.bean.VerResponse;
import com.galranix.auvilink.bean.VersionBean;
import com.galranix.auvilink.dd.utils.ActivityUtil;
import com.galranix.auvilink.mynetwork.HttpRequestAsyncTask;
import com.galranix.auvilink.mynetwork.RequestMaker;
import com.galranix.auvilink.network.DBCenter;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.utils.StringUtils;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.utils.VersionUtil;
import com.galranix.auvilink.vscam.R;

public class LoginActivity extends BaseActivity implements TextWatcher
{

	private EditText		login_username, login_password;
	private CheckBox		remember_checkbox;
	private SharedPrefHelper	spfs;

	/**
	 * Either "email" or "phone_no" once set; handleUserName uses it to decide on a country prefix,
	 * and it is sent with the login request.
	 */
	private String			user_type	= "";
	/**
	 * Request code for the country picker; onActivityResult does not check it and matches on
	 * result code 2 instead.
	 */
	private static final int SELECT_COUNTRY_CODE_REQ = 1;
	private TextView		mTv_country_code;
	private LinearLayout	mLl_country;
	/**
	 * Dial code shown beside the username, loaded from prefs and replaced by the picker's result;
	 * compared with "+86" in handleUserName.
	 */
	private String		mCountryCode;	
	
	@Override
	public void setContentLayout()
	{
		setContentView(R.layout.activity_login);
	}
	
	@Override
	public void dealLogicBeforeInitView()
	{
		spfs = SharedPrefHelper.getInstance(this);
		initUmengUpdate();
		
		setPageName("登录页面");
	}

	@Override
	public void initView()
	{		
		TextView tv_visitor = (TextView) findViewById(R.id.text_visitor);
		tv_visitor.setOnClickListener(this);
		
		TextView tv_register = (TextView) findViewById(R.id.text_register);
		tv_register.setOnClickListener(this);
		TextView tv_repassword = (TextView) findViewById(R.id.tv_repassword);
		tv_repassword.setOnClickListener(this);
		
		login_username = (EditText) findViewById(R.id.login_username);
		login_username.addTextChangedListener(this);
		
		login_password = (EditText) findViewById(R.id.login_password);
		
		Button btn_commit = (Button) findViewById(R.id.btn_commit);
		btn_commit.setOnClickListener(this);
		
		remember_checkbox = (CheckBox) findViewById(R.id.remember_checkbox);
		// Stores the remember choice at once, so the saved flag changes even if no login follows.
		remember_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				spfs.setRememberPsw(isChecked);	
			}
		});
		
		mTv_country_code = (TextView) findViewById(R.id.tv_country_code);
		mCountryCode = spfs.getCountryCode();
		mTv_country_code.setText(mCountryCode);
		mLl_country = (LinearLayout) findViewById(R.id.ll_country);
		
		mLl_country.setOnClickListener(this);
		
	}

	@Override
	public void dealLogicAfterInitView()
	{
		// Classifies a remembered username up front; loginCommit classifies the typed text again
		// before sending.
		if (!TextUtils.isEmpty(spfs.getUserName()) 
				&& !TextUtils.isEmpty(spfs.getPassword())
				&& spfs.getRememberPsw()) {
			if (StringUtils.emailFormat(spfs.getUserName())) {
				user_type = "email";
			} else {
				user_type = "phone_no";
			}
		}
	}
	
	@Override
	public int[] hideSoftByEditViewIds()
	{
		return new int[] { R.id.login_username, R.id.login_password };
	}
	
	@Override
	public void onClickEvent(View view)
	{
		Intent intent;
		switch (view.getId())
		{
			case R.id.text_register:
				intent = new Intent(this, RegisterActivity.class);
				startActivity(intent);
				break;
				
			case R.id.tv_repassword:
				intent = new Intent(this, RecoverPasswordActivity.class);
				startActivity(intent);
				break;
				
			case R.id.btn_commit:
				loginCommit();
				break;
				
			case R.id.text_visitor:
				// Visitor path: message 1 makes the handler load the device list, the user is
				// marked as not logged in, and the device list opens with no request; this
				// activity is not finished.
				mHandler.sendEmptyMessage(1);
				spfs.setIsLogin(false);
				intent = new Intent(this, DeviceListActivity.class);
				startActivity(intent);
				break;
			case R.id.ll_country:
				selectCountryCode();
				break;
			default:
				break;
		}
	}

	private void selectCountryCode() {
		Intent intent = new Intent(this,CountryCodeActivity.class);
		startActivityForResult(intent,SELECT_COUNTRY_CODE_REQ);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 2 is handled; such a result is expected to carry a "countryCode" extra,
		// which becomes the shown and sent dial code.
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
	 * Created with no looper argument, so it runs on the thread that builds the activity; message
	 * 0 dismisses progress and moves to the device list, message 1 loads the device list through
	 * DBCenter.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				dismissProgressDialog();
				Intent intent = new Intent(LoginActivity.this, DeviceListActivity.class);
				startActivity(intent);
				finish();			
				break;

			case 1:		
				DBCenter.Instant().LoadDeviceList();
				break;
			}
			
			
		};
		
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refills the fields from prefs each time the screen returns; without remember, the
		// password field is cleared. Setting the username text fires afterTextChanged, which
		// writes the same value back.
		if (!TextUtils.isEmpty(spfs.getUserName())) {
			login_username.setText(spfs.getUserName());
		}
		if (spfs.getRememberPsw()) {
			if (!TextUtils.isEmpty(spfs.getPassword()))
				login_password.setText(spfs.getPassword());
			remember_checkbox.setChecked(true);
		} else {
			login_password.setText("");
		}
		// Puts the cursor after the restored username.
		login_username.setSelection(login_username.getText().length());
	}
	
	private void initUmengUpdate() {
		
	}

	private void loginCommit()
	{
			
		// Both fields are trimmed; an empty username or password shows a toast and returns before
		// anything is saved.
		String username = login_username.getText().toString().trim();
		String password = login_password.getText().toString().trim();
		
		if (TextUtils.isEmpty(username))
		{
			ToastUtils.showToast(getApplicationContext(), ((getResources().getString(R.string.warn_empty_username))));
			return;
		}
		if (TextUtils.isEmpty(password))
		{
			ToastUtils.showToast(getApplicationContext(), (getResources().getString(R.string.input_userpsw)));
			return;
		}
		
		if (StringUtils.emailFormat(username)) {
			user_type = "email";
		} else {
			user_type = "phone_no";
		}
		// The typed username and password are stored before the request, so they stay saved even
		// if login fails; only the copy sent gets a country prefix.
		spfs.setUserName(username);
		spfs.setPassword(password);
		username = handleUserName(username);
		requestLogin(username, password);
	}

	/**
	 * Example: phone_no with code "+1" and "5551234" gives "+15551234"; with "+86" the number goes
	 * unchanged; emails never get a prefix.
	 */
	private String handleUserName(String userName) {
		
		if(user_type.equals("phone_no")) {
			if (!mCountryCode.equals("+86")) {
				return mCountryCode + userName;
			}else{
				return userName;
			}
		}else
			return userName;

	}
	private void requestLogin(String username, String userPass) {
		// Shows the progress dialog; onLoginCompleteListener dismisses it on every outcome.
		HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
		hat.execute(RequestMaker.getInstance().getLogin(this,"phone", username, userPass,user_type));
		hat.setOnCompleteListener(onLoginCompleteListener);
		showProgressDialog();
	}
	
	private HttpRequestAsyncTask.OnCompleteListener<LoginResponse> onLoginCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<LoginResponse>()
	{

		@Override
		public void onComplete(LoginResponse result, String resultString)
		{
			// A null result is reported as a network error; a non-zero errcode shows the server's
			// errinfo and keeps the user here.
			if (result != null)
			{
				if (result.errcode == 0)
				{
					LoginBean loginBean = result.loginBean;
					// Fields are read again at completion, so what is saved is the field text at
					// that moment, without any country prefix.
					String username = login_username.getText().toString().trim(); // 获取用户名
					String password = login_password.getText().toString().trim(); // 获取密码
					
					saveLoginInfo(loginBean, username,  password); // 保存用户信息
					
					ToastUtils.show(getApplicationContext(), getResources().getString(R.string.login_success));
					
					Intent intent = new Intent(LoginActivity.this, DeviceListActivity.class);
					// When the device list is already in front, CLEAR_TOP closes activities above
					// the existing instance instead of stacking a new one.
					if (ActivityUtil.isActivityForeground(LoginActivity.this, DeviceListActivity.class.getName())) 
					{
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
					startActivity(intent);	
					finish();
					
				} 
				else
				{
					ToastUtils.show(getApplicationContext(), result.errinfo);
				}
			} 
			else
			{
				ToastUtils.show(getApplicationContext(), getResources().getString(R.string.net_error));
			}
			dismissProgressDialog();
		}
	};

	private void requestVersion() {
		LogUtils.d("debug", "requestVersion");
		HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
		hat.execute(RequestMaker.getInstance().getVerision(this,"com.yijian.auvilink","1.0.1"));
		hat.setOnCompleteListener(onVersionCompleteListener);
		}

		/**
		 * On errcode 0, stores the returned url and shows the update dialog when the installed
		 * version code, as text, equals the returned version string.
		 */
		private HttpRequestAsyncTask.OnCompleteListener<VerResponse> onVersionCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<VerResponse>(){

		@Override
		public void onComplete(VerResponse result, String resultString) {
			if (result != null) {
				if (result.errcode == 0) {
					VersionBean versionBean = result.versionBean;
					String oldVersion = ""+VersionUtil.getVersionCode(LoginActivity.this);
					if (oldVersion.equals(versionBean.getVer()))
					{
						downurl = versionBean.getUrl();
						dialog();
					}
				} else {
					ToastUtils.show(getApplicationContext(), result.errinfo);
				}
			} else {
				ToastUtils.show(getApplicationContext(), getResources().getString(R.string.net_error));
			}

		}
	};

	/**
	 * Set by the version listener just before dialog() runs and read when the positive button is
	 * pressed.
	 */
	private String downurl = "";
	protected void dialog() {
	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	 builder.setMessage("有新版本，是否更新？");
	 builder.setTitle("提示");
	 builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
	      @Override
	      public void onClick(DialogInterface dialog, int which) {
	       dialog.dismiss();
	    	   // Opens the url with whichever app handles ACTION_VIEW for it; an empty url only
	    	   // closes the dialog.
	    	   if (!TextUtils.isEmpty(downurl))
               {
                    Uri uri = Uri.parse(downurl);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
               }
	      }
	  });
	  builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	      @Override
	      public void onClick(DialogInterface dialog, int which) {
	        dialog.dismiss();
	      }
	  });
	 builder.create().show();
	}
	
	@Override
	protected void onDestroy()
	{

		super.onDestroy();
	}

	@Override
	protected void onStop()
	{

		super.onStop();
	}

	@Override
	protected void onPause()
	{

		super.onPause();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Example: "138" shows the country row, "ab@" hides it, an empty field hides it; one or
		// two characters without "@" leave visibility as it was.
		if (s.length() >= 3 && !s.toString().contains("@")) {
			mLl_country.setVisibility(View.VISIBLE);
		}else if(s.toString().contains("@")){
			mLl_country.setVisibility(View.GONE);
		}else if(s.length() == 0){
			mLl_country.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Saves the username on every edit, including text set from onResume.
		spfs.setUserName(s.toString());
	}

}
