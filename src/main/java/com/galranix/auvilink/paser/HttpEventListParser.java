/*
 * Builds a HttpEventListResponse from the event_list array after the shared fields, adding one
 * HttpEventListBean per element in order. A missing or empty array leaves the list empty. An
 * exception stops the loop, keeps the events added so far and prints the stack trace.
 */
package com.galranix.auvilink.paser;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galranix.auvilink.bean.HttpEventListBean;
import com.galranix.auvilink.bean.HttpEventListResponse;

public class HttpEventListParser extends BaseParser<HttpEventListResponse> {
	
	@Override
	public HttpEventListResponse parse(Context context, String paramString) {
		HttpEventListResponse lr = new HttpEventListResponse();
		JSONObject jo = JSON.parseObject(paramString);
		parseMsg(jo, lr, context);
		try {
			JSONArray devicejo = jo.getJSONArray("event_list");
			if(devicejo != null && devicejo.size() > 0) {
				for (int i = 0; i < devicejo.size(); i++) {
					HttpEventListBean deviceBean = new HttpEventListBean();
					JSONObject j = devicejo.getJSONObject(i);
					deviceBean.setCreate_time(j.getString("create_time"));
					deviceBean.setEvent_type(j.getInteger("event_type"));
					deviceBean.setFile_path1(j.getString("file_path1"));
					deviceBean.setFile_path2(j.getString("file_path2"));
					deviceBean.setRecordmode(j.getString("recordmode"));
					deviceBean.setEvent_parameter(j.getString("event_parameter"));
					// Adding last means an element that throws partway is not added.
					lr.eventListBeans.add(deviceBean);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
		return lr;
	}
}
