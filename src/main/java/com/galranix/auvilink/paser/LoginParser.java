/*
 * Fills the login bean from top-level keys after the shared fields. Fields are set in order, and
 * an exception is swallowed silently, so a throw leaves the later fields unset.
 */
package com.galranix.auvilink.paser;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galranix.auvilink.bean.LoginResponse;

public class LoginParser extends BaseParser<LoginResponse> {
	
	@Override
	public LoginResponse parse(Context context, String paramString) {
		LoginResponse lr = new LoginResponse();
		JSONObject jo = JSON.parseObject(paramString);
		parseMsg(jo, lr, context);
		try {
			// user_id is also stored on the response itself by parseMsg. This copy goes into the
			// login bean.
			lr.loginBean.setUser_id(jo.getString("user_id"));
			lr.loginBean.setP2pserver_ip(jo.getString("p2pserver_ip"));
			lr.loginBean.setUser_token(jo.getString("user_token"));
			lr.loginBean.setP2pserver_port(jo.getInteger("p2pserver_port"));
			lr.loginBean.setPushserver_ip(jo.getString("pushserver_ip"));
			lr.loginBean.setPush_port(jo.getInteger("push_port"));
		} catch (Exception e) {
		}
	    
		return lr;
	}
}
