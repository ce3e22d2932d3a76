package com.galratix.games.util;

/**
 * 文字列ユーティリティ。
 */
public final class StringUtil {
    private StringUtil() {
    }

    /** @return null または空文字列なら true */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
