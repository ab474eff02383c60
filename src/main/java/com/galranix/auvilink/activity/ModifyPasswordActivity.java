/*
 * Lets the user change the account password: initView wires three password fields and a commit
 * button, and onClickEvent sends that button to modifyCommit. modifyCommit validates the input in
 * a fixed order and only then calls requestModifyPsw, which runs an HttpRequestAsyncTask. The
 * shared onCompleteListener handles the server reply: errcode 0 stores the new password through
 * SharedPrefHelper and closes the screen, and any other reply shows a toast. spfs is set in
 * dealLogicBeforeInitView and is read both by the validation and by the listener.
 */
package com.galranix.auvilink.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galranix.auvilink.bean.BaseResponse;
import com.galranix.auvilink.mynetwork.HttpRequestAsyncTask;
import com.galranix.auvilink.mynetwork.RequestMaker;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.StringUtils;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.vscam.R;

public class ModifyPasswordActivity extends BaseActivity {
    private EditText modify_old_pass, modify_new_pass, modify_renew_pass;
    private SharedPrefHelper spfs;
    private HttpRequestAsyncTask.OnCompleteListener<BaseResponse> onCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<BaseResponse>() {
        @Override
        public void onComplete(BaseResponse result, String resultString) {
            // A null result means no parsed response arrived, so the network-error toast is shown
            // instead of a server message.
            if (result != null) {
                // This reads the confirm field when the reply arrives; modifyCommit only sends a
                // request when that field matched the new-password field.
                String password = modify_renew_pass.getText().toString().trim();
                if (result.errcode == 0) {
                    ToastUtils.show(ModifyPasswordActivity.this, getResources().getString(R.string.modify_success));
                    // The cached password is updated only on success, so the old-password check in
                    // modifyCommit then compares against the new value.
                    spfs.setPassword(password);
                    finish();
                } else {
                    // Any non-zero errcode shows the server's errinfo text and keeps the screen
                    // open for another try.
                    ToastUtils.show(ModifyPasswordActivity.this, result.errinfo);
                }
            } else {
                ToastUtils.show(ModifyPasswordActivity.this, getResources().getString(R.string.net_error));
            }
        }
    };

    @Override
    public void setContentLayout() {
        setContentView(R.layout.activity_modify_password);
    }

    @Override
    public void dealLogicBeforeInitView() {
        spfs = SharedPrefHelper.getInstance(this);
    }

    @Override
    public void initView() {
        // The first header argument lets the common_header_left click, handled in onClickEvent,
        // close the screen.
        initHeader(1, getResources().getString(R.string.modify_password), 0);
        modify_old_pass = (EditText) findViewById(R.id.modify_old_pass);
        modify_new_pass = (EditText) findViewById(R.id.modify_new_pass);
        modify_renew_pass = (EditText) findViewById(R.id.modify_renew_pass);
        Button btn_commit = (Button) findViewById(R.id.btn_commit);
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
                modifyCommit();
                break;
        }
    }

    /**
     * 提交密码
     */
    private void modifyCommit() {
        String old_password = modify_old_pass.getText().toString().trim();
        String new_password = modify_new_pass.getText().toString().trim();
        String renew_password = modify_renew_pass.getText().toString().trim();
        // The first failing check shows its toast and stops. For example, "abc123" fails the
        // length rule before the letter and digit rules, and "abcdefgh" passes length and letter
        // but fails the digit rule. "abc12345" passes all three.
        if (TextUtils.isEmpty(old_password)) {
            ToastUtils.showToast(this.getApplicationContext(), getResources().getString(R.string.input_hint_oldpass));
        } else if (TextUtils.isEmpty(new_password)) {
            ToastUtils.showToast(this.getApplicationContext(), getResources().getString(R.string.edit_new_userpsw));
        } else if (!spfs.getPassword().equals(old_password)) {
            ToastUtils.showToast(this.getApplicationContext(), getResources().getString(R.string.old_password_unmatch));
        } else if(new_password.length()<8){
            ToastUtils.showToast(this.getApplicationContext(), getResources().getString(R.string.user_password_limit));
        }else if(!StringUtils.isContainLetter(new_password)){
            ToastUtils.showToast(this.getApplicationContext(), getResources().getString(R.string.user_password_contains_letter));
        }else if(!StringUtils.hasDigit(new_password)){
            ToastUtils.showToast(this.getApplicationContext(), getResources().getString(R.string.user_password_contains_number));
        } else if (TextUtils.isEmpty(renew_password)) {
            ToastUtils.showToast(this.getApplicationContext(), getResources().getString(R.string.hint_new_psw_again));
        } else if (!new_password.equals(renew_password)) {
            ToastUtils.showToast(this.getApplicationContext(), getResources().getString(R.string.password_different));
        } else {
            // renew_password is sent as the new password; it is equal to new_password here because
            // the check above passed.
            requestModifyPsw(spfs.getUserName(), old_password, renew_password);
        }
    }

    /**
     * 修改密码请求
     */
    private void requestModifyPsw(String user_name, String user_pass, String new_pass) {
        HttpRequestAsyncTask hat = new HttpRequestAsyncTask(ModifyPasswordActivity.this);
        // The request is built from the login type and user id stored in spfs, together with the
        // old and new passwords.
        hat.execute(RequestMaker.getInstance().getRewritInfo(ModifyPasswordActivity.this, spfs.getLoginType(), spfs.getUserId(), user_pass, new_pass));
        hat.setOnCompleteListener(onCompleteListener);
    }

    /**
     * 监听login状态
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 dismisses the progress dialog, opens DeviceListActivity with a toast, and
            // closes this screen.
            switch (msg.what) {
                case 0:
                    dismissProgressDialog();
                    Intent intent = new Intent(ModifyPasswordActivity.this, DeviceListActivity.class);
                    startActivity(intent);
                    ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.login_self));
                    finish();
                    break;

            }
        }
    };

    @Override
    public int[] hideSoftByEditViewIds() {
        // Lists the ids of the three password fields for the base class's hideSoftByEditViewIds
        // hook.
        return new int[]{R.id.modify_old_pass, R.id.modify_new_pass, R.id.modify_renew_pass};
    }
}
