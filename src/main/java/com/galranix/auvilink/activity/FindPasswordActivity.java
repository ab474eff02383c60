/*
 * Checks a username and a new password typed twice. When every check passes, it shows a progress
 * dialog and two seconds later opens DeviceListActivity and closes itself. The entered values are
 * only validated here; mHandler's delayed message carries out the final step.
 */
package com.galranix.auvilink.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galranix.auvilink.utils.StringUtils;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.vscam.R;

public class FindPasswordActivity extends BaseActivity {

	private EditText register_username,register_password,register_repassword;
	@Override
	public void setContentLayout() {
		setContentView(R.layout.activity_register);
	}

	@Override
	public void dealLogicBeforeInitView() {

	}

	@Override
	public void initView() {
		initHeader(1, getResources().getString(R.string.find_password), 0);
		register_username = (EditText) findViewById(R.id.register_username);
		register_password = (EditText) findViewById(R.id.register_password);
		register_repassword = (EditText) findViewById(R.id.register_repassword);
		Button btn_commit = (Button) findViewById(R.id.btn_commit);
		btn_commit.setOnClickListener(this);
	}

	@Override
	public void dealLogicAfterInitView() {

	}

	@Override
	public void onClickEvent(View view) {
	    switch (view.getId()) {
            case R.id.btn_commit:
				loginCommit();
				break;
            case R.id.common_header_left:
                this.finish();
                break;
		}

	}
	
	/**
	 * Checks run in order and stop at the first failure, each with its own toast. The order is:
	 * username, password present, at least 8 characters, StringUtils.isContainLetter,
	 * StringUtils.hasDigit, repeat present, repeat equal. Trimming happens first, so " abcdefg "
	 * counts as 7 characters and fails the length check.
	 */
	private void loginCommit(){
		String username = register_username.getText().toString().trim();
		String password = register_password.getText().toString().trim();
		String rePassword = register_repassword.getText().toString().trim();
		
		if (TextUtils.isEmpty(username)) {
            ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.edit_username));
		}else if (TextUtils.isEmpty(password)) {
		    ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.edit_userpsw));
		}else if (password.length() < 8){
		    ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.user_password_limit));
		}else if(!StringUtils.isContainLetter(password)){
		    ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.user_password_contains_letter));
		}else if (!StringUtils.hasDigit(password)){
		    ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.user_password_contains_number));
		}else if (TextUtils.isEmpty(rePassword)) {
		    ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.edit_userpsw_again));
		}else if (!password.equals(rePassword)) {
		    ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.password_different));
		}else {
            showProgressDialog(getResources().getString(R.string.registering));
            // mHandler handles message 0 after 2000 ms.
            mHandler.sendEmptyMessageDelayed(0, 2000);
		}
		
	}
	/**
	 * Handles only code 0: it closes the dialog, opens DeviceListActivity, shows a toast and
	 * finishes this screen.
	 */
	Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
                case 0:
                    dismissProgressDialog();
                    Intent intent = new Intent(FindPasswordActivity.this,DeviceListActivity.class);
                    startActivity(intent);
                    ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.login_self));
                    FindPasswordActivity.this.finish();
                    break;
            }
	    };
	};
	/**
	 * Returns the IDs of the three input fields for this BaseActivity hook.
	 */
	@Override
	public int[] hideSoftByEditViewIds() {

		return new int[]{R.id.register_username,R.id.register_password,R.id.register_repassword};
	}
}
