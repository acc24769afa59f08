/*
 * Builds the request bodies for the server's place-order and check-order endpoints and posts them
 * through HttpUtils.doPost. Both start from baseBody, which adds the channel, device identifiers,
 * package name and pay way, and then add their own fields. A JSONException while building is
 * logged and returns null, the same value as a failed request.
 */
package com.fenvabex.libmobpay.utils;

import android.content.Context;
import android.util.Log;

import com.fenvabex.libmobpay.model.ProductInfo;
import com.fenvabex.utils.DeviceUtils;
import com.fenvabex.utils.MetaDataUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the payment server. Both block, so run them on a worker thread. Each returns the
 * server's JSON text, or null when the request could not be made.
 */
public final class PayAPI {

  private static final String BASE_URL = "https://purchase.example/";
  private static final String PLACE_ORDER = BASE_URL + "place_order";
  private static final String CHECK_ORDER = BASE_URL + "check_order";

  private PayAPI() {
  }

  /**
   * Places an order for the product. The answer holds "rt" (0 = ok), the new "order_id" and the
   * channel's payment parameters (for WeChat Pay: partnerid, prepayid, noncestr, timestamp,
   * package and sign).
   */
  public static String placeOrder(Context context, int payWay, ProductInfo productInfo) {
    // A null product returns null at once, which the caller cannot tell apart from a network
    // failure.
    if (productInfo == null) {
      return null;
    }
    try {
      JSONObject body = baseBody(context, payWay);
      body.put("product_code", productInfo.getPId());
      body.put("product_name", productInfo.getSubject());
      body.put("description", productInfo.getBody());
      // The int amount goes out as a JSON number in minor units.
      body.put("price", productInfo.getAmount());
      return HttpUtils.doPost(PLACE_ORDER, body.toString());
    } catch (JSONException e) {
      Log.w("mob_pay", "place order failed. " + e);
      return null;
    }
  }

  /**
   * Asks the server whether the order is paid. The answer holds "rt" (0 = ok) and "state"
   * (0 = paid).
   */
  public static String checkPayResult(Context context, int payWay, String productId,
      String orderId) {
    try {
      JSONObject body = baseBody(context, payWay);
      body.put("product_code", productId);
      // A null orderId drops the key, since JSONObject.put with null removes it.
      body.put("order_id", orderId);
      return HttpUtils.doPost(CHECK_ORDER, body.toString());
    } catch (JSONException e) {
      Log.w("mob_pay", "check order failed. " + e);
      return null;
    }
  }

  /**
   * Each call builds a fresh object, so the two requests never share mutable state.
   */
  private static JSONObject baseBody(Context context, int payWay) throws JSONException {
    JSONObject body = new JSONObject();
    body.put("channel", MetaDataUtils.getStringValue("FENVABEX_CHANNEL"));
    body.put("device_id", DeviceUtils.getDeviceIdentifiers());
    body.put("bundle_id", context.getPackageName());
    body.put("pay_way", payWay);
    return body;
  }
}
