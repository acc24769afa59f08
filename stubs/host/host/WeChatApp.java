/*
 * Shadows the SDK's API object. Until install(), both methods run the SDK's own code through the
 * @Direct reflector. After install(), isWXAppInstalled answers true and sendReq only keeps a
 * request that passes checkArgs, opening nothing, so an answer arrives only when a caller delivers
 * the intent built by answer().
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: plays the WeChat app, which is not here. A shadow over the real WeChat SDK's
 * install check and send. By default WeChat is not installed and the SDK's own refusal runs. After
 * {@link #install()} the check answers true and a request that passes the SDK's own checkArgs is
 * accepted and recorded ({@link #sent()}). {@link #answer} makes the intent WeChat opens the entry
 * activity with, for a run or test to hand WeChat's answer back.
 */
@Implements(className = "com.tencent.mm.opensdk.openapi.BaseWXApiImplV10", isInAndroidSdk = false)
public class WeChatApp {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static boolean installed;
    private static final List<BaseReq> SENT = new ArrayList<>();

    @RealObject
    private Object realApi;

    /** WeChat is installed from now on (until reset). */
    public static void install() {
        installed = true;
    }

    /** The requests WeChat accepted so far, oldest first. */
    public static List<BaseReq> sent() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }

    /** Not installed, nothing sent. */
    @Resetter
    public static void reset() {
        // Robolectric calls this @Resetter between tests, so install() and the sent list last for
        // one test only.
        installed = false;
        synchronized (SENT) {
            SENT.clear();
        }
    }

    /**
     * WeChat's answer as the WeChat app delivers it: the response's bundle plus the sender's
     * token, content, version, package and checksum that the SDK's handleIntent checks.
     */
    public static Intent answer(Context context, Class<? extends Activity> entry, BaseResp resp) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?type=" + resp.getType();
        int sdkVersion = Build.SDK_INT;
        return new Intent(context, entry)
                .putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", WECHAT_PACKAGE)
                .putExtra("_mmessage_checksum",
                        com.tencent.mm.opensdk.channel.a.b.a(content, sdkVersion, WECHAT_PACKAGE));
    }

    @Implementation
    protected boolean isWXAppInstalled() {
        return installed || reflector(Api.class, realApi).isWXAppInstalled();
    }

    @Implementation
    protected boolean sendReq(BaseReq req) {
        if (!installed) {
            return reflector(Api.class, realApi).sendReq(req);
        }
        if (req == null || !req.checkArgs()) {
            return false;
        }
        synchronized (SENT) {
            SENT.add(req);
        }
        return true;
    }

    @ForType(className = "com.tencent.mm.opensdk.openapi.BaseWXApiImplV10")
    interface Api {
        @Direct
        boolean isWXAppInstalled();

        @Direct
        boolean sendReq(BaseReq req);
    }
}
