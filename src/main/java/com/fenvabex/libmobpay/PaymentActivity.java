/*
 * Wraps one WXPayReq in an activity so a caller gets the payment outcome through
 * startActivityForResult. start packs the product into the Intent, onCreate runs the payment, the
 * callback turns the outcome into a result Intent and finishes, and onDestroy releases the
 * request. Every outcome goes through finishWith, which writes a single result.
 */
package com.fenvabex.libmobpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fenvabex.libmobpay.model.PayResultInfo;
import com.fenvabex.libmobpay.model.ProductInfo;

/**
 * Runs one payment (WeChat Pay) for a product and returns its outcome to the caller's
 * onActivityResult: RESULT_OK with "pay.status" 0 and "result.info" when the server confirmed the
 * order as paid; otherwise RESULT_CANCELED with "pay.status" (the error code), "result.info" and
 * "error.info".
 */
public class PaymentActivity extends Activity {

  public static final String EXTRA_PRODUCT = "product.info";
  public static final String EXTRA_STATUS = "pay.status";
  public static final String EXTRA_RESULT = "result.info";
  public static final String EXTRA_ERROR = "error.info";

  private WXPayReq mPayReq;

  public static void start(Activity activity, ProductInfo productInfo, int requestCode) {
    Intent intent = new Intent(activity, PaymentActivity.class);
    intent.putExtra(EXTRA_PRODUCT, productInfo);
    activity.startActivityForResult(intent, requestCode);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ProductInfo productInfo = (ProductInfo) getIntent().getSerializableExtra(EXTRA_PRODUCT);
    // Without the product extra the activity closes at once with RESULT_CANCELED and no data
    // Intent, so callers must expect null data.
    if (productInfo == null) {
      Log.w("mob_pay", "payment without a product.");
      setResult(RESULT_CANCELED);
      finish();
      return;
    }
    mPayReq = new WXPayReq(this, productInfo, new IPayCallback() {
      @Override public void onSuccess(PayResultInfo payResultInfo) {
        finishWith(RESULT_OK, 0, payResultInfo, null);
      }

      @Override public void onFailed(PayResultInfo payResultInfo, PayError error) {
        Log.w("mob_pay", "pay failed. " + error);
        finishWith(RESULT_CANCELED, error.getCode(), payResultInfo, error);
      }
    });
    mPayReq.startPay();
  }

  private void finishWith(int resultCode, int status, PayResultInfo info, PayError error) {
    // Once the activity is finishing, later outcomes are dropped, so only the first result is
    // kept.
    if (isFinishing()) {
      return;
    }
    Intent data = new Intent();
    data.putExtra(EXTRA_STATUS, status);
    data.putExtra(EXTRA_RESULT, info);
    if (error != null) {
      data.putExtra(EXTRA_ERROR, error);
    }
    setResult(resultCode, data);
    finish();
  }

  @Override protected void onDestroy() {
    // mPayReq is null when onCreate returned early. Releasing it means a WeChat answer that
    // arrives after the screen is gone is refused instead of reaching this activity.
    if (mPayReq != null) {
      mPayReq.release();
    }
    super.onDestroy();
  }
}
