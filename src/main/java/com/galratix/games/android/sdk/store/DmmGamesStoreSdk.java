/*
 * Process-wide holder of the SDK settings and of the app config fetched from the API server.
 * initialize builds the instance, publishes it, then blocks until the config request finishes.
 * getInstance returns null until then. ApiRequest reads the API base URL through getInstance,
 * which sets the order of steps inside initialize.
 */
package com.galratix.games.android.sdk.store;

import com.galratix.games.api.mobile.model.ConfigGet;
import com.galratix.games.log.Log;
import com.galratix.games.sdk.setting.DmmGamesSdkSetting;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ゲームストア SDK。設定とアプリの設定を保持する。
 */
public final class DmmGamesStoreSdk {
    private static volatile DmmGamesStoreSdk instance;

    private final DmmGamesSdkSetting settings;
    private volatile ConfigGet.Entry configGet;

    private DmmGamesStoreSdk(DmmGamesSdkSetting settings) {
        this.settings = settings;
    }

    /** @return 初期化済みのインスタンス。初期化前は null */
    public static DmmGamesStoreSdk getInstance() {
        return instance;
    }

    /**
     * SDK を初期化し、アプリの設定を API サーバーから読み込む。
     *
     * @param settings SDK の設定
     * @return 初期化したインスタンス
     */
    public static DmmGamesStoreSdk initialize(DmmGamesSdkSetting settings) {
        DmmGamesStoreSdk sdk = new DmmGamesStoreSdk(settings);
        // Published before the request because the request thread looks up this instance for the
        // API base URL. Without it, the call would fail as not initialized.
        instance = sdk;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // get() blocks, so initialize returns only after the HTTP call ends.
            ConfigGet.Response response = new ConfigGet.Request(settings.getAppId()).execute(executor).get();
            sdk.configGet = response.get();
            // A null model covers network errors, an error key in the JSON and parse failures
            // alike. The SDK is still returned, with config null.
            if (sdk.configGet == null) {
                Log.err().println("config not loaded: HTTP " + response.getHttpStatus() + " " + response.getRawBody());
            }
        } catch (Exception e) {
            e.printStackTrace(Log.err());
        } finally {
            // Shuts down the one-off executor so its thread ends after the single request.
            executor.shutdown();
        }
        return sdk;
    }

    public DmmGamesSdkSetting getSettings() {
        return settings;
    }

    /** @return アプリの設定。読み込めなかった場合は null */
    public ConfigGet.Entry getConfigGet() {
        return configGet;
    }

    /** @return 成人向けサイトのアプリなら true */
    public boolean isAdult() {
        // Config that never loaded counts as not adult.
        return configGet != null && configGet.getSite() == ConfigGet.Site.ADULT;
    }
}
