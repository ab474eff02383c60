/*
 * Builds a HttpDeviceResponse from a device-list reply. After the shared fields, each element of
 * device_list becomes a HttpDeviceBean that is added in order. An exception in any element ends
 * the loop: beans already added remain, and the failing element and all later ones are dropped
 * after the stack trace is printed.
 */
package com.galranix.auvilink.paser;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galranix.auvilink.bean.HttpDeviceBean;
import com.galranix.auvilink.bean.HttpDeviceResponse;

public class HttpDevicesParser extends BaseParser<HttpDeviceResponse> {
	
	@Override
	public HttpDeviceResponse parse(Context context, String paramString) {
		HttpDeviceResponse lr = new HttpDeviceResponse();
		JSONObject jo = JSON.parseObject(paramString);
		parseMsg(jo, lr, context);
		try {
			JSONArray devicejo = jo.getJSONArray("device_list");
			// A missing or empty device_list leaves deviceBeans empty.
			if(devicejo != null && devicejo.size() > 0) {
				for (int i = 0; i < devicejo.size(); i++) {
					HttpDeviceBean deviceBean = new HttpDeviceBean();
					JSONObject j = devicejo.getJSONObject(i);
					// A device without shared_by gets an empty string instead of null.
					if(j.containsKey("shared_by")) {
						deviceBean.setShared_by(j.getString("shared_by"));
					} else {
						deviceBean.setShared_by("");
					}
					deviceBean.setDevice_pass(j.getString("device_pass"));
					deviceBean.setP2pserver_port(j.getInteger("p2pserver_port"));
					deviceBean.setP2pserver_ip(j.getString("p2pserver_ip"));
					deviceBean.setDeviceType(j.getString("type"));
					deviceBean.setDevice_name(j.getString("device_name"));
					deviceBean.setDevice_id(j.getString("device_id"));
					deviceBean.setShare(j.getBoolean("share"));
					deviceBean.setLive_broadcast(j.getInteger("live_broadcast"));
					deviceBean.setPushserver_ip(j.getString("pushserver_ip"));
					// getIntValue gives 0 for a missing port, while the getInteger calls above can
					// give null.
					deviceBean.setService_port(j.getIntValue("service_port"));
					deviceBean.setPush_port(j.getIntValue("push_port"));
					// The bean is added only after all its fields are read, so a partly read
					// device is never added.
					lr.deviceBeans.add(deviceBean);
				}
			}
			

		} catch (Exception e) {
			e.printStackTrace();
		}
	    
		return lr;
	}
}
