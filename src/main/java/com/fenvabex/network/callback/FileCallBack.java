/*
 * Streams a response body into a file in 8 KiB chunks, posts at most one main-thread progress
 * update per whole percent, and deletes the partial file when copying stops early. HttpUtils calls
 * parseResponse on its I/O thread and only afterwards delivers the returned file.
 */
package com.fenvabex.network.callback;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

/**
 * Saves the response body as {@code destDir/destFileName}. {@link #parseResponse} streams the body
 * to the file off the main thread and reports progress through {@link #onDownProgress} on the main
 * thread; the saved file then reaches {@link #onSuccess}. Subclasses may override parseResponse to
 * consume the body themselves.
 * <p>
 * No member other than the callbacks is visible to subclasses: the anonymous subclasses in
 * DownloadTask call their outer class's close/cancel/... unqualified.
 */
public abstract class FileCallBack extends HttpCallBack<File> {

    private final String destDir;
    private final String destFileName;

    public FileCallBack(String destDir, String destFileName) {
        this.destDir = destDir;
        this.destFileName = destFileName;
    }

    @Override
    public File parseResponse(ResponseBody body) throws IOException {
        File dir = new File(destDir);
        // mkdirs also creates missing parents; the body is closed here because nothing reads it
        // before the exception leaves.
        if (!dir.exists() && !dir.mkdirs()) {
            body.close();
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, destFileName);
        long total = body.contentLength();
        long written = 0;
        boolean done = false;
        // try-with-resources closes both streams; an existing file of the same name is overwritten
        // from its start.
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8 * 1024];
            int len;
            int lastPercent = -1;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                written += len;
                // contentLength is -1 when unknown, and then no progress is posted. Example: with
                // total 1,000,000, a write reaching 16,384 bytes gives percent 1, which is posted
                // once; later chunks stay at 1 until a write passes 20,000 bytes.
                if (total > 0) {
                    int percent = (int) (written * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        postProgress(written * 1.0f / total, total);
                    }
                }
            }
            // Set only after the whole body was copied; any exception from read or write leaves it
            // false, so the finally block deletes the partial file before the exception
            // propagates.
            done = true;
        } finally {
            body.close();
            if (!done) {
                file.delete();
            }
        }
        return file;
    }

    private void postProgress(final float progress, final long total) {
        new Handler(Looper.getMainLooper()).post(() -> onDownProgress(progress, total));
    }

    /**
     * Progress hook, on the main thread: progress is 0..1 of total bytes. Does nothing by default.
     */
    public void onDownProgress(float progress, long total) {
    }
}
