/*
 * Stand-in server (not the real one) for the SDK log server's https://api.gamesdk.example/log/sdk/fbappinvite.html:
 * checks the posted form's hash as the SDK computes it (MD5 of the non-null fields in order, then the key),
 * keeps the accepted entries for the tests and answers {"status":"ok"} or a hash-mismatch error.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LogServer {
    static final String HASH_KEY = "HASH_KEY_PLACEHOLDER";
    private static final String[] HASHED_FIELDS =
            {"uid", "client_id", "token", "friend_count", "friend_list", "type", "device", "event"};
    private static final List<Map<String, String>> ENTRIES = new CopyOnWriteArrayList<>();

    private LogServer() {}

    public static void reset() {
        ENTRIES.clear();
    }

    /** The accepted log entries (posted form fields), oldest first. */
    public static List<Map<String, String>> entries() {
        return new ArrayList<>(ENTRIES);
    }

    public static void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/log/sdk/fbappinvite.html")) {
            Servers.answer(ex, 404, "{\"status\":\"error\",\"msg\":\"not found\"}");
            return;
        }
        Map<String, String> form = Servers.form(ex);
        StringBuilder raw = new StringBuilder();
        for (String field : HASHED_FIELDS) {
            String value = form.get(field);
            if (value != null) raw.append(value);
        }
        raw.append(HASH_KEY);
        if (md5(raw.toString()).equalsIgnoreCase(String.valueOf(form.get("hash")))) {
            ENTRIES.add(Collections.unmodifiableMap(new HashMap<>(form)));
            Servers.answer(ex, 200, "{\"status\":\"ok\"}");
        } else {
            Servers.answer(ex, 200, "{\"status\":\"error\",\"msg\":\"hash mismatch\"}");
        }
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
