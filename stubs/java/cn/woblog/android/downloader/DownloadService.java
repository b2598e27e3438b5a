/*
 * Small replacement for cn.woblog.android.downloader (android-downloader, not served by any
 * registry here), written from its only caller (MyApp.initDown, itself never called): hands out
 * the app's single DownloadManager, made on the first call with that call's settings.
 */
package cn.woblog.android.downloader;

import android.content.Context;

import cn.woblog.android.downloader.config.Config;

public final class DownloadService {
    private static DownloadManager downloadManager;

    private DownloadService() {
    }

    public static synchronized DownloadManager getDownloadManager(Context context, Config config) {
        if (downloadManager == null) {
            downloadManager = new DownloadManager(context.getApplicationContext(), config);
        }
        return downloadManager;
    }
}
