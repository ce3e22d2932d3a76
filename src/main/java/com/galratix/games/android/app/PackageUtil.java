/*
 * Decides whether an app package should be offered an update by comparing its installed version
 * code with a served one.
 */
package com.galratix.games.android.app;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * インストール済みパッケージのユーティリティ。
 */
public final class PackageUtil {
    private PackageUtil() {
    }

    /**
     * @param versionCode 配信中のバージョンコード
     * @param packageName パッケージ名
     * @return 未インストール、またはインストール済みのバージョンコードが小さければ true
     */
    @SuppressWarnings("deprecation")
    public static boolean isAbleToUpdate(Context context, int versionCode, String packageName) {
        try {
            // Uses strict less-than, so installed 5 against served 6 gives true, and equal
            // versions give false.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode < versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }
}
