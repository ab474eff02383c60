/*
 * Holds four short values for the fish-eye circle. They are public and also reachable through
 * getters and setters, and nothing checks them.
 */
package com.galranix.auvilink.bean;

/**
 * The fish-eye circle of one camera (reply 2073): correction type, centre x/y and radius.
 */
public class MyFishEyeConfigResult {

    public short type;
    public  short x;
    public  short y;
    /**
     * A short holds -32768 to 32767, so a wider int cast into any of these fields wraps around.
     */
    public  short radius;

    public short getType() {
        return type;
    }

    public void setType(short type) {
        this.type = type;
    }

    public short getX() {
        return x;
    }

    public void setX(short x) {
        this.x = x;
    }

    public short getY() {
        return y;
    }

    public void setY(short y) {
        this.y = y;
    }

    public short getRadius() {
        return radius;
    }

    public void setRadius(short radius) {
        this.radius = radius;
    }
}
