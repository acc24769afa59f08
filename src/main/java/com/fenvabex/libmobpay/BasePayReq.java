/*
 * Base class for one payment attempt. Subclasses supply the pay-way code, place orders and handle
 * handler messages, while this class verifies results with the server and keeps a persistent set
 * of unfinished orders. An order is recorded with cacheUnFinishOrder. checkPayResult, or
 * checkUnFinishOrder for every cached entry, then moves the server query off the main thread and
 * ends in onSuccess or onFailed. Failures other than a network outage remove matching cached
 * entries, so a check that could not reach the server can be repeated later. Results reach the
 * callback through mHandler, on the looper of the thread that built the object.
 */
package com.fenvabex.libmobpay;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.fenvabex.libmobpay.model.PayResultInfo;
import com.fenvabex.libmobpay.model.ProductInfo;
import com.fenvabex.libmobpay.utils.PayAPI;
import com.fenvabex.utils.SPUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasePayReq {

  protected Activity mActivity;
  protected ProductInfo mProductInfo;
  private IPayCallback mPayCallback;

  /**
   * Created by the no-argument Handler constructor during field initialization, so it binds to the
   * looper of the thread constructing this object. onSuccess and onFailed post their callbacks
   * through it, and any message sent to it goes to the subclass's handPayMessage.
   */
  protected Handler mHandler = new Handler() {
    @Override public void handleMessage(Message msg) {
      handPayMessage(msg);
    }
  };

  /**
   * Runs the blocking server checks of checkPayResult; idle threads are reused by later checks.
   */
  protected ExecutorService mThreadPool = Executors.newCachedThreadPool();
  protected boolean mClientOnly;
  protected boolean sandBox;

  public BasePayReq(Activity activity) {
    this(activity, null, null, false);
  }

  public BasePayReq(Activity activity, ProductInfo productInfo) {
    this(activity, productInfo, null, false);
  }

  public BasePayReq(Activity activity, ProductInfo productInfo, IPayCallback payCallback) {
    this(activity, productInfo, payCallback, false);
  }

  /**
   * @param activity 触发支付流程的Activity
   * @param productInfo 支付商品的信息
   * @param payCallback 支付结果的回调
   * @param clientOnly 是否仅使用客户端支付（默认为：false）
   */
  public BasePayReq(Activity activity, ProductInfo productInfo, IPayCallback payCallback,
      boolean clientOnly) {
    mActivity = activity;
    mProductInfo = productInfo;
    mPayCallback = payCallback;
    this.mClientOnly = clientOnly;
  }

  /**
   * 重置该次支付的商品对象
   */
  public void setProductInfo(ProductInfo productInfo) {
    this.mProductInfo = productInfo;
  }

  /**
   * 设置是否仅使用客户端支付（默认为：false）
   *
   * @param clientOnly false or true
   */
  public void setClientOnly(boolean clientOnly) {
    this.mClientOnly = clientOnly;
  }

  public void setSandBox(boolean sandBox) {
    this.sandBox = sandBox;
  }

  public boolean isSandBox() {
    return sandBox;
  }

  /**
   * 重置该次支付的支付回调对象
   *
   * @param payCallback 支付回调对象
   */
  public void setPayCallback(IPayCallback payCallback) {
    this.mPayCallback = payCallback;
  }

  /**
   * 调用支付服务端接口下单，获取订单信息。
   */
  protected String getOrderInfoByServer() {
    // Delegates to PayAPI with this subclass's pay-way code, so mActivity and mProductInfo must be
    // set before calling.
    return PayAPI.placeOrder(mActivity, getPayWay(), mProductInfo);
  }

  /**
   * 第三方SDK已经返回了支付成功的结果。 需要再请求服务器，确定订单是否真的支付成功了。
   * 支付最后结果由 onSuccess、onFailed两个方法的回调提供出来
   */
  @SuppressWarnings("unused") protected void checkPayResult(String orderId) {
    // Uses the current pay way and product. The overload below moves itself off the main thread,
    // so this may be called from the UI.
    checkPayResult(orderId, getPayWay(), mProductInfo);
  }

  private void checkPayResult(final String orderId, final int payWay,
      final ProductInfo productInfo) {
    // The server query is blocking network I/O. On the main thread the same call is resubmitted to
    // the pool and this invocation returns at once; on a worker thread it runs inline.
    if (Looper.getMainLooper() == Looper.myLooper()) {
      mThreadPool.execute(new Runnable() {
        @Override public void run() {
          checkPayResult(orderId, payWay, productInfo);
        }
      });
      return;
    }

    Log.d("mob_pay", "check pay result.");
    PayResultInfo payResultInfo =
        new PayResultInfo(payWay, orderId, productInfo);
    try {
      // No connection reports the network-check code, which onFailed treats as the only case that
      // keeps the cached order.
      if (!isNetWorkConnect()) {
        Log.d("mob_pay", "Network error..");
        onFailed(payResultInfo, new PayError(PayError.PAY_RESULT_CHECK_ERROR_NETWORK_ERROR,
            "order confirm failed. Network error. "));
        return;
      }
      String result =
          PayAPI.checkPayResult(mActivity, payWay, productInfo.getPId(), orderId);
      if (TextUtils.isEmpty(result)) {
        onFailed(payResultInfo, new PayError(PayError.PAY_RESULT_CHECK_ERROR,
            "order confirm failed. callback is null. "));
        return;
      }
      JSONObject resultJson = new JSONObject(result);
      // The reply must be JSON with an integer rt. A nonzero rt fails the order, and a missing rt
      // or state key throws JSONException, which the catch below reports as a parse failure.
      int rt = resultJson.getInt("rt");
      if (rt != 0) {
        onFailed(payResultInfo, new PayError(PayError.PAY_RESULT_CHECK_ERROR,
            "order confirm failed. server callback error. " + rt));
        return;
      }
      int state = resultJson.getInt("state");
      //0为已支付
      if (state == 0) {
        onSuccess(payResultInfo);
      } else {
        // Any state other than 0 fails, with the state value appended to the message.
        onFailed(payResultInfo,
            new PayError(PayError.PAY_RESULT_CHECK_ERROR, "order confirm failed.pay no success. " + state));
      }
    } catch (JSONException e) {
      e.printStackTrace();
      onFailed(payResultInfo, new PayError(PayError.PAY_RESULT_CHECK_ERROR,
          "order confirm failed. result parse failed. "));
    }
  }

  public abstract int getPayWay();

  protected abstract void createOrderAndSendPayReq(Object orderInfo);

  protected abstract void handPayMessage(Message message);

  /**
   * 订单号的组成：支付方式 + 时间(yyyyMMddHHmmss) + "S" + 随机数
   */
  protected String getPayOrderId() {
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    String seq = format.format(new Date());

    int code = UUID.randomUUID().toString().hashCode();
    // Example: with getPayWay() returning 1 and a hash of -42, the sign flips to 42 and %05d pads
    // it to 00042. The id is then 1, fourteen timestamp digits, then S00042. Padding only adds
    // digits, so larger hashes give longer suffixes.
    if (code < 0) {
      code = -code;
    }
    seq += "S" + String.format(Locale.getDefault(), "%05d", code);
    return getPayWay() + seq;
  }

  /**
   * 记录待支付/待确认的订单。以免支付确认失败等导致此次支付流程中断。
   */
  protected void cacheUnFinishOrder(String outTradeNo, String productId, int price) {
    try {
      JSONObject data = new JSONObject();
      data.put("orderId", outTradeNo);
      data.put("productId", productId);
      data.put("payWay", getPayWay());
      data.put("amount", price);

      Set<String> orders = SPUtils.getInstance("mob_pay")
          .getStringSet("mob_pay_unfinish", new HashSet<String>());
      // Each order is one JSON string in the set under mob_pay_unfinish. A new set holding the new
      // entry plus all old ones is written back whole, so an identical string is kept once.
      HashSet<String> updated = new HashSet<>();
      updated.add(data.toString());
      updated.addAll(orders);
      SPUtils.getInstance("mob_pay")
          .put("mob_pay_unfinish", updated);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Synchronized on this instance because several pool threads may fail checks at once. Without
   * it, their read-filter-write cycles could overwrite each other and bring back removed entries.
   */
  private synchronized void removeUnFinishOrder(String outTradeNo, String productId) {
    try {
      Set<String> orders = SPUtils.getInstance("mob_pay")
          .getStringSet("mob_pay_unfinish", new HashSet<String>());
      HashSet<String> remaining = new HashSet<>();
      for (String item : orders) {
        JSONObject data = new JSONObject(item);
        String oid = data.getString("orderId");
        String pid = data.getString("productId");
        // An entry is dropped when it matches either the order id or the product id, and an empty
        // or null argument turns that test off. So onFailed(PayError), which passes a null order
        // id, clears every cached order for the current product.
        if (!TextUtils.isEmpty(outTradeNo) && outTradeNo.equals(oid)) {
          Log.d("mob_pay", "remove unfinish order success. (" + oid + "<>" + pid + ")");
          continue;
        }
        if (!TextUtils.isEmpty(productId) && productId.equals(pid)) {
          Log.d("mob_pay", "remove unfinish order success. (" + oid + "<>" + pid + ")");
          continue;
        }
        remaining.add(item);
      }
      SPUtils.getInstance("mob_pay")
          .put("mob_pay_unfinish", remaining);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * 检查并确认之前未完成的订单
   */
  void checkUnFinishOrder() {
    try {
      Set<String> orders = SPUtils.getInstance("mob_pay")
          .getStringSet("mob_pay_unfinish", new HashSet<String>());
      // Each entry is checked on its own, with a ProductInfo rebuilt from the stored id and amount
      // and an empty subject and body. A malformed entry throws JSONException, which ends the loop
      // and leaves later entries unchecked this time.
      for (String item : orders) {
        JSONObject data = new JSONObject(item);
        String oid = data.getString("orderId");
        ProductInfo product =
            new ProductInfo(data.getString("productId"), "", "", data.getInt("amount"));
        checkPayResult(oid, data.getInt("payWay"), product);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void onSuccess(final PayResultInfo info) {
    if (mPayCallback != null) {
      mHandler.post(new Runnable() {
        @Override public void run() {
          mPayCallback.onSuccess(info);
        }
      });
    }
  }

  /**
   * 支付失败，比如调用三方服务支付失败，用户放弃支付等。
   *
   * @param error want to see: PayError
   */
  protected void onFailed(PayError error) {
    // The result has no order id, so the removal in the overload below can match by product id
    // only.
    onFailed(new PayResultInfo(getPayWay(), null, mProductInfo), error);
  }

  private void onFailed(final PayResultInfo info, final PayError error) {

    // 网络错误时保留订单，以便之后再次确认
    if (error.getCode() != PayError.PAY_RESULT_CHECK_ERROR_NETWORK_ERROR) {
      removeUnFinishOrder(info.getOrderId(), info.getProductInfo().getPId());
    }

    if (mPayCallback != null) {
      mHandler.post(new Runnable() {
        @Override public void run() {
          mPayCallback.onFailed(info, error);
        }
      });
    }
  }

  private boolean isNetWorkConnect() {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    // A null active network counts as disconnected.
    return (activeNetworkInfo != null) && activeNetworkInfo.isAvailable();
  }

  protected static final int FLAG_START_PAYMENT = 16;
  protected static final int FLAG_PAYMENT_FINISH = 17;
}
