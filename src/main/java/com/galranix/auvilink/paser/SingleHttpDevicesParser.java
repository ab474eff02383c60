/*
 * Turns a JSON response string into a SingleHttpDeviceResponse. The inherited parseMsg step runs
 * first, then the fields of the nested "device_info" object are copied one by one into the
 * response's deviceBean.
 */
package com.galranix.auvilink.paser;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galranix.auvilink.bean.SingleHttpDeviceResponse;

public class SingleHttpDevicesParser extends BaseParser<SingleHttpDeviceResponse> {


    @Override
    public SingleHttpDeviceResponse parse(Context context, String str) {
        SingleHttpDeviceResponse dsResp = new SingleHttpDeviceResponse();

        JSONObject obj = JSON.parseObject(str);
        this.parseMsg(obj, dsResp, context);
        try {
            // With fastjson, a missing "device_info" gives null here, so the next line throws; the
            // catch then returns the response holding only what parseMsg and any earlier setters
            // stored.
            JSONObject dsresultob = obj.getJSONObject("device_info");

            // A missing "shared_by" becomes an empty string, while the other fields are passed as
            // fastjson returns them.
            if(dsresultob.containsKey("shared_by"))
            {
                dsResp.deviceBean.setShared_by(dsresultob.getString("shared_by"));
            }
            else
            {
                dsResp.deviceBean.setShared_by("");
            }
            dsResp.deviceBean.setDevice_pass(dsresultob.getString("device_pass"));
            dsResp.deviceBean.setP2pserver_port(dsresultob.getInteger("p2pserver_port"));
            dsResp.deviceBean.setP2pserver_ip(dsresultob.getString("p2pserver_ip"));
            dsResp.deviceBean.setDeviceType(dsresultob.getString("type"));
            dsResp.deviceBean.setDevice_name(dsresultob.getString("device_name"));
            dsResp.deviceBean.setDevice_id(dsresultob.getString("device_id"));
            dsResp.deviceBean.setShare(dsresultob.getBoolean("share"));

        }catch (Exception e){
            e.printStackTrace();
        }
        return dsResp;
    }

}
