/*
 * Reuses BasePayReq only for its order recheck: checkUnFishOrders delegates to the inherited
 * checkUnFinishOrder, while the hooks for placing an order and handling Handler messages are left
 * empty.
 */
package com.fenvabex.libmobpay;

import android.app.Activity;
import android.os.Message;

import com.fenvabex.libmobpay.model.ProductInfo;

/**
 * Rechecks the cached unfinished orders with the server. It starts no payment of its own: each
 * cached order is checked under its own pay way, and the callback hears of each outcome.
 */
public class UnFinishOrderPayReq extends BasePayReq {

  public UnFinishOrderPayReq(Activity activity, ProductInfo productInfo,
      IPayCallback payCallback) {
    // The ProductInfo is needed only by BasePayReq's constructor; nothing in this class reads it.
    super(activity, productInfo, payCallback);
  }

  /** Checks every cached order; paid ones reach onSuccess, the others onFailed. */
  public void checkUnFishOrders() {
    checkUnFinishOrder();
  }

  /** No channel of its own; the cached orders carry theirs. */
  @Override public int getPayWay() {
    return 0;
  }

  @Override protected void createOrderAndSendPayReq(Object orderInfo) {
    // Places no orders.
  }

  @Override protected void handPayMessage(Message message) {
    // Sends no messages.
  }
}
