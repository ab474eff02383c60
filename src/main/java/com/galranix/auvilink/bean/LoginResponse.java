/*
 * Server reply to a login, with its details in loginBean, which is created with the response.
 */
package com.galranix.auvilink.bean;

public class LoginResponse extends BaseResponse {

    public LoginBean loginBean = new LoginBean();
}
