/*
 * Builds a SharedDeviceResponse from shared_device_list, which may be either an array or a single
 * object. The array path runs first. If it throws, for example because the value is an object or
 * the key is missing, the catch block reads the value as one object. That object is added only
 * when it has user_id, so a missing key or an object without user_id gives an empty list.
 */
package com.galranix.auvilink.paser;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galranix.auvilink.bean.SharedDevice;
import com.galranix.auvilink.bean.SharedDeviceResponse;

public class SharedDeviceParser extends BaseParser<SharedDeviceResponse>{

	@Override
	public SharedDeviceResponse parse(Context context, String paramString) {
		SharedDeviceResponse lr = new SharedDeviceResponse();
		JSONObject jo = JSON.parseObject(paramString);
		parseMsg(jo, lr, context);
		try {
			JSONArray sharedsjo = jo.getJSONArray("shared_device_list");
			// A missing key leaves sharedsjo null, so the size call throws and control moves to
			// the object fallback below.
			for(int i = 0; i < sharedsjo.size(); i ++) {
				SharedDevice sharedDevice = new SharedDevice();
				JSONObject jso = sharedsjo.getJSONObject(i);
				sharedDevice.setUser_id(jso.getString("user_id"));
				sharedDevice.setRef_name(jso.getString("ref_name"));
				sharedDevice.setPush_port(jso.getIntValue("push_port"));
				sharedDevice.setPushserver_ip(jso.getString("pushserver_ip"));
				
				lr.sharedDevices.add(sharedDevice);
			}
		} catch (Exception e) {
			// the list may come back as a single object instead of an array
			JSONObject sharedJo = jo.getJSONObject("shared_device_list");
			if(sharedJo != null) {
				SharedDevice sharedDevice = new SharedDevice();
				// user_id decides whether the single entry counts. Its other fields are read
				// without checks.
				if(sharedJo.containsKey("user_id")) {
					sharedDevice.setUser_id(sharedJo.getString("user_id"));
					sharedDevice.setRef_name(sharedJo.getString("ref_name"));
					sharedDevice.setPush_port(sharedJo.getIntValue("push_port"));
					sharedDevice.setPushserver_ip(sharedJo.getString("pushserver_ip"));
					lr.sharedDevices.add(sharedDevice);
				}
			}
		}
	    
		return lr;
	}

}
