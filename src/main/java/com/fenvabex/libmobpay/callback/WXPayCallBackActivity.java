/*
 * Receives WeChat's result Intent and lets the WeChat API parse it back into onReq or onResp. Pay
 * answers are forwarded to WXPayReq.onPayResp, and then the activity closes.
 */
package com.fenvabex.libmobpay.callback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fenvabex.libmobpay.WXPayReq;
import com.fenvabex.libtaptaplogin.TapTapLogin;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Where WeChat returns after a pay request (the app's wxapi.WXPayEntryActivity extends it). It
 * hands WeChat's PayResp to the waiting payment, which confirms the order with the server, and
 * closes.
 */
public class WXPayCallBackActivity extends Activity implements IWXAPIEventHandler {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handleIntent(getIntent());
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps getIntent in step with the newest Intent when the activity is reused.
    setIntent(intent);
    handleIntent(intent);
  }

  private void handleIntent(Intent intent) {
    IWXAPI api = TapTapLogin.getInstance().getWXPayClient();
    // Without an API or a recognisable Intent no handler method will run, so the activity closes
    // here instead of staying open.
    if (api == null || !api.handleIntent(intent, this)) {
      Log.w("mob_pay", "wx pay callback: not an answer from WeChat.");
      finish();
    }
  }

  @Override public void onReq(BaseReq req) {
    finish();
  }

  @Override public void onResp(BaseResp resp) {
    if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
      // The boolean result is ignored; an answer that no payment is waiting for is only logged by
      // WXPayReq.
      WXPayReq.onPayResp((PayResp) resp);
    }
    finish();
  }
}
