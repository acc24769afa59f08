package com.fenvabex.libmobpay;

import com.fenvabex.libmobpay.model.PayResultInfo;

/**
 * Outcome of one payment or one order check. BasePayReq calls it on its Handler's thread.
 */
public interface IPayCallback {

  /** The server confirmed the order as paid. */
  void onSuccess(PayResultInfo payResultInfo);

  /** The payment or its confirmation failed; error says why. */
  void onFailed(PayResultInfo payResultInfo, PayError error);
}
