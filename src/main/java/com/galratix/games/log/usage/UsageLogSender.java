/*
 * Turns usage events and errors into JSON entries and posts them to the API server's usage_log
 * endpoint, away from the caller's thread. The public methods pass key/value pairs to send, which
 * reads the app id and base URL from the SDK's current settings. With no SDK or no settings, the
 * entry is only printed to the debug log. Posts queue on one shared worker, and I/O failures are
 * printed to the error log rather than thrown.
 */
package com.galratix.games.log.usage;

import com.galratix.games.android.sdk.store.DmmGamesStoreSdk;
import com.galratix.games.log.Log;
import com.galratix.games.sdk.setting.DmmGamesSdkSetting;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 利用ログを API サーバーのログ受信口へ、呼び出し元とは別のスレッドで送信する。
 */
public final class UsageLogSender {
    /**
     * One worker thread sends the posts one at a time, in the order they were queued.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private UsageLogSender() {
    }

    /** イベントログを送信する。 */
    public static void sendEvent(EventKind kind, String value) {
        send("event", kind.name(), "value", value);
    }

    /** エラーログを送信する。 */
    public static void sendError(ErrorKind kind, int code) {
        send("error", kind.name(), "code", code);
    }

    /** API のレスポンスを添えてエラーログを送信する。 */
    public static void sendError(ErrorKind kind, int code, int httpStatus, String rawBody) {
        send("error", kind.name(), "code", code, "http_status", httpStatus, "raw_body", rawBody);
    }

    /**
     * values alternates String keys and their values, so its length must be even; an odd length
     * throws ArrayIndexOutOfBoundsException at values[i + 1].
     */
    private static void send(String type, String kind, Object... values) {
        DmmGamesStoreSdk sdk = DmmGamesStoreSdk.getInstance();
        DmmGamesSdkSetting setting = sdk == null ? null : sdk.getSettings();
        // LinkedHashMap keeps insertion order in the map. For example, sendError(OPTIONAL_UPDATE,
        // 2004, 400, body) puts type, kind, app_id, code, http_status, raw_body.
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("type", type);
        entry.put("kind", kind);
        entry.put("app_id", setting == null ? null : setting.getAppId());
        for (int i = 0; i < values.length; i += 2) {
            entry.put((String) values[i], values[i + 1]);
        }
        // The body is built before the settings check so that an entry that can't be sent still
        // appears in the debug log.
        final String body = new JSONObject(entry).toString();
        if (setting == null) {
            Log.debug().println("usage log not sent, SDK not initialized: " + body);
            return;
        }
        final String url = setting.getApiBaseUrl() + "/usage_log";
        EXECUTOR.execute(() -> post(url, body));
    }

    private static void post(String url, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code makes the request complete; the status itself is not
            // checked.
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace(Log.err());
        }
    }
}
