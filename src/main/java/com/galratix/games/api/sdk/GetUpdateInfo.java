/*
 * Update-info API request for one app id. The JSON becomes an UpdateInfoModel, whose body may be
 * null.
 */
package com.galratix.games.api.sdk;

import com.galratix.games.api.ApiRequest;
import com.galratix.games.api.ApiResponse;

import org.json.JSONObject;

/**
 * ゲームのアップデート情報取得 API。
 */
public final class GetUpdateInfo {
    private GetUpdateInfo() {
    }

    /** リクエスト */
    public static class Request extends ApiRequest<UpdateInfoModel, Response> {
        public Request(String appId) {
            // URL-encoding the id keeps characters such as & from breaking the query.
            super("/update_info?app_id=" + encode(appId), Response::new);
        }

        @Override
        protected UpdateInfoModel parse(JSONObject json) throws Exception {
            return new UpdateInfoModel(json);
        }
    }

    /** レスポンス */
    public static class Response extends ApiResponse<UpdateInfoModel> {
    }
}
