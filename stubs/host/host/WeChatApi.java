/*
 * Derives every answer from the code alone and keeps no state. Code C gives token-C and openid-C,
 * and userinfo accepts exactly that pair, so such a token never expires unless its code is
 * "expired". Every answer, errors included, is sent as HTTP 200.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for WeChat's OAuth API under https://api.weixin.qq.com/sns/ (served by
 * {@link LocalServices}). It answers as WeChat does, HTTP 200 with JSON, errors as errcode/errmsg:
 * <ul>
 *   <li>{@code /sns/oauth2/access_token?code=C}: {"access_token":"token-C","expires_in":7200,
 *   "openid":"openid-C",...}. The code {@value #NO_OPENID} answers without an openid; a missing
 *   code answers errcode 40029.</li>
 *   <li>{@code /sns/userinfo?access_token=token-C&openid=openid-C}: {"openid":"openid-C",
 *   "nickname":"nick-C"}; a token that is not the openid's answers errcode 40003, and the code
 *   {@value #EXPIRED}'s token errcode 42001 (expired).</li>
 * </ul>
 */
public class WeChatApi implements HttpHandler {

    /** An auth code whose token answer carries no openid. */
    public static final String NO_OPENID = "no-openid";
    /** An auth code whose token has expired by the time the profile is asked for. */
    public static final String EXPIRED = "expired";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        JSONObject answer = new JSONObject();
        try {
            if (path.equals("/sns/oauth2/access_token")) {
                String code = q.get("code");
                if (code == null || code.isEmpty()) {
                    answer.put("errcode", 40029).put("errmsg", "invalid code");
                } else {
                    answer.put("access_token", "token-" + code).put("expires_in", 7200)
                            .put("refresh_token", "refresh-" + code).put("scope", "snsapi_userinfo");
                    if (!NO_OPENID.equals(code)) {
                        answer.put("openid", "openid-" + code);
                    }
                }
            } else if (path.equals("/sns/userinfo")) {
                String openid = q.get("openid");
                String token = q.get("access_token");
                // The expiry check runs before the token match, so openid-expired fails with 42001
                // even when it is paired with token-expired.
                if (("openid-" + EXPIRED).equals(openid)) {
                    answer.put("errcode", 42001).put("errmsg", "access_token expired");
                } else if (openid != null && openid.startsWith("openid-")
                        && ("token-" + openid.substring(7)).equals(token)) {
                    answer.put("openid", openid).put("nickname", "nick-" + openid.substring(7));
                } else {
                    answer.put("errcode", 40003).put("errmsg", "invalid openid");
                }
            } else {
                answer.put("errcode", 40066).put("errmsg", "invalid url");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }
}
