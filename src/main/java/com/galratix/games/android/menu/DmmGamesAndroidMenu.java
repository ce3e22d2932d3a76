package com.galratix.games.android.menu;

import android.content.Context;

/**
 * ゲーム メニュー。
 */
public interface DmmGamesAndroidMenu {
    /** メニューの種類 */
    enum Kind {
        /** お知らせ */
        ANNOUNCEMENT,
        /** マイゲーム */
        MY_GAME,
        /** ゲームのアップデート */
        UPDATE
    }

    /**
     * メニュー項目を開く。
     *
     * @param context Context
     * @param kind メニューの種類
     */
    void openMenuItem(Context context, Kind kind);
}
