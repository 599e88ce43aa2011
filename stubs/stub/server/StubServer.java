/*
 * A stand-in for the YouTube Data API v3 (www.googleapis.com) and the app's own backend
 * (backend.example), which cannot be reached here. It answers from a JSON data file, read
 * afresh on every request from the path in the system property "stub.server.data".
 *
 * Data file: {"apiKeys": [...], "publicKey": "...", "skus": {"inapp": [...], "subs": [...]},
 *             "pageSize": 2, "channels": [{"id", "title", "owner", "thumbnail", "banner",
 *             "statistics": {...}}]}
 *
 * TLS key material comes from the key store named by javax.net.ssl.trustStore (password
 * javax.net.ssl.trustStorePassword, default "changeit"), so clients using that trust store
 * trust this server.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer implements HttpHandler {
    private static final String STARTED_PROPERTY = "stub.server.started";
    private static final String DATA_PROPERTY = "stub.server.data";
    private static final String BACKEND_HOST = "backend.example";
    private static final String JSON = "application/json; charset=UTF-8";
    private static final String TOKEN_PREFIX = "offset=";
    private static final Gson GSON = new Gson();

    private final boolean log;

    private StubServer(boolean log) {
        this.log = log;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StubServer <data.json> [port]");
            System.exit(2);
        }
        System.setProperty(DATA_PROPERTY, args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        start(port, true);
        System.out.println("stub server listening on " + address() + ":" + port + ", data " + args[0]);
        Thread.currentThread().join();
    }

    /** Starts the server on port 443 once per JVM (the marker lives in the system properties). */
    public static synchronized void ensureStarted(String dataFile) {
        System.setProperty(DATA_PROPERTY, dataFile);
        Properties props = System.getProperties();
        synchronized (props) {
            if (props.getProperty(STARTED_PROPERTY) != null) {
                return;
            }
            props.setProperty(STARTED_PROPERTY, "true");
        }
        try {
            start(443, false);
        } catch (Exception e) {
            System.clearProperty(STARTED_PROPERTY);
            throw new IllegalStateException("stub server failed to start", e);
        }
    }

    private static void start(int port, boolean log) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", new StubServer(log));
        server.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        // The dispatcher thread inherits the daemon flag of the thread that starts the server.
        Thread starter = new Thread(server::start, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    /** The loopback address that the hosts file gives the data API's host name (127.0.0.1 by default). */
    private static java.net.InetAddress address() throws IOException {
        return java.net.InetAddress.getByName("www.googleapis.com");
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path == null) {
            throw new IllegalStateException("system property javax.net.ssl.trustStore is not set");
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** An error answer; thrown from anywhere while handling a request. */
    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String type = JSON;
        byte[] body;
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) {
                throw new Failure(405, "Method not allowed");
            }
            if (path.startsWith("/images/") && path.endsWith(".png")) {
                type = "image/png";
                body = png(path.substring("/images/".length()));
            } else {
                body = GSON.toJson(route(exchange, path)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Failure f) {
            code = f.code;
            type = JSON;
            body = error(f.code, f.getMessage());
        } catch (Exception e) {
            code = 500;
            type = JSON;
            body = error(500, String.valueOf(e));
        }
        if (log) {
            System.out.println(code + " " + host(exchange) + " " + exchange.getRequestURI());
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static JsonElement route(HttpExchange exchange, String path) throws Exception {
        if (BACKEND_HOST.equals(host(exchange))) {
            return backend(path);
        }
        boolean channels = path.equals("/youtube/v3/channels");
        if (!channels && !path.equals("/youtube/v3/search")) {
            throw new Failure(404, "Not found: " + path);
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        // Any Authorization header of the form "Bearer token-for-<name>" is accepted as signed in
        // as that name. The real API instead validates OAuth 2.0 access tokens.
        String account = account(exchange.getRequestHeaders().getFirst("Authorization"));
        if (channels && "true".equals(query.get("mine")) && account == null) {
            throw new Failure(401, "Request had invalid authentication credentials.");
        }
        JsonObject data = loadData();
        if (account == null) {
            String key = query.get("key");
            if (key == null) {
                throw new Failure(403, "The request is missing a valid API key.");
            }
            if (!strings(data.get("apiKeys")).contains(key)) {
                throw new Failure(403, "API key not valid. Please pass a valid API key.");
            }
        }
        return channels ? channels(data, query, account) : search(data, query);
    }

    private static JsonElement backend(String path) throws Exception {
        JsonObject data = loadData();
        if (path.equals("/publicKey")) {
            return obj("data", data.get("publicKey"));
        } else if (path.equals("/keys")) {
            return obj("data", GSON.toJsonTree(strings(data.get("apiKeys"))));
        } else if (path.startsWith("/skus/") && path.indexOf('/', 6) < 0) {
            JsonObject skus = data.has("skus") ? data.getAsJsonObject("skus") : new JsonObject();
            return obj("data", GSON.toJsonTree(strings(skus.get(path.substring(6)))));
        }
        throw new Failure(404, "Not found: " + path);
    }

    private static JsonElement channels(JsonObject data, Map<String, String> query, String account)
            throws Failure {
        String part = query.get("part");
        if (part == null || part.isEmpty()) {
            throw new Failure(400, "Required parameter: part");
        }
        Set<String> parts = new HashSet<String>(Arrays.asList(part.split(",")));
        List<JsonObject> all = channelList(data);
        JsonArray items = new JsonArray();
        if (query.get("id") != null) {
            for (String id : query.get("id").split(",")) {
                for (JsonObject c : all) {
                    if (id.trim().equals(text(c, "id"))) {
                        items.add(channelItem(c, parts));
                    }
                }
            }
        } else if ("true".equals(query.get("mine"))) {
            for (JsonObject c : all) {
                if (account.equals(text(c, "owner"))) {
                    items.add(channelItem(c, parts));
                }
            }
        } else {
            throw new Failure(400, "No filter selected. Expected one of: id, mine");
        }
        return obj("kind", "youtube#channelListResponse", "items", items);
    }

    private static JsonObject channelItem(JsonObject c, Set<String> parts) {
        JsonObject item = obj("kind", "youtube#channel", "id", text(c, "id"));
        if (parts.contains("snippet")) {
            item.add("snippet", obj("title", text(c, "title"), "thumbnails", thumbnails(c)));
        }
        if (parts.contains("statistics") && c.has("statistics")) {
            item.add("statistics", c.get("statistics"));
        }
        if (parts.contains("brandingSettings")) {
            item.add("brandingSettings", obj("image", obj("bannerMobileImageUrl", text(c, "banner"))));
        }
        return item;
    }

    /**
     * Unlike the real search.list, this ignores the part and type parameters and returns only
     * channels. The real method requires part and by default also returns videos and playlists.
     */
    private static JsonElement search(JsonObject data, Map<String, String> query) throws Failure {
        String q = query.get("q") == null ? "" : query.get("q").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> hits = new ArrayList<JsonObject>();
        for (JsonObject c : channelList(data)) {
            String title = text(c, "title") == null ? "" : text(c, "title").toLowerCase(Locale.ROOT);
            boolean match = title.contains(q);
            if (!match && !q.isEmpty()) {
                match = true;
                for (String word : q.split("\\s+")) {
                    match &= title.contains(word);
                }
            }
            if (match) {
                hits.add(c);
            }
        }
        // A pageSize in the data file overrides any maxResults in the request, which the real API
        // would honour. The default of five matches the real one.
        int size = 5;
        try {
            if (data.has("pageSize")) {
                size = data.get("pageSize").getAsInt();
            } else if (query.get("maxResults") != null) {
                size = Integer.parseInt(query.get("maxResults"));
            }
        } catch (NumberFormatException e) {
            throw new Failure(400, "Invalid maxResults");
        }
        // Values below one become one and there is no upper bound. The real API accepts zero and
        // rejects maxResults above 50.
        size = Math.max(1, size);
        int offset = query.get("pageToken") == null ? 0 : offset(query.get("pageToken"));
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(hits.size(), offset + size); i++) {
            JsonObject c = hits.get(i);
            items.add(obj("kind", "youtube#searchResult",
                    "id", obj("kind", "youtube#channel", "channelId", text(c, "id")),
                    "snippet", obj("channelId", text(c, "id"), "title", text(c, "title"),
                            "thumbnails", thumbnails(c))));
        }
        JsonObject out = obj("kind", "youtube#searchListResponse");
        if (offset + size < hits.size()) {
            out.addProperty("nextPageToken", token(offset + size));
        }
        if (offset > 0) {
            out.addProperty("prevPageToken", token(Math.max(0, offset - size)));
        }
        out.add("pageInfo", obj("totalResults", hits.size(), "resultsPerPage", size));
        out.add("items", items);
        return out;
    }

    private static String token(int offset) {
        byte[] raw = (TOKEN_PREFIX + offset).getBytes(StandardCharsets.UTF_8);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }

    private static int offset(String token) throws Failure {
        try {
            String raw = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
            if (raw.startsWith(TOKEN_PREFIX)) {
                int offset = Integer.parseInt(raw.substring(TOKEN_PREFIX.length()));
                if (offset >= 0) {
                    return offset;
                }
            }
        } catch (IllegalArgumentException e) {
            // falls through to the error below (NumberFormatException is one too)
        }
        throw new Failure(400, "Invalid value for parameter pageToken: " + token);
    }

    private static byte[] png(String name) throws IOException {
        boolean banner = name.contains("banner");
        int width = banner ? 320 : 48;
        int height = banner ? 80 : 48;
        int h = name.hashCode() * 0x9E3779B1;
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, (h ^ (h >>> 15)) & 0xFFFFFF);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static JsonObject loadData() throws IOException {
        String path = System.getProperty(DATA_PROPERTY);
        if (path == null) {
            throw new IOException("system property " + DATA_PROPERTY + " is not set");
        }
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        JsonObject data = GSON.fromJson(text, JsonObject.class);
        return data == null ? new JsonObject() : data;
    }

    private static List<JsonObject> channelList(JsonObject data) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        if (data.has("channels") && data.get("channels").isJsonArray()) {
            for (JsonElement e : data.getAsJsonArray("channels")) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    private static List<String> strings(JsonElement element) {
        List<String> out = new ArrayList<String>();
        if (element != null && element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) {
                out.add(e.getAsString());
            }
        }
        return out;
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject thumbnails(JsonObject channel) {
        // Only a default thumbnail is given, while the real API also returns medium and high ones.
        return obj("default", obj("url", text(channel, "thumbnail")));
    }

    /** A JSON object from name/value pairs; null values are left out of the output by Gson. */
    private static JsonObject obj(Object... pairs) {
        JsonObject out = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            out.add((String) pairs[i], value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        }
        return out;
    }

    private static String account(String authorization) {
        String prefix = "bearer token-for-";
        if (authorization == null || authorization.length() <= prefix.length()
                || !authorization.toLowerCase(Locale.ROOT).startsWith(prefix)) {
            return null;
        }
        return authorization.substring(prefix.length()).trim();
    }

    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            return "";
        }
        int end = host.startsWith("[") ? host.indexOf(']') + 1 : host.indexOf(':');
        return (end > 0 ? host.substring(0, end) : host).toLowerCase(Locale.ROOT);
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> out = new HashMap<String, String>();
        if (raw == null) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!out.containsKey(name)) {
                out.put(name, value);
            }
        }
        return out;
    }

    private static byte[] error(int code, String message) {
        // The real API's error object also carries an errors list with a domain and reason for
        // each entry, which this body leaves out.
        JsonObject out = obj("error", obj("code", code, "message", message));
        return GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
    }
}
