/*
 * Drives one WeChat Pay payment across threads. startPay asks for order data on mThreadPool, then
 * the Handler builds and sends the PayReq. WeChat's answer comes back through the static
 * onPayResp, which posts it to that same Handler. The static sWaiting slot, guarded by the class
 * lock, links the answer to the instance that sent the request, and mOrderId ties both to the
 * server order. release must run when the owner goes away so that a late answer is refused.
 */
package com.fenvabex.libmobpay;

import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.fenvabex.libmobpay.model.ProductInfo;
import com.fenvabex.libtaptaplogin.TapTapLogin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat Pay. It places the order with the payment server, caches it as unfinished, and sends
 * WeChat the PayReq through TapTapLogin's WeChat API. WeChat's PayResp comes back through
 * WXPayCallBackActivity to {@link #onPayResp(PayResp)}. A paid answer is then confirmed with the
 * server before the callback hears of it.
 */
public class WXPayReq extends BasePayReq {

  public static final int PAY_WAY_WX = 1;

  /** The payment whose PayReq WeChat holds; at most one at a time. */
  private static WXPayReq sWaiting;

  /**
   * Set only after the pay parameters pass checkArgs; it is read later to match WeChat's extData
   * and to ask the server about the order.
   */
  private String mOrderId;

  public WXPayReq(Activity activity, ProductInfo productInfo, IPayCallback payCallback) {
    super(activity, productInfo, payCallback);
  }

  @Override public int getPayWay() {
    return PAY_WAY_WX;
  }

  /** Places the order on the thread pool, then sends the PayReq on the Handler's thread. */
  public void startPay() {
    mThreadPool.execute(new Runnable() {
      @Override public void run() {
        // The blocking lookup stays off the Handler's thread; whatever it returns, null included,
        // travels on as the message object.
        String orderInfo = getOrderInfoByServer();
        mHandler.obtainMessage(FLAG_START_PAYMENT, orderInfo).sendToTarget();
      }
    });
  }

  /** Stops waiting for WeChat's answer, e.g. when the payment screen goes away. */
  public void release() {
    synchronized (WXPayReq.class) {
      if (sWaiting == this) {
        sWaiting = null;
      }
    }
  }

  /**
   * Hands WeChat's answer to the payment that waits for it.
   *
   * @return false when no payment waits for this order
   */
  public static boolean onPayResp(PayResp resp) {
    WXPayReq req;
    synchronized (WXPayReq.class) {
      req = sWaiting;
      // An answer that names another order is refused, while one with no extData is taken by
      // whichever payment is waiting.
      if (req == null || (resp.extData != null && !resp.extData.equals(req.mOrderId))) {
        Log.w("mob_pay", "wx pay resp without a waiting payment. " + resp.extData);
        return false;
      }
      // Clearing the slot inside the lock lets each waiting payment accept at most one answer.
      sWaiting = null;
    }
    req.mHandler.obtainMessage(FLAG_PAYMENT_FINISH, resp).sendToTarget();
    return true;
  }

  @Override protected void handPayMessage(Message message) {
    switch (message.what) {
      case FLAG_START_PAYMENT:
        createOrderAndSendPayReq(message.obj);
        break;
      case FLAG_PAYMENT_FINISH:
        handlePayResp((PayResp) message.obj);
        break;
      default:
        break;
    }
  }

  /**
   * @param orderInfo the server's answer to the order request (JSON text), or null
   */
  @Override protected void createOrderAndSendPayReq(Object orderInfo) {
    // Reported as NETWORK_ERROR because nothing usable came back, for example when HttpUtils
    // returned null after a failed request.
    if (orderInfo == null || TextUtils.isEmpty(orderInfo.toString())) {
      onFailed(new PayError(PayError.NETWORK_ERROR, "place order failed. callback is null. "));
      return;
    }
    PayReq req = new PayReq();
    try {
      JSONObject json = new JSONObject(orderInfo.toString());
      // getInt throws when "rt" is missing or not a number, which lands in the parse-failure
      // branch below.
      int rt = json.getInt("rt");
      if (rt != 0) {
        onFailed(new PayError(PayError.PAY_PARAM_ERROR,
            "place order failed. server callback error. " + rt));
        return;
      }
      req.appId = TapTapLogin.getInstance().WX_APP_ID;
      req.partnerId = json.getString("partnerid");
      req.prepayId = json.getString("prepayid");
      req.nonceStr = json.getString("noncestr");
      req.timeStamp = json.getString("timestamp");
      req.packageValue = json.getString("package");
      req.sign = json.getString("sign");
      // WeChat hands extData back in PayResp, so the answer names its order.
      req.extData = json.getString("order_id");
    } catch (JSONException e) {
      onFailed(new PayError(PayError.PAY_PARAM_ERROR, "place order failed. result parse failed. "));
      return;
    }
    if (!req.checkArgs()) {
      onFailed(new PayError(PayError.PAY_PARAM_ERROR, "place order failed. invalid pay params. "));
      return;
    }
    mOrderId = req.extData;
    // The order is cached before WeChat is asked, so an order that was paid but never answered can
    // still be rechecked later from the cache.
    cacheUnFinishOrder(mOrderId, mProductInfo.getPId(), mProductInfo.getAmount());

    IWXAPI api = TapTapLogin.getInstance().getWXPayClient();
    synchronized (WXPayReq.class) {
      // The slot is set before sendReq so that the answer, whenever it comes, finds this payment
      // waiting.
      sWaiting = this;
    }
    if (api == null || !api.sendReq(req)) {
      // The slot is cleared first so that no stray answer reaches a payment already reported as
      // failed.
      release();
      onFailed(new PayError(PayError.PAY_UNKNOW_ERROR, "wx pay failed. WeChat refused the request. "));
    }
  }

  private void handlePayResp(PayResp resp) {
    Log.d("mob_pay", "wx pay resp. " + resp.errCode + " " + resp.errStr);
    if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
      // The app's answer is not proof of payment: the server decides.
      checkPayResult(mOrderId);
    } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
      onFailed(new PayError(PayError.USER_CANCEL, "wx pay cancelled. "));
    } else {
      // Any other WeChat code ends as PAY_UNKNOW_ERROR, with WeChat's code and text kept in the
      // message.
      onFailed(new PayError(PayError.PAY_UNKNOW_ERROR, "wx pay failed. " + resp.errCode + " "
          + resp.errStr));
    }
  }
}
