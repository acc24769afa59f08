/*
 * One Retrofit service with a generic GET and POST carries every request. get and post turn an
 * optional HttpRequest into query, header and body arguments. execute then subscribes a
 * CallObserver on the I/O scheduler and returns it as the caller's handle. The observer lets the
 * callback parse the body on that thread and posts the outcome to the main thread. It also uses a
 * parsing flag to coordinate cancellation, so a body already being read is never cut off.
 */
package com.fenvabex.network.http;

import android.os.Handler;
import android.os.Looper;

import com.fenvabex.network.callback.HttpCallBack;
import com.fenvabex.utils.LogUtils;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The app's HTTP client: Retrofit 2 with its RxJava 2 adapter, over OkHttp 3.
 * <p>
 * Each call runs on an I/O thread. The callback's parseResponse reads the streaming body there;
 * onSuccess and onFailure then run on the main thread. A non-2xx answer fails with
 * {@code retrofit2.HttpException}, a broken connection with an IOException.
 * <p>
 * Every call returns its Disposable. Disposing it before the body arrives cancels the call; once
 * the body has been handed to parseResponse, the parser owns it (and stops on its own flags), and
 * disposing only drops the callbacks that would follow.
 */
public class HttpUtils {

    private static final long TIME_OUT_SECONDS = 30;
    /**
     * The content type of every POST body, including the empty one sent when no JSON was set.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * volatile makes the double-checked lock in getInstance publish a fully built instance.
     */
    private static volatile HttpUtils instance;

    private final Api api;

    /** One endpoint for any URL: @Url overrides the base URL, which is never used. */
    interface Api {
        @Streaming
        @GET
        Observable<ResponseBody> get(@Url String url, @QueryMap Map<String, String> query,
                                     @HeaderMap Map<String, String> headers);

        @Streaming
        @POST
        Observable<ResponseBody> post(@Url String url, @QueryMap Map<String, String> query,
                                      @HeaderMap Map<String, String> headers, @Body RequestBody body);
    }

    private HttpUtils() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(TIME_OUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIME_OUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIME_OUT_SECONDS, TimeUnit.SECONDS)
                .build();
        api = new Retrofit.Builder()
                .baseUrl("http://localhost/")
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(Api.class);
        // A cancelled call may fail after its observer is gone; RxJava's default would rethrow that
        // on the I/O thread.
        if (RxJavaPlugins.getErrorHandler() == null) {
            // Installed only when no global handler exists yet, so a handler the app set elsewhere
            // is kept.
            RxJavaPlugins.setErrorHandler(e -> LogUtils.W("http: undeliverable " + e));
        }
    }

    public static HttpUtils getInstance() {
        if (instance == null) {
            synchronized (HttpUtils.class) {
                if (instance == null) {
                    instance = new HttpUtils();
                }
            }
        }
        return instance;
    }

    /**
     * GET url with the request's query parameters and headers (request may be null).
     */
    public Disposable get(String tag, String url, HttpRequest request, HttpCallBack<?> callback) {
        // A null request becomes an empty one, so Retrofit receives empty maps instead of null.
        HttpRequest req = request != null ? request : new HttpRequest.ClientBuilder().build();
        LogUtils.D("http[" + tag + "] GET " + url);
        return execute(api.get(url, req.getUrlParams(), req.getHeaderParams()), callback);
    }

    /**
     * POST the request's JSON body to url, with its query parameters and headers.
     */
    public Disposable post(String tag, String url, HttpRequest request, HttpCallBack<?> callback) {
        HttpRequest req = request != null ? request : new HttpRequest.ClientBuilder().build();
        LogUtils.D("http[" + tag + "] POST " + url);
        // Without addBodyParams the text is "", so a zero-length JSON-typed body is sent.
        RequestBody body = RequestBody.create(JSON, req.getBodyParams());
        return execute(api.post(url, req.getUrlParams(), req.getHeaderParams(), body), callback);
    }

    private static <T> Disposable execute(Observable<ResponseBody> call, HttpCallBack<T> callback) {
        CallObserver<T> observer = new CallObserver<>(callback);
        // There is no observeOn: the body is emitted on the I/O thread, so onNext and
        // parseResponse run there, and the observer itself moves the outcome to the main thread.
        call.subscribeOn(Schedulers.io()).subscribe(observer);
        // The observer is the Disposable, so disposing it goes through CallObserver.dispose and
        // its parsing check.
        return observer;
    }

    /**
     * Parses on the I/O thread and hands the outcome to the main thread, unless disposed.
     */
    private static final class CallObserver<T> implements Observer<ResponseBody>, Disposable {
        private final HttpCallBack<T> callback;
        private Disposable upstream;
        /**
         * True from the moment onNext starts parsing; after that, dispose no longer cancels the
         * call.
         */
        private boolean parsing;
        private volatile boolean disposed;

        CallObserver(HttpCallBack<T> callback) {
            this.callback = callback;
        }

        @Override
        public synchronized void onSubscribe(Disposable d) {
            upstream = d;
            // dispose may run before onSubscribe; upstream was null then, so the cancel happens
            // here instead.
            if (disposed) {
                d.dispose();
            }
        }

        @Override
        public void onNext(ResponseBody body) {
            synchronized (this) {
                if (disposed) {
                    // A body arriving after dispose is closed unread, which frees the connection.
                    body.close();
                    return;
                }
                parsing = true;
            }
            final T result;
            try {
                // Runs outside the lock, so a dispose from the main thread never waits for a long
                // download.
                result = callback.parseResponse(body);
            } catch (Throwable t) {
                // Closed here as well in case the parser threw before closing it.
                body.close();
                deliver(() -> callback.onFailure(t));
                return;
            }
            deliver(() -> callback.onSuccess(result));
        }

        @Override
        public void onError(Throwable e) {
            deliver(() -> callback.onFailure(e));
        }

        /**
         * The body observable emits once and all work happens in onNext, so completion needs
         * nothing.
         */
        @Override
        public void onComplete() {
        }

        private void deliver(Runnable action) {
            // Checked before posting and again on the main thread. A dispose made on the main
            // thread before the posted task runs therefore still drops the callback, though a file
            // already written stays on disk.
            if (disposed) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!disposed) {
                    action.run();
                }
            });
        }

        @Override
        public void dispose() {
            Disposable d;
            synchronized (this) {
                // Idempotent: a second dispose returns at once.
                if (disposed) {
                    return;
                }
                disposed = true;
                // Once parsing has started, upstream is left alone, so the body is not cut off
                // mid-read and the parser finishes by itself.
                d = parsing ? null : upstream;
            }
            if (d != null) {
                // Called outside the lock, so cancellation never runs while holding the observer's
                // monitor.
                d.dispose();
            }
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }
    }
}
