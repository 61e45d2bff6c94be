package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in for the back end (it commands vehicles): an HTTP server on 127.0.0.1 answering every
 * ApiService endpoint from what it is sent and from backend.json (vehicles and depots), and the app
 * store's app-info page with the app's download URL. It keeps
 * what it is told (commands per IMEI, tokens, bindings, log records) for a run to read back.
 */
public class StandInBackEnd {
    private static final String BASE = "/basecamp/v1/";
    private final HttpServer server;
    private final JsonObject data;
    private final Random random = new Random();

    /** Every request, in order: {"path", "method", "query", "body"}. */
    public final List<JsonObject> requests = Collections.synchronizedList(new ArrayList<>());
    /** The command objects ({"c", "param"}) sent for each IMEI. */
    public final Map<String, List<JsonObject>> commands = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, Integer> tokens = Collections.synchronizedMap(new HashMap<>());
    /** Box IMEI bound to each car number, and controller bindings as "carId/productType" -> imei. */
    public final Map<String, String> boxBindings = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, String> controllerBindings = Collections.synchronizedMap(new HashMap<>());
    public final List<JsonObject> logs = Collections.synchronizedList(new ArrayList<>());
    /** The app store's app-info page names this download; null names none. */
    public volatile String storeApkUrl;
    /** Command numbers (c) the vehicles refuse. */
    public final Set<Integer> refusedCommands = Collections.synchronizedSet(new HashSet<>());

    public StandInBackEnd() throws IOException {
        try (InputStream in = StandInBackEnd.class.getResourceAsStream("backend.json")) {
            data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement v : data.getAsJsonArray("vehicles")) {
            tokens.put(v.getAsJsonObject().get("imei").getAsString(), v.getAsJsonObject().get("token").getAsInt());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        storeApkUrl = url() + "files/inspections.apk";
    }

    /** The base URL to set as the app's setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public List<JsonObject> commandsFor(String imei) {
        List<JsonObject> list = commands.get(imei);
        return list == null ? Collections.emptyList() : list;
    }

    private JsonObject vehicle(String numberOrImei) {
        for (JsonElement v : data.getAsJsonArray("vehicles")) {
            JsonObject o = v.getAsJsonObject();
            if (o.get("number").getAsString().equals(numberOrImei) || o.get("imei").getAsString().equals(numberOrImei)) return o;
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        String text = bytes.toString("UTF-8");
        JsonObject body = text.isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
        JsonObject record = new JsonObject();
        record.addProperty("path", path);
        record.addProperty("method", exchange.getRequestMethod());
        record.add("query", new Gson().toJsonTree(query));
        record.add("body", body);
        requests.add(record);

        JsonObject reply;
        if (path.equals("/cgi-bin/mapp/mapp_info")) {
            reply = appInfo();
        } else if (!path.startsWith(BASE)) {
            reply = null;
        } else {
            reply = answer(path.substring(BASE.length()), exchange.getRequestMethod(), query, body);
        }
        byte[] out = reply == null ? "{}".getBytes(StandardCharsets.UTF_8) : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JsonObject answer(String route, String method, Map<String, String> query, JsonObject body) {
        String imei = body.has("imei") && !body.get("imei").isJsonNull() ? body.get("imei").getAsString() : query.get("imei");
        switch (route) {
            case "factoryInspection/detection":
                if ("GET".equals(method)) {
                    JsonObject v = vehicle(query.get("number"));
                    if (v == null) return fail("message", "车辆不存在");
                    JsonObject info = new JsonObject();
                    for (String key : new String[]{"imei", "agentId", "carId"}) info.add(key, v.get(key));
                    JsonObject resp = new JsonObject();
                    resp.add("deviceInfo", info);
                    return ok("data", resp);
                }
                if (imei == null || vehicle(imei) == null) return fail("message", "设备不存在");
                JsonObject cmd = body.getAsJsonObject("cmd");
                commands.computeIfAbsent(imei, k -> Collections.synchronizedList(new ArrayList<>())).add(cmd);
                int c = cmd.get("c").getAsInt();
                if (refusedCommands.contains(c)) return fail("message", "设备离线");
                if (c == 59) {
                    JsonObject camera = new JsonObject();
                    camera.addProperty("event", 1);
                    camera.addProperty("fault", 0);
                    camera.addProperty("LabelType", 2);
                    camera.addProperty("DetSimilar", 95);
                    camera.addProperty("Angle90Res", 1);
                    camera.addProperty("AngleDet", 12);
                    JsonObject result = new JsonObject();
                    result.add("camera", camera);
                    return ok("result", result);
                }
                return ok("data", new JsonPrimitive("ok"));
            case "factoryInspection/detection/getToken":
                if (!tokens.containsKey(imei)) return fail("message", "无token");
                return ok("data", token(tokens.get(imei)));
            case "factoryInspection/detection/setToken": {
                if (vehicle(imei) == null) return fail("message", "设备不存在");
                int token = random.nextInt();
                tokens.put(imei, token);
                return ok("data", token(token));
            }
            case "factoryInspection/detection/operationBox": {
                String carId = body.get("carId").getAsString();
                if (body.get("type").getAsInt() == 1) {
                    boxBindings.put(carId, imei);
                    return ok("data", new JsonPrimitive("ok"));
                }
                if (!imei.equals(boxBindings.get(carId))) return fail("message", "盒子未绑定该车辆");
                boxBindings.remove(carId);
                return ok("data", new JsonPrimitive("ok"));
            }
            case "factoryInspection/detection/electricBind": {
                String key = body.get("carId").getAsString() + "/" + body.get("productType").getAsInt();
                if (body.get("type").getAsInt() == 1) {
                    controllerBindings.put(key, imei);
                    return ok("data", new JsonPrimitive("ok"));
                }
                if (!imei.equals(controllerBindings.get(key))) return fail("prompt", "中控未绑定该车辆");
                controllerBindings.remove(key);
                return ok("data", new JsonPrimitive("ok"));
            }
            case "factoryInspection/detection/carSearching":
                if (vehicle(imei) == null) return fail("message", "设备不存在");
                commands.computeIfAbsent(imei, k -> Collections.synchronizedList(new ArrayList<>())).add(body.getAsJsonObject("cmd"));
                return ok("data", new JsonPrimitive("ok"));
            case "logger":
                logs.add(body);
                return ok("data", new JsonPrimitive("ok"));
            case "depot/list": {
                JsonObject list = new JsonObject();
                list.add("list", data.getAsJsonArray("depots"));
                return ok("data", list);
            }
            default:
                return null;
        }
    }

    private JsonObject appInfo() {
        JsonObject reply = new JsonObject();
        com.google.gson.JsonArray apps = new com.google.gson.JsonArray();
        if (storeApkUrl != null) {
            JsonObject app = new JsonObject();
            app.addProperty("url", storeApkUrl);
            apps.add(app);
        }
        reply.add("app", apps);
        return reply;
    }

    private static JsonObject token(int token) {
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        return o;
    }

    private static JsonObject ok(String field, JsonElement value) {
        JsonObject o = new JsonObject();
        o.addProperty("suc", true);
        o.addProperty("code", 0);
        o.add(field, value);
        return o;
    }

    /** A refusal; "message" comes as error.err.message, another field name straight under error. */
    private static JsonObject fail(String field, String text) {
        JsonObject error = new JsonObject();
        if ("message".equals(field)) {
            JsonObject err = new JsonObject();
            err.addProperty("message", text);
            error.add("err", err);
        } else {
            error.addProperty(field, text);
        }
        JsonObject o = new JsonObject();
        o.addProperty("suc", false);
        o.addProperty("code", 1);
        o.add("error", error);
        return o;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }
}
