/*
 * Reports whether the active network is connected, using the deprecated NetworkInfo API.
 */
package com.galratix.games.android.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * ネットワーク状態のユーティリティ。
 */
public final class NetworkUtil {
    private NetworkUtil() {
    }

    /** @return 有効なネットワークに接続していれば true */
    @SuppressWarnings("deprecation")
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
