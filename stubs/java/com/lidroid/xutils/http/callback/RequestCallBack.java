/*
 * Small replacement for xUtils 2 (com.lidroid.xutils, not served by any registry here): the
 * request callback the app subclasses, written from its callers. Every method is called on the
 * main thread.
 */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

    /** The request has started. */
    public void onStart() {
    }

    /**
     * Progress: current of total bytes so far (total is -1 when the server gives no length).
     * isUploading is false for a download.
     */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    /** msg is the error's message. */
    public abstract void onFailure(HttpException error, String msg);

    /** The request was cancelled through its HttpHandler. */
    public void onCancelled() {
    }
}
