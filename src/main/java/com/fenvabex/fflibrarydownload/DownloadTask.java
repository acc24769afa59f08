/*
 * Downloads one file into a save directory with resume support and an MD5 check, reporting to a
 * DownloadListner as JSON and posting log records to a server. start() skips the work when the
 * final file already exists with the expected MD5. Otherwise it makes one request to learn the
 * length, preallocates a ".temp" file and calls download() for each byte block. download()
 * requests a byte range that starts at the offset saved in a per-block ".cache" file, writes into
 * the temp file, saves progress, and checks the pause and cancel flags on every chunk. The network
 * callbacks reach the listener only through Handler messages, so handleMessage does the progress
 * throttling, the rename, the MD5 check, the error codes and the log uploads.
 */
package com.fenvabex.fflibrarydownload;

import android.os.Handler;
import android.os.Message;

import com.fenvabex.network.callback.FileCallBack;
import com.fenvabex.network.callback.StringCallback;
import com.fenvabex.network.http.HttpRequest;
import com.fenvabex.network.http.HttpUtils;
import com.fenvabex.utils.AppInfoUtils;
import com.fenvabex.utils.LogUtils;
import com.fenvabex.utils.NetworkUtils;

import io.reactivex.disposables.Disposable;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.ResponseBody;

import org.json.JSONException;

import retrofit2.HttpException;

/**
 * 一、下载原理了解：
 * 1、
 * 首先请求文件的长度，然后读取本地文件的长度，设置请求的range，在http的header里。
 * 2、
 * 下载方式采用随机存取流；线程下载；
 * 3、
 * 进度采用文件储存在本地；
 * 这样才能支持断点，断点之后继续下载；退出程序，进入程序，重新读取文件的数据长度。
 */
public class DownloadTask extends Handler {

    /**
     * Number of byte blocks. With the value 1 the single block spans the whole file, and
     * confirmStatus returns false on every call (1 % 1 == 0).
     */
    private final int THREAD_COUNT = 1;
    //下载文件的url地址
    private String mUrl;
    //存储文件的路径
    private String mDownPath;
    /**
     * Expected hash, compared case-insensitively both in start() and after the rename in
     * MSG_FINISH.
     */
    private String mMd5;
    //下载的状态监听
    private DownloadListner mListner;
    //线程下载的进度
    private long[] mProgress;
    //暂停标志
    private volatile boolean pause;
    //取消标志
    private volatile boolean cancel;
    //下载中标志
    private volatile boolean isDownloading = false;
    //各个线程的完成的数量统计，
    private AtomicInteger childCanleCount = new AtomicInteger(0);
    /**
     * Like childCanleCount, these counters only grow; confirmStatus looks only at their value
     * modulo THREAD_COUNT.
     */
    private AtomicInteger childPauseCount = new AtomicInteger(0);
    private AtomicInteger childFinshCount = new AtomicInteger(0);
    /**
     * Counts failed block requests; the error is reported only when the count reaches a multiple
     * of THREAD_COUNT.
     */
    private AtomicInteger errorCount = new AtomicInteger(0);
    //缓存文件存储对象
    private File[] mCacheFiles;
    //临时的储存的文件
    private File mTmpFile;
    //生成文件的长度
    private long mFileLength;
    //http网络请求
    private HttpUtils mHttpUtil;

    // 成功完成
    private static final int MSG_FINISH = 2;
    //更新状态
    private static final int MSG_PROGRESS = 1;
    //暂停状态
    private static final int MSG_PAUSE = 3;
    //取消状态
    private static final int MSG_CANCEL = 4;
    //错误状态
    private static final int MSG_ERROR = 5;

    /**
     * Set by a failure callback just before MSG_ERROR. handleMessage picks the error code from its
     * type, and if it is null the error is neither reported nor uploaded.
     */
    private Throwable mThrowable = null;

    private static final long TIME_OUT = 1000 * 30;


    /**
     * One record is reused for every upload, so a field set by one upload stays in later ones
     * unless it is overwritten.
     */
    private DownloadMessage downloadMessage;

    private String uploadUrl = "";

    /**
     * Stays empty until MSG_FINISH hashes the renamed file; uploadLog sends it in lower case.
     */
    private String fileMD5 = "";


    //是否断点下载
    private boolean endpoint = false;

    /**
     * Holds the request from the most recent download() call, which pause() and cancel() dispose.
     * The length request in start() is not kept here.
     */
    private Disposable disposable;

    /**
     * The constructor starts nothing. It fills the log record with local IP, start time, app
     * version code, device id and country, and appends a fixed path to upload_url to form the log
     * endpoint.
     */
    public DownloadTask(String device_id, String url, String md5, String upload_url, String save_path, DownloadListner listner) {
        this.mUrl = url;
        this.mMd5 = md5;
        this.mDownPath = save_path;
        this.mListner = listner;

        this.mProgress = new long[THREAD_COUNT];
        this.mCacheFiles = new File[THREAD_COUNT];
        this.mHttpUtil = HttpUtils.getInstance();

        downloadMessage = new DownloadMessage();
        downloadMessage.setIp(NetworkUtils.getLocalNetworkIP());
        downloadMessage.setBegintime(System.currentTimeMillis() + "");
        //游戏版本号
        downloadMessage.setCode_version(AppInfoUtils.getVersionCode() + "");
        //设备ID
        downloadMessage.setDeviceid(device_id);
        //游戏进入后台标记
        downloadMessage.setGame_pause("1");
        //国家代码
        downloadMessage.setCountry(Locale.getDefault().getCountry());
        this.uploadUrl = upload_url + "/downloaderrfileinfo";
    }

    /**
     * Puts game_pause back to "1" after uploadActivityPauseLog set it to "0"; only later uploads
     * see the change.
     */
    public void setGameResume() {
        downloadMessage.setGame_pause("1");
    }

    /**
     * 由url生成文件名：去掉斜杠，把冒号替换成_
     */
    public String getFileName(String url) {
        return url.replaceAll("/", "").replaceAll(":", "_");
    }

    /**
     * 开始下载，
     * 文件已存在且MD5一致时直接回调完成
     */
    public synchronized void start() {
        File file = new File(mDownPath, getFileName(mUrl));
        // This check comes before the isDownloading guard, so a complete file with matching MD5 is
        // reported with code 1 even while another run is active.
        if (file.exists() && MD5Utils.getFileMD5(file).equalsIgnoreCase(mMd5)) {
            Response response = new Response();
            response.setCode(1);
            response.setData(file.getAbsoluteFile());
            if (null != mListner) {
                try {
                    mListner.onFinished(response.toJson());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LogUtils.D("file already exists.");
            }
            return;
        }

        // Blocks a second concurrent start; the flag is cleared again by resetStutus, pause() or a
        // failure.
        if (isDownloading) {
            return;
        }
        isDownloading = true;

        // This request only supplies the content length; its body is closed unread and onSuccess
        // does nothing.
        mHttpUtil.get("DOWN_FILE", mUrl, null, new FileCallBack(mDownPath, getFileName(mUrl) + ".temp") {
            @Override
            public void onSuccess(File file) {

            }

            @Override
            public void onFailure(Throwable cause) {
                // The listener is not called here. MSG_ERROR carries the cause, so the report
                // reaches the listener through handleMessage.
                isDownloading = false;
                resetStutus();
                mThrowable = cause;
                sendEmptyMessage(MSG_ERROR);
            }

            @Override
            public File parseResponse(ResponseBody body) throws IOException {
                mFileLength = body.contentLength();
                close(body);
                downloadMessage.setTotal_length(mFileLength + "");
                //创建的文件
                mTmpFile = new File(mDownPath, getFileName(mUrl) + ".temp");
                if (!mTmpFile.getParentFile().exists()) {
                    mTmpFile.getParentFile().mkdirs();
                }
                // Sizing the temp file to the full length lets each range be written at its own
                // offset. setLength keeps existing bytes within that length, so data from an
                // earlier paused run survives.
                RandomAccessFile accessFile = new RandomAccessFile(mTmpFile, "rw");
                accessFile.setLength(mFileLength);
                close(accessFile);

                // Example: a length of 10000 with one thread gives a block of 10000, and the first
                // block is widened to end at 9999, so the range is 0–9999.
                long block = mFileLength / THREAD_COUNT;
                for (int i = 0; i < THREAD_COUNT; i++) {
                    long startIndex = i * block;
                    long endIndex = (i + 1) * block - 1;
                    if (i == 0) {
                        endIndex = mFileLength - 1;
                    }
                    // An IOException thrown here, such as failing to open the cache file,
                    // propagates out of parseResponse.
                    download(startIndex, endIndex, i);
                }

                return mTmpFile;
            }
        });
    }

    /**
     * Reused for every progress message; uploadLog also reads mProgressData for the current length
     * it sends.
     */
    Response progressResponse = new Response();
    Progress mProgressData = new Progress();

    /**
     * 下载启动，从缓存文件记录的位置继续下载
     *
     * @param startIndex
     * @param endIndex
     * @param threadId
     * @throws IOException
     */
    private void download(final long startIndex, long endIndex, final int threadId) throws IOException {
        // Each block keeps its own cache file, for example "thread0_<name>.cache", holding the
        // absolute file offset written so far.
        final File cacheFile = new File(mDownPath, "thread" + threadId + "_" + getFileName(mUrl) + ".cache");
        mCacheFiles[threadId] = cacheFile;
        // Mode "rwd" creates the file if absent, so the exists() check always passes. On a new
        // file readLine returns null, parseLong throws NumberFormatException, and beginIndex stays
        // at startIndex.
        final RandomAccessFile cacheAccessFile = new RandomAccessFile(cacheFile, "rwd");

        long beginIndex = startIndex;
        if (cacheFile.exists()) {
            String startIndexStr = cacheAccessFile.readLine();
            try {
                beginIndex = Long.parseLong(startIndexStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // A run that resumes past offset 0 is recorded so that later uploads send endpoint "0".
        if (beginIndex > 0) {
            endpoint = true;
        } else {
            endpoint = false;
        }
        final long finalStartIndex = beginIndex;
        //返回整个下载文件的某一个位置的字节
        HttpRequest request = new HttpRequest.ClientBuilder()
                .addHeaderParams("RANGE", "bytes=" + beginIndex + "-" + endIndex)
                .build();

        disposable = mHttpUtil.get("DOWN_FILE", mUrl, request, new FileCallBack(mDownPath, cacheFile.getName()) {
            private RandomAccessFile fileAccessFile;

            @Override
            public void onSuccess(File file) {

            }

            @Override
            public void onDownProgress(float progress, long total) {
                super.onDownProgress(progress, total);

            }

            @Override
            public void onFailure(Throwable cause) {
                LogUtils.E("down failed :" + cause.getMessage());
                // fileAccessFile is still null if the request failed before parseResponse; close
                // skips null entries.
                close(cacheAccessFile, fileAccessFile);
                // Because THREAD_COUNT is 1, this never returns early, and every block failure is
                // reported.
                if (confirmStatus(errorCount)) return;

                isDownloading = false;
                resetStutus();
                mThrowable = cause;
                sendEmptyMessage(MSG_ERROR);
            }

            @Override
            public File parseResponse(ResponseBody body) throws IOException {
                InputStream is = body.byteStream();
                fileAccessFile = new RandomAccessFile(mTmpFile, "rw");
                // Seeking to the resumed offset puts the new bytes directly after the data already
                // written.
                fileAccessFile.seek(finalStartIndex);
                byte[] bytes = new byte[1024 * 4];
                int len;
                int total = 0;
                // The flags are checked after a read and before its write. A chunk read when pause
                // or cancel is seen is dropped, and the cache still holds the offset of the last
                // written chunk.
                while ((len = is.read(bytes)) > 0) {
                    if (cancel) {
                        close(cacheAccessFile, fileAccessFile, is, body);
                        // Cancel deletes the cache, so the next start() begins at offset 0;
                        // cancel() itself deletes the temp file.
                        cleanFile(cacheFile);
                        sendEmptyMessage(MSG_CANCEL);
                        return null;
                    }
                    if (pause) {
                        // Pause keeps the cache file, so the next start() resumes from the saved
                        // offset.
                        close(cacheAccessFile, fileAccessFile, is, body);
                        sendEmptyMessage(MSG_PAUSE);
                        return null;
                    }

                    //写入
                    fileAccessFile.write(bytes, 0, len);
                    //整个进度更新
                    total += len;
                    //已完成下载的文件的长度（缓存），存到缓存文件里
                    long currentThreadProgress = finalStartIndex + total;
                    // The saved offset only grows, so its decimal form never gets shorter.
                    // Overwriting from position 0 therefore leaves no stale trailing digits for
                    // readLine to pick up.
                    cacheAccessFile.seek(0);
                    cacheAccessFile.write((currentThreadProgress + "").getBytes("UTF-8"));
                    //更新
                    mProgress[threadId] = currentThreadProgress - startIndex;
                    // One message per chunk of up to 4 KiB; handleMessage throttles how often the
                    // listener hears of it.
                    sendEmptyMessage(MSG_PROGRESS);
                }
                close(cacheAccessFile, fileAccessFile, is, body);
                //完成
                cleanFile(cacheFile);
                // Sent when the stream ends; the rename and MD5 check happen on the Handler side.
                sendEmptyMessage(MSG_FINISH);
                return cacheFile;
            }

        });
    }

    /**
     * Starting at -1 makes the first progress message upload a log for the 0–9% bucket.
     */
    int lastUpload = -1;
    /**
     * Starting at 0 lets the first progress message reach the listener at once.
     */
    private long lastCallProgressTime = 0;
    private static final long TIME_INTERVAL = 1500;

    @Override
    public void handleMessage(Message msg) {
        // With no listener every message is dropped, so the rename, the MD5 check and the log
        // uploads are skipped as well.
        if (null == mListner) {
            return;
        }

        Response response = new Response();
        long sum = 0;
        switch (msg.what) {
            case MSG_PROGRESS:
                for (int i = 0, len = mProgress.length; i < len; ++i) {
                    sum += mProgress[i];
                }
                long currentTimeMillis = System.currentTimeMillis();
                // The listener hears of progress at most once every 1500 ms. Skipped updates are
                // not resent, but the upload check below runs on every message.
                if (currentTimeMillis - lastCallProgressTime > TIME_INTERVAL) {
                    progressResponse.setCode(0);
                    mProgressData.setCurrentLength(String.valueOf(sum));
                    mProgressData.setTotalLength(String.valueOf(mFileLength));
                    progressResponse.setData(mProgressData);
                    try {
                        mListner.onProgress(progressResponse.toJson());
                        lastCallProgressTime = currentTimeMillis;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                //每10%上传一次服务器
                float currentProgress = sum * 1.0f / mFileLength;
                int tempProgress = (int) (currentProgress * 100 / 10);
                if (tempProgress > lastUpload) {
                    LogUtils.D("上传日志" + tempProgress);
                    lastUpload = tempProgress;
                    uploadLog(null);
                }

                break;
            case MSG_FINISH:
                //一个子线程完成了下载
                if (confirmStatus(childFinshCount)) {
                    return;
                }
                resetStutus();
                for (int i = 0, len = mProgress.length; i < len; ++i) {
                    sum += mProgress[i];
                }
                mProgressData.setCurrentLength(String.valueOf(sum));
                File oldFile = new File(mDownPath, getFileName(mUrl));
                // The rename turns the ".temp" file into the final name that start() checks for
                // existing files.
                boolean renameSuccess = mTmpFile.renameTo(oldFile);


                if (renameSuccess) {

                    fileMD5 = MD5Utils.getFileMD5(oldFile);
                    // Hashes are compared case-insensitively. A match reports code 1 with the
                    // absolute path; a mismatch reports code -3.
                    if (mMd5.equalsIgnoreCase(fileMD5)) {
                        response.setCode(1);
                        response.setData(oldFile.getAbsoluteFile());
                        try {
                            mListner.onFinished(response.toJson());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        response.setCode(-3);
                        response.setMessage("file MD5 error，download MD5 = " + fileMD5 + "service MD5 = " + mMd5);

                        try {
                            mListner.onError(response.toJson());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    String message = "create temp not exists";
                    if (!mTmpFile.exists()) {
                        LogUtils.D("create temp not exists");
                    } else {
                        LogUtils.D("create temp not exists :" + mFileLength);
                        message = "create temp not exists :" + mFileLength;
                    }
                    // A failed rename reports -2, the same code as an IOException in MSG_ERROR.
                    response.setCode(-2);
                    response.setMessage("rename file failed." + message);
                    try {
                        mListner.onError(response.toJson());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // The final upload carries the result code and message, along with the end time
                // and the computed MD5.
                uploadLog(response);
                break;
            case MSG_PAUSE:
                if (confirmStatus(childPauseCount)) return;
                resetStutus();
                mListner.onPause();
                break;
            case MSG_CANCEL:
                if (confirmStatus(childCanleCount)) return;
                resetStutus();
                // A fresh array discards the counted bytes, so a later start() reports progress
                // from zero.
                mProgress = new long[THREAD_COUNT];
                mListner.onCancel();
                break;
            case MSG_ERROR:
                resetStutus();
                isDownloading = false;
                if (mThrowable != null) {
                    // Error codes: an IOException gives -2, an HttpException gives -1 with its
                    // status code, and anything else gives -4.
                    if (mThrowable instanceof IOException) {
                        response.setCode(-2);
                        response.setMessage(mThrowable.toString());
                    } else if (mThrowable instanceof HttpException) {
                        response.setCode(-1);
                        HttpException httpException = (HttpException) mThrowable;
                        response.setMessage("code = " + httpException.code() + " errorMessage = " + httpException.toString());
                    } else {
                        response.setCode(-4);
                        response.setMessage(mThrowable.toString());
                    }
                } else {
                    LogUtils.D(" error : mThrowable is empty");
                    return;
                }

                if (null != mListner) {
                    try {
                        mListner.onError(response.toJson());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                uploadLog(response);
                break;
        }
    }

    /**
     * 处理流，如果不为空就关掉
     */
    private void close(Closeable... closeables) {
        // Null entries are skipped. The first IOException ends the loop and is only printed.
        try {
            for (Closeable closeable : closeables) {
                if (null != closeable) {
                    closeable.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            for (int i = 0, len = closeables.length; i < len; ++i) {
                closeables[i] = null;
            }
        }
    }

    /**
     * 清除文件
     */
    private void cleanFile(File... files) {
        // The result of delete is ignored, so a file that cannot be deleted is left in place
        // silently.
        for (File file : files) {
            if (null != file) {
                file.delete();
            }
        }
    }

    /**
     * 暂停下载
     */
    public void pause() {
        // A running read loop sees the flag at its next chunk and sends MSG_PAUSE, which calls the
        // listener's onPause.
        pause = true;
        isDownloading = false;
        if (null != disposable)
            disposable.dispose();
    }

    /**
     * 取消下载
     */
    public void cancel() {
        // A running read loop sees this flag at its next chunk, deletes its cache and sends
        // MSG_CANCEL.
        cancel = true;
        //删除临时的文件
        cleanFile(mTmpFile);
        // When nothing is downloading, no loop will send MSG_CANCEL, so the cache files are
        // deleted and onCancel is called right here.
        if (!isDownloading && null != mListner) {
            cleanFile(mCacheFiles);
            resetStutus();
            mListner.onCancel();
        }
        if (null != disposable) {
            disposable.dispose();
            disposable = null;
        }


    }

    /**
     * 标记全置
     */
    private void resetStutus() {
        pause = false;
        cancel = false;
        isDownloading = false;
    }

    /**
     * 统计子线程的完成情况，所有子线程都已到达时返回false
     */
    private boolean confirmStatus(AtomicInteger atomicInteger) {
        // Example with THREAD_COUNT 1: counts 1, 2, 3 all give a remainder of 0, so every call
        // returns false.
        int count = atomicInteger.incrementAndGet();
        return count % THREAD_COUNT == 0 ? false : true;
    }


    public boolean isDownloading() {

        return isDownloading;
    }

    /**
     * Sets game_pause to "0", which stays in later uploads until setGameResume is called.
     */
    public void uploadActivityPauseLog() {
        try {
            downloadMessage.setUploadtime(System.currentTimeMillis() + "");
            // The server field is inverted: "0" means the run resumed from a saved offset, and "1"
            // means it started at 0.
            if (endpoint) {
                downloadMessage.setEndpoint("0");
            } else {
                downloadMessage.setEndpoint("1");
            }
            //记录游戏离开后台
            downloadMessage.setGame_pause("0");

            HttpRequest httpRequest = new HttpRequest.ClientBuilder()
                    .addBodyParams(downloadMessage.toJson()).build();
            mHttpUtil.post("uploadLog", uploadUrl, httpRequest, new StringCallback() {
                @Override
                public void onSuccess(String s) {
                    LogUtils.D("upload game pause log success :" + s);
                }

                @Override
                public void onFailure(Throwable cause) {
                    LogUtils.E("upload game pause log failed msg = " + cause.getMessage());
                }


            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void uploadLog(Response response) {
        try {
            downloadMessage.setUploadtime(System.currentTimeMillis() + "");
            if (endpoint) {
                downloadMessage.setEndpoint("0");
            } else {
                downloadMessage.setEndpoint("1");
            }
            // A null response marks a progress upload that sends only the current length; a result
            // also sets the error message, end time, MD5 and the downloaded flag.
            if (response == null) {
                downloadMessage.setCurrent_length(mProgressData.getCurrentLength());
            } else {
                downloadMessage.setError_msg(response.getMessage());
                downloadMessage.setCurrent_length(mProgressData.getCurrentLength());
                downloadMessage.setEndtime(System.currentTimeMillis() + "");
                downloadMessage.setMd5(fileMD5.toLowerCase());
                // downloaded is "0" only for result code 1 and "1" for every error code.
                if (response.getCode() == 1) {
                    downloadMessage.setDownloaded("0");
                } else {
                    downloadMessage.setDownloaded("1");
                }
            }

            HttpRequest httpRequest = new HttpRequest.ClientBuilder()
                    .addBodyParams(downloadMessage.toJson()).build();
            mHttpUtil.post("uploadLog", uploadUrl, httpRequest, new StringCallback() {
                @Override
                public void onSuccess(String s) {
                    LogUtils.D("upload log success :" + s);
                }

                @Override
                public void onFailure(Throwable cause) {
                    LogUtils.E("upload log failed msg = " + cause.getMessage());
                }


            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
