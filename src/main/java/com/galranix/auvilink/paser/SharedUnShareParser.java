/*
 * Fills one shared-device entry from top-level keys after the shared fields. Any exception is
 * swallowed silently.
 */
package com.galranix.auvilink.paser;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galranix.auvilink.bean.SharedUnShareResponse;

public class SharedUnShareParser extends BaseParser<SharedUnShareResponse>{

	@Override
	public SharedUnShareResponse parse(Context context, String paramString) {
		SharedUnShareResponse lr = new SharedUnShareResponse();
		JSONObject sharedJo = JSON.parseObject(paramString);
		parseMsg(sharedJo, lr, context);
		try {

			// Only user_id is guarded. The next three keys are read unconditionally, and a missing
			// push_port gives 0 through getIntValue.
			if(sharedJo.containsKey("user_id")) {
				lr.sharedDevice.setUser_id(sharedJo.getString("user_id"));
			}
			lr.sharedDevice.setRef_name(sharedJo.getString("ref_name"));
			lr.sharedDevice.setPush_port(sharedJo.getIntValue("push_port"));
			lr.sharedDevice.setPushserver_ip(sharedJo.getString("pushserver_ip"));

		} catch (Exception e) {
		}
	    
		return lr;
	}

}
