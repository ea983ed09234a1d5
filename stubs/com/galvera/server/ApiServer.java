/*
 * Small working replacement for the video-sharing SDK's API server (its hosts in
 * app.webapp.WebAppConfig are placeholders that no machine serves). It listens on 127.0.0.1 at a
 * free port, keeps its state in memory and serves the endpoints the SDK calls:
 *   POST /apiv2/auth/oauth/access_token   code (from issueCode) for an access token
 *   GET  /me?access_token=...             the token's user
 *   POST /me/connections                  {service, redirect_uri} → {authorize_url}
 *   GET  /games/current                   {facebook_sdk_enabled}
 *   POST /abtest/tests/<id>/selections    {identity, selection}, kept per test
 *   PUT  /sessions/<id>/files?identifier= a resumable upload: Content-Range "bytes a-b/total"
 *        adds bytes, "bytes * /total" asks; 308 with Range while incomplete, 200 when whole
 *   POST /analytics/events                {events: [...]}, kept in order
 *   GET  any path given to serve()        that file with its Content-Type, for prefetching
 * pointAt() rewrites a URL map's hosts (and its bare domain) to this server.
 */
package com.galvera.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
    private static final Pattern ASK = Pattern.compile("bytes \\*/(\\d+)");

    private final HttpServer server;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> selections = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private final List<JSONObject> analyticsEvents = new ArrayList<>();
    private boolean facebookSdkEnabled;
    private long cutUploadsAt = -1;

    public ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Points every http(s) URL of the map at this server, keeping its path, and a bare domain at its host. */
    public void pointAt(Map<String, String> urls) {
        for (Map.Entry<String, String> entry : urls.entrySet()) {
            String value = entry.getValue();
            entry.setValue(value.matches("[a-z0-9.-]+\\.[a-z]+") ? "127.0.0.1" : value.replaceFirst("^https?://[^/]+", baseUrl()));
        }
    }

    /** What the sign-in page does when the user signs in: a one-time code for the user. */
    public synchronized String issueCode(String username) {
        String code = UUID.randomUUID().toString();
        codes.put(code, username);
        return code;
    }

    public synchronized void setFacebookSdkEnabled(boolean enabled) {
        facebookSdkEnabled = enabled;
    }

    /** The selection reported for a test, or null. */
    public synchronized String selection(String testId) {
        return selections.get(testId);
    }

    /** The bytes stored so far for an upload. */
    public synchronized byte[] upload(String sessionId, String identifier) {
        ByteArrayOutputStream stored = uploads.get(sessionId + "/" + identifier);
        return stored == null ? new byte[0] : stored.toByteArray();
    }

    /** Drops the next upload's connection once the server holds this many bytes of the file. */
    public synchronized void cutUploadAt(long bytes) {
        cutUploadsAt = bytes;
    }

    /** The analytics events received so far. */
    public synchronized List<JSONObject> analyticsEvents() {
        return new ArrayList<>(analyticsEvents);
    }

    public synchronized void serve(String path, String contentType, byte[] content) {
        files.put(path, content);
        fileTypes.put(path, contentType);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String method = exchange.getRequestMethod();
        try {
            if (method.equals("POST") && path.endsWith("/oauth/access_token")) {
                String user = codes.remove(form(new String(body, StandardCharsets.UTF_8)).get("code"));
                if (user == null) {
                    reply(exchange, 400, new JSONObject().put("error", "invalid_grant"));
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                reply(exchange, 200, new JSONObject().put("access_token", token).put("scope", "basic,upload"));
            } else if (method.equals("GET") && path.equals("/me")) {
                String user = tokens.get(token(exchange, query));
                if (user == null) {
                    reply(exchange, 401, new JSONObject().put("error", "invalid_token"));
                    return;
                }
                reply(exchange, 200, new JSONObject().put("id", Math.abs(user.hashCode())).put("username", user)
                        .put("avatar_url", baseUrl() + "/avatars/" + user + ".png").put("created_at", "2026-01-01T00:00:00.000000Z"));
            } else if (method.equals("POST") && path.equals("/me/connections")) {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                reply(exchange, 200, new JSONObject().put("authorize_url", baseUrl() + "/connect/" + request.getString("service")
                        + "?redirect_uri=" + request.optString("redirect_uri")));
            } else if (method.equals("GET") && path.equals("/games/current")) {
                reply(exchange, 200, new JSONObject().put("facebook_sdk_enabled", facebookSdkEnabled));
            } else if (method.equals("POST") && path.matches("/abtest/tests/[^/]+/selections")) {
                String test = path.split("/")[3];
                String selection = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("selection");
                selections.put(test, selection);
                reply(exchange, 200, new JSONObject().put("test", test).put("selection", selection));
            } else if (method.equals("POST") && path.equals("/analytics/events")) {
                JSONArray events = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    analyticsEvents.add(events.getJSONObject(i));
                }
                reply(exchange, 200, new JSONObject().put("received", events.length()));
            } else if (method.equals("PUT") && path.matches("/sessions/[^/]+/files")) {
                upload(exchange, path.split("/")[2] + "/" + query.get("identifier"), body);
            } else if (method.equals("GET") && files.containsKey(path)) {
                exchange.getResponseHeaders().set("Content-Type", fileTypes.get(path));
                exchange.sendResponseHeaders(200, files.get(path).length);
                exchange.getResponseBody().write(files.get(path));
                exchange.close();
            } else {
                reply(exchange, 404, new JSONObject().put("error", "not found: " + method + " " + path));
            }
        } catch (JSONException | RuntimeException e) {
            reply(exchange, 400, jsonError(e));
        }
    }

    private void upload(HttpExchange exchange, String key, byte[] body) throws IOException, JSONException {
        ByteArrayOutputStream stored = uploads.computeIfAbsent(key, k -> new ByteArrayOutputStream());
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        long total;
        Matcher ask = range == null ? null : ASK.matcher(range);
        Matcher part = range == null ? null : RANGE.matcher(range);
        if (ask != null && ask.matches()) {
            total = Long.parseLong(ask.group(1));
        } else if (part != null && part.matches()) {
            total = Long.parseLong(part.group(3));
            if (Long.parseLong(part.group(1)) != stored.size()) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (stored.size() - 1));
                reply(exchange, 416, new JSONObject().put("error", "expected the range to start at " + stored.size()));
                return;
            }
            keep(exchange, stored, body);
        } else {
            stored.reset();
            total = body.length;
            keep(exchange, stored, body);
        }
        if (stored.size() >= total) {
            reply(exchange, 200, new JSONObject().put("identifier", key).put("size", stored.size()));
            return;
        }
        if (stored.size() > 0) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (stored.size() - 1));
        }
        reply(exchange, 308, new JSONObject().put("size", stored.size()));
    }

    /** Keeps the body, or its first part and then drops the connection when told to cut. */
    private void keep(HttpExchange exchange, ByteArrayOutputStream stored, byte[] body) throws IOException {
        if (cutUploadsAt >= 0 && stored.size() + body.length > cutUploadsAt) {
            stored.write(body, 0, (int) Math.max(0, cutUploadsAt - stored.size()));
            cutUploadsAt = -1;
            exchange.close();
            throw new IOException("connection dropped");
        }
        stored.write(body);
    }

    private static String token(HttpExchange exchange, Map<String, String> query) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : query.get("access_token");
    }

    private static JSONObject jsonError(Exception e) {
        try {
            return new JSONObject().put("error", String.valueOf(e.getMessage()));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    values.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
