/*
 * Config API: requests /config for a URL-encoded app id and parses the JSON into an Entry with the
 * site kind.
 */
package com.galratix.games.api.mobile.model;

import com.galratix.games.api.ApiRequest;
import com.galratix.games.api.ApiResponse;

import org.json.JSONObject;

/**
 * アプリの設定取得 API。
 */
public final class ConfigGet {
    private ConfigGet() {
    }

    /** サイト種別 */
    public enum Site {
        GENERAL, ADULT
    }

    /** アプリの設定 */
    public static class Entry {
        private final Site site;

        Entry(JSONObject json) throws Exception {
            // site must be exactly GENERAL or ADULT. Any other text or a missing key throws, which
            // ApiRequest records as the error on a 2xx response.
            site = Site.valueOf(json.getString("site"));
        }

        public Site getSite() {
            return site;
        }
    }

    /** リクエスト */
    public static class Request extends ApiRequest<Entry, Response> {
        public Request(String appId) {
            // For example, an app id of a b is sent as a+b.
            super("/config?app_id=" + encode(appId), Response::new);
        }

        @Override
        protected Entry parse(JSONObject json) throws Exception {
            return new Entry(json);
        }
    }

    /** レスポンス */
    public static class Response extends ApiResponse<Entry> {
    }
}
