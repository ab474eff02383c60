/*
 * Shows the user agreement from a bundled HTML asset in a WebView, choosing the file by the app's
 * language setting.
 */
package com.galranix.auvilink.activity;

import android.view.View;
import android.webkit.WebView;

import com.galranix.auvilink.mainapp.AppConst;
import com.galranix.auvilink.vscam.R;

/**
 * User agreement page
 * 
 */
public class AgreementActivity extends BaseActivity {

	@Override
	public void setContentLayout() {

		this.setContentView(R.layout.activity_agreement);
	}

	@Override
	public void dealLogicBeforeInitView() {

	}

	@Override
	public void initView() {
		initHeader(1,getResources().getString(R.string.user_agreement), 0);
		WebView webView = (WebView) findViewById(R.id.user_arguement);
		// Setting UTF-8 as the default lets the asset text decode correctly when the HTML does not
		// declare its own encoding.
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		// A language value of 0 loads GALRANIX_arguement.html; any other value loads the _en file.
		if (AppConst.getInstance().getlangue() == 0) {
			webView.loadUrl("file:///android_asset/GALRANIX_arguement.html");
		} else {
			webView.loadUrl("file:///android_asset/GALRANIX_arguement_en.html");
		}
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

}
