// Stand-in for the games store's API server, which can't be had here. It serves, per app id, the config,
// the update info, the banners of the asked site and the APK bytes from the data file store-api.properties,
// and prints every usage log it receives. Start it alone: java stubs/storeapi/StoreApiServer.java [port]
package storeapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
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
import java.util.function.Function;

/** GET /api/config, /api/update_info, /api/free_banner and /apk/{app id}.apk; POST /api/usage_log. */
public final class StoreApiServer {
    private static final String[] UPDATE_INFO_KEYS = {
        "app_title", "app_version_name", "app_version_code", "file_size", "update_date", "package_url", "package_name"};

    private final Properties data = new Properties();
    private final List<String> usageLogs = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private StoreApiServer(int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/storeapi/store-api.properties"))) {
            data.load(reader);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/config", e -> answerApp(e, id -> "{\"site\":" + json(app(id, "site")) + "}"));
        server.createContext("/api/update_info", e -> answerApp(e, id -> {
            StringBuilder body = new StringBuilder("{\"body\":{\"app_id\":").append(json(id));
            for (String key : UPDATE_INFO_KEYS) {
                String value = app(id, key);
                body.append(",\"").append(key).append("\":").append(key.matches(".*(code|size)") ? value : json(value));
            }
            String host = e.getRequestHeaders().getFirst("Host");
            return body.append(",\"download_url\":").append(json("http://" + host + "/apk/" + id + ".apk")).append("}}").toString();
        }));
        server.createContext("/api/free_banner", e -> answerApp(e, id -> banners("true".equals(query(e, "adult")) ? "ADULT" : "GENERAL")));
        server.createContext("/api/usage_log", e -> {
            String log = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            usageLogs.add(log);
            System.out.println("usage log: " + log);
            answer(e, 200, "{}");
        });
        server.createContext("/apk/", e -> {
            String id = e.getRequestURI().getPath().replaceAll("^/apk/|\\.apk$", "");
            if (app(id, "site") == null) {
                answer(e, 404, "no apk for " + id);
                return;
            }
            // The body is the app id's characters repeated to file_size bytes, so its length
            // matches the advertised size (id "ab" with size 5 gives "ababa"); unlike a real APK,
            // which is a ZIP archive, these bytes can't be opened or installed as a package.
            byte[] apk = new byte[Integer.parseInt(app(id, "file_size"))];
            for (int i = 0; i < apk.length; i++) {
                apk[i] = (byte) id.charAt(i % id.length());
            }
            e.sendResponseHeaders(200, apk.length);
            e.getResponseBody().write(apk);
            e.close();
        });
        server.start();
    }

    /** Starts the server on the port, 0 for a free one. */
    public static StoreApiServer start(int port) throws IOException {
        return new StoreApiServer(port);
    }

    /** @return the API's base URL, for the SDK setting */
    public String getApiBaseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort() + "/api";
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** @return the usage logs received, as JSON texts */
    public List<String> getUsageLogs() {
        return usageLogs;
    }

    public void stop() {
        server.stop(0);
    }

    private void answerApp(HttpExchange exchange, Function<String, String> answer) throws IOException {
        String id = query(exchange, "app_id");
        if (id == null || id.isEmpty()) {
            answer(exchange, 400, "app_id is required");
        } else if (app(id, "site") == null) {
            answer(exchange, 404, "{\"error\":" + json("unknown app id: " + id) + "}");
        } else {
            answer(exchange, 200, answer.apply(id));
        }
    }

    private String app(String id, String key) {
        return data.getProperty(id + "." + key);
    }

    /** Banners are lines "banner.SITE.n=displayOrder imageUrl url logId". */
    private String banners(String site) {
        StringBuilder builder = new StringBuilder("{\"banners\":[");
        for (int n = 1; app("banner." + site, "" + n) != null; n++) {
            String[] banner = app("banner." + site, "" + n).split(" ");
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

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        StoreApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("store API stand-in at " + server.getApiBaseUrl());
    }
}
