/*
 * Small replacement for xUtils 2 (com.lidroid.xutils, not served by any registry here): the file
 * download the app makes (HttpUtils.download), written from its callers and handed on to org.xutils
 * (xUtils 3.8.5: x.http().get with a RequestParams that carries the save path, auto-resume and
 * auto-rename, and a Callback.ProgressCallback<File>). x.Ext.init(application) must have run
 * (MyApp.onCreate does it). Callbacks arrive on the main thread.
 */
package com.lidroid.xutils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;

public class HttpUtils {

    public HttpUtils() {
    }

    /**
     * Same as download(url, target, autoResume, false, callback).
     */
    public HttpHandler<File> download(String url, String target, boolean autoResume,
                                      RequestCallBack<File> callback) {
        return download(url, target, autoResume, false, callback);
    }

    /**
     * GETs url into the file target. With autoResume a partial target is continued with a Range
     * request; with autoRename the file takes the name the server gives in Content-Disposition.
     */
    public HttpHandler<File> download(String url, String target, boolean autoResume,
                                      boolean autoRename, final RequestCallBack<File> callback) {
        RequestParams params = new RequestParams(url);
        params.setSaveFilePath(target);
        params.setAutoResume(autoResume);
        params.setAutoRename(autoRename);
        Callback.Cancelable request = x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
                callback.onStart();
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                callback.onLoading(total, current, !isDownloading);
            }

            @Override
            public void onSuccess(File result) {
                callback.onSuccess(new ResponseInfo<File>(result));
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                callback.onFailure(new HttpException(ex), ex.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                callback.onCancelled();
            }

            @Override
            public void onFinished() {
            }
        });
        return new HttpHandler<File>(request);
    }
}
