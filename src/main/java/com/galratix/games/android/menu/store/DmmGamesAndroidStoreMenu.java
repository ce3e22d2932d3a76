/*
 * Opens pages of the store app through a custom-scheme view intent bound to the store's package.
 * If the store app is missing, it opens the store's download page in a browser instead.
 * openMenuItem maps a Kind to a page name, and openStore checks installation, builds the URI with
 * the app id from the SDK settings and starts it. The protected methods can be overridden by a
 * subclass.
 */
package com.galratix.games.android.menu.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galratix.games.android.menu.DmmGamesAndroidMenu;
import com.galratix.games.android.sdk.store.DmmGamesStoreSdk;
import com.galratix.games.android.util.store.DmmGamesAndroidStoreUtil;
import com.galratix.games.api.mobile.model.ConfigGet;
import com.galratix.games.sdk.setting.DmmGamesSdkSetting;

import java.util.Locale;

/**
 * ゲームストアアプリの各画面を開くメニュー。
 * ゲームストアが未インストールの場合はゲームストアのダウンロードページをブラウザで開きます。
 */
public class DmmGamesAndroidStoreMenu implements DmmGamesAndroidMenu {
    /** ゲームストアアプリの画面URIフォーマット(画面, アプリID)。 */
    private static final String STORE_URI_FORMAT = "galratixgamesstore://%s?app_id=%s";
    /** ゲームストアアプリのダウンロードページURL。 */
    private static final String STORE_DOWNLOAD_PAGE_URL = "https://games.sample-store.com.example/app/";

    @Override
    public void openMenuItem(Context context, Kind kind) {
        // UPDATE goes through openUpdateView, so a subclass can change only that action. Its
        // default page is detail.
        if (kind == Kind.UPDATE) {
            openUpdateView(context);
            return;
        }
        openStore(context, kind.name().toLowerCase(Locale.ENGLISH));
    }

    /**
     * ゲーム アップデート画面表示。ゲームストアアプリの本ゲームのページを開く。
     * @param context Context。
     */
    protected void openUpdateView(Context context) {
        openStore(context, "detail");
    }

    private void openStore(Context context, String page) {
        // Without the store app, the page name is dropped and the generic download page opens.
        if (!DmmGamesAndroidStoreUtil.isGamesStoreInstalled(context)) {
            openBrowser(context, STORE_DOWNLOAD_PAGE_URL);
            return;
        }
        DmmGamesSdkSetting setting = getSetting();
        // Before the SDK is initialized, the query ends in app_id= with no value.
        String appId = setting == null ? "" : setting.getAppId();
        // For example, page my_game and app id abc give a URI with my_game as the host and
        // app_id=abc as the query.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.ENGLISH, STORE_URI_FORMAT, page, appId)));
        // Limits intent resolution to the store package, so another app that handles the same
        // scheme is not chosen.
        intent.setPackage(DmmGamesAndroidStoreUtil.GAMES_STORE_PACKAGE_NAME);
        start(context, intent);
    }

    /**
     * URL をブラウザで開く。
     * @param context Context
     * @param url URL
     */
    protected void openBrowser(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static void start(Context context, Intent intent) {
        // Activity以外のContextから起動する場合は新しいタスクとして起動する
        if (!(context instanceof Activity)) {
            // Android throws when an activity is started from a non-Activity context without
            // NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** @return SDK の設定。初期化前は null */
    protected DmmGamesSdkSetting getSetting() {
        DmmGamesStoreSdk sdk = DmmGamesStoreSdk.getInstance();
        // Returns null instead of throwing when initialize has not run.
        return sdk == null ? null : sdk.getSettings();
    }

    /** @return アプリの設定。初期化前や取得できなかった場合は null */
    protected ConfigGet.Entry getConfigGet() {
        DmmGamesStoreSdk sdk = DmmGamesStoreSdk.getInstance();
        // Also null when the config request failed or produced no model.
        return sdk == null ? null : sdk.getConfigGet();
    }
}
