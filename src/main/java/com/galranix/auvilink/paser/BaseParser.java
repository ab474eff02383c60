/*
 * Base for the reply parsers. Each subclass parses the JSON, calls parseMsg to fill the shared
 * errcode, errinfo and user_id fields, and then reads its own fields. parseMsg replaces a known
 * error code with a local string resource and falls back to the server's errinfo only for unknown
 * codes. Some codes also post app-wide EventBus events while parsing, so calling parse has side
 * effects beyond building the response.
 */
package com.galranix.auvilink.paser;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.galranix.auvilink.bean.BaseResponse;
import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.vscam.R;

import de.greenrobot.event.EventBus;

public abstract class BaseParser<T extends BaseResponse> {
	
	public static final String ERROR_CODE = "code";
	public static final String MSG = "msg";
	
	/**
	 * 解析响应数据
	 * @param paramString
	 *            响应数据JSON数据
	 * @return 响应对象实例
	 */
	public abstract T parse(Context context, String paramString);
	
	/**
	 * 获取响应内容"errcode"、"errinfo"和"user_id"
	 * @param jo
	 *            响应数据JSON数据
	 * @param br
	 *            响应对象实例
	 */
	public void parseMsg(JSONObject jo, BaseResponse br, Context context) {
		
		if (jo.containsKey("errcode")) {
			br.errcode = jo.getInteger("errcode");
			// Code 1100 posts its event before the message lookup, on the default EventBus, so
			// subscribers are notified whatever text is chosen.
			if(br.errcode == 1100) {
				TestEvent event = new TestEvent("com.auvilink.another.login");
				EventBus.getDefault().post(event);
			}
			// A local message wins over the server's errinfo. getErrorInfo returns an empty string
			// for unlisted codes, and only then is errinfo copied from the JSON.
			String errorInfo = getErrorInfo(jo.getInteger("errcode"), context);
            if(!TextUtils.isEmpty(errorInfo)) {
                br.errinfo = errorInfo;
                // The check uses text containment, not the code. It fires for code 110 and also
                // for any other code whose local message contains the code-110 text. It never
                // fires when the text came from the server's errinfo.
                if(br.errinfo.contains(context.getResources().getString(R.string.errorinfo_110))) {
                    TestEvent event = new TestEvent("com.auvilink.finishallactivity");
                    EventBus.getDefault().post(event);
                }
            } else if(jo.containsKey("errinfo")) {
				br.errinfo = jo.getString("errinfo");
			}
			
		}
		// user_id is read whether or not errcode is present.
		if (jo.containsKey("user_id")) {
			br.user_id = jo.getString("user_id");
		}
	}
	
	/**
	 * Maps each listed code to the errorinfo_<code> string resource. For example, 51 gives
	 * R.string.errorinfo_51, and an unlisted code such as 52 keeps the empty default.
	 */
	private String getErrorInfo(int errcode, Context context) {
		String errorInfo = "";
		switch (errcode) {
			case 10:
				errorInfo = context.getResources().getString(R.string.errorinfo_10);
				break;
			case 50:
				errorInfo = context.getResources().getString(R.string.errorinfo_50);
				break;
			case 51:
				errorInfo = context.getResources().getString(R.string.errorinfo_51);
				break;
			case 60:
				errorInfo = context.getResources().getString(R.string.errorinfo_60);
				break;
			case 61:
				errorInfo = context.getResources().getString(R.string.errorinfo_61);
				break;
			case 70:
				errorInfo = context.getResources().getString(R.string.errorinfo_70);
				break;
			case 72:
				errorInfo = context.getResources().getString(R.string.errorinfo_72);
				break;
			case 74:
				errorInfo = context.getResources().getString(R.string.errorinfo_74);
				break;
			case 80:
				errorInfo = context.getResources().getString(R.string.errorinfo_80);
				break;
			case 81:
				errorInfo = context.getResources().getString(R.string.errorinfo_81);
				break;
			case 102:
				errorInfo = context.getResources().getString(R.string.errorinfo_102);
				break;
			case 104:
				errorInfo = context.getResources().getString(R.string.errorinfo_104);
				break;
			case 106:
				errorInfo = context.getResources().getString(R.string.errorinfo_106);
				break;
			case 110:
				errorInfo = context.getResources().getString(R.string.errorinfo_110);
				break;
			case 120:
				errorInfo = context.getResources().getString(R.string.errorinfo_120);
				break;
			case 122:
				errorInfo = context.getResources().getString(R.string.errorinfo_122);
				break;
			case 130:
				errorInfo = context.getResources().getString(R.string.errorinfo_130);
				break;
			case 132:
				errorInfo = context.getResources().getString(R.string.errorinfo_132);
				break;
			case 150:
				errorInfo = context.getResources().getString(R.string.errorinfo_150);
				break;
			case 152:
				errorInfo = context.getResources().getString(R.string.errorinfo_152);
				break;
			case 160:
				errorInfo = context.getResources().getString(R.string.errorinfo_160);
				break;
			case 163:
				errorInfo = context.getResources().getString(R.string.errorinfo_163);
				break;
			case 170:
				errorInfo = context.getResources().getString(R.string.errorinfo_170);
				break;
			case 172:
				errorInfo = context.getResources().getString(R.string.errorinfo_172);
				break;
			case 180:
				errorInfo = context.getResources().getString(R.string.errorinfo_180);
				break;
			case 182:
				errorInfo = context.getResources().getString(R.string.errorinfo_182);
				break;
			case 184:
				errorInfo = context.getResources().getString(R.string.errorinfo_184);
				break;
			case 185:
				errorInfo = context.getResources().getString(R.string.errorinfo_185);
				break;
			case 190:
				errorInfo = context.getResources().getString(R.string.errorinfo_190);
				break;
			case 192:
				errorInfo = context.getResources().getString(R.string.errorinfo_192);
				break;
			case 200:
				errorInfo = context.getResources().getString(R.string.errorinfo_200);
				break;
			case 202:
				errorInfo = context.getResources().getString(R.string.errorinfo_202);
				break;
			case 204:
				errorInfo = context.getResources().getString(R.string.errorinfo_204);
				break;
			case 1100:
				errorInfo = context.getResources().getString(R.string.errorinfo_1100);
				break;
			case 2002:
				errorInfo = context.getResources().getString(R.string.errorinfo_2002);
				break;
			case 2004:
				errorInfo = context.getResources().getString(R.string.errorinfo_2004);
				break;
		}
		
		return errorInfo;
	}
	
}
