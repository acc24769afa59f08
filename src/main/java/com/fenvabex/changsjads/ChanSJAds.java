/*
 * Static helpers for the TTAdSdk ad SDK: a permission-request call, the list of three runtime
 * permissions, and SDK initialisation. init builds a TTAdConfig from the app id in ChanSJID and
 * the app's name. It adds a custom controller that lets location and phone-state use depend on the
 * privacy-policy status from PPManager, then logs the SDK version. Whether init succeeds or fails
 * is only logged.
 */
package com.fenvabex.changsjads;

import android.Manifest;
import android.content.Context;

import com.bytedance.sdk.openadsdk.LocationProvider;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.fenvabex.mdidsupport.MdidSupport;
import com.fenvabex.privacypolicy.PPManager;
import com.fenvabex.utils.AppInfoUtils;
import com.fenvabex.utils.LogUtils;

public final class ChanSJAds {

  /// TT Permission
    public static void requestPermissionByTT(Context context) {
        // Leaves to the SDK which permissions to request and whether any are needed.
        TTAdSdk.getAdManager().requestPermissionIfNecessary(context);
    }
    public static String[] getPermission(){
        // A new array is built on each call, so a caller can change it without affecting other
        // callers.
        return new String[]{
                Manifest.permission.READ_PHONE_STATE
                ,Manifest.permission.WRITE_EXTERNAL_STORAGE
                ,Manifest.permission.ACCESS_FINE_LOCATION
        };
    }


    /// TT init
    public static void init(Context context, boolean debug) {
        LogUtils.D("PPManager.getStatus() = "+PPManager.getStatus());
        // Multi-process support is off, and the debug flag comes from the caller. The controller
        // below decides what device data the SDK may read.
        TTAdSdk.init(context,
                new TTAdConfig.Builder()
                        .appId(ChanSJID.APP_ID)
                        .useTextureView(true)
                        .appName(AppInfoUtils.getAppName())
                        .titleBarTheme(1)
                        .allowShowNotify(true)
                        .directDownloadNetworkType(4)
                        .supportMultiProcess(false)
                        .customController(new TTCustomController() {

                            @Override
                            public boolean isCanUseLocation() {
                                // Location is allowed only when the privacy-policy status is
                                // exactly 1. Any other status denies it, and phone state below
                                // follows the same rule.
                                return PPManager.getStatus() == 1;
                            }

                            @Override
                            public LocationProvider getTTLocation() {
                                // This and the other super-returning overrides keep the SDK
                                // defaults. Only location, phone state and OAID differ from the
                                // base controller.
                                return super.getTTLocation();
                            }

                            @Override
                            public boolean alist() {
                                return super.alist();
                            }

                            @Override
                            public boolean isCanUsePhoneState() {
                                return PPManager.getStatus() == 1;
                            }

                            @Override
                            public String getDevImei() {
                                return super.getDevImei();
                            }

                            @Override
                            public boolean isCanUseWifiState() {
                                return super.isCanUseWifiState();
                            }

                            @Override
                            public boolean isCanUseWriteExternal() {
                                return super.isCanUseWriteExternal();
                            }

                            @Override
                            public String getDevOaid() {
                                // The OAID is supplied from MdidSupport instead of being left to
                                // the SDK.
                                return MdidSupport.getOaid();
                            }
                        })
                        .debug(debug)
                        .build()
                ,
                new TTAdSdk.InitCallback() {
                    @Override
                    public void success() {
                        LogUtils.D( "TTAdSdk init is success..");
                    }

                    @Override
                    public void fail(int code, String msg) {
                        // Only the message is logged; the numeric failure code is dropped.
                        LogUtils.D( "TTAdSdk init is fail,msg is" + msg);
                    }
                });
        // Logged on every init call, whatever the callback outcome.
        LogUtils.I("TTSdkVersion: " + TTAdSdk.getAdManager().getSDKVersion());
    }

}
