/*
 * Immutable record of what one payment or order check concerned. Because it is Serializable it can
 * travel in an Intent extra, as PaymentActivity sends it under "result.info".
 */
package com.fenvabex.libmobpay.model;

import java.io.Serializable;

/**
 * What one payment or order check was about: the pay way, the order and the product.
 */
public class PayResultInfo implements Serializable {

  private final int payWay;
  private final String orderId;
  private final ProductInfo productInfo;

  /**
   * @param payWay the channel's pay way (BasePayReq.getPayWay())
   * @param orderId the order id, or null when no order was placed
   * @param productInfo the product paid for
   */
  public PayResultInfo(int payWay, String orderId, ProductInfo productInfo) {
    this.payWay = payWay;
    this.orderId = orderId;
    this.productInfo = productInfo;
  }

  public int getPayWay() {
    return payWay;
  }

  public String getOrderId() {
    return orderId;
  }

  public ProductInfo getProductInfo() {
    return productInfo;
  }

  @Override public String toString() {
    // Includes the product's own toString, so the order id and the product code appear together in
    // logs.
    return "PayResultInfo{" + "payWay=" + payWay + ", orderId='" + orderId + '\'' + ", productInfo="
        + productInfo + '}';
  }
}
