/*
 * Base for GET calls to the API server: a subclass gives the path with its query and a parse
 * method, and execute runs the call on the given executor. call first fetches the status and body;
 * a network failure is stored and ends the call. Otherwise the body is parsed as JSON, recording
 * an error key or a parse failure instead of a model. The base URL is read from the SDK singleton
 * at call time, so the SDK must be initialized first.
 */
package com.galratix.games.api;

import com.galratix.games.android.sdk.store.DmmGamesStoreSdk;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Supplier;

/**
 * SDK の設定の API サーバーへの GET リクエスト。応答の JSON をモデルにする。
 *
 * @param <M> レスポンスのモデル
 * @param <R> レスポンス
 */
public abstract class ApiRequest<M, R extends ApiResponse<M>> {
    private final String path;
    private final Supplier<R> responseFactory;

    /**
     * @param path ベースURLからのパスとクエリ
     * @param responseFactory レスポンスの生成
     */
    protected ApiRequest(String path, Supplier<R> responseFactory) {
        this.path = path;
        this.responseFactory = responseFactory;
    }

    /** 応答の JSON からモデルを作る。 */
    protected abstract M parse(JSONObject json) throws Exception;

    /** @return URL エンコードした値 */
    protected static String encode(String value) {
        // The Charset overload throws no checked exception. Spaces become plus signs.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * リクエストを実行する。
     *
     * @param executor 実行するスレッド
     * @return レスポンス
     */
    public Future<R> execute(ExecutorService executor) {
        // Returns at once. Network and parse failures come back inside the response rather than as
        // an exception from get.
        return executor.submit(this::call);
    }

    private R call() {
        // Creates a fresh response per call and fills its package-private fields directly.
        R response = responseFactory.get();
        try {
            DmmGamesStoreSdk sdk = DmmGamesStoreSdk.getInstance();
            // Reported as a network error, so callers check a single field.
            if (sdk == null) {
                throw new IOException("SDK not initialized");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(sdk.getSettings().getApiBaseUrl() + path).openConnection();
            response.httpStatus = connection.getResponseCode();
            // Status 400 and above reads the error stream, and a null stream gives an empty body.
            InputStream in = response.httpStatus < 400 ? connection.getInputStream() : connection.getErrorStream();
            response.rawBody = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            connection.disconnect();
        } catch (IOException e) {
            // Returns with no model and no error set.
            response.networkError = e;
            return response;
        }
        try {
            JSONObject json = new JSONObject(response.rawBody);
            // An error key marks a server error even with status 200.
            if (json.has("error")) {
                response.error = new IOException("API error: " + json.get("error"));
            } else {
                response.model = parse(json);
            }
        } catch (Exception e) {
            // 2xx 以外で JSON でない応答は HTTP ステータスで判断させる
            if (response.httpStatus / 100 == 2) {
                // For example, 200 with malformed JSON or a missing field sets error, while 500
                // with an HTML page leaves both error and model null.
                response.error = e;
            }
        }
        return response;
    }
}
