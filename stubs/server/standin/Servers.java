/*
 * Stand-in servers (not the real ones): the game server (http, port 80, and https for its version check),
 * the iSGame oauth server and the SDK log server (https, port 443), started in-process by the tests and
 * by the start example.
 * src/test/hosts maps their names to 127.0.0.1; the certificate is made at build time by keytool.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class Servers {
    private static HttpServer http;
    private static HttpsServer https;

    /** Starts the three servers once per JVM and clears their state. */
    public static synchronized void start() throws Exception {
        GameServer.reset();
        OauthServer.reset();
        LogServer.reset();
        if (http != null) return;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/html/apps/cgi/", GameServer::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("certs.dir", "target/certs") + "/server.p12")) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/log/sdk/", LogServer::handle);
        https.createContext("/html/apps/cgi/", GameServer::handle);
        https.createContext("/", OauthServer::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
    }

    /** Stops the servers, so that they can't be reached until the next start(). */
    public static synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        https.stop(0);
        http = null;
        https = null;
    }

    /** The query string's fields. */
    static Map<String, String> query(HttpExchange ex) {
        return decode(ex.getRequestURI().getRawQuery());
    }

    /** The posted form's fields. */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(out);
        return decode(out.toString(StandardCharsets.UTF_8));
    }

    private static Map<String, String> decode(String s) {
        Map<String, String> fields = new HashMap<>();
        if (s == null || s.isEmpty()) return fields;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return fields;
    }

    interface Page {
        JSONObject answer() throws JSONException;
    }

    /** Answers with the page's JSON, made while holding the server's lock; 404 when the page has none. */
    static void serve(HttpExchange ex, Object lock, Page page) throws IOException {
        JSONObject answer;
        try {
            synchronized (lock) {
                answer = page.answer();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (answer == null) answer(ex, 404, "{}");
        else answer(ex, 200, answer.toString());
    }

    static void answer(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
