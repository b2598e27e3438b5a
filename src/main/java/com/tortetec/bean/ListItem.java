package com.tortetec.bean;

/**
 * One file in a list: a file on the camera's card (url, name, FPATH, time, size in bytes,
 * time code, ATTR) or a local file (name and size). isChoose is the selection state,
 * imageDownload whether its thumbnail is on disk. All texts are kept as given.
 */
public class ListItem {
    private String url;
    private String name;
    private String fpath;
    private String time;
    private String size;
    private String timeCode;
    private String attr;
    private boolean isChoose;
    private boolean imageDownload;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFpath() {
        return fpath;
    }

    public void setFpath(String fpath) {
        this.fpath = fpath;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getTimeCode() {
        return timeCode;
    }

    public void setTimeCode(String timeCode) {
        this.timeCode = timeCode;
    }

    public String getAttr() {
        return attr;
    }

    public void setAttr(String attr) {
        this.attr = attr;
    }

    public boolean getIsChoose() {
        return isChoose;
    }

    public void setIsChoose(boolean isChoose) {
        this.isChoose = isChoose;
    }

    public boolean isImageDownload() {
        return imageDownload;
    }

    public void setImageDownload(boolean imageDownload) {
        this.imageDownload = imageDownload;
    }

    @Override
    public String toString() {
        return "ListItem{name=" + name + ", url=" + url + ", fpath=" + fpath + ", time=" + time
                + ", size=" + size + ", timeCode=" + timeCode + ", attr=" + attr
                + ", isChoose=" + isChoose + ", imageDownload=" + imageDownload + "}";
    }
}
