/*
 * Mutable, Serializable product description that PaymentActivity passes as an Intent extra and
 * PayAPI sends to the order server as product_code, product_name, description and price.
 */
package com.fenvabex.libmobpay.model;

import java.io.Serializable;

/**
 * A product as one payment sells it. The amount is in minor units (600 = ￥6.00).
 */
public class ProductInfo implements Serializable {

  private String pId;
  private String subject;
  private String body;
  /**
   * The amount is passed through unchanged: 600 goes to the server as "price": 600, with no
   * conversion to whole yuan.
   */
  private int amount;

  /**
   * Leaves every field null and the amount at 0 until the setters run.
   */
  public ProductInfo() {
  }

  /**
   * @param pId product code
   * @param subject product name
   * @param body product description
   * @param amount price in minor units
   */
  public ProductInfo(String pId, String subject, String body, int amount) {
    this.pId = pId;
    this.subject = subject;
    this.body = body;
    this.amount = amount;
  }

  public String getPId() {
    return pId;
  }

  public void setPId(String pId) {
    this.pId = pId;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public String getBody() {
    return body;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public int getAmount() {
    return amount;
  }

  public void setAmount(int amount) {
    this.amount = amount;
  }

  @Override public String toString() {
    // The body is left out of this text.
    return "ProductInfo{" + "pId='" + pId + '\'' + ", subject='" + subject + '\'' + ", amount="
        + amount + '}';
  }
}
