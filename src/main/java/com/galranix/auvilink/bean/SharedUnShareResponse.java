/*
 * Response that carries one shared device, which is created at construction so the field starts
 * non-null.
 */
package com.galranix.auvilink.bean;

public class SharedUnShareResponse extends BaseResponse {
    public SharedDevice sharedDevice = new SharedDevice();
}
