// Stand-in for the games store's API server, which can't be had here. It serves, per app id, the config,
// the update info, the banners of the asked site and the APK bytes from the data file store-api.properties,
// and prints every usage log it receives. Start it alone: java stubs/storeapi/StoreApiServer.java [port]
package storeapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/** The store API server stand-in: GET /api/config, /api/update_info, /api/free_banner, /apk/{id}.apk; POST /api/usage_log. */
public final class StoreApiServer {
    private static final String DATA_FILE = "stubs/storeapi/store-api.properties";

    private final Properties data = new Properties();
    private final List<String> usageLogs = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private StoreApiServer(int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/config", e -> answerApp(e, id -> "{\"site\":" + json(site(id)) + "}"));
        server.createContext("/api/update_info", e -> answerApp(e, id -> "{\"body\":{\"app_id\":" + json(id)
                + ",\"app_title\":" + json(app(id, "title")) + ",\"app_version_name\":" + json(app(id, "versionName"))
                + ",\"app_version_code\":" + app(id, "versionCode") + ",\"file_size\":" + app(id, "apkSize")
                + ",\"update_date\":" + json(app(id, "date")) + ",\"package_url\":" + json(app(id, "icon"))
                + ",\"package_name\":" + json(app(id, "packageName"))
                + ",\"download_url\":" + json("http://" + e.getRequestHeaders().getFirst("Host") + "/apk/" + id + ".apk") + "}}"));
        server.createContext("/api/free_banner", e -> answerApp(e, id -> banners(Boolean.parseBoolean(query(e, "adult")) ? "ADULT" : "GENERAL")));
        server.createContext("/api/usage_log", e -> {
            String log = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            usageLogs.add(log);
            System.out.println("usage log: " + log);
            answer(e, 200, "{}".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/apk/", e -> {
            String id = e.getRequestURI().getPath().replaceAll("^/apk/|\\.apk$", "");
            if (site(id) == null) {
                answer(e, 404, ("no apk for " + id).getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] apk = new byte[Integer.parseInt(app(id, "apkSize"))];
            for (int i = 0; i < apk.length; i++) {
                apk[i] = (byte) id.charAt(i % id.length());
            }
            answer(e, 200, apk);
        });
        server.start();
    }

    /** Starts the server on the port, 0 for a free one. */
    public static StoreApiServer start(int port) throws IOException {
        return new StoreApiServer(port);
    }

    /** @return the base URL of the API that a setting points at */
    public String getApiBaseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort() + "/api";
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** @return the usage logs received, as their JSON texts */
    public List<String> getUsageLogs() {
        return usageLogs;
    }

    public void stop() {
        server.stop(0);
    }

    private interface Answer {
        String of(String appId);
    }

    private void answerApp(HttpExchange exchange, Answer answer) throws IOException {
        String appId = query(exchange, "app_id");
        if (appId == null || appId.isEmpty()) {
            answer(exchange, 400, "app_id is required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean known = site(appId) != null;
        String body = known ? answer.of(appId) : "{\"error\":" + json("unknown app id: " + appId) + "}";
        answer(exchange, known ? 200 : 404, body.getBytes(StandardCharsets.UTF_8));
    }

    private String site(String appId) {
        return data.getProperty(appId + ".site");
    }

    private String app(String appId, String key) {
        return data.getProperty(appId + "." + key);
    }

    /** Banners are lines "banner.SITE.n=displayOrder imageUrl url logId". */
    private String banners(String site) {
        StringBuilder builder = new StringBuilder("{\"banners\":[");
        for (int n = 1; data.getProperty("banner." + site + "." + n) != null; n++) {
            String[] banner = data.getProperty("banner." + site + "." + n).trim().split("\\s+");
            builder.append(n > 1 ? "," : "").append("{\"display_order\":").append(banner[0])
                    .append(",\"image_url\":").append(json(banner[1])).append(",\"url\":").append(json(banner[2]))
                    .append(",\"log_id\":").append(json(banner[3])).append('}');
        }
        return builder.append("]}").toString();
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String json(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StoreApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("store API stand-in at " + server.getApiBaseUrl());
    }
}
