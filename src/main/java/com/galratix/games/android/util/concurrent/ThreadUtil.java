/*
 * Detects the main thread by looper identity. A thread with no looper gives false.
 */
package com.galratix.games.android.util.concurrent;

import android.os.Looper;

/**
 * スレッドのユーティリティ。
 */
public final class ThreadUtil {
    private ThreadUtil() {
    }

    /** @return UIスレッドなら true */
    public static boolean isUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
