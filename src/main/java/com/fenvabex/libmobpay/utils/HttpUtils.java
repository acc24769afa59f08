/*
 * Posts JSON to the payment server through one shared OkHttp client with a 10 s connect timeout
 * and 15 s read and write timeouts. Every failure is turned into null, so callers test a single
 * value.
 */
package com.fenvabex.libmobpay.utils;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Synchronous HTTP for the payment server. Call it off the main thread.
 */
public final class HttpUtils {

  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

  private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
      .connectTimeout(10, TimeUnit.SECONDS)
      .readTimeout(15, TimeUnit.SECONDS)
      .writeTimeout(15, TimeUnit.SECONDS)
      .build();

  private HttpUtils() {
  }

  /**
   * Posts a JSON body and returns the answer's text.
   *
   * @return the body of a 2xx answer, or null when the request failed or the server refused it
   */
  public static String doPost(String url, String jsonBody) {
    Request request = new Request.Builder()
        .url(url)
        .post(RequestBody.create(JSON, jsonBody == null ? "" : jsonBody))
        .build();
    // try-with-resources closes the Response on every path, which releases its connection.
    try (Response response = CLIENT.newCall(request).execute()) {
      ResponseBody body = response.body();
      // A non-2xx status such as 500 yields null even when the server sent a body.
      if (!response.isSuccessful() || body == null) {
        Log.w("mob_pay", "post failed. http " + response.code() + " " + url);
        return null;
      }
      return body.string();
    } catch (IOException e) {
      Log.w("mob_pay", "post failed. " + url + " " + e);
      return null;
    }
  }
}
