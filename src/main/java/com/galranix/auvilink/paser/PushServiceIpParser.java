/*
 * Fills the push-server bean from top-level keys after the shared fields. Both ports are read as
 * strings, not integers, and any exception is swallowed silently.
 */
package com.galranix.auvilink.paser;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galranix.auvilink.bean.PushServiceResponse;

public class PushServiceIpParser extends BaseParser<PushServiceResponse>{

	@Override
	public PushServiceResponse parse(Context context, String paramString) {
		PushServiceResponse lr = new PushServiceResponse();
		JSONObject jo = JSON.parseObject(paramString);
		parseMsg(jo, lr, context);
		try {
			lr.pushServiceBean.setPushserver_ip(jo.getString("pushserver_ip"));
			lr.pushServiceBean.setPush_port(jo.getString("push_port"));
			lr.pushServiceBean.setService_port(jo.getString("service_port"));

		} catch (Exception e) {
		}
	    
		return lr;
	}

}
