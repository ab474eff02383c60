/*
 * Server reply to adding a device, with its details in addDeviceBean.
 */
package com.galranix.auvilink.bean;

public class AddDeviceResponse extends BaseResponse {

    public AddDeviceBean addDeviceBean = new AddDeviceBean();
}
