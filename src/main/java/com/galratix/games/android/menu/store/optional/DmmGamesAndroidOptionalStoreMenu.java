/*
 * Changes the store menu for devices where the game store app is not installed: announcement and
 * my-game items open a web page in the browser, and the update screen first tries to start a
 * bundled update activity. openMenuItem calls isHandleMenuKind to decide whether to handle the
 * kind here, then getTransitionUrl to choose a URL builder. Each builder puts the domain from
 * getDomain into a format string, and getDomain depends on the site reported by the config entry.
 * Every other case is passed to the parent class, and so is a failed update launch.
 */
package com.galratix.games.android.menu.store.optional;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galratix.games.android.menu.DmmGamesAndroidMenu;
import com.galratix.games.android.menu.store.DmmGamesAndroidStoreMenu;
import com.galratix.games.android.util.store.DmmGamesAndroidStoreUtil;
import com.galratix.games.android.util.view.DmmGamesSystemUiHelper;
import com.galratix.games.api.mobile.model.ConfigGet;
import com.galratix.games.log.Log;
import com.galratix.games.sdk.setting.DmmGamesSdkSetting;

import java.util.Locale;

/**
 * ゲーム 機能拡張用メニュークラス。
 * ゲームストアがインストールされていない環境を考慮した処理を提供します。
 */
public class DmmGamesAndroidOptionalStoreMenu extends DmmGamesAndroidStoreMenu {
    /** 機能拡張時の呼び出しサンプル実装している、ゲーム更新画面を起動するActivityのクラスパス。 */
    private static final String UPDATE_ACTIVITY_CLASS_NAME =
            "com.galratix.games.android.sdk.store.optional.DmmGamesUpdateGameActivity";

    /** 一般ユーザー向けドメイン指定。 */
    private static final String GENERAL_DOMAIN = "com";
    /** 成人向けユーザー向けドメイン指定。 */
    private static final String ADULT_DOMAIN = "co.jp";

    /**
     * デフォルト構成のお知らせウェブページ遷移先URLフォーマット。
     */
    private static final String ANNOUNCE_WEB_PAGE_URL_FORMAT = "https://message.games.sample-store.%s.example/list/";
    /**
     * 本番環境向け・デフォルト構成のマイゲームウェブページ遷移先URLフォーマット。
     */
    private static final String MY_GAME_WEB_PAGE_URL_FORMAT_PROD = "https://library.games.sample-store.%s.example/";
    /**
     * ステージング環境向け・デフォルト構成のマイゲームウェブページ遷移先URLフォーマット。
     */
    private static final String MY_GAME_WEB_PAGE_URL_FORMAT_STG = "https://library.stg.games.sample-store.%s.example/";

    /**
     * ゲーム アップデート画面表示。
     * 本メソッドでは、本SDKに内包される DmmGamesUpdateGameActivity を表示する実装を提供しています。
     * 起動に失敗した場合は従来処理が実行されます。
     * @param context Context。
     */
    @Override
    protected void openUpdateView(Context context) {
        try {
            // The activity class is looked up by name at runtime, so when it is absent the
            // exception is caught below and the parent's update behavior runs.
            Class<?> activity = Class.forName(UPDATE_ACTIVITY_CLASS_NAME);
            Intent intent = new Intent(context, activity);
            // Activity以外のContextから起動する場合は新しいタスクとして起動する
            if (!(context instanceof Activity)) {
                // Android expects NEW_TASK when an activity is started from a context that is not
                // an Activity. setFlags replaces any flags already set on the intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            DmmGamesSystemUiHelper.prepareActivityIntent(context, intent);
            // Catching Throwable also covers failures from startActivity itself, such as an
            // activity that cannot be resolved, and every such failure falls back to the parent's
            // view.
            context.startActivity(intent);
        } catch (Throwable e) {
            //CHECKSTYLE:OFF
            e.printStackTrace(Log.err());
            //CHECKSTYLE:ON
            super.openUpdateView(context);
        }
    }


    /**
     * ゲーム メニュー画面表示
     * @param context Context
     * @param kind メニューの種類
     */
    @Override
    public void openMenuItem(Context context, DmmGamesAndroidMenu.Kind kind) {
        // False when the store is installed or the kind is neither ANNOUNCEMENT nor MY_GAME, so
        // the menu behaves as it does in the parent class.
        if (!isHandleMenuKind(context, kind)) {
            //お知らせ・マイゲーム、(インストールされていない場合以外について)は従来通り
            super.openMenuItem(context, kind);
            return;
        }
        String url = getTransitionUrl(kind);

        //ウェブページへ遷移したかったが、URLがnullの場合は従来処理が実行される
        if (url == null) {
            // getTransitionUrl returns null only for kinds other than the two handled ones, and
            // the parent then handles the item.
            super.openMenuItem(context, kind);
            return;
        }

        // ウェブページ遷移
        openBrowser(context, url);
    }

    /**
     * 指定メニュー種別のWebページ遷移先URL.
     *
     * @param kind メニューの種類
     * @return 遷移先のWebページ遷移先URL。該当しない種類の場合はnull。
     */
    private String getTransitionUrl(DmmGamesAndroidMenu.Kind kind) {
        if (kind == DmmGamesAndroidMenu.Kind.ANNOUNCEMENT) {
            //お知らせ
            return getAnnounceWebPageUrl();
        } else if (kind == DmmGamesAndroidMenu.Kind.MY_GAME) {
            //マイゲーム
            return getMyGamePageUrl();
        }

        // Only ANNOUNCEMENT and MY_GAME map to a page, and their builders never return null.
        return null;
    }

    /**
     * ゲームストアがインストールされていない場合の処理を適用すべきメニュー種別によるものか否かを判定。
     *
     * @param context Context。
     * @param kind メニューの種類
     * @return ゲームストアが未インストールかつ適用すべきメニュー種別であればtrue、そうでなければfalse
     */
    private boolean isHandleMenuKind(Context context, DmmGamesAndroidMenu.Kind kind) {
        //ゲームストアが未インストールかつ適用すべき種類のメニューである場合のみTrue
        return (kind == DmmGamesAndroidMenu.Kind.ANNOUNCEMENT || kind == DmmGamesAndroidMenu.Kind.MY_GAME)
                && !DmmGamesAndroidStoreUtil.isGamesStoreInstalled(context);
    }

    /**
     * マイゲームウェブページ遷移先URL.
     *
     * @return マイゲームウェブページ遷移先のURL。
     */
    private String getMyGamePageUrl() {
        DmmGamesSdkSetting setting = getSetting();
        String format;
        // 設定が取得できない場合、またはステージング環境でない場合は本番環境向けURLを用いる。
        if (setting == null || setting.getEnvironment() == null || !setting.getEnvironment().isStaging()) {
            format = MY_GAME_WEB_PAGE_URL_FORMAT_PROD;
        } else {
            format = MY_GAME_WEB_PAGE_URL_FORMAT_STG;
        }
        return String.format(Locale.ENGLISH, format, getDomain());
    }

    /**
     * お知らせウェブページ遷移先URL.
     *
     * @return お知らせウェブページ遷移先のURL。
     */
    private String getAnnounceWebPageUrl() {
        return String.format(Locale.ENGLISH, ANNOUNCE_WEB_PAGE_URL_FORMAT, getDomain());
    }

    /**
     * ドメイン取得。一般 or 成人 判定
     * @return 成人の場合は「co.jp」、一般の場合は「com」
     */
    private String getDomain() {
        if (isAdult()) {
            return ADULT_DOMAIN;
        }
        return GENERAL_DOMAIN;
    }

    /**
     * 成人かどうかを判定
     * @return 成人の場合は「true」、一般の場合は「false」
     */
    private boolean isAdult() {
        final ConfigGet.Entry data = getConfigGet();
        if (data == null) {
            // Without a config entry the user is treated as general, so URLs use the com domain.
            return false;
        }
        return data.getSite() == ConfigGet.Site.ADULT;
    }
}
