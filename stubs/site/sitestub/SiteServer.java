// Stand-in for the site's web service (news-site.example and newsroom.example), which cannot be had
// here. It serves what the app calls, from a JSON data file (stubs/site.json by default), over HTTPS
// on 127.0.0.1:443 with the keystore stubs/site.p12; stubs/hosts points the site's names at it.
// What calls change (device tokens and their topics, users' lists, video markers) lives in memory.
package sitestub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer {
    private static final String API = "/tncms/webservice/v1/";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static HttpsServer server;
    private static volatile SiteServer current;

    private JsonObject data;
    private final Map<String, Set<String>> devices = new HashMap<>();
    private final Map<String, Map<String, List<String>>> lists = new HashMap<>();
    private final Map<String, Map<String, Long>> markers = new HashMap<>();
    private final Set<String> failing = new LinkedHashSet<>();
    private Map<String, String> lastParams;

    /** Starts the service with stubs/site.json, or serves it afresh when it runs already. */
    public static SiteServer start() throws Exception {
        return start(Paths.get("stubs/site.json"));
    }

    public static synchronized SiteServer start(Path dataFile) throws Exception {
        SiteServer site = new SiteServer(JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject());
        if (server == null) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get("stubs/site.p12"))) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", exchange -> current.handle(exchange));
            server.start();
        }
        current = site;
        return site;
    }

    private SiteServer(JsonObject data) {
        this.data = data;
        for (Map.Entry<String, JsonElement> device : data.getAsJsonObject("devices").entrySet()) {
            devices.put(device.getKey(), new LinkedHashSet<>(strings(device.getValue().getAsJsonArray())));
        }
        for (JsonElement user : data.getAsJsonArray("users")) {
            Map<String, List<String>> userLists = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> list : user.getAsJsonObject().getAsJsonObject("lists").entrySet()) {
                userLists.put(list.getKey(), strings(list.getValue().getAsJsonArray()));
            }
            lists.put(name(user), userLists);
        }
    }

    /** The parameters of the last request. */
    public synchronized Map<String, String> lastParams() {
        return lastParams;
    }

    /** Makes an endpoint, such as "assetlist/add_asset", answer 503 from now on. */
    public synchronized void fail(String endpoint) {
        failing.add(endpoint);
    }

    /** The saved video positions of a user, by asset id. */
    public synchronized Map<String, Long> markers(String user) {
        return markers.getOrDefault(user, Map.of());
    }

    /** The topics a device token is subscribed to; null for a token never registered. */
    public synchronized Set<String> topics(String token) {
        return devices.get(token);
    }

    /** A user's named asset list. */
    public synchronized List<String> list(String user, String list) {
        return lists.get(user).getOrDefault(list, List.of());
    }

    private static class Reply extends Exception {
        final int status;

        Reply(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement reply;
        try {
            lastParams = params(exchange);
            reply = answer(exchange.getRequestURI().getPath().replaceAll("/+$", ""), lastParams);
        } catch (Reply e) {
            status = e.status;
            JsonObject error = new JsonObject();
            error.addProperty("error", e.getMessage());
            reply = error;
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonElement answer(String path, Map<String, String> params) throws Reply {
        if (path.equals("/tncms/eedition/mergepdf")) {
            return mergePdf(params.get("uuid"));
        }
        if (!path.startsWith(API)) {
            return file(path);
        }
        if (failing.contains(path.substring(API.length()))) {
            throw new Reply(503, "service unavailable");
        }
        switch (path.substring(API.length())) {
            case "editorial/search": return search(params);
            case "editorial/get": return find("assets", "id", params.get("id"));
            case "app/notification": return notification(params);
            case "eedition/list_publications": return data.getAsJsonArray("publications");
            case "eedition/list_editions": return editions(params.get("pub_id"));
            case "eedition/list_pages": return pages(find("editions", "id", params.get("edition_id")));
            case "eedition/get_page": return find("pages", "id", params.get("page_id"));
            case "video/set_marker": return setMarker(params);
            case "assetlist/add_asset": return changeList(params, true);
            case "assetlist/remove_asset": return changeList(params, false);
            case "assetlist/get_lists": return results(new ArrayList<>(lists.get(user(params)).keySet()), false);
            case "assetlist/get_assets": return results(lists.get(user(params)).getOrDefault(params.get("list"), List.of()), true);
            case "user/get_public_profile": return find("users", "name", params.get("user")).get("profile");
            case "app/config": return profile(params);
            case "app/section": return section(params);
            default: return file(path.substring(API.length() - 1));
        }
    }

    private JsonElement search(Map<String, String> params) {
        List<String> words = split(params.get("q"), " ");
        List<String> sections = split(params.get("c[]"), ",");
        List<String> types = split(params.get("t"), ",");
        JsonArray matches = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("assets")) {
            JsonObject asset = element.getAsJsonObject();
            String title = text(asset, "title").toLowerCase();
            if (words.stream().allMatch(word -> title.contains(word.toLowerCase()))
                    && (sections.isEmpty() || sections.contains(text(asset, "section")))
                    && (!params.containsKey("a") || params.get("a").equals(text(asset, "author")))
                    && (types.isEmpty() || types.contains(text(asset, "type")))
                    && !text(asset, "section").equals(params.get("nsa"))) {
                matches.add(asset);
            }
        }
        int offset = Integer.parseInt(params.getOrDefault("o", "0"));
        int limit = Integer.parseInt(params.getOrDefault("l", String.valueOf(matches.size())));
        JsonArray results = new JsonArray();
        for (int i = offset; i < matches.size() && results.size() < limit; i++) {
            results.add(matches.get(i));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("total", matches.size());
        reply.add("results", results);
        return reply;
    }

    private JsonElement notification(Map<String, String> params) {
        String action = params.getOrDefault("action", "");
        Set<String> topics = devices.get(params.get("token"));
        if (action.equals("topics")) {
            JsonArray reply = new JsonArray();
            for (String topic : topics == null ? Set.<String>of() : topics) {
                JsonObject item = new JsonObject();
                item.addProperty("id", topic);
                reply.add(item);
            }
            JsonObject wrapper = new JsonObject();
            wrapper.add("topics", reply);
            return wrapper;
        }
        boolean success = true;
        if (action.equals("register")) {
            devices.putIfAbsent(params.get("token"), new LinkedHashSet<>());
        } else if (action.equals("token_refresh")) {
            Set<String> moved = devices.remove(params.get("old_token"));
            success = moved != null;
            if (success) {
                devices.put(params.get("new_token"), moved);
            }
        } else if (action.equals("subscribe") && topics != null) {
            topics.add(params.get("topic"));
        } else if (action.equals("unsubscribe") && topics != null) {
            topics.remove(params.get("topic"));
        } else {
            success = false;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", success);
        return reply;
    }

    private JsonElement editions(String pubId) {
        JsonArray editions = new JsonArray();
        for (JsonElement edition : data.getAsJsonArray("editions")) {
            if (text(edition.getAsJsonObject(), "pub_id").replace("&", "").replace(" ", "").equals(pubId)) {
                editions.add(edition);
            }
        }
        return editions;
    }

    private JsonObject pages(JsonObject edition) {
        JsonArray pages = new JsonArray();
        for (JsonElement page : data.getAsJsonArray("pages")) {
            if (text(page.getAsJsonObject(), "edition_id").equals(text(edition, "id"))) {
                pages.add(page);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("edition_id", text(edition, "id"));
        reply.add("pages", pages);
        return reply;
    }

    /** No PDF is made: the url names the edition's pages that the merged file would hold. */
    private JsonElement mergePdf(String uuid) throws Reply {
        List<String> pageIds = new ArrayList<>();
        for (JsonElement page : pages(find("editions", "id", uuid)).getAsJsonArray("pages")) {
            pageIds.add(text(page.getAsJsonObject(), "id"));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("url", "https://news-site.example/tncms/eedition/pdf/" + uuid + ".pdf?pages=" + String.join(",", pageIds));
        return reply;
    }

    private JsonElement setMarker(Map<String, String> params) throws Reply {
        String user = user(params);
        long seconds = Long.parseLong(params.get("seconds"));
        markers.computeIfAbsent(user, u -> new HashMap<>()).put(params.get("asset_id"), seconds);
        JsonObject reply = new JsonObject();
        reply.addProperty("asset_id", params.get("asset_id"));
        reply.addProperty("seconds", seconds);
        return reply;
    }

    private JsonElement changeList(Map<String, String> params, boolean add) throws Reply {
        List<String> list = lists.get(user(params)).computeIfAbsent(params.get("list"), l -> new ArrayList<>());
        String asset = params.get("asset");
        list.remove(asset);
        if (add) {
            list.add(asset);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        return reply;
    }

    private JsonObject results(List<String> ids, boolean assets) throws Reply {
        JsonArray results = new JsonArray();
        for (String id : ids) {
            results.add(assets ? find("assets", "id", id) : new JsonPrimitive(id));
        }
        JsonObject reply = new JsonObject();
        reply.add("results", results);
        return reply;
    }

    private JsonElement profile(Map<String, String> params) throws Reply {
        JsonObject newest = null;
        for (JsonElement element : data.getAsJsonArray("profiles")) {
            JsonObject profile = element.getAsJsonObject();
            int version = profile.get("version").getAsInt();
            if (text(profile, "id").equals(params.get("id")) && text(profile, "platform").equals(params.get("platform"))
                    && (params.containsKey("version") ? params.get("version").equals(String.valueOf(version))
                    : newest == null || version > newest.get("version").getAsInt())) {
                newest = profile;
            }
        }
        if (newest == null) {
            throw new Reply(404, "no such profile");
        }
        return newest;
    }

    private JsonElement section(Map<String, String> params) throws Reply {
        for (JsonElement element : data.getAsJsonArray("sections")) {
            JsonObject section = element.getAsJsonObject();
            if (text(section, "profile_id").equals(params.get("profile_id")) && text(section, "platform").equals(params.get("platform"))
                    && text(section, "id").equals(params.get("id"))) {
                JsonObject reply = new JsonObject();
                for (String key : Arrays.asList("id", "title", "url")) {
                    reply.add(key, section.get(key));
                }
                return reply;
            }
        }
        throw new Reply(404, "no such section");
    }

    private JsonElement file(String path) throws Reply {
        JsonElement file = data.getAsJsonObject("files").get(path);
        if (file == null) {
            throw new Reply(404, "not found: " + path);
        }
        return file;
    }

    private String user(Map<String, String> params) throws Reply {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (text(user.getAsJsonObject(), "token").equals(params.get("authtoken"))) {
                return name(user);
            }
        }
        throw new Reply(401, "unknown authtoken");
    }

    private JsonObject find(String kind, String key, String value) throws Reply {
        for (JsonElement element : data.getAsJsonArray(kind)) {
            if (text(element.getAsJsonObject(), key).equals(value)) {
                return element.getAsJsonObject();
            }
        }
        throw new Reply(404, "no such " + kind + ": " + value);
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static List<String> split(String value, String separator) {
        List<String> parts = new ArrayList<>();
        for (String part : (value == null ? "" : value).split(separator)) {
            if (!part.isBlank()) {
                parts.add(part.trim());
            }
        }
        return parts;
    }

    private static List<String> strings(JsonArray array) {
        List<String> strings = new ArrayList<>();
        array.forEach(element -> strings.add(element.getAsString()));
        return strings;
    }

    private static String name(JsonElement user) {
        return text(user.getAsJsonObject(), "name");
    }

    private static String text(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : "";
    }
}
