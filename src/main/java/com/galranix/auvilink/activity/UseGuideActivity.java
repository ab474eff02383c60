/*
 * Shows a help page bundled in the app assets inside a WebView, picked by the stored language
 * setting. The header's left button closes it.
 */
package com.galranix.auvilink.activity;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galranix.auvilink.mainapp.AppConst;
import com.galranix.auvilink.vscam.R;

public class UseGuideActivity extends BaseActivity {
	String htmlDate;
	private WebView webView;

	@Override
	public void setContentLayout() {
		setContentView(R.layout.activity_user_guide);
	}

	@Override
	public void dealLogicBeforeInitView() {
	}

	@Override
	public void initView() {
		initHeader(1, getString(R.string.use_guide_title), 0);	
		webView = (WebView)findViewById(R.id.use_guide_web);		
		WebSettings webSettings=webView.getSettings();		
		// Overview mode with a wide viewport scales the page to fit the screen width.
		webSettings.setLoadWithOverviewMode(true);       
		webSettings.setUseWideViewPort(true);
		webSettings.setDefaultTextEncodingName("UTF-8");
		// A language value of 0 loads faq.html; every other value loads faq_en.html.
		if (AppConst.getInstance().getlangue()==0) {
			webView.loadUrl("file:///android_asset/faq.html");
		}else {
			webView.loadUrl("file:///android_asset/faq_en.html");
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
