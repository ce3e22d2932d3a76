/*
 * Catalog of errors for the game update screen, each with a numeric code, a message string
 * resource and a retry flag. The thousands digit groups the cases: 1xxx setup, 2xxx the
 * update-info call, 3xxx the download and 4xxx the banner call. getErrorMessage formats the
 * resolved message together with the code, and optionally with an extra code.
 */
package com.galratix.games.android.sdk.store.optional.error;

import android.content.Context;

import com.galratix.games.android.sdk.store.optional.internal.R;

/**
 * ゲーム更新画面のエラー。
 */
public enum OptionalStoreUpdateError {
    SDK_NOT_INITIALIZED_AT_FRAGMENT(1001, R.string.error_optional_message_sdk, false),
    SETTING_IS_NULL(1002, R.string.error_optional_message_setting, false),
    /**
     * Several 2xxx cases share one detail message, so only the code tells them apart for the user.
     */
    APK_DETAIL_FUTURE_NULL(2001, R.string.error_optional_message_detail, false),
    /**
     * Only 2002, 3001 and 3002 are retryable.
     */
    APK_DETAIL_NETWORK_ERROR(2002, R.string.error_optional_message_network, true),
    APK_DETAIL_ERROR_API(2003, R.string.error_optional_message_detail, false),
    APK_DETAIL_HTTP_STATUS(2004, R.string.error_optional_message_http, false),
    APK_DETAIL_MODEL_NULL(2005, R.string.error_optional_message_detail, false),
    APK_DETAIL_BODY_NULL(2006, R.string.error_optional_message_detail, false),
    APK_DETAIL_EXCEPTION(2007, R.string.error_optional_message_detail, false),
    APK_DOWNLOAD_FAILED(3001, R.string.error_optional_message_download, true),
    APK_DOWNLOAD_DISCONNECTED(3002, R.string.error_optional_message_disconnected, true),
    APK_DOWNLOAD_TASK_MAX(3003, R.string.error_optional_message_task_max, false),
    /**
     * Every banner case shares one message, and none is retryable, including the network case
     * 4002, unlike 2002.
     */
    FLEXIBLE_BANNER_FUTURE_NULL(4001, R.string.error_optional_message_banner, false),
    FLEXIBLE_BANNER_NETWORK_ERROR(4002, R.string.error_optional_message_banner, false),
    FLEXIBLE_BANNER_ERROR_API(4003, R.string.error_optional_message_banner, false),
    FLEXIBLE_BANNER_HTTP_STATUS(4004, R.string.error_optional_message_banner, false),
    FLEXIBLE_BANNER_MODEL_NULL(4005, R.string.error_optional_message_banner, false),
    FLEXIBLE_BANNER_LIST_NULL(4006, R.string.error_optional_message_banner, false);

    private final int errorCode;
    private final int messageId;
    private final boolean retryError;

    OptionalStoreUpdateError(int errorCode, int messageId, boolean retryError) {
        this.errorCode = errorCode;
        this.messageId = messageId;
        this.retryError = retryError;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** @return リトライできるエラーなら true */
    public boolean isRetryError() {
        return retryError;
    }

    /** @return エラーコードを添えたエラーメッセージ */
    public String getErrorMessage(Context context) {
        // The format resource receives two arguments, the resolved message text and the code, for
        // example the detail text and 2001.
        return context.getString(R.string.error_optional_message_format, context.getString(messageId), errorCode);
    }

    /** @return エラーコードと拡張エラーコード(HTTPステータスなど)を添えたエラーメッセージ */
    public String getErrorMessage(Context context, int extendErrorCode) {
        // Adds a third argument, such as HTTP status 503 for APK_DETAIL_HTTP_STATUS.
        return context.getString(R.string.error_optional_message_extended_format,
                context.getString(messageId), errorCode, extendErrorCode);
    }
}
