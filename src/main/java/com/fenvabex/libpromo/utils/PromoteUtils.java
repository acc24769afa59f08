/*
 * Static helpers for a promotion library: locale and install checks, window flag toggles, opening
 * promoted links, APK installation, MD5 hex signing and a device identifier. openUrl is the entry
 * point for a link. It picks a browser, the download helper or a store launch by link type, and
 * openAppMarket then chooses a store package from a channel meta-data value. Several methods take
 * their Context from PromoteSDK.getContext(), so that SDK must hold a context before they run.
 * getDeviceIdentifiers tries telephony IDs or MdidSupport's OAID, then ANDROID_ID, and finally
 * builds a UUID from Build fields.
 */
package com.fenvabex.libpromo.utils;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.fenvabex.libpromo.PromoteSDK;
import com.fenvabex.libpromo.R;
import com.fenvabex.libpromo.provider.ApkFileProvider;
import com.fenvabex.mdidsupport.MdidSupport;
import com.fenvabex.utils.MetaDataUtils;
import com.fenvabex.utils.ToastUtils;
import com.fenvabex.utils.permission.PermissionUtils;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public final class PromoteUtils {

    private static final String TAG = "promo";

    /**
     * Link type keys matched by openUrl; any other value only logs a warning.
     */
    private static final String LINK_TYPE_APP_STORE = "app";
    private static final String LINK_TYPE_WEB_PAGE = "url";
    private static final String LINK_TYPE_DOWNLOAD = "download";

    /**
     * 判断当前语言是否为中文
     *
     * @return true：是 false：否
     */
    public static boolean isChineseLocal() {
        String systemLanguage = Locale.getDefault().getLanguage();

        // Only the language part is compared, so any region or script variant of Chinese returns
        // true and the country is ignored.
        return systemLanguage.equals(Locale.CHINESE.getLanguage());
    }

    /**
     * 判断app是否已经安装
     *
     * @param packageName 要检查的包名
     * @return true：已经安装 false：未安装
     */
    public static boolean isAlreadyInstall(String packageName) {
        final PackageManager packageManager = PromoteSDK.getContext().getPackageManager();
        // A package counts as installed only if it exposes a launch intent, so an installed
        // package without a launcher activity returns false.
        return packageManager.getLaunchIntentForPackage(packageName) != null;
    }

    /**
     * 在Android 4.4 及以上开启隐藏虚拟按键功能。
     *
     * @param window Window
     */
    public static void hideWindowNavigationBar(final Window window) {
        if (window == null) {
            return;
        }
        // The flags ask for a stable full-screen layout with the navigation bar hidden, and the
        // sticky immersive flag lets a swipe show the bars briefly before they hide again. Below
        // API 19 nothing is changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    /**
     * 设置 window 不接收触摸事件。
     *
     * @param window Window
     */
    public static void setWindowNotRequestFocus(final Window window) {
        if (window == null) {
            return;
        }
        // Passing the same value as flags and mask changes only the not-touchable bit and leaves
        // other window flags as they are; setWindowRequestFocus clears that bit again.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * 恢复 window 接收触摸事件。
     *
     * @param window Window
     */
    public static void setWindowRequestFocus(final Window window) {
        if (window == null) {
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public static void openUrl(String url, String linkType) {
        // A string switch throws NullPointerException when linkType is null. Only the app store
        // branch catches a launch failure here, because openWebUrl swallows its own and downloads
        // are left to DownloadUtils.
        switch (linkType) {
            case PromoteUtils.LINK_TYPE_WEB_PAGE:
                PromoteUtils.openWebUrl(PromoteSDK.getContext(), url);
                break;
            case PromoteUtils.LINK_TYPE_DOWNLOAD:
                DownloadUtils.startDownload(url);
                break;
            case PromoteUtils.LINK_TYPE_APP_STORE:
                try {
                    PromoteUtils.openAppMarket(PromoteSDK.getContext(), url);
                } catch (ActivityNotFoundException e) {
                    // The toast tells the user that no store could open the link, so the exception
                    // does not reach the caller.
                    ToastUtils.show(R.string.promote_failed_open_app_store);
                }
                break;
            default:
                Log.w("PromoteAd", "Video inter open link failed. UnKnow link type.");
        }
    }

    /**
     * 打开某个浏览器并访问URL.
     *
     * @param context 上下文
     * @param url     URL
     */
    public static void openWebUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // NEW_TASK lets a non-activity context, such as the SDK-wide one, start the activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // 没有可打开链接的应用时忽略
        }
    }

    /**
     * 打开相应app store
     * @param context 上下文
     * @param url
     */
    public static void openAppMarket(Context context, String url) throws ActivityNotFoundException {
        // The channel comes from manifest meta-data. Unlisted values go to toDefaultAppStore, and
        // a launch failure in any branch propagates as ActivityNotFoundException.
        String channel = MetaDataUtils.getStringValue("FENVABEX_CHANNEL");
        switch (channel) {
            case "HUAWEI":
            case "HUAWEI_GAME": {
                toHuaweiAppStore(context, url);
                break;
            }
            case "OPPO":
            case "OPPO_APP": {
                toOppoAppStore(context, url);
                break;
            }
            case "VIVO":
                toVivoAppStore(context, url);
                break;
            case "XIAOMI":
                toXiaomiAppStore(context, url);
                break;
            default:
                toDefaultAppStore(context, url);
        }
    }

    private static void toHuaweiAppStore(Context context, String url) throws ActivityNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Pinning the package makes the launch fail with ActivityNotFoundException when that store
        // is absent, rather than falling back to another app.
        intent.setPackage("com.huawei.appmarket");
        intent.setData(Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void toVivoAppStore(Context context, String url) throws ActivityNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage("com.bbk.appstore");
        intent.setData(Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void toOppoAppStore(Context context, String url) throws ActivityNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The caller parameter is appended with &, so the url is expected to carry a query
        // already; for example "...?id=7" becomes "...?id=7&caller=com.example.game".
        url += "&caller=" + context.getPackageName();
        String targetPackage = "com.heytap.market";
        try {
            // The lookup checks whether the first store package is installed; if it is not, the
            // second package name is used, and startActivity still throws if neither can handle
            // the intent.
            context.getPackageManager().getApplicationInfo(targetPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            targetPackage = "com.oppo.market";
        }
        intent.setPackage(targetPackage);
        intent.setData(Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void toXiaomiAppStore(Context context, String url) throws ActivityNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage("com.xiaomi.market");
        intent.setData(Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void toDefaultAppStore(Context context, String url) throws ActivityNotFoundException {
        // No package is set, so any app that handles the URI, or a picker, may open it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 对String进行MD5
     *
     * @param string String
     * @return String 结果
     */
    public static String getSign(String string) {
        try {
            // MD5 yields 16 bytes, which become 32 lowercase hex characters; getBytes uses the
            // platform default charset.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(string.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff maps a negative byte into 0..255, so -1 becomes 255 and prints
                // "ff". A single-digit result, such as "a" for 0x0a, gets a leading 0 to keep two
                // characters per byte.
                String temp = Integer.toHexString((b & 0xff));
                if (temp.length() == 1) {
                    sb.append(0);
                }
                sb.append(temp);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable; a null input throws NullPointerException before
        // this point.
        return null;
    }

    /**
     * 安装 apk 文件
     * <p>
     * 此方法安卓版本区分
     * 8.0 及以上未允许安装未知应用时先申请安装权限
     * 小于 7.0 使用 Uri.fromFile的方式
     * 大于等于 7.0 使用 ApkFileProvider.getUriForFile
     * </p>
     *
     * @param apkFile apk 文件
     */
    public static void installApk(File apkFile) {
        // On API 26 and above, without the install-unknown-apps permission, the request is handed
        // to PermissionUtils and this call returns. The grant callback reruns installApk, which
        // checks the permission again before it builds the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !PromoteSDK.getContext().getPackageManager().canRequestPackageInstalls()) {
            PermissionUtils.with(PromoteSDK.getContext())
                    .install()
                    .file(apkFile)
                    .onGranted(f -> installApk(apkFile))
                    .start();
            return;
        }
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 a file URI cannot be shared with another app, so a content URI is made.
            // The authority (package name plus ".apk.cache") must match the one ApkFileProvider is
            // registered under, and the read grant lets the installer open the file.
            uri = ApkFileProvider.getUriForFile(PromoteSDK.getContext(),
                    PromoteSDK.getContext().getPackageName() + ".apk.cache", apkFile);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        PromoteSDK.getContext().startActivity(installIntent);
    }

    public static String getDeviceIdentifiers() {
        String identifiers = null;

        // Telephony IDs are read only below API 29, and only when READ_PHONE_STATE is not denied
        // or the device is below API 23, where runtime permissions do not exist. Every other case
        // asks MdidSupport for the OAID. Without privacy consent the first branch leaves
        // identifiers null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || PromoteSDK.getContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_DENIED)) {
            if (PromoteSDK.privacyPolicyGranted()) {
                TelephonyManager tm = (TelephonyManager) PromoteSDK.getContext()
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (null != tm) {
                    // From API 26 getImei is used instead of getDeviceId; in both branches the
                    // serial is the fallback when the telephony value is null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        identifiers = tm.getImei();
                        if (identifiers == null) {
                            identifiers = Build.getSerial();
                        }
                    } else {
                        identifiers = tm.getDeviceId();
                        if (identifiers == null) {
                            identifiers = Build.SERIAL;
                        }
                    }
                }
            }
        } else {
            identifiers = MdidSupport.getOaid();
        }

        // An empty or null result from either branch falls back to ANDROID_ID, and an ID is
        // generated only if that is empty too.
        if (TextUtils.isEmpty(identifiers)) {
            identifiers = Settings.Secure.getString(
                    PromoteSDK.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );
        }

        if (TextUtils.isEmpty(identifiers)) {
            return generateDeviceIdentifiers();
        }

        return identifiers;
    }


    /**
     * Builds a deterministic ID from build properties, so repeated calls return the same value and
     * devices with identical build values get the same UUID.
     */
    private static String generateDeviceIdentifiers() {
        StringBuilder devIdShort = new StringBuilder("35");
        // From API 21 the count of supported ABIs is used; below that, the length of the single
        // CPU_ABI string.
        int length = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS.length : Build.CPU_ABI.length();

        // Each field adds the last digit of its length, so a BOARD of 12 characters adds 2, giving
        // the fixed prefix plus 13 digits.
        devIdShort.append(Build.BOARD.length() % 10)
                .append(Build.BRAND.length() % 10)
                .append(length % 10)
                .append(Build.DEVICE.length() % 10)
                .append(Build.DISPLAY.length() % 10)
                .append(Build.HOST.length() % 10)
                .append(Build.ID.length() % 10)
                .append(Build.MANUFACTURER.length() % 10)
                .append(Build.MODEL.length() % 10)
                .append(Build.PRODUCT.length() % 10)
                .append(Build.TAGS.length() % 10)
                .append(Build.TYPE.length() % 10)
                .append(Build.USER.length() % 10); //13 digits

        // The two int hash codes are widened to long with sign extension and become the UUID's
        // high and low halves.
        return new UUID(devIdShort.toString().hashCode(), Build.FINGERPRINT.hashCode())
                .toString();
    }

}
