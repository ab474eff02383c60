/*
 * Abstract base for server replies, holding the shared error code, error text and user id.
 */
package com.galranix.auvilink.bean;

import java.io.Serializable;

public abstract class BaseResponse implements Serializable {

    private static final long serialVersionUID = 5375804597574885028L;
    public int errcode;//—错误码，0说明成功
    public String errinfo;//—错误信息，const char*的utf8编码
    public String user_id; //用户绑定相关的接口返回user_id用户；
}
