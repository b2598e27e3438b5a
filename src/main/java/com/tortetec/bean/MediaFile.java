package com.tortetec.bean;

import com.tortetec.util.Util;

/**
 * A camera file to download: its name, URL and size in bytes (decimal text).
 */
public class MediaFile {
    private String name;
    private String url;
    private String size;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    /**
     * Where the download is saved: the file Util.newFile gives for the name (photo folder for
     * names containing the word "JPG", movie folder otherwise).
     */
    public String getFilePath() {
        return Util.newFile(name).getPath();
    }
}
