/*
 * Banner API request: builds the /free_banner path from the app id and the adult flag, and parses
 * the reply into FreeBannerModel.
 */
package com.galratix.games.api.sdk;

import com.galratix.games.api.ApiRequest;
import com.galratix.games.api.ApiResponse;

import org.json.JSONObject;

/**
 * フレキシブルバナー取得 API。
 */
public final class GetFreeBannerApi {
    private GetFreeBannerApi() {
    }

    /** リクエスト */
    public static class Request extends ApiRequest<FreeBannerModel, Response> {
        /**
         * @param appId アプリID
         * @param isAdult 成人向けサイトのバナーなら true
         */
        public Request(String appId, boolean isAdult) {
            // The flag is appended as text, adult=true or adult=false. Only the app id is
            // URL-encoded.
            super("/free_banner?app_id=" + encode(appId) + "&adult=" + isAdult, Response::new);
        }

        @Override
        protected FreeBannerModel parse(JSONObject json) throws Exception {
            return new FreeBannerModel(json);
        }
    }

    /** レスポンス */
    public static class Response extends ApiResponse<FreeBannerModel> {
    }
}
