package com.galranix.auvilink.bean;

/**
 * One recording bar on the replay timeline: pixels on the day strip and the hour it ends in.
 */
public class VideoListBean {

    private int index;
    private int startPixel;
    private int endPixel;

    public void setIndex(int index) {
        this.index = index;
    }

    public int getStartPixel() {
        return startPixel;
    }

    public void setStartPixel(int startPixel) {
        this.startPixel = startPixel;
    }

    public int getEndPixel() {
        return endPixel;
    }

    public void setEndPixel(int endPixel) {
        this.endPixel = endPixel;
    }
}
