/*
 * Stand-in for the iSGame oauth server (not the real one): https://oauth.gamesdk.example/<page>.html.
 * Answers in the format JsonValid reads, from the posted fields and a small in-memory state:
 * accounts made for guests and for third-party tokens, the relogin key of each, bindings of guest
 * uids and the codes handed out. A test can put it in maintenance (1511) or mark an account as
 * signed in on another device (1411).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class OauthServer {
    public static final class Account {
        public final String uid;
        public final String key = UUID.randomUUID().toString();
        public final String username;
        /** the third-party app id and token bound to it, null for a plain guest */
        public String boundToken;
        /** device name while the account is signed in on another device */
        public String otherDevice;
        String validKey;

        Account(String uid, String username) {
            this.uid = uid;
            this.username = username;
        }
    }

    public static boolean maintenance;
    public static final List<Map<String, String>> deviceInfos = new ArrayList<>();
    private static final Map<String, Account> byUid = new HashMap<>();
    private static final Map<String, Account> byToken = new HashMap<>();
    private static final Map<String, Account> codes = new HashMap<>();
    private static int lastUid = 1000;

    static synchronized void reset() {
        maintenance = false;
        deviceInfos.clear();
        byUid.clear();
        byToken.clear();
        codes.clear();
    }

    public static synchronized Account account(String uid) {
        return byUid.get(uid);
    }

    /** Makes a guest account, as login_sdkguest.html does. */
    public static synchronized Account newGuest() {
        String uid = String.valueOf(++lastUid);
        Account a = new Account(uid, "guest_" + uid);
        byUid.put(uid, a);
        return a;
    }

    /** The account a code was handed out for; each code is good once. */
    public static synchronized Account redeem(String code) {
        return code == null ? null : codes.remove(code);
    }

    static void handle(HttpExchange ex) throws IOException {
        String page = ex.getRequestURI().getPath().substring(1);
        Map<String, String> q = Servers.query(ex);
        Map<String, String> f = Servers.form(ex);
        Servers.serve(ex, OauthServer.class, () -> answer(page, q, f));
    }

    private static JSONObject answer(String page, Map<String, String> q, Map<String, String> f) throws JSONException {
        if (isEmpty(q.get("client_id")) || !"code".equals(q.get("response_type"))) return error("2", "client_id");
        if (maintenance) return error("1511", "系統維護中，請稍後再試。");
        switch (page) {
            case "deviceinfo.html":
                deviceInfos.add(f);
                return new JSONObject().put("valid", true);
            case "login_sdkguest.html":
                if (isEmpty(f.get("password"))) return error("3", "password");
                return loggedIn(newGuest());
            case "login_sdkrelogin_json.html": {
                Account a = null;
                for (Account each : byUid.values()) if (each.key.equals(f.get("key"))) a = each;
                if (a == null) return error("1401", "登入資訊已失效，請重新登入。");
                return loggedIn(a);
            }
            case "fb_guest.html":
            case "google_accessGuest.html": {
                String token = token(f);
                if (token == null) return error("3", "access_token");
                Account a = byToken.get(token);
                if (a == null) {
                    a = newGuest();
                    a.boundToken = token;
                    byToken.put(token, a);
                }
                return loggedIn(a);
            }
            case "guestbinding.html": {
                String token = token(f);
                Account a = byUid.get(f.get("uid"));
                if (token == null) return error("3", "access_token");
                if (a == null) return error("8", "uid");
                if (a.boundToken != null || byToken.containsKey(token)) return error("1311", "此帳號已綁定過。");
                a.boundToken = token;
                byToken.put(token, a);
                return new JSONObject().put("valid", true).put("username", a.username);
            }
            case "guestbinding_checkbinding.html": {
                Account a = byUid.get(f.get("uid"));
                if (a == null) return error("8", "uid");
                if (a.boundToken == null) return error("1002", "not bound");
                return new JSONObject().put("valid", true).put("username", a.username);
            }
            case "login_code.html":
                for (Account a : byUid.values()) {
                    if (a.validKey != null && a.validKey.equals(f.get("valid_code"))) {
                        a.otherDevice = null;
                        a.validKey = null;
                        return loggedIn(a);
                    }
                }
                return error("1412", "驗證碼錯誤");
            default:
                return null;
        }
    }

    /** the third party's app id and the posted token, or null when no token was posted */
    private static String token(Map<String, String> f) {
        if (isEmpty(f.get("access_token")) || isEmpty(f.get("app_id"))) return null;
        return f.get("app_id") + ":" + f.get("access_token");
    }

    private static JSONObject loggedIn(Account a) throws JSONException {
        if (a.otherDevice != null) {
            a.validKey = UUID.randomUUID().toString();
            return error("1411", "signed in on another device")
                    .put("device", new JSONObject().put("name", a.otherDevice).put("validKey", a.validKey));
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, a);
        return new JSONObject().put("valid", true).put("code", code).put("username", a.username);
    }

    private static JSONObject error(String msgId, String msg) throws JSONException {
        return new JSONObject().put("valid", false).put("msgId", msgId).put("msg", msg);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
