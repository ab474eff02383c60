/*
 * Turns the add-device JSON reply into an AddDeviceResponse. The shared error and user fields are
 * filled first, then any of four device fields that are present. A JSON parse failure happens
 * outside the try block and so reaches the caller.
 */
package com.galranix.auvilink.paser;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galranix.auvilink.bean.AddDeviceResponse;

public class AddDeviceParser extends BaseParser<AddDeviceResponse> {
	
	@Override
	public AddDeviceResponse parse(Context context, String paramString) {
		AddDeviceResponse lr = new AddDeviceResponse();
		JSONObject addJo = JSON.parseObject(paramString);
		parseMsg(addJo, lr, context);
		// Each field is set only when its key exists, so missing keys leave the bean's defaults.
		// Any exception is swallowed, and fields set before it are kept.
		try {
			if (addJo.containsKey("user_id")) {
				lr.addDeviceBean.setUser_id(addJo.getString("user_id"));
			}
			if (addJo.containsKey("push_port")) {
				lr.addDeviceBean.setPush_port(addJo.getIntValue("push_port"));
			}
			if (addJo.containsKey("pushserver_ip")) {
				lr.addDeviceBean.setPushserver_ip(addJo
						.getString("pushserver_ip"));
			}
			if (addJo.containsKey("device_pushserver_ip")) {
				lr.addDeviceBean.setDevice_pushserver_ip(addJo
						.getString("device_pushserver_ip"));
			}
		} catch (Exception e) {
		}
		
		return lr;
	}
}
