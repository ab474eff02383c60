/*
 * Form for creating a live entry for the device named by the "deviceId" intent extra. Submitting
 * requires a ticked agreement checkbox and a non-blank name. It then sends an add-live request
 * with the stored user id and password through HttpRequestAsyncTask and shows a progress dialog.
 * The completion listener reports the outcome and dismisses the dialog; on success it also sets
 * the shared refresh flag and closes the screen.
 */
package com.galranix.auvilink.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.galranix.auvilink.bean.BaseResponse;
import com.galranix.auvilink.mynetwork.HttpRequestAsyncTask;
import com.galranix.auvilink.mynetwork.RequestMaker;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.vscam.R;

/**
 * add yj live
 * 
 */
public class AddLiveActivity extends BaseActivity {

	private EditText live_name_edit;
	private SharedPrefHelper spfs;
	private String deviceId;
	/**
	 * Mirrors the agreement checkbox through its listener; stays false until the user ticks it.
	 */
	private boolean isCheck = false;

	@Override
	public void setContentLayout() {
		setContentView(R.layout.activity_add_live);
	}

	@Override
	public void dealLogicBeforeInitView() {

		spfs = SharedPrefHelper.getInstance(this);
		// getStringExtra yields null if the caller omitted the extra, and the value is passed
		// unchanged into the request.
		deviceId = getIntent().getStringExtra("deviceId");
	}

	@Override
	public void initView() {
		initHeader(1, getResources().getString(R.string.event_add_live),
				0);
		CheckBox arguement_checkbox = (CheckBox) findViewById(R.id.arguement_checkbox);
		arguement_checkbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						isCheck = arg1;
					}
				});

		Button btn_commit = (Button) findViewById(R.id.commit);
		btn_commit.setOnClickListener(this);

		live_name_edit = (EditText) findViewById(R.id.live_name_edit);
	}

	@Override
	public void dealLogicAfterInitView() {

	}

	@Override
	public void onClickEvent(View view) {

		switch (view.getId()) {

		case R.id.commit:
			requestAddLive();
			break;

		case R.id.common_header_left:
			finish();
			break;

		default:
			break;
		}
	}

	private void requestAddLive() {

		if (!isCheck) {

			ToastUtils
					.showToast(getApplicationContext(),
							getResources().getString(
									R.string.read_live_arguement));
		} else {

			// The name is trimmed, so a name made only of spaces counts as empty and is rejected.
			String live_name = live_name_edit.getText().toString().trim();
			if (TextUtils.isEmpty(live_name)) {

				ToastUtils
						.showToast(getApplicationContext(),
								getResources().getString(
										R.string.toast_add_live_name));
			} else {

				requestAdd(live_name, deviceId, spfs.getUserId(),
						spfs.getPassword());
				// Shown after the task has started; onComplete dismisses it in every branch.
				showProgressDialog(getResources().getString(R.string.loading));
			}
		}

	}

	private void requestAdd(String title, String deviceId, String user_id,
			String user_pass) {


		HttpRequestAsyncTask hat = new HttpRequestAsyncTask(AddLiveActivity.this);

		hat.execute(RequestMaker.getInstance().getAddLive(this, title, deviceId, user_id, user_pass));

		hat.setOnCompleteListener(onCompleteListener);
	}

	private HttpRequestAsyncTask.OnCompleteListener<BaseResponse> onCompleteListener = new HttpRequestAsyncTask.OnCompleteListener<BaseResponse>() {

		@Override
		public void onComplete(BaseResponse result, String resultString) {
			// A null result is treated as a network failure; errcode 0 means success, and any
			// other code shows the server's errinfo text.
			if (result != null) {
				if (result.errcode == 0) {
					ToastUtils.show(AddLiveActivity.this,
							getResources().getString(R.string.add_live_success));
					// Same refresh flag that AddSuccessActivity sets, stored through
					// SharedPrefHelper.
					spfs.setIsRefresh(true);
					finish();
				} else {
					ToastUtils.show(AddLiveActivity.this, result.errinfo);
				}
			} else {
				ToastUtils.show(AddLiveActivity.this,
						getResources().getString(R.string.net_error));
			}
			dismissProgressDialog();
		}

	};

}
