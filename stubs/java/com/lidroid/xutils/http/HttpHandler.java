/*
 * Small replacement for xUtils 2 (com.lidroid.xutils, not served by any registry here): the handle
 * HttpUtils.download returns, written from its callers. It wraps the org.xutils (xUtils 3) request.
 */
package com.lidroid.xutils.http;

import org.xutils.common.Callback;

public class HttpHandler<T> {
    private final Callback.Cancelable request;

    public HttpHandler(Callback.Cancelable request) {
        this.request = request;
    }

    /**
     * Stops the request; its callback then gets onCancelled.
     */
    public void cancel() {
        request.cancel();
    }
}
