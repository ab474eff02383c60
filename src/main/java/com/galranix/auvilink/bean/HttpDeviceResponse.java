/*
 * Server reply listing devices; deviceBeans starts as an empty list.
 */
package com.galranix.auvilink.bean;

import java.util.ArrayList;
import java.util.List;

public class HttpDeviceResponse extends BaseResponse {
    public List<HttpDeviceBean> deviceBeans = new ArrayList<>();
}
