/*
 * Serializable value pairing one of the codes below with a message. BasePayReq's onFailed reads
 * the code and keeps the cached order only for PAY_RESULT_CHECK_ERROR_NETWORK_ERROR.
 */
package com.fenvabex.libmobpay;

import java.io.Serializable;

public class PayError implements Serializable {
  //未知错误
  public static final int PAY_UNKNOW_ERROR = -1;
  //支付取消
  public static final int PAY_CANCEL = -2;
  //参数错误(传递给第三方支付参数不正确、为空)
  public static final int PAY_PARAM_ERROR = -3;
  //网络访问错误
  public static final int NETWORK_ERROR = -4;
  //用户取消的支付。
  public static final int USER_CANCEL = -5;
  //第三方支付完毕后，服务器再次验证结果失败。
  public static final int PAY_RESULT_CHECK_ERROR = -100;
  //服务器验证时网络不可用
  public static final int PAY_RESULT_CHECK_ERROR_NETWORK_ERROR = -111;

  /**
   * Compared with the constants above; the message is free text for logs and callbacks.
   */
  private int code;
  private String msg;

  public PayError(final int code, final String msg) {
    this.code = code;
    this.msg = msg;
  }

  public int getCode() {
    return code;
  }

  public String getMsg() {
    return msg;
  }

  @Override public String toString() {
    return "PayError{" + "code=" + code + ", msg='" + msg + '\'' + '}';
  }
}
