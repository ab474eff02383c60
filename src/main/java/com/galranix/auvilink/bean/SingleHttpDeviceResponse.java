/*
 * Response that carries one HTTP device bean, which is created at construction so the field starts
 * non-null.
 */
package com.galranix.auvilink.bean;

public class SingleHttpDeviceResponse extends BaseResponse {
    public HttpDeviceBean deviceBean = new HttpDeviceBean();
}
