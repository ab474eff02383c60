package com.galranix.auvilink.bean;

/**
 * Register and recover-password reply: the account id.
 */
public class RegisterBean {

    private String user_id;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }
}
