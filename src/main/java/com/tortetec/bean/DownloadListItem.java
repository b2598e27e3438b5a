package com.tortetec.bean;

/**
 * One row of a download list: the file, its state (0 waiting, 1 downloading, 2 cancelled,
 * 3 finished, 4 failed) and its progress in whole percent.
 */
public class DownloadListItem {
    private final MediaFile mediaFile;
    private int state = 0;
    private int progress = 0;

    public DownloadListItem(MediaFile mediaFile) {
        this.mediaFile = mediaFile;
    }

    public MediaFile getMediaFile() {
        return mediaFile;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
