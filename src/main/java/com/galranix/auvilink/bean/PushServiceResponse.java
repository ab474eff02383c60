/*
 * Server reply with push-server details in pushServiceBean, which is created with the response.
 */
package com.galranix.auvilink.bean;

public class PushServiceResponse extends BaseResponse {

    public PushServiceBean pushServiceBean = new PushServiceBean();

}
