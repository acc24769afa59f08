// Stand-in for the QQ open SDK's com.tencent.connect.share.QQShare. The QQ SDK is not served by
// any registry here and the QQ app is not either: a share is kept (received()) for a run or a
// test to read, and nothing is answered until a run answers the newest share's listener
// (lastListener()) as the QQ app would.
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import java.util.ArrayList;
import java.util.List;

public class QQShare {

    public static final String SHARE_TO_QQ_KEY_TYPE = "req_type";
    public static final int SHARE_TO_QQ_TYPE_IMAGE = 5;
    public static final String SHARE_TO_QQ_IMAGE_LOCAL_URL = "imageLocalUrl";

    private static final List<Bundle> RECEIVED = new ArrayList<>();
    private static IUiListener lastListener;

    public QQShare(Context context, QQToken token) {
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        // Nothing opens and the listener is never called here; the real SDK opens the QQ app and
        // answers the listener after the share.
        keep(params, listener);
    }

    /** What the shares handed over so far, oldest first (QQ and QZone alike). */
    public static List<Bundle> received() {
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED);
        }
    }

    /** The listener of the newest share (QQ or QZone). */
    public static IUiListener lastListener() {
        synchronized (RECEIVED) {
            return lastListener;
        }
    }

    static void keep(Bundle params, IUiListener listener) {
        synchronized (RECEIVED) {
            RECEIVED.add(new Bundle(params));
            lastListener = listener;
        }
    }
}
