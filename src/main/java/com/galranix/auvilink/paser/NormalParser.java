/*
 * Parses a reply that carries only the shared errcode, errinfo and user_id fields, with no other
 * content.
 */
package com.galranix.auvilink.paser;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galranix.auvilink.bean.NormalResponse;

public class NormalParser extends BaseParser<NormalResponse>{

	@Override
	public NormalResponse parse(Context context, String paramString) {
		NormalResponse lr = new NormalResponse();
		JSONObject jo = JSON.parseObject(paramString);
		parseMsg(jo, lr, context);
		return lr;
	}

}
