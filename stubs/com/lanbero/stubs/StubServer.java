// Stand-in for the game's servers (switch, log, key, pay config, APM, IP, notice, update...) on loopback, for local runs and tests.
package com.lanbero.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * One plain HTTP server answering the paths the SDK calls, in the shape the SDK parses:
 * {"meta":{"errCode":0,"message":"ok"},"data":...}. Data comes from what the request carries and
 * from the settings file /com/lanbero/stubs/stub-server.json.
 */
public class StubServer {

    /** A received request. fields = query params plus the JSON or form body fields. */
    public record Req(String method, String path, String query, String body, JsonObject fields, String remote) {
        public String get(String key) {
            JsonElement e = fields.get(key);
            return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
    }

    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final JsonObject settings;
    private final List<Req> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Function<Req, Object>> routes = new LinkedHashMap<>();
    private final Map<String, Integer> achievementSteps = new HashMap<>();

    private StubServer(HttpServer server, JsonObject settings) {
        this.server = server;
        this.settings = settings;
        routes.put("/comb-custom-switch-server/api/v1/switch/multi/status", this::switches);
        routes.put("/htlog/api/v1/log/comb", this::htlog);
        routes.put("/wxlog/api/v1/log/app/promptly", r -> "success");
        routes.put("/wxlog/api/v1/log/app/active/supplement", r -> "success");
        routes.put("/wxlog/api/v1/log/app/init", r -> "success");
        routes.put("/wxlog/api/v1/log/app/applog/init", r -> "success");
        routes.put("/wxlog/api/v1/log/app/pay/order", r -> "success");
        routes.put("/wxlog/api/v1/collect", r -> "success");
        routes.put("/apm/api/v1/collect", r -> "success");
        routes.put("/ipversion-server/api/v1/ipv6", r -> Map.of("ip", r.remote()));
        routes.put("/kms-server/api/v1/key/public", this::publicKey);
        routes.put("/pay-app-server/api/v1/gameconfigs", r -> setting("payList"));
        routes.put("/capi/v1/notice/app", r -> setting("notice"));
        routes.put("/group-chat-server/api/v1/group/qrCode", r -> setting("qrCode"));
        routes.put("/community-server/api/v1/game/account/background/config", r -> setting("accountBackground"));
        routes.put("/comb-login-server/api/v1/version/upgrade", r -> setting("update"));
        routes.put("/achievement/v1/unlock", r -> achievement(r, true));
        routes.put("/achievement/v1/increment", r -> achievement(r, false));
    }

    /** Binds the loopback address on a free port and starts serving. */
    public static StubServer start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            StubServer stub = new StubServer(http, loadSettings());
            http.createContext("/", stub::handle);
            http.start();
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests received so far whose path starts with pathPrefix. */
    public List<Req> requests(String pathPrefix) {
        List<Req> out = new ArrayList<>();
        for (Req r : requests)
            if (r.path().startsWith(pathPrefix))
                out.add(r);
        return out;
    }

    private static JsonObject loadSettings() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/com/lanbero/stubs/stub-server.json")) {
            if (in == null)
                return new JsonObject();
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private JsonElement setting(String key) {
        JsonElement e = settings.get(key);
        return e == null ? JsonNull.INSTANCE : e;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject fields = new JsonObject();
        readForm(query, fields);
        readBody(body, ex.getRequestHeaders().getFirst("Content-Type"), fields);
        Req req = new Req(ex.getRequestMethod(), path, query, body, fields,
                ex.getRemoteAddress().getAddress().getHostAddress());
        requests.add(req);
        System.out.println("stub " + req.method() + " " + path + (query.isEmpty() ? "" : "?" + query) + " " + body);

        Function<Req, Object> handler = route(path);
        int code = 0;
        String message = "ok";
        Object data = null;
        if (handler == null) {
            code = 404;
            message = "not found";
        } else {
            try {
                data = handler.apply(req);
            } catch (RuntimeException e) {
                code = 500;
                message = String.valueOf(e);
            }
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("errCode", code);
        meta.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("meta", meta);
        answer.add("data", GSON.toJsonTree(data));
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code == 0 ? 200 : code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The handler of the longest route that the path starts with, or null. */
    private Function<Req, Object> route(String path) {
        String best = null;
        for (String prefix : routes.keySet())
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length()))
                best = prefix;
        return best == null ? null : routes.get(best);
    }

    /** JSON object bodies and form bodies add their fields; any other body (e.g. Base64) stays raw. */
    private static void readBody(String body, String contentType, JsonObject fields) {
        String b = body.trim();
        if (b.startsWith("{")) {
            try {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(b).getAsJsonObject().entrySet())
                    fields.add(e.getKey(), e.getValue());
            } catch (RuntimeException ignored) {
            }
        } else if (contentType != null && contentType.contains("x-www-form-urlencoded")) {
            readForm(b, fields);
        }
    }

    private static void readForm(String form, JsonObject fields) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty())
                continue;
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String value = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            fields.addProperty(key, value);
        }
    }

    /** One int per asked switch name, from settings "switches"; 0 when absent. */
    private Object switches(Req r) {
        JsonObject known = settings.has("switches") ? settings.getAsJsonObject("switches") : new JsonObject();
        List<Integer> states = new ArrayList<>();
        JsonElement ids = r.fields().get("switchIdList");
        if (ids != null && ids.isJsonArray())
            for (JsonElement id : ids.getAsJsonArray())
                states.add(known.has(id.getAsString()) ? known.get(id.getAsString()).getAsInt() : 0);
        return states;
    }

    private Object htlog(Req r) {
        JsonElement logs = r.fields().get("logs");
        int count = logs != null && logs.isJsonArray() ? ((JsonArray) logs).size() : 0;
        System.out.println("stub htlog " + count + " logs");
        return "success";
    }

    /**
     * TapTap's achievement server: steps kept per achievement, totals and names from settings
     * "achievements". Unlock goes to the total, increment adds "steps" up to it; newly_unlocked
     * when this call reached the total.
     */
    private synchronized Object achievement(Req r, boolean unlock) {
        String id = r.get("achievement_id");
        JsonObject all = settings.has("achievements") ? settings.getAsJsonObject("achievements") : new JsonObject();
        if (!all.has(id))
            throw new IllegalArgumentException("not_found");
        JsonObject a = all.getAsJsonObject(id);
        int total = a.get("total").getAsInt();
        int before = achievementSteps.getOrDefault(id, 0);
        int now = unlock ? total : Math.min(total, before + Integer.parseInt(r.get("steps")));
        achievementSteps.put(id, now);
        return Map.of("achievement", Map.of("achievement_id", id, "name", a.get("name").getAsString(),
                "current_steps", now, "newly_unlocked", before < total && now == total));
    }

    /** A key derived from the asked uniqueId and secretKeyType: hex md5 of keySeed + type + id. */
    private Object publicKey(Req r) {
        String seed = settings.has("keySeed") ? settings.get("keySeed").getAsString() : "";
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((seed + r.get("secretKeyType") + r.get("uniqueId")).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
