/*
 * Settings screen with three toggles for notifications, bell and vibration ("shock"), each
 * mirrored from SharedPrefHelper. Every toggle change is written straight back to preferences
 * through one shared listener. The header's left button closes the screen.
 */
package com.galranix.auvilink.activity;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.vscam.R;

public class UserSettingActivity extends BaseActivity{
	private SharedPrefHelper spfs;
	@Override
	public void setContentLayout() {
		setContentView(R.layout.activity_user_setting);
	}

	@Override
	public void dealLogicBeforeInitView() {
		spfs = SharedPrefHelper.getInstance(this);
	}

	@Override
	public void initView() {
		initHeader(1, getResources().getString(R.string.set), 0);
		ToggleButton setNotify = (ToggleButton) findViewById(R.id.set_notification);
		ToggleButton setBell = (ToggleButton) findViewById(R.id.set_bell);
		ToggleButton setShock = (ToggleButton) findViewById(R.id.set_shock);
		// The toggles are checked before the listener is attached, so restoring the stored state
		// does not trigger a write-back.
		if(spfs.getAcceptNotify()){
			setNotify.setChecked(true);
		}
		if(spfs.getOpenBelly()){
			setBell.setChecked(true);
		}
		if(spfs.getOpenShock()){
			setShock.setChecked(true);
		}
		setNotify.setOnCheckedChangeListener(checkChangeListener);
		setBell.setOnCheckedChangeListener(checkChangeListener);
		setShock.setOnCheckedChangeListener(checkChangeListener);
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
		default:
			break;
		}
		
	}
	
	/**
	 * One listener serves all three toggles by switching on the view id. The new checked state is
	 * saved immediately, and unknown ids are ignored.
	 */
	private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
			switch (arg0.getId()) {
			case R.id.set_notification:
				spfs.setAcceptNotify(arg1);
				break;
			case R.id.set_bell:
				spfs.setOpenBell(arg1);
				break;
			case R.id.set_shock:
				spfs.setOpenShock(arg1);
				break;

			default:
				break;
			}
		}
	};
}
