/*
 * Builds a LiveDeviceResponse from live_broadcast_list, one LiveDeviceBean per element, after the
 * shared fields. A missing or empty list gives an empty result. Unlike the other list parsers, an
 * exception is swallowed silently: devices added before it are kept, and the rest are lost without
 * any log.
 */
package com.galranix.auvilink.paser;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galranix.auvilink.bean.LiveDeviceBean;
import com.galranix.auvilink.bean.LiveDeviceResponse;

public class LiveDevicesParser extends BaseParser<LiveDeviceResponse> {
	
	@Override
	public LiveDeviceResponse parse(Context context, String paramString) {
		LiveDeviceResponse lr = new LiveDeviceResponse();
		JSONObject jo = JSON.parseObject(paramString);
		parseMsg(jo, lr, context);
		try {
			JSONArray devicejo = jo.getJSONArray("live_broadcast_list");
			if(devicejo != null && devicejo.size() > 0) {
				for (int i = 0; i < devicejo.size(); i++) {
					LiveDeviceBean deviceBean = new LiveDeviceBean();
					JSONObject j = devicejo.getJSONObject(i);
					deviceBean.setDevice_pass(j.getString("device_pass"));
					deviceBean.setP2pserver_port(j.getInteger("p2pserver_port"));
					deviceBean.setTitle(j.getString("title"));
					deviceBean.setP2pserver_ip(j.getString("p2pserver_ip"));
					deviceBean.setDevice_id(j.getString("device_id"));
					// The device is added only after all five fields are read.
					lr.liveDeviceBeans.add(deviceBean);
				}
			}
			
		} catch (Exception e) {
		}
	    
		return lr;
	}
}
