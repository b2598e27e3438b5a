/*
 * Small replacement for xUtils 2 (com.lidroid.xutils, not served by any registry here): what a
 * finished request hands to RequestCallBack.onSuccess, written from its callers; for a download
 * the result is the saved file.
 */
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
