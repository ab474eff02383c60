/*
 * Server reply to registration, with its details in registerBean, which is created with the
 * response.
 */
package com.galranix.auvilink.bean;

public class RegisterResponse extends BaseResponse {


    public RegisterBean registerBean = new RegisterBean();
}
