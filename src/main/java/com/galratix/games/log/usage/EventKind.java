package com.galratix.games.log.usage;

/**
 * 利用ログのイベント種別。
 */
public enum EventKind {
    /** ゲーム更新画面の表示 */
    OPTIONAL_UPDATE_PAGE,
    /** ゲーム更新画面の固定バナーのクリック */
    OPTIONAL_UPDATE_FIXED_BANNER_CLICK,
    /** ゲーム更新画面のフレキシブルバナーのクリック */
    OPTIONAL_UPDATE_FLEXIBLE_BANNER_CLICK
}
