/*
 * Drives AppActivity's payment flow end to end under Robolectric, with the host classes playing
 * the payment server, the game side and the WeChat app. Each test posts game messages through
 * WJUtils.callAction and catches the PaymentActivity that AppActivity starts for a result. It then
 * plays WeChat's answer through WXPayEntryActivity and hands the result back to AppActivity.
 * Finally it checks the game calls, the unfinished orders cached in the mob_pay preferences, and
 * whether ads went away. Payment work runs on other threads, so await polls while idling the main
 * looper instead of idling only once.
 */
package com.fenvabex.libmobpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.fenvabex.AppActivity;
import com.fenvabex.changsjads.ChangSJAdsSplash;
import com.fenvabex.dressupworld.cn.wxapi.WXPayEntryActivity;
import com.fenvabex.iap.PurchaseRule;
import com.fenvabex.libmobpay.model.ProductInfo;
import com.fenvabex.utils.AdsEventRecord;
import com.fenvabex.utils.SPUtils;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import host.GameSide;
import host.LocalServices;
import host.PaymentServer;
import host.WeChatApp;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import wj.utils.WJUtils;

/** Purchase, unfinished orders and the product catalogue sync, from AppActivity. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * The activity under test; every payment is started from it and its result is delivered back
     * to it.
     */
    private AppActivity app;
    /**
     * The catalogue file written by the sync; a read counts as complete only once it ends with the
     * closing plist tag.
     */
    private File synced;
    /**
     * The latest start-for-result request caught by buy; deliver reuses its intent so AppActivity
     * gets back the same request it sent.
     */
    private IntentForResult request;

    @Before
    public void setUp() {
        // Every host class is reset before the activity is built, because building it starts the
        // sync and payment code that reads them, so nothing leaks in from an earlier test.
        LocalServices.start();
        PaymentServer.reset();
        GameSide.reset();
        WeChatApp.reset();
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The start-up sync writes on its own thread; let it finish before reading the catalogue.
        synced = new File(app.getFilesDir(), "store/productInfo.plist");
        // read gives an empty string while the file is absent, so this waits for the write instead
        // of failing on a file not yet created.
        await(() -> read(synced).endsWith("</plist>"));
    }

    @Test
    public void syncWritesServerCatalogueWithPointPricesInAnyLocale() {
        String plist = read(synced);
        assertTrue(plist, plist.contains("<string>dressup_vip_month</string>"));
        assertTrue(plist, plist.contains("<string>￥30.00</string>"));
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);// writes decimal commas
        try {
            // Deleting first makes the later await wait for the new write instead of passing on
            // the old file; it also fails the test if the file was not there.
            assertTrue(synced.delete());
            MobPayHelper.syncProductInfo(app);
            await(() -> read(synced).endsWith("</plist>"));
        } finally {
            // Restored in finally so a failed sync cannot leave the German locale in place for
            // later tests in the same JVM.
            Locale.setDefault(locale);
        }
        assertTrue(read(synced), read(synced).contains("<string>￥30.00</string>"));
    }

    @Test
    public void purchaseWithoutWeChatEndsInFailedAlert() {
        // Only the synced catalogue holds this product.
        ActivityController<PaymentActivity> pay = buy("dressup_vip_month");
        // The product travels in the request intent under product.info; 3000 against the ￥30.00
        // price shows the amount is kept in hundredths.
        ProductInfo product = (ProductInfo) request.intent.getSerializableExtra("product.info");
        assertEquals(3000, product.getAmount());
        // Without WeChat installed the payment finishes cancelled, AppActivity shows the failure
        // alert, and no unfinished order is left cached.
        assertEquals(Activity.RESULT_CANCELED, deliver(pay));
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("购买失败", shadowOf(alert).getTitle().toString());
        assertTrue(cached().isEmpty());
    }

    @Test
    public void unknownProductShowsErrorToast() {
        // An id outside the catalogue never starts PaymentActivity; the toast may come after this
        // call returns, so await polls for it.
        WJUtils.callAction(400001, "no_such_product|||1");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.payment_error_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedActivityForResult());
    }

    @Test
    public void paidOrderReachesGame() {
        WeChatApp.install();
        ActivityController<PaymentActivity> pay = buy("dressup_coins_60");
        // The order id goes out in the PayReq's extData and comes back in the PayResp, which is
        // how the answer is matched to its order.
        String orderId = sentPayReq().extData;
        // Marking the order paid on the server before WeChat answers makes the server check after
        // the answer succeed.
        PaymentServer.markPaid(orderId);
        answer(BaseResp.ErrCode.ERR_OK, orderId);
        assertEquals(Activity.RESULT_OK, deliver(pay));
        assertTrue(GameSide.calls().toString(),
                GameSide.calls().contains("payCallback(dressup_coins_60|||" + orderId + "|||1|||||||||0)"));
        assertAdsRemoved(true);
    }

    @Test
    public void unpaidOrderFailsAndClearsCache() {
        WeChatApp.install();
        ActivityController<PaymentActivity> pay = buy("dressup_coins_60");
        PayReq req = sentPayReq();
        // The order is cached as unfinished as soon as the PayReq is sent, before any answer
        // arrives.
        assertEquals(1, cached().size());
        // WeChat reports success but the server never marked the order paid, so the check fails
        // and the order leaves the cache.
        answer(BaseResp.ErrCode.ERR_OK, req.extData);
        assertEquals(Activity.RESULT_CANCELED, deliver(pay));
        assertTrue(cached().isEmpty());
        assertFalse(GameSide.calls().toString().contains("payCallback"));
        assertAdsRemoved(false);
    }

    @Test
    public void checkWithoutNetworkKeepsOrder() {
        WeChatApp.install();
        ActivityController<PaymentActivity> pay = buy("dressup_coins_60");
        String orderId = sentPayReq().extData;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the order cannot be checked, so it stays cached for a later
        // recheck instead of being dropped as in the unpaid case.
        shadowOf(cm).setActiveNetworkInfo(null);
        answer(BaseResp.ErrCode.ERR_OK, orderId);
        assertEquals(Activity.RESULT_CANCELED, deliver(pay));
        assertEquals(1, cached().size());
        assertTrue(cached().iterator().next().contains(orderId));
    }

    @Test
    public void recheckTellsPaidOrdersThenFinishRemovesThem() {
        WeChatApp.install();
        // Two purchases are started and neither result is delivered, which leaves two cached
        // orders.
        buy("dressup_coins_60");
        String paid = sentPayReq().extData;
        buy("dressup_remove_ads");
        // sentPayReq only waits for the first request, so the second purchase is awaited by count.
        await(() -> WeChatApp.sent().size() == 2);
        assertEquals(2, cached().size());
        PaymentServer.markPaid(paid);

        // Message 400004 with an empty parameter checks every cached order against the server
        // again.
        WJUtils.callAction(400004, "");
        String told = "payCallback(dressup_coins_60|||" + paid + "|||1|||||||||1)";
        // The unpaid order is dropped; the paid one stays until the game finishes it.
        await(() -> GameSide.calls().contains(told) && cached().size() == 1);
        assertTrue(cached().iterator().next().contains(paid));
        // Telling a paid order also marks the purchase rule as purchased.
        assertTrue(PurchaseRule.getInstance().isPurchased());

        // Message 400002 carries the order id, then the product id, joined by |||, and removes
        // that order from the cache.
        WJUtils.callAction(400002, paid + "|||dressup_coins_60");
        ShadowLooper.idleMainLooper();
        assertTrue(cached().isEmpty());
    }

    /** Message 400001 for the product, then the PaymentActivity that AppActivity starts. */
    private ActivityController<PaymentActivity> buy(String productId) {
        WJUtils.callAction(400001, productId + "|||1");
        await(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
        request = shadowOf(app).getNextStartedActivityForResult();
        // 1000 is the request code AppActivity uses; deliver hands the result back against this
        // same intent.
        assertEquals(1000, request.requestCode);
        assertEquals(PaymentActivity.class.getName(), request.intent.getComponent().getClassName());
        // Robolectric only records the start, so the PaymentActivity is built by hand from the
        // captured intent.
        return Robolectric.buildActivity(PaymentActivity.class, request.intent).setup();
    }

    /** Whether a purchase took the ads away: message 135's interstitial, and the next launch's splash ad. */
    private static void assertAdsRemoved(boolean removed) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));// the ads load
        WJUtils.callAction(135, "");
        ShadowLooper.idleMainLooper();
        // A recorded exposure time above zero means the interstitial was shown, which must happen
        // exactly when ads were not removed.
        assertEquals(!removed, AdsEventRecord.get().getAdLastExposureTime("interstitial") > 0);
        ChangSJAdsSplash splash = Robolectric.buildActivity(ChangSJAdsSplash.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));// splashStart
        // Without a purchase the splash ad counts down before the game opens and the splash ends.
        assertEquals(removed, splash.isFinishing());
    }

    private PayReq sentPayReq() {
        await(() -> !WeChatApp.sent().isEmpty());
        // Always the first request sent; tests that buy twice must wait for the second themselves.
        return (PayReq) WeChatApp.sent().get(0);
    }

    /** WeChat returns to WXPayEntryActivity with its PayResp. */
    private void answer(int errCode, String orderId) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.extData = orderId;
        // WeChatApp.answer builds the intent that carries resp to WXPayEntryActivity; building
        // that activity is what runs the handling of the answer.
        Robolectric.buildActivity(WXPayEntryActivity.class,
                WeChatApp.answer(app, WXPayEntryActivity.class, resp)).setup();
    }

    /** Waits for the payment's result and hands it to AppActivity.onActivityResult. */
    private int deliver(ActivityController<PaymentActivity> pay) {
        // PaymentActivity finishes once its result is set, so finishing is the signal that the
        // result code and data can be read.
        await(() -> pay.get().isFinishing());
        int code = shadowOf(pay.get()).getResultCode();
        // Robolectric does not route the result back on its own, so it is passed in through
        // receiveResult with the original request intent.
        shadowOf(app).receiveResult(request.intent, code, shadowOf(pay.get()).getResultIntent());
        ShadowLooper.idleMainLooper();
        return code;
    }

    private static Set<String> cached() {
        // Unfinished orders are a string set under mob_pay_unfinish in the mob_pay preferences; an
        // absent set reads as empty.
        return SPUtils.getInstance("mob_pay").getStringSet("mob_pay_unfinish", Collections.<String>emptySet());
    }

    private static String read(File file) {
        try {
            // A missing or unreadable file reads as an empty string, which keeps the await
            // conditions false instead of throwing.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** Runs the main looper until the condition holds; the pay work runs on other threads. */
    private static void await(BooleanSupplier condition) {
        // Fails after 15 seconds; each pass idles the main looper so posted results run, then
        // sleeps 20 ms to give the other threads time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
