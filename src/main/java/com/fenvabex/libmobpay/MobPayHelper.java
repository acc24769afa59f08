/*
 * Static entry points for a product catalogue stored as a plist file and for the cached
 * unfinished-order set. syncProductInfo fetches products from the server on a background thread,
 * turns them into XML with toPlistXml and saves it with updatePlistFile. doPay later reads that
 * file, or the copy in assets if none was saved, finds the product by code and starts
 * PaymentActivity. Files go under the app's internal files dir, or its external files dir when the
 * Unity player class is present, a choice made once at class load. removeUnFinishOrder edits the
 * same preference set that BasePayReq writes.
 */
package com.fenvabex.libmobpay;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.fenvabex.libmobpay.model.PayResultInfo;
import com.fenvabex.libmobpay.model.ProductInfo;
import com.fenvabex.libmobpay.utils.HttpUtils;
import com.fenvabex.utils.DeviceUtils;
import com.fenvabex.utils.MetaDataUtils;
import com.fenvabex.utils.SPUtils;
import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MobPayHelper {

  public static final int REQUEST_CODE = 1000;
  private static boolean isUnity;

  static {
    // Probes for the Unity player class once, at class load. doPay and updatePlistFile both use
    // the result to pick the plist directory, so they agree on the path.
    try {
      Class.forName("com.unity3d.player.UnityPlayer");
      isUnity = true;
    } catch (ClassNotFoundException e) {
      isUnity = false;
    }
  }

  /**
   * 从服务器获取产品数据信息，并更新到本地的 plist 文件。
   * 在主线程调用时会切换到子线程执行。
   *
   * @param context Application
   */
  public static void syncProductInfo(final Context context) {
    // Network I/O cannot run on the main thread, so a main-thread call restarts itself on a new
    // thread. It passes the application context, which outlives any activity given in.
    if (Looper.getMainLooper() == Looper.myLooper()) {
      new Thread(new Runnable() {
        @Override public void run() {
          syncProductInfo(context.getApplicationContext());
        }
      }).start();
      return;
    }
    try {
      //加载服务器产品信息
      JSONObject postObj = new JSONObject();
      // The request body carries the channel from manifest metadata, the device identifiers and
      // the package name.
      postObj.put("channel", MetaDataUtils.getStringValue("FENVABEX_CHANNEL"));
      postObj.put("device_id", DeviceUtils.getDeviceIdentifiers());
      postObj.put("bundle_id", context.getPackageName());
      String result = HttpUtils.doPost("https://purchase.example/get_product", postObj.toString());
      if (!TextUtils.isEmpty(result)) {
        JSONObject callbackData = new JSONObject(result);
        // Only rt == 0 is accepted. A reply missing rt or products throws JSONException, and every
        // failure path only logs, so any plist saved earlier stays in use.
        if (callbackData.getInt("rt") == 0) {
          JSONArray productArray = callbackData.getJSONArray("products");
          String plist = toPlistXml(productArray);
          if (!TextUtils.isEmpty(plist)) {
            updatePlistFile(context, plist);
          } else {
            Log.w("mob_pay", "sync product info failed. json to plist xml failed. ");
          }
        } else {
          Log.w("mob_pay", "sync product info failed. server callback error. ");
        }
      } else {
        Log.w("mob_pay", "sync product info failed. callback is null. ");
      }
    } catch (JSONException e) {
      e.printStackTrace();
      Log.w("mob_pay", "sync product info failed.see log. ");
    } catch (NullPointerException e) {
      e.printStackTrace();
      Log.w("mob_pay", "sync product info failed. see log. ");
    }
  }

  /**
   * 检查未完成的订单。
   *
   * @param activity activity
   * @param callback check callback
   */
  public static void checkUnFinishOrders(final Activity activity, final IPayCallback callback) {
    // The wrapper passes both results unchanged to the caller's callback, which must not be null.
    new UnFinishOrderPayReq(activity, null, new IPayCallback() {
      @Override public void onSuccess(PayResultInfo payResultInfo) {
        callback.onSuccess(payResultInfo);
      }

      @Override public void onFailed(PayResultInfo payResultInfo, PayError error) {
        callback.onFailed(payResultInfo, error);
      }
    }).checkUnFishOrders();
  }

  public static void doPay(final Activity activity, final String productCode,
      final int requestCode) {
    new AsyncTask<Void, Void, ProductInfo>() {

      // Reading and parsing the plist runs here, off the main thread. onPostExecute then runs on
      // the main thread to start the activity or show a toast.
      @Override protected ProductInfo doInBackground(Void... params) {
        PListXMLParser parser = new PListXMLParser();
        parser.setHandler(new PListXMLHandler());
        try {
          String path = activity.getFilesDir().getPath() + "/store";//android 原生
          if (MobPayHelper.isUnity) {
            path = activity.getExternalFilesDir("store").getPath();//unity3d 环境
          }
          File outPList = new File(path, "productInfo.plist");
          // A file saved by syncProductInfo takes precedence; otherwise the copy packaged at
          // assets/store is parsed.
          if (outPList.exists()) {
            parser.parse(new FileInputStream(outPList));
          } else {
            Log.d("mob_pay", "read updated plist failed. use old plist file.");
            parser.parse(activity.getAssets().open("store/productInfo.plist"));
          }

          // The root must be an array of dicts. Each needs productID, and the matching one also
          // needs productName, productDescription and productPrice.
          Array rootArray = (Array) ((PListXMLHandler) parser.getHandler()).getPlist()
              .getRootElement();

          for (int i = 0; i < rootArray.size(); i++) {
            Dict item = (Dict) rootArray.get(i);
            String pid = item.getConfiguration("productID").getValue();
            if (productCode.equals(pid)) {
              String pname = item.getConfiguration("productName").getValue();
              String pdes = item.getConfiguration("productDescription").getValue();
              String priceStr = item.getConfiguration("productPrice").getValue();
              // Reverses toPlistXml's price format by dropping the first character and the decimal
              // point. So ￥19.99 becomes 1999, the same integer the server sent.
              priceStr = priceStr.substring(1).trim().replace(".", "");

              int amount = Integer.parseInt(priceStr);
              ProductInfo info = new ProductInfo();
              info.setAmount(amount);
              info.setPId(productCode);
              info.setBody(pdes);
              info.setSubject(pname);
              return info;
            }
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
        // Null means no entry matched or reading failed; onPostExecute reports it with a toast.
        return null;
      }

      @Override protected void onPostExecute(ProductInfo productInfo) {
        if (productInfo != null) {
          PaymentActivity.start(activity, productInfo, requestCode);
        } else {
          Log.w("mob_pay", "do pay failed. not found product." + productCode);
          Toast.makeText(activity.getApplicationContext(), R.string.payment_error_msg,
              Toast.LENGTH_SHORT).show();
        }
      }
    }.execute();
  }

  private static void updatePlistFile(Context context, String plistData) {
    try {
      String path = context.getFilesDir().getPath() + "/store";//android 原生
      if (MobPayHelper.isUnity) {
        path = context.getExternalFilesDir("store").getPath();//unity3d 环境
      }
      File outPList = new File(path, "productInfo.plist");
      File parentFile = outPList.getParentFile();
      if (parentFile != null) {
        // The directories and the file are created if missing. FileWriter then replaces the whole
        // content.
        if (parentFile.exists() || parentFile.mkdirs()) {
          if (outPList.exists() || outPList.createNewFile()) {
            try (FileWriter writer = new FileWriter(outPList)) {
              writer.write(plistData);
              writer.flush();
            }
          }
        }
      }
      Log.d("mob_pay", "sync product info success.");
    } catch (IOException e) {
      e.printStackTrace();
      Log.w("mob_pay", "sync product info failed. see log. ");
    } catch (NullPointerException e) {
      e.printStackTrace();
      Log.w("mob_pay", "sync product info failed. see log. ");
    }
  }

  private static String toPlistXml(JSONArray array) throws JSONException {
    StringBuilder builder = new StringBuilder();
    // Builds the XML by hand, with one dict per product holding its name, a purchased flag fixed
    // at 0, its code, its description and its price. The text fields are escaped.
    builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        .append(
            "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n")
        .append("<plist version=\"1.0\">\n").append("<array>\n");

    for (int i = 0; i < array.length(); i++) {
      JSONObject data = array.getJSONObject(i);
      String name = escapeXml(data.getString("product_name"));
      String desc = escapeXml(data.getString("description"));
      String code = escapeXml(data.getString("product_code"));
      int price = data.getInt("price");

      builder.append("\t<dict>\n");
      builder.append("\t\t<key>productName</key>\n");
      builder.append("\t\t<string>").append(name).append("</string>\n");

      builder.append("\t\t<key>purchased</key>\n");
      builder.append("\t\t<integer>").append("0").append("</integer>\n");

      builder.append("\t\t<key>productID</key>\n");
      builder.append("\t\t<string>").append(code).append("</string>\n");

      builder.append("\t\t<key>productDescription</key>\n");
      builder.append("\t\t<string>").append(desc).append("</string>\n");

      builder.append("\t\t<key>productPrice</key>\n");
      builder.append("\t\t<string>");

      // US symbols force a dot separator whatever the device locale, which doPay relies on when it
      // strips the dot. A server price of 1999 gives ￥19.99, and 5 gives ￥0.05, which doPay reads
      // back as 5.
      DecimalFormat decimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
      String payPrice = decimalFormat.format(price / 100f);
      builder.append("￥").append(payPrice);
      builder.append("</string>\n");

      builder.append("\t</dict>\n");
    }

    builder.append("</array>\n").append("</plist>");
    return builder.toString();
  }

  // 转义服务器返回的文本，避免破坏生成的 plist XML
  private static String escapeXml(String text) {
    // "&" must be replaced first. Otherwise the "&" added by "&lt;" and "&gt;" would be escaped
    // again, turning "a<b" into "a&amp;lt;b" instead of "a&lt;b".
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * Works like BasePayReq's private version: an entry is removed if its order id or its product id
   * matches a non-empty argument, and the rebuilt set is written back. A malformed entry throws
   * before the write, leaving the stored set unchanged.
   */
  public static void removeUnFinishOrder(String outTradeNo, String productId) {
    try {
      Set<String> orders = SPUtils.getInstance("mob_pay")
          .getStringSet("mob_pay_unfinish", new HashSet<String>());
      HashSet<String> remaining = new HashSet<>();
      for (String item : orders) {
        JSONObject data = new JSONObject(item);
        String oid = data.getString("orderId");
        String pid = data.getString("productId");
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
}
