/*
 * Parses a registration reply: the shared fields, then user_id copied into the register bean. Any
 * exception while reading it is ignored.
 */
package com.galranix.auvilink.paser;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galranix.auvilink.bean.RegisterResponse;

public class RegisterParser extends BaseParser<RegisterResponse> {
	
	@Override
	public RegisterResponse parse(Context context, String paramString) {
		RegisterResponse lr = new RegisterResponse();
		JSONObject jo = JSON.parseObject(paramString);
		parseMsg(jo, lr, context);
		try {
			lr.registerBean.setUser_id(jo.getString("user_id"));

		} catch (Exception e) {
		}
	    
		return lr;
	}
}
