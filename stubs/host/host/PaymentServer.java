/*
 * Answers get_product, place_order and check_order from fixed data and charges nothing. Orders are
 * never stored, so check_order reports state 1 for any order_id, even one never placed, unless
 * markPaid has added it to the shared PAID set. Unknown paths get 404 and a body that is not JSON
 * gets 400, each with a matching rt.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the payment server under https://purchase.example (served by {@link LocalServices}
 * at "/"). Billing is not rebuilt: it answers
 * <ul>
 *   <li>{@code get_product} with the products it holds: {"rt":0,"products":[...]}, each with
 *   product_code, product_name, description and price (minor units);</li>
 *   <li>{@code place_order} for a product it holds with a new order: order_id plus what WeChat
 *   Pay's PayReq needs (partnerid, prepayid, noncestr, timestamp, package, sign); rt 1 for an
 *   unknown product;</li>
 *   <li>{@code check_order} with {"rt":0,"state":1} (unpaid) for every order, except one that a
 *   test's own call to {@link #markPaid(String)} marked paid: "state":0.</li>
 * </ul>
 */
public class PaymentServer implements HttpHandler {

    /** product_code, product_name, description, price in minor units. */
    private static final Object[][] PRODUCTS = {
        {"dressup_coins_60", "60钻石", "60颗钻石，用来解锁服装", 600},
        {"dressup_remove_ads", "去除广告", "永久去除横幅、插屏和开屏广告", 1200},
        {"dressup_vip_month", "月卡", "30天每天领取10颗钻石", 3000},
    };

    private static final Set<String> PAID = ConcurrentHashMap.newKeySet();
    /**
     * The counter wraps the order suffix at 100000, so the 100000th order ends in S00000 like the
     * first one would at 0.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** Marks an order as paid: its checks answer state 0 from now on. */
    public static void markPaid(String orderId) {
        PAID.add(orderId);
    }

    /** Forgets every paid mark. */
    public static void reset() {
        PAID.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String answer;
        try {
            String body = readBody(exchange.getRequestBody());
            // An empty body is read as {} so get_product needs none; a missing order_id reads as
            // "" and therefore counts as unpaid.
            JSONObject request = new JSONObject(body.isEmpty() ? "{}" : body);
            switch (path) {
                case "/get_product":
                    answer = products().toString();
                    break;
                case "/place_order":
                    answer = placeOrder(request).toString();
                    break;
                case "/check_order":
                    answer = new JSONObject().put("rt", 0)
                            .put("state", PAID.contains(request.optString("order_id")) ? 0 : 1)
                            .toString();
                    break;
                default:
                    status = 404;
                    answer = "{\"rt\":404}";
                    break;
            }
        } catch (JSONException e) {
            status = 400;
            answer = "{\"rt\":400}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject products() throws JSONException {
        JSONArray list = new JSONArray();
        for (Object[] p : PRODUCTS) {
            list.put(new JSONObject().put("product_code", p[0]).put("product_name", p[1])
                    .put("description", p[2]).put("price", p[3]));
        }
        return new JSONObject().put("rt", 0).put("products", list);
    }

    private static JSONObject placeOrder(JSONObject request) throws JSONException {
        String code = request.optString("product_code");
        boolean known = false;
        for (Object[] p : PRODUCTS) {
            known |= p[0].equals(code);
        }
        if (!known) {
            return new JSONObject().put("rt", 1);
        }
        // Same form as BasePayReq.getPayOrderId: pay way, time, "S", five digits.
        String orderId = request.optInt("pay_way") + new SimpleDateFormat("yyyyMMddHHmmss",
                Locale.US).format(new Date()) + "S" + String.format(Locale.US, "%05d",
                SEQ.incrementAndGet() % 100000);
        // prepayid and noncestr are random and no payment provider issues them. The sign is the
        // uppercase hex MD5 of prepayid, noncestr and timestamp joined without separators.
        String prepayId = "wx" + UUID.randomUUID().toString().replace("-", "");
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        return new JSONObject().put("rt", 0).put("order_id", orderId)
                .put("partnerid", "1900000109").put("prepayid", prepayId).put("noncestr", nonce)
                .put("timestamp", timestamp).put("package", "Sign=WXPay")
                .put("sign", md5(prepayId + nonce + timestamp));
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
