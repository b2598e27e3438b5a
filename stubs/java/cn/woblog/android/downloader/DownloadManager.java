/*
 * Small replacement for cn.woblog.android.downloader (android-downloader, not served by any
 * registry here): the manager DownloadService.getDownloadManager hands out. Its only caller
 * (MyApp.initDown, itself never called) just creates it, and nothing downloads through it, so it
 * only holds the application context and the settings it was made with.
 */
package cn.woblog.android.downloader;

import android.content.Context;

import cn.woblog.android.downloader.config.Config;

public final class DownloadManager {
    private final Context context;
    private final Config config;

    DownloadManager(Context context, Config config) {
        this.context = context;
        this.config = config;
    }
}
