/*
 * A callback sees at most one outcome: parseResponse on the body and then onSuccess, or onFailure
 * when parsing throws or the request fails, and nothing once the handle from HttpUtils is
 * disposed. The implementation must close the body it is given.
 */
package com.fenvabex.network.callback;

import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * Common base of the callbacks that {@code HttpUtils} drives. {@link #parseResponse} runs on a
 * background thread with the still-open response body; its result reaches {@link #onSuccess} on
 * the main thread. Failures reach {@link #onFailure} on the main thread: a non-2xx answer as
 * {@code retrofit2.HttpException}, a broken connection as an {@link IOException}.
 * <p>
 * Subclasses are written as anonymous classes inside other classes and call their outer class's
 * members unqualified, so this base keeps every other member private.
 */
public abstract class HttpCallBack<T> {

    /** Reads the body off the main thread and turns it into the result. */
    public abstract T parseResponse(ResponseBody body) throws IOException;

    public abstract void onSuccess(T result);

    public abstract void onFailure(Throwable cause);
}
