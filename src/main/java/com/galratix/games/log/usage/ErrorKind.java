package com.galratix.games.log.usage;

/**
 * 利用ログのエラー種別。
 */
public enum ErrorKind {
    /** ゲーム更新画面のエラー */
    OPTIONAL_UPDATE
}
