/*
 * Server reply holding live devices in liveDeviceBeans, which starts as an empty list.
 */
package com.galranix.auvilink.bean;

import java.util.ArrayList;
import java.util.List;

public class LiveDeviceResponse extends BaseResponse {

    public List<LiveDeviceBean> liveDeviceBeans = new ArrayList<>();
}
