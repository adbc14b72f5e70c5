// Stand-in for the game's servers (switch, log, key, pay config and orders, APM, IP, notice, update and its download, login...) on loopback, for local runs and tests.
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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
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
            return text(fields, key);
        }
    }

    /** An answer with the server's own error code and message, sent with HTTP 200. */
    static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final Gson GSON = new Gson();
    private static final String DOWNLOAD = "/stub/download/update.apk";

    private final HttpServer server;
    private final JsonObject settings;
    private final List<Req> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Function<Req, Object>> routes = new LinkedHashMap<>();
    private final Map<String, JsonObject> orders = new ConcurrentHashMap<>();
    /** The file that the update config links to: made here, its md5 told with the link. */
    private final byte[] updateFile = "stub update package\n".repeat(3000).getBytes(StandardCharsets.UTF_8);
    /** Login server: users by login type and phone, TapTap account, device or code; their last token; sent codes. */
    private final Set<String> users = ConcurrentHashMap.newKeySet();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> verifyCodes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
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
        routes.put("/comb-ad-server/api/v1/ad/config", this::adConfig);
        routes.put("/comb-login-server/api/v1/version/upgrade", this::update);
        routes.put(DOWNLOAD, r -> updateFile);
        routes.put("/comb-pay-server/api/v1/order/pay/app", this::createOrder);
        routes.put("/pay-app-server/api/v1/order/status", this::orderStatus);
        routes.put("/comb-login-server/api/v1/login/crypt/mix", this::login);
        routes.put("/comb-login-server/api/v1/login/crypt/check", this::checkToken);
        routes.put("/comb-login-server/api/v1/sms/code", this::sendVerifyCode);
        routes.put("/comb-login-server/api/v1/wx/userinfo", this::wxUserInfo);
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

    /** The settings object under key, empty when there is none. */
    private JsonObject section(String key) {
        return settings.has(key) ? settings.getAsJsonObject(key) : new JsonObject();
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
        int status = 200;
        String message = "ok";
        Object data = null;
        if (handler == null) {
            code = status = 404;
            message = "not found";
        } else {
            try {
                data = handler.apply(req);
            } catch (Refusal e) {
                code = e.code;
                message = e.getMessage();
            } catch (RuntimeException e) {
                code = status = 500;
                message = String.valueOf(e);
            }
        }
        if (data instanceof byte[]) {
            send(ex, 200, "application/octet-stream", (byte[]) data);
            return;
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("errCode", code);
        meta.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("meta", meta);
        answer.add("data", GSON.toJsonTree(data));
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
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
        JsonObject known = section("switches");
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

    /** Per placement of settings "ads": its show type and its id under the asked adTp; placements without that id are left out. */
    private Object adConfig(Req r) {
        JsonObject out = new JsonObject();
        JsonObject ads = section("ads");
        for (Map.Entry<String, JsonElement> e : ads.entrySet()) {
            JsonObject ad = e.getValue().getAsJsonObject();
            if (ad.has(r.get("adTp"))) {
                JsonObject data = new JsonObject();
                data.add(r.get("adTp"), ad.get(r.get("adTp")));
                data.add("adShowTp", ad.get("adShowTp"));
                out.add(e.getKey(), data);
            }
        }
        return out;
    }

    /**
     * TapTap's achievement server: steps kept per player (open_id) and achievement, totals and names from settings
     * "achievements". Unlock goes to the total, increment adds "steps" up to it; newly_unlocked
     * when this call reached the total. The call that completes the player's last achievement also
     * answers settings "platinum" as newly unlocked.
     */
    private synchronized Object achievement(Req r, boolean unlock) {
        String id = r.get("achievement_id");
        JsonObject all = section("achievements");
        if (!all.has(id))
            throw new Refusal(40004, "achievement not found");
        JsonObject a = all.getAsJsonObject(id);
        int total = a.get("total").getAsInt();
        String key = r.get("open_id") + "/" + id;
        int before = achievementSteps.getOrDefault(key, 0);
        int now = unlock ? total : Math.min(total, before + Integer.parseInt(r.get("steps")));
        achievementSteps.put(key, now);
        boolean newly = before < total && now == total;
        Map<String, Object> out = new HashMap<>(Map.of("achievement", Map.of("achievement_id", id,
                "name", a.get("name").getAsString(), "current_steps", now, "newly_unlocked", newly)));
        JsonObject platinum = section("platinum");
        if (newly && platinum.has("achievement_id") && all.keySet().stream().allMatch(k -> achievementSteps
                .getOrDefault(r.get("open_id") + "/" + k, 0) >= all.getAsJsonObject(k).get("total").getAsInt()))
            out.put("platinum_achievement", Map.of("achievement_id", platinum.get("achievement_id").getAsString(),
                    "name", platinum.get("name").getAsString(), "current_steps", 1, "newly_unlocked", true));
        return out;
    }

    /** A key derived from the asked uniqueId and secretKeyType: hex md5 of keySeed + type + id. */
    private Object publicKey(Req r) {
        return md5(seed() + r.get("secretKeyType") + r.get("uniqueId"));
    }

    private String seed() {
        return settings.has("keySeed") ? settings.get("keySeed").getAsString() : "";
    }

    private static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Settings "update" with the link to the file this server makes and that file's md5. */
    private Object update(Req r) {
        JsonObject update = settings.getAsJsonObject("update").deepCopy();
        update.addProperty("link", baseUrl() + DOWNLOAD);
        update.addProperty("md5", md5(updateFile));
        return update;
    }

    /**
     * A pay order for the asked game order on a channel of settings "payList", with that channel's
     * pay info signed from keySeed; an unknown channel or a missing order id answers an error meta.
     */
    private Object createOrder(Req r) {
        String platType = r.get("platType");
        boolean known = false;
        for (JsonElement e : settings.getAsJsonArray("payList"))
            known |= e.getAsString().equals(platType);
        if (!known)
            throw new Refusal(40001, "unknown pay channel " + platType);
        if (r.get("orderId").isEmpty())
            throw new Refusal(40002, "unknown order");
        String id = "pay-" + r.get("orderId") + "-" + (orders.size() + 1);
        String sign = md5(seed() + id + platType);
        JsonObject order = new JsonObject();
        order.addProperty("orderId", id);
        order.addProperty("platType", platType);
        if (platType.equals("wxPay")) {
            JsonObject wx = new JsonObject();
            wx.addProperty("app_id", settings.get("wxAppId").getAsString());
            wx.addProperty("partnerId", settings.get("wxPartnerId").getAsString());
            wx.addProperty("prepayId", "prepay-" + id);
            wx.addProperty("nonce_str", sign.substring(0, 16));
            wx.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            wx.addProperty("packageName", "Sign=WXPay");
            wx.addProperty("sign", sign);
            order.add("wxPayInfo", wx);
        } else if (platType.equals("aliPay")) {
            order.addProperty("aliPayInfo", "out_trade_no=" + id + "&subject=" + r.get("gameId") + "&sign=" + sign);
        } else if (platType.equals("paypal")) {
            JsonObject paypal = new JsonObject();
            paypal.addProperty("paypalOrderId", "PAYPAL-" + sign.substring(0, 12).toUpperCase());
            order.add("paypalPayInfo", paypal);
        }
        orders.put(id, order);
        return order;
    }

    /** The status of an order made here: no billing reaches this server, so it stays unpaid (0). */
    private Object orderStatus(Req r) {
        JsonObject order = orders.get(r.get("orderId"));
        if (order == null)
            throw new Refusal(40003, "unknown order");
        JsonObject status = new JsonObject();
        status.addProperty("orderId", r.get("orderId"));
        status.addProperty("platType", order.get("platType").getAsString());
        status.addProperty("payStatus", 0);
        return status;
    }

    private static String text(JsonObject fields, String key) {
        JsonElement e = fields == null ? null : fields.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** The request with a Base64-of-Base64 JSON body (the login requests) read into its fields. */
    private static Req decoded(Req r) {
        String b = r.body().trim();
        if (b.isEmpty() || b.startsWith("{"))
            return r;
        JsonObject fields = r.fields().deepCopy();
        String json = new String(Base64.getDecoder().decode(Base64.getDecoder().decode(b)), StandardCharsets.UTF_8);
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json).getAsJsonObject().entrySet())
            fields.add(e.getKey(), e.getValue());
        return new Req(r.method(), r.path(), r.query(), r.body(), fields, r.remote());
    }

    /**
     * Channel login: the user is kept by login type and what that login carries: the phone for a
     * mobile login (which needs the code sent to that phone), the TapTap account (its name, all that
     * the request tells of it) for a TapTap login, the device for a visitor login and the code for
     * every other login; a login without it is refused. The first login is new. Each login gives a
     * new token.
     */
    private Object login(Req raw) {
        Req r = decoded(raw);
        String tp = r.get("tp");
        boolean mobile = "app-mobile".equals(tp);
        if (mobile && (r.get("phone").isEmpty() || !r.get("code").equals(verifyCodes.get(r.get("phone")))))
            throw new Refusal(20001, "验证码错误");
        String id = mobile ? r.get("phone") : "app-taptap".equals(tp) ? r.get("userName")
                : "app-visitor".equals(tp) ? r.get("deviceId") : r.get("code");
        if (tp.isEmpty() || id.isEmpty())
            throw new Refusal(20002, "缺少登录类型或账号");
        String uniqueId = "u" + md5(tp + ":" + id).substring(0, 12);
        boolean isNew = users.add(uniqueId);
        String token = md5(uniqueId + random.nextLong());
        tokens.put(uniqueId, token);
        JsonObject user = new JsonObject();
        user.addProperty("uniqueId", uniqueId);
        user.addProperty("token", token);
        user.addProperty("timestamp", System.currentTimeMillis() / 1000L);
        JsonObject sdk = new JsonObject();
        sdk.addProperty("uniqueId", uniqueId);
        sdk.addProperty("loginTp", tp);
        sdk.addProperty("originalChannel", r.get("channel"));
        sdk.addProperty("birthday", "");
        sdk.addProperty("realName", false);
        sdk.addProperty("isNewUser", isNew);
        JsonObject data = new JsonObject();
        data.add("combUser", user);
        data.add("combSdkInfo", sdk);
        System.out.println("stub login " + tp + " " + uniqueId + (isNew ? " new" : ""));
        return data;
    }

    /** Token check: true when loginInfo's user is known here and carries the token it was last given. */
    private Object checkToken(Req raw) {
        JsonElement info = decoded(raw).fields().get("loginInfo");
        JsonElement user = info != null && info.isJsonObject() ? info.getAsJsonObject().get("combUser") : null;
        if (user == null || !user.isJsonObject())
            return false;
        String token = text(user.getAsJsonObject(), "token");
        return !token.isEmpty() && token.equals(tokens.get(text(user.getAsJsonObject(), "uniqueId")));
    }

    /** Makes a six-digit code for the phone, keeps it for the mobile login and prints it. */
    private Object sendVerifyCode(Req r) {
        String phone = r.get("phone");
        if (phone.isEmpty())
            throw new Refusal(20003, "手机号为空");
        String code = String.format("%06d", random.nextInt(1000000));
        verifyCodes.put(phone, code);
        System.out.println("stub verify code " + phone + " " + code);
        return null;
    }

    /** The last verify code sent to the phone, or null. */
    public String verifyCode(String phone) {
        return verifyCodes.get(phone);
    }

    /** The WeChat user behind a code. */
    private Object wxUserInfo(Req r) {
        String code = r.get("code");
        if (code.isEmpty())
            throw new Refusal(20004, "code为空");
        String name = "wx_" + md5(code).substring(0, 8);
        JsonObject info = new JsonObject();
        info.addProperty("userName", name);
        info.addProperty("userIcon", "https://example.invalid/wx/" + name + ".png");
        info.addProperty("encryptUserData", Base64.getEncoder().encodeToString((r.get("uniqueId") + ":" + name).getBytes(StandardCharsets.UTF_8)));
        return info;
    }
}
