/*
 * Lets the user choose between two add routes: one row opens AddByVoiceActivity1, the other
 * AddGuideActivity1, and the header's left button closes the screen. Like the voice add screen, it
 * closes itself when the add-finish broadcast arrives, registering the receiver in
 * dealLogicBeforeInitView and removing it in onDestroy.
 */
package com.galranix.auvilink.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.LinearLayout;

import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.vscam.R;

public class AddCheckTypeActivity extends BaseActivity {
	private SharedPrefHelper spfs;
	// 广播接收者
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			// 如果是关闭activity的广播
			if (intent.getAction().equals("com.auvilink.add.finish")) {
				finish();
			}
		}
	};

	@Override
	public void setContentLayout() {
		setContentView(R.layout.activity_check_addtype);
	}

	@Override
	public void dealLogicBeforeInitView() {
		registerReceiver(mBroadcastReceiver, new IntentFilter(
				"com.auvilink.add.finish"));
		spfs = SharedPrefHelper.getInstance(this);
	}

	@Override
	public void initView() {
		initHeader(1,
				getResources().getString(R.string.tv_add_type), 0);
		LinearLayout ll_add_voice = (LinearLayout)findViewById(R.id.ll_add_voice);
		ll_add_voice.setOnClickListener(this);
		LinearLayout ll_add_guide = (LinearLayout)findViewById(R.id.ll_add_guide);
		ll_add_guide.setOnClickListener(this);
	}

	@Override
	public void dealLogicAfterInitView() {
		
	}

	@Override
	public void onClickEvent(View view) {
		// No default branch: clicks on any other view are ignored.
		switch(view.getId()) {
		case R.id.ll_add_voice:	// 声音绑定
			Intent intent = new Intent(this, AddByVoiceActivity1.class);
			startActivity(intent);
			break;
		case R.id.ll_add_guide:
			// A second name is needed because every case shares the switch's scope, where intent
			// is already declared.
			Intent intent1 = new Intent(this, AddGuideActivity1.class);
			startActivity(intent1);
			break;
		case R.id.common_header_left:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in dealLogicBeforeInitView.
		unregisterReceiver(mBroadcastReceiver);
	}
}
