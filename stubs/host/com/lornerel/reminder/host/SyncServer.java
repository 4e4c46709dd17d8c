// Stand-in for the app's sync server: a small HTTPS server on 127.0.0.1 doing the real work for
// what Cloud calls. The Huawei code exchange is plain: a code names its account. The registration
// code of account login is a licence key, so this stand-in refuses it always. TLS uses the PKCS12
// key that the build makes with keytool (the same file the client trusts).
package com.lornerel.reminder.host;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.lornerel.reminder.android.Engine;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request's Bearer token and JSON body go to answer, which is synchronized, so the token and
 * state maps are changed by one request at a time. A Refusal becomes its own status with a detail
 * message, and any other failure becomes 400. A Huawei code maps to the 32-hex-digit MD5 of the
 * code as user id, with a fresh token. A sync merges the client's changes into the stored state
 * and reports properties that both sides changed to different values.
 */
public final class SyncServer {
    private final HttpsServer server;
    /** Token to user id; a revoked token is removed. */
    private final Map<String, String> tokens = new HashMap<>();
    /** User id to that account's stored state. */
    private final Map<String, JSONObject> states = new HashMap<>();

    public SyncServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        // No provider is named: forcing one here would change TLS for the rest of the JVM.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public String origin() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        int code = 200;
        JSONObject answer;
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
            JSONObject body = Engine.parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            answer = answer(exchange.getRequestURI().getPath(), body, token);
        } catch (Refusal refusal) {
            code = refusal.code;
            answer = Engine.obj("detail", refusal.getMessage());
        } catch (Exception failure) {
            code = 400;
            answer = Engine.obj("detail", "请求无效：" + failure.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private synchronized JSONObject answer(String path, JSONObject body, String token) throws Exception {
        switch (path) {
            case "/v1/auth/huawei/android":
                String code = body.optString("code");
                if (code.isEmpty()) throw new Refusal(400, "华为授权码无效");
                byte[] digest = MessageDigest.getInstance("MD5").digest(code.getBytes(UTF_8));
                String userId = String.format("%032x", new BigInteger(1, digest)), fresh = Engine.id();
                tokens.put(fresh, userId);
                return Engine.obj("token", fresh, "userId", userId);
            case "/v1/auth/register":
            case "/v1/auth/login":
                throw new Refusal(403, "注册码无效");
            case "/v1/auth/logout":
                tokens.remove(token);
                return new JSONObject();
            case "/v3/sync":
                String user = tokens.get(token);
                if (user == null) throw new Refusal(401, "登录已失效");
                JSONObject base = body.getJSONObject("base"), state = body.getJSONObject("state");
                JSONObject stored = states.getOrDefault(user, Engine.empty());
                JSONArray conflicts = conflicts(base, state, stored);
                // Applies the client's changes since base to the stored state.
                JSONObject merged = Engine.merge(base, state, stored);
                states.put(user, merged);
                return Engine.obj("state", merged, "conflicts", conflicts);
            default:
                throw new Refusal(404, "没有这个接口");
        }
    }

    /**
     * Each property the client changed where the server held a third value, as field/key/property.
     */
    static JSONArray conflicts(JSONObject base, JSONObject state, JSONObject stored) {
        JSONArray out = new JSONArray();
        for (String field : new String[] {"rules", "instances", "calendars"}) {
            String key = field.equals("calendars") ? "year" : "id";
            for (JSONObject mine : Engine.rows(state, field)) {
                JSONObject before = row(base, field, key, mine.optString(key));
                JSONObject held = row(stored, field, key, mine.optString(key));
                if (before == null || held == null) continue;
                for (Iterator<String> names = mine.keys(); names.hasNext(); ) {
                    String name = names.next();
                    Object old = before.opt(name), value = mine.opt(name), theirs = held.opt(name);
                    if (!name.equals(key) && !name.equals("revision") && !Engine.equal(value, old)
                            && !Engine.equal(theirs, old) && !Engine.equal(theirs, value))
                        out.put(field + "/" + mine.optString(key) + "/" + name);
                }
            }
        }
        return out;
    }

    private static JSONObject row(JSONObject data, String field, String key, String value) {
        for (JSONObject item : Engine.rows(data, field)) if (value.equals(item.optString(key))) return item;
        return null;
    }

    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
