/*
 * Holds the server's reply to adding a device: push-server IPs and ports, a service port, an error
 * code and text, and a user id. Each field has a plain getter and setter pair. It extends
 * EntityBase, and AddDeviceResponse carries one in its addDeviceBean field.
 */
package com.galranix.auvilink.bean;

public class AddDeviceBean extends EntityBase {


    /**
     * device_push_port : 19830
     * service_port : 0
     * errcode : 0
     * errinfo : Add new device successful!
     * push_port : 19830
     */

    private String device_pushserver_ip;
    /**
     * device_push_port and push_port are separate fields even though the sample above shows the
     * same port for both; each setter changes only its own field, and each reads 0 until set.
     */
    private int device_push_port;
    private int service_port;
    private String pushserver_ip;
    /**
     * This is separate from the errcode in BaseResponse: AddDeviceResponse holds both, and setting
     * one leaves the other unchanged.
     */
    private int errcode;
    private String errinfo;
    private int push_port;
    private String user_id;

    public String getDevice_pushserver_ip() {
        return device_pushserver_ip;
    }

    public void setDevice_pushserver_ip(String device_pushserver_ip) {
        this.device_pushserver_ip = device_pushserver_ip;
    }

    public int getDevice_push_port() {
        return device_push_port;
    }

    public void setDevice_push_port(int device_push_port) {
        this.device_push_port = device_push_port;
    }

    public int getService_port() {
        return service_port;
    }

    public void setService_port(int service_port) {
        this.service_port = service_port;
    }

    public String getPushserver_ip() {
        return pushserver_ip;
    }

    public void setPushserver_ip(String pushserver_ip) {
        this.pushserver_ip = pushserver_ip;
    }

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public String getErrinfo() {
        return errinfo;
    }

    public void setErrinfo(String errinfo) {
        this.errinfo = errinfo;
    }

    public int getPush_port() {
        return push_port;
    }

    public void setPush_port(int push_port) {
        this.push_port = push_port;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }
}
