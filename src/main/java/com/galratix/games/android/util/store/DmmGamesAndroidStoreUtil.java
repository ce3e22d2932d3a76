/*
 * Detects the store app by asking the package manager for its package info.
 */
package com.galratix.games.android.util.store;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * ゲームストアアプリのユーティリティ。
 */
public final class DmmGamesAndroidStoreUtil {
    /** ゲームストアアプリのパッケージ名 */
    public static final String GAMES_STORE_PACKAGE_NAME = "com.galratix.games.store";

    private DmmGamesAndroidStoreUtil() {
    }

    /** @return ゲームストアアプリがインストールされていれば true */
    public static boolean isGamesStoreInstalled(Context context) {
        try {
            // Only whether the lookup succeeds matters; the returned info is ignored.
            context.getPackageManager().getPackageInfo(GAMES_STORE_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
