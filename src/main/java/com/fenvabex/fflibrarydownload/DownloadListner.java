/*
 * Defines how a download reports back: finish, progress and error each arrive as one JSON string
 * built by Response.toJson, while pause and cancel carry no data.
 */
package com.fenvabex.fflibrarydownload;

/**
 * Listener of a {@link DownloadTask}, called on the thread that created the task. The String
 * arguments are {@link Response#toJson()} texts: {"code":1,"data":"/path/of/file"} when finished,
 * {"code":0,"data":{"currentLength":"..","totalLength":".."}} for progress, and
 * {"code":-1..-4,"message":".."} on error.
 */
public interface DownloadListner {

    void onFinished(String response);

    void onProgress(String response);

    void onError(String response);

    void onPause();

    void onCancel();
}
