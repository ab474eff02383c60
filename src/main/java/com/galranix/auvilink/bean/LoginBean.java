/*
 * Holds the fields of a login reply as plain getters and setters with no checks or defaults.
 */
package com.galranix.auvilink.bean;

/**
 * Login reply: the account id and token, and the P2P and push server addresses the server hands out.
 */
public class LoginBean {

    private String user_id;
    private String user_token;
    private String p2pserver_ip;
    /**
     * Nullable Integer: a reply that omits the port leaves null here, and assigning it to an int
     * throws NullPointerException.
     */
    private Integer p2pserver_port;
    private String pushserver_ip;
    /**
     * Also an Integer, whereas HttpDeviceBean keeps push_port as an int that defaults to 0.
     * Copying this value across unboxes it, so a null must be handled first.
     */
    private Integer push_port;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_token() {
        return user_token;
    }

    public void setUser_token(String user_token) {
        this.user_token = user_token;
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

    public String getPushserver_ip() {
        return pushserver_ip;
    }

    public void setPushserver_ip(String pushserver_ip) {
        this.pushserver_ip = pushserver_ip;
    }

    public Integer getPush_port() {
        return push_port;
    }

    public void setPush_port(Integer push_port) {
        this.push_port = push_port;
    }
}
