/*
 * Turns a JSON response string into a VerResponse, running parseMsg first and then copying the
 * top-level "ver" and "url" strings.
 */
package com.galranix.auvilink.paser;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galranix.auvilink.bean.VerResponse;

public class VersionParser extends BaseParser<VerResponse> {

    @Override
    public VerResponse parse(Context context, String str) {
        VerResponse vResp = new VerResponse();
        JSONObject vereobj = JSON.parseObject(str);
        this.parseMsg(vereobj, vResp, context);
        // Any exception here is swallowed, so the response keeps whatever was already set.
        try {
            vResp.versionBean.setVer(vereobj.getString("ver"));
            vResp.versionBean.setUrl(vereobj.getString("url"));

        }catch (Exception e){

        }

        return vResp;
    }

}
