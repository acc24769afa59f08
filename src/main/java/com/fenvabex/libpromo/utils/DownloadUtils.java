/*
 * Starts at most one download per URL. startDownload checks the SDK context, claims the URL in
 * RUNNING, and passes HttpUtils a FileCallBack that writes into files/apk. The callback frees the
 * URL on either outcome and, on success, passes the saved file on to be installed.
 */
package com.fenvabex.libpromo.utils;

import android.content.Context;
import android.text.TextUtils;

import com.fenvabex.libpromo.PromoteSDK;
import com.fenvabex.network.callback.FileCallBack;
import com.fenvabex.network.http.HttpUtils;
import com.fenvabex.utils.LogUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a promoted APK into the app's files/apk/ folder, off the main thread, and then hands
 * it to {@link PromoteUtils#installApk(File)}.
 */
public final class DownloadUtils {

    /** URLs being downloaded; a second click on the same link while it runs is ignored. */
    private static final Set<String> RUNNING = Collections.synchronizedSet(new HashSet<String>());

    private DownloadUtils() {
    }

    public static void startDownload(final String url) {
        Context context = PromoteSDK.getContext();
        if (context == null || TextUtils.isEmpty(url)) {
            LogUtils.E("promote download: no context or url");
            return;
        }
        // Set.add returns false when the URL is already claimed; the claim is released in
        // onSuccess or onFailure, so after either one the same link can be downloaded again.
        if (!RUNNING.add(url)) {
            LogUtils.D("promote download already running: " + url);
            return;
        }
        File dir = new File(context.getFilesDir(), "apk");
        // The file is named by the URL's MD5, so each link keeps one file that a new download replaces.
        String name = PromoteUtils.getSign(url) + ".apk";
        // No HttpRequest is given, so HttpUtils sends a plain GET with no query or headers; both
        // callbacks below run on the main thread.
        HttpUtils.getInstance().get("promote_apk", url, null, new FileCallBack(dir.getPath(), name) {
            @Override
            public void onSuccess(File file) {
                RUNNING.remove(url);
                LogUtils.D("promote download finished: " + file);
                PromoteUtils.installApk(file);
            }

            @Override
            public void onFailure(Throwable cause) {
                RUNNING.remove(url);
                LogUtils.E("promote download failed: " + cause);
            }
        });
    }
}
