/*
 * Holds one device entry as plain fields with getters and setters, and has no logic except two
 * setters that turn a null wrapper into a primitive default. Parsers fill it from the cloud reply,
 * and the cached rows are read back through the same accessors. Because queries select by field
 * name, renaming a field changes the name every query must use.
 */
package com.galranix.auvilink.bean;

/**
 * One device of the cloud device list (own or shared to this user); also the row cached with
 * DbUtils. The field names are the column names the queries use (device_id, userName). The parsers
 * hand possibly null Integer/Boolean values: a missing share flag reads as false and a missing
 * live_broadcast as 0.
 */
public class HttpDeviceBean extends EntityBase {
    private String device_id;
    private String device_name;
    private String device_pass;
    private String deviceType;
    private String p2pserver_ip;
    /**
     * Kept as a nullable Integer, unlike service_port and push_port, so a reply without this port
     * reaches callers as null rather than 0. Unboxing it into an int without a null check throws
     * NullPointerException.
     */
    private Integer p2pserver_port;
    private String pushserver_ip;
    /**
     * A primitive int, so a value that was never set reads as 0.
     */
    private int service_port;
    private int push_port;
    /**
     * Stored as a primitive so getShare can never return null. The only way to set it from a
     * nullable value is setShare.
     */
    private boolean share;
    private String shared_by;
    private int live_broadcast;
    /**
     * A plain int that defaults to 0 when never set. No setter here maps it from a nullable
     * wrapper.
     */
    private int status;
    private String userName;

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getDevice_pass() {
        return device_pass;
    }

    public void setDevice_pass(String device_pass) {
        this.device_pass = device_pass;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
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

    public int getService_port() {
        return service_port;
    }

    public void setService_port(int service_port) {
        this.service_port = service_port;
    }

    public int getPush_port() {
        return push_port;
    }

    public void setPush_port(int push_port) {
        this.push_port = push_port;
    }

    /**
     * Named getShare rather than isShare, and returns the primitive, while its setter takes a
     * Boolean.
     */
    public boolean getShare() {
        return share;
    }

    public void setShare(Boolean share) {
        // The && short-circuits when share is null, so the null is never unboxed, which would
        // throw NullPointerException. Boolean.TRUE stores true and Boolean.FALSE stores false.
        this.share = share != null && share;
    }

    public String getShared_by() {
        return shared_by;
    }

    public void setShared_by(String shared_by) {
        this.shared_by = shared_by;
    }

    public int getLive_broadcast() {
        return live_broadcast;
    }

    public void setLive_broadcast(Integer live_broadcast) {
        // The conditional checks for null before unboxing. An Integer of 1 stores 1, and null
        // stores 0 instead of throwing.
        this.live_broadcast = live_broadcast == null ? 0 : live_broadcast;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
