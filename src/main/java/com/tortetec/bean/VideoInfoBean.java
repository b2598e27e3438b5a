package com.tortetec.bean;

/**
 * One movie size of the camera (cmd 3030 Item): its Index, Size ("1920x1080") and FrameRate
 * ("30").
 */
public class VideoInfoBean {
    private String index;
    private String size;
    private String frameRate;

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(String frameRate) {
        this.frameRate = frameRate;
    }

    @Override
    public String toString() {
        return "VideoInfoBean{index=" + index + ", size=" + size + ", frameRate=" + frameRate + "}";
    }
}
