/*
 * Stand-in for the game server (not the real one): http://game-server.example/html/apps/cgi/<page>.php,
 * also served over https (the app's version check).
 * Answers from the request and a small in-memory state: its own version and maintenance flag, the
 * scheduled local pushes, sessions, GCM registrations, user types and transfer ids.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameServer {
    public static final class Session {
        public final String guid = UUID.randomUUID().toString();
        public final String uid;
        public int pushAble;
        public String regId;

        Session(String uid) {
            this.uid = uid;
        }
    }

    /** A character that can be moved to another device with its transfer id and password. */
    public static final class Transfer {
        public String pwd, surname, name, nickname, scenarioTitle;
        public int scenarioNo;
        public Session session;
    }

    public static final String DOMAIN = "http://game-server.example/";
    public static final String UPDATE_URL = "http://game-server.example/download/deadorlove.apk";
    public static String version;
    public static boolean maintenance;
    /** each push: {"date":"yyyyMMdd","datetime":"HHmm","message":…} */
    public static JSONArray pushes;
    /** whether the last version check came over https */
    public static boolean versionCheckedOverHttps;
    public static final Set<String> boundUids = new HashSet<>();
    public static final Map<String, Transfer> transfers = new HashMap<>();
    private static final Map<String, Session> sessions = new HashMap<>();
    private static final Map<String, String> users = new HashMap<>();
    private static int lastUid;

    static synchronized void reset() {
        version = "1.0";
        maintenance = false;
        pushes = new JSONArray();
        versionCheckedOverHttps = false;
        boundUids.clear();
        transfers.clear();
        sessions.clear();
        users.clear();
    }

    public static synchronized Session session(String guid) {
        return sessions.get(guid);
    }

    /** Makes a session for a new game user, as setSession.php does. */
    public static synchronized Session newSession() {
        Session s = new Session("u" + (++lastUid));
        sessions.put(s.guid, s);
        return s;
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Servers.query(ex);
        if (path.endsWith("/game_version_check.php")) versionCheckedOverHttps = ex instanceof HttpsExchange;
        Servers.serve(ex, GameServer.class, () -> answer(path.substring(path.lastIndexOf('/') + 1), q));
    }

    private static JSONObject answer(String page, Map<String, String> q) throws JSONException {
        switch (page) {
            case "game_version_check.php":
                if (q.get("v") == null || !"android".equals(q.get("p")))
                    return new JSONObject().put("valid", false).put("msg", "unknown version");
                return new JSONObject().put("valid", true).put("domain", DOMAIN)
                        .put("update_url", older(q.get("v"), version) ? UPDATE_URL : "null")
                        .put("maintenance", maintenance ? "1" : "0");
            case "game_push_check.php":
                return new JSONObject().put("valid", true).put("pushdata", pushes);
            case "isgame_login_check.php": {
                OauthServer.Account a = OauthServer.redeem(q.get("code"));
                if (a == null) return new JSONObject().put("valid", "false");
                return new JSONObject().put("valid", "true").put("uid", a.uid).put("key", a.key);
            }
            case "setSession.php":
                if (q.containsKey("m_change_id")) return new JSONObject().put("entry", transfer(q));
                return new JSONObject().put("entry", newSession(q.get("uid_binding"), q.get("guid")));
            case "setGcm.php": {
                Session s = sessions.get(q.get("guid"));
                if (s == null) return null;
                s.regId = q.get("reg_id");
                s.pushAble = Integer.parseInt(q.get("push_able"));
                return new JSONObject().put("result", 1);
            }
            case "isgame_update_user_type.php":
                if (!users.containsKey(q.get("uid"))) return new JSONObject().put("result", 0);
                boundUids.add(q.get("uid"));
                return new JSONObject().put("result", 1);
            default:
                return null;
        }
    }

    /** The session of the iSGame user; the guid is kept when the device already has one. */
    private static JSONObject newSession(String uidBinding, String guid) throws JSONException {
        Session s = sessions.get(guid);
        if (s == null) {
            String uid = users.get(uidBinding);
            s = uid == null ? newSession() : new Session(uid);
            sessions.put(s.guid, s);
        }
        users.put(uidBinding, s.uid);
        return new JSONObject().put("status", 1).put("guid", s.guid).put("uid", s.uid);
    }

    private static JSONObject transfer(Map<String, String> q) throws JSONException {
        Transfer t = transfers.get(q.get("m_change_id"));
        if (t == null || !t.pwd.equals(q.get("pwd"))) return new JSONObject().put("result", 2);
        if (!"1".equals(q.get("m_change_exec"))) {
            return new JSONObject().put("result", 10).put("surname", t.surname).put("name", t.name)
                    .put("nickname", t.nickname).put("scenario_title", t.scenarioTitle).put("scenario_no", t.scenarioNo);
        }
        transfers.remove(q.get("m_change_id"));
        Session s = t.session;
        return new JSONObject().put("result", 1).put("status", 1).put("guid", s.guid).put("uid", s.uid)
                .put("push_able", s.pushAble);
    }

    /** whether version a is older than b, comparing the dotted numbers */
    private static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int m = i < x.length ? Integer.parseInt(x[i]) : 0, n = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (m != n) return m < n;
        }
        return false;
    }
}
