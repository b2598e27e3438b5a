/*
 * Small replacement for xUtils 2 (com.lidroid.xutils, not served by any registry here): the error
 * handed to RequestCallBack.onFailure, written from its callers. HttpUtils hands requests on to
 * org.xutils (xUtils 3); the xUtils 3 error is kept as the cause.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    public HttpException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
