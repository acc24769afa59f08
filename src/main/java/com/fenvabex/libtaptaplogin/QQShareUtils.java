/*
 * Shares a local image to QQ chat or Qzone through the Tencent SDK. getInstance builds a
 * process-wide singleton that keeps the first Activity and its application context, and creates
 * the Tencent instance and both share clients once a non-null appId arrives. Each share call
 * checks that QQ is installed, splits the info string into image path, description and target URL,
 * builds a Bundle, and starts the SDK call on a new thread. The SDK's outcome passes through one
 * shared listener into sendRespCode, which forwards a CALLBACK_CODE value to the registered
 * QQShareResponse, if there is one.
 */
package com.fenvabex.libtaptaplogin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.opensdk.utils.Log;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.List;

public class QQShareUtils {


    private static String appId;
    private static QQShare qqShare;
    private static QzoneShare qzoneShare;
    private static Tencent mTencent;
    private static Context context;
    /**
     * Set only on the first getInstance call; later calls with another Activity do not replace it.
     */
    private Activity activity;
    private String path;
    private String des;
    private String shopUrl;
    /**
     * Set through setOnQQShareResponse; while it is null, share outcomes are only logged.
     */
    private QQShareResponse qqShareResponse;
    public static QQShareUtils qqShareUtils;
    public static final int QQ_SHARE_TYPE_TALK = 1;
    public static final int QQ_SHARE_TYPE_ZONE = 2;
    public static final int QQ_SHARE_WAY_WEBPAGE = 3;//网页方式
    public static final int CALLBACK_CODE_SUCCESS = 0;//分享请求成功
    public static final int CALLBACK_CODE_CANCEL = 1;//用户取消分享
    public static final int CALLBACK_CODE_DENY = 2;//拒绝分享
    public static final int CALLBACK_CODE_UNKNOWN = 3;//未知返回


    public static QQShareUtils getInstance(Activity activity, String appId) {
        if (qqShareUtils == null) {
            qqShareUtils = new QQShareUtils();
            context = activity.getApplicationContext();
            qqShareUtils.activity = activity;
        }
        // appId is read only while a share client is still null, so a later, different appId is
        // ignored. A null appId leaves the clients unset, and the share threads then do nothing.
        if (appId != null && (qqShare == null||qzoneShare==null)) {
            Tencent.setIsPermissionGranted(true);
            // The third argument is the FileProvider authority the SDK uses to expose local files
            // to QQ.
            mTencent = Tencent.createInstance(appId, context, "com.fenvabex.dressupworld.cn.fileprovider");
            qqShare = new QQShare(context, mTencent.getQQToken());
            qzoneShare = new QzoneShare(context, mTencent.getQQToken());
        }
        return qqShareUtils;
    }

    /**
     * 字符串切割
     */
    public void splitStr(String str) {
        // Splits on the literal "|||" into path, des and shopUrl. For example, "a.png|||Hi|||url"
        // sets all three, while "a.png" sets only path. Empty pieces or empty input leave earlier
        // values, so fields carry over from a previous share.
        if (!TextUtils.isEmpty(str)) {
            String[] s = str.split("\\|\\|\\|");
            if (!TextUtils.isEmpty(s[0])) {
                this.path = s[0];
            }
            if (s.length > 1 && !TextUtils.isEmpty(s[1])) {
                this.des = s[1];
            }
            if (s.length > 2 && !TextUtils.isEmpty(s[2])) {
                this.shopUrl = s[2];
            }
            Log.e("msg", "正式path：" + path);
            Log.e("msg", "正式des：" + des);
            Log.e("msg", "正式shopUrl：" + shopUrl);

        }
    }


    /**
     * 分享到QQ
     */
    public void shareToQQ(String info) {
        if (!isQQClientAvailable(context)) {
            Toast.makeText(context, "未检测到qq！", Toast.LENGTH_SHORT).show();
            return;
        }
        splitStr(info);
        Bundle params = new Bundle();
        // Image-only share type, so only path is sent; des and shopUrl are not used for chat.
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE);
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, path);
        doShareToQQ(params, iUiListener);
    }

    /**
     * 分享到QQ空间
     */
    public void shareToQzone(String info) {
        if (!isQQClientAvailable(context)) {
            Toast.makeText(context, "未检测到qq！", Toast.LENGTH_SHORT).show();
            return;
        }
        splitStr(info);
        Bundle params = new Bundle();
        // The Qzone share uses des as the title, shopUrl as the target URL and a one-item image
        // list holding path.
        params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
        params.putString(QzoneShare.SHARE_TO_QQ_TITLE, des);
        params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, shopUrl);
        ArrayList<String> imgList = new ArrayList<String>();
        imgList.add(path);
        params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, imgList);
        doShareToQzone(params, iUiListener);
    }

    /**
     * One listener serves both share types: complete maps to CALLBACK_CODE_SUCCESS, cancel to
     * CANCEL and error to DENY.
     */
    private final IUiListener iUiListener = new IUiListener() {
        @Override
        public void onCancel() {
            Log.e("msg", "分享取消!");
            sendRespCode(CALLBACK_CODE_CANCEL);
        }

        @Override
        public void onError(UiError e) {
            Log.e("msg", "分享失败!");
            sendRespCode(CALLBACK_CODE_DENY);
        }

        @Override
        public void onComplete(Object o) {
            Log.e("msg", "分享成功!");
            sendRespCode(CALLBACK_CODE_SUCCESS);
        }

        @Override
        public void onWarning(int code) {
            // Warnings only log and never send a response code; codes other than this one are
            // ignored.
            if (code == -19) {
                Log.e("msg", "请授权手Q访问分享的文件的读取权限!");
            }
        }
    };

    /**
     * 分享到QQ
     */
    private void doShareToQQ(final Bundle params, final IUiListener iUiListener) {
        // The SDK call runs on a new background thread; the null check stops it when no appId ever
        // created the client.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (qqShare != null) {
                    qqShare.shareToQQ(activity, params, iUiListener);
                }
            }
        }).start();
    }

    /**
     * 分享到qq空间
     */
    private void doShareToQzone(final Bundle params, final IUiListener iUiListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (qzoneShare != null) {
                    qzoneShare.shareToQzone(activity, params, iUiListener);
                }
            }
        }).start();
    }

    public void setOnQQShareResponse(QQShareResponse response) {
        this.qqShareResponse = response;
    }

    /**
     * Delivers the code on whichever thread the SDK invokes the listener from.
     */
    private void sendRespCode(int code) {
        if (qqShareResponse != null) {
            qqShareResponse.respCode(code);
        }
    }


    /**
     * 判断QQ是否安装
     */
    public static boolean isQQClientAvailable(Context context) {
        // Linear scan of all installed packages for an exact name match; a null list gives false.
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mobileqq")) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Receives one of the CALLBACK_CODE constants after each share attempt.
     */
    public interface QQShareResponse {
        void respCode(int code);
    }

}
