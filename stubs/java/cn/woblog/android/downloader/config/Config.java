/*
 * Small replacement for cn.woblog.android.downloader (android-downloader, not served by any
 * registry here), written from its only caller (MyApp.initDown, itself never called): the download
 * manager's settings, with the setters that caller uses.
 */
package cn.woblog.android.downloader.config;

public class Config {
    private int downloadThread;
    private int eachDownloadThread;
    private int connectTimeout;
    private int readTimeout;

    public Config() {
    }

    /** How many downloads run at once. */
    public void setDownloadThread(int downloadThread) {
        this.downloadThread = downloadThread;
    }

    /** How many threads each download uses. */
    public void setEachDownloadThread(int eachDownloadThread) {
        this.eachDownloadThread = eachDownloadThread;
    }

    /** Connect timeout in milliseconds. */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /** Read timeout in milliseconds. */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
}
