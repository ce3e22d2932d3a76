package com.galratix.games.api;

import java.io.IOException;

/**
 * API のレスポンス。
 *
 * @param <M> レスポンスのモデル
 */
public class ApiResponse<M> {
    IOException networkError;
    Exception error;
    int httpStatus;
    String rawBody;
    M model;

    /** @return 応答が得られなかった場合の例外、そうでなければ null */
    public IOException getNetworkError() {
        return networkError;
    }

    /** @return 応答を読めなかった、またはサーバーがエラーを返した場合の例外、そうでなければ null */
    public Exception getError() {
        return error;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getRawBody() {
        return rawBody;
    }

    /** @return 応答から作ったモデル */
    public M get() {
        return model;
    }
}
