/*
 * Final screen of the add flow. Confirming sets the shared refresh flag and broadcasts
 * "com.auvilink.add.finish", which closes each add-flow screen registered for it, and then this
 * screen closes itself.
 */
package com.galranix.auvilink.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.vscam.R;

public class AddSuccessActivity extends BaseActivity {

	private SharedPrefHelper spfs;

	@Override
	public void setContentLayout() {

		setContentView(R.layout.activity_add_success);
	}

	@Override
	public void dealLogicBeforeInitView() {

		spfs = SharedPrefHelper.getInstance(this);
	}

	@Override
	public void initView() {

		initHeader(1,
				getResources().getString(R.string.add_device_success), 0);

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
			commit();
			break;

		default:
			break;
		}
	}

	private void commit() {

		spfs.setIsRefresh(true);

		// AddGuideWifiActivity, AddGuideWifiActivity2 and AddNearbyActivity each finish when they
		// receive this action.
		Intent i = new Intent("com.auvilink.add.finish");
		sendBroadcast(i);

		finish();
	}
}
