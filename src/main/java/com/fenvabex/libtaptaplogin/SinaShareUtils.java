/*
 * Shares text plus one local image to Weibo through the Weibo SDK. getInstance keeps a
 * process-wide singleton holding the first Activity and its application context, then calls
 * initSdk every time. initSdk builds a fresh IWBAPI and registers it with the static key, redirect
 * URL and scope. shareToWeibo checks that Weibo is installed, splits the info string, and sends a
 * message with the joined text and the image. weiboCallBackResult hands the result Intent to the
 * current IWBAPI, with a ShareCallback that only logs.
 */
package com.fenvabex.libtaptaplogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.sina.weibo.sdk.api.MultiImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.SdkListener;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.tencent.mm.opensdk.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SinaShareUtils {
    private static Context context;
    /**
     * Fixed at the first getInstance call and used as the host for every share.
     */
    private static Activity activity;
    private static String sinaAppKey = "YOUR_WEIBO_APP_KEY";
    private static String redirect_url = "https://api.weibo.com/oauth2/default.html";//回调地址
    public static final String SCOPE =
            "email,direct_messages_read,direct_messages_write,"
                    + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                    + "follow_app_official_microblog,invitation_write";  //微博分享grant
    private static IWBAPI mWBAPI;
    public static SinaShareUtils sinaShareUtils;
    /**
     * Filled by splitStr and kept across calls; a missing piece keeps the previous value.
     */
    private String des, path, shopUrl;

    public static SinaShareUtils getInstance(Activity activity) {
        if (sinaShareUtils == null) {
            sinaShareUtils = new SinaShareUtils();
            context = activity.getApplicationContext();
            SinaShareUtils.activity = activity;
        }
        // Runs on every call, so mWBAPI is replaced each time. It comes after the null check so
        // that context is already set.
        initSdk();
        return sinaShareUtils;
    }

    /**
     * 初始化sdk
     */
    public static void initSdk() {
        // Reads the static context, so it needs getInstance to have run first; before that,
        // context is null.
        AuthInfo authInfo = new AuthInfo(context, sinaAppKey, redirect_url, SCOPE);
        mWBAPI = WBAPIFactory.createWBAPI(context);
        mWBAPI.registerApp(context, authInfo, new SdkListener() {
            @Override
            public void onInitSuccess() {
                Log.e("msg", "SDK初始化成功");
            }

            @Override
            public void onInitFailure(Exception e) {
                Log.e("msg", "SDK初始化失败");
            }
        });
    }


    /**
     * 新浪分享
     */
    public void shareToWeibo(String info) {
        if (!isWeiboInstalled(context)) {
            Toast.makeText(context, "未检测到微博！", Toast.LENGTH_SHORT).show();
            return;
        }
        splitStr(info);
        final WeiboMultiMessage message = new WeiboMultiMessage();
        TextObject textObject = new TextObject();
        // Joined with no separator; an unset field appears as the text "null" through string
        // concatenation.
        textObject.text = des + shopUrl;
        message.textObject = textObject;

        /**
         * 判断文件是否存在
         */
        String filePath = path == null ? "" : path;
        // A missing path or file ends the share silently, with no callback.
        File file = new File(filePath);
        if (!file.exists()) {
            Log.i("msg", "file is not exists..");
            return;
        }

        /**
         * 分享多张图片
         */
        MultiImageObject multiImageObject = new MultiImageObject();
        ArrayList<Uri> imageList = new ArrayList<>();
        imageList.add(Uri.fromFile(new File(filePath)));
        multiImageObject.imageList = imageList;
        message.multiImageObject = multiImageObject;

        mWBAPI.shareMessage(activity, message, true);
    }

    /**
     * 获取文件的Uri路径
     */
    public Uri getFileUri(Context context, File file) {
        // Returns null for a null or missing file. Otherwise it returns a content Uri under this
        // authority, which has to match a FileProvider declared by the app.
        if (file == null || !file.exists()) {
            Log.i("msg", "file is null..");
            return null;
        }

        return FileProvider.getUriForFile(context, "com.fenvabex.dressupworld.cn.fileprovider", file);
    }


    /**
     * 字符串切割
     */
    public void splitStr(String str) {
        // Splits on the literal "|||" into path, des and shopUrl in that order. For example,
        // "img.png|||Hi|||url" sets all three, while "img.png" sets only path.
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
            Log.e("msg", "path：" + path);
            Log.e("msg", "des：" + des);
            Log.e("msg", "shopUrl：" + shopUrl);

        }
    }

    /**
     * 判断新浪是否存在
     */
    public static boolean isWeiboInstalled(Context context) {
        PackageManager pm = context.getApplicationContext().getPackageManager();

        if (pm == null) {
            return false;
        }

        List<PackageInfo> packages = pm.getInstalledPackages(0);
        if (packages != null) {
            for (int i = 0, size = packages.size(); i < size; i++) {
                // Lowercasing with Locale.ENGLISH keeps the comparison independent of the device
                // locale.
                String packageName = packages.get(i).packageName.toLowerCase(Locale.ENGLISH);

                if ("com.sina.weibo".equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Only logs each outcome; nothing is reported back to the caller.
     */
    public static class ShareCallback implements WbShareCallback {

        @Override
        public void onComplete() {
            Log.e("msg", "分享成功");
        }

        @Override
        public void onError(UiError uiError) {
            Log.e("msg", "分享失败");
        }

        @Override
        public void onCancel() {
            Log.e("msg", "分享取消");
        }
    }

    /**
     * Expects the share result Intent; does nothing if initSdk has never run.
     */
    public static void weiboCallBackResult(Intent intent) {
        if (mWBAPI != null) {
            mWBAPI.doResultIntent(intent, new ShareCallback());
        }
    }
}
