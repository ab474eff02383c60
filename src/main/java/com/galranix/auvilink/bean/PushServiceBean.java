/*
 * Holds push-server details, an IP and two ports, through getter and setter pairs.
 */
package com.galranix.auvilink.bean;

public class PushServiceBean extends EntityBase {


    /**
     * service_port : 0
     * push_port : 19830
     */

    private String pushserver_ip;
    /**
     * Ports are Strings here, while AddDeviceBean keeps its ports as ints, so values must be
     * parsed or formatted when moving between the two.
     */
    private String service_port;
    private String push_port;

    public String getPushserver_ip() {
        return pushserver_ip;
    }

    public void setPushserver_ip(String pushserver_ip) {
        this.pushserver_ip = pushserver_ip;
    }

    public String getService_port() {
        return service_port;
    }

    public void setService_port(String service_port) {
        this.service_port = service_port;
    }

    public String getPush_port() {
        return push_port;
    }

    public void setPush_port(String push_port) {
        this.push_port = push_port;
    }
}
