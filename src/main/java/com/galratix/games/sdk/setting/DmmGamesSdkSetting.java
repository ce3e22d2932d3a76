package com.galratix.games.sdk.setting;

/**
 * SDK の設定。ゲームのアプリID、接続環境と API サーバーのベースURLを持つ。
 */
public class DmmGamesSdkSetting {
    /** 接続環境 */
    public enum Environment {
        PRODUCTION, STAGING;

        /** @return ステージング環境なら true */
        public boolean isStaging() {
            return this == STAGING;
        }
    }

    private final String appId;
    private final Environment environment;
    private final String apiBaseUrl;

    /**
     * @param appId ゲームのアプリID
     * @param environment 接続環境
     * @param apiBaseUrl API サーバーのベースURL(末尾の / なし)
     */
    public DmmGamesSdkSetting(String appId, Environment environment, String apiBaseUrl) {
        this.appId = appId;
        this.environment = environment;
        this.apiBaseUrl = apiBaseUrl;
    }

    public String getAppId() {
        return appId;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public String getApiBaseUrl() {
        return apiBaseUrl;
    }
}
