/*
 * Carries one live camera entry as plain fields with getters and setters and no logic. Unlike
 * HttpDeviceBean it has no owner, share or status fields.
 */
package com.galranix.auvilink.bean;

/**
 * One public live camera of the live list reply.
 */
public class LiveDeviceBean {
    private String device_id;
    private String device_pass;
    private String title;
    private String p2pserver_ip;
    /**
     * An Integer, so a reply without a port leaves this null. Callers must check it before
     * unboxing it into an int.
     */
    private Integer p2pserver_port;

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getDevice_pass() {
        return device_pass;
    }

    public void setDevice_pass(String device_pass) {
        this.device_pass = device_pass;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getP2pserver_ip() {
        return p2pserver_ip;
    }

    public void setP2pserver_ip(String p2pserver_ip) {
        this.p2pserver_ip = p2pserver_ip;
    }

    public Integer getP2pserver_port() {
        return p2pserver_port;
    }

    public void setP2pserver_port(Integer p2pserver_port) {
        this.p2pserver_port = p2pserver_port;
    }
}
