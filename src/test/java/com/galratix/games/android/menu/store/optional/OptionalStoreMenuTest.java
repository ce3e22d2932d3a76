/*
 * Checks where the optional store menu sends each menu kind. Without the store app, the
 * announcement and my-game kinds should start web pages whose host depends on the app's site and
 * the environment. With the store package installed, they should start that package through its
 * own scheme, carrying the app id. The update kind should open the update screen in both cases,
 * and a last test checks that the screen takes the calling activity's system UI flags.
 */
package com.galratix.games.android.menu.store.optional;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.galratix.games.StoreTestBase;
import com.galratix.games.android.menu.DmmGamesAndroidMenu.Kind;
import com.galratix.games.android.sdk.store.optional.DmmGamesUpdateGameActivity;
import com.galratix.games.sdk.setting.DmmGamesSdkSetting.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class OptionalStoreMenuTest extends StoreTestBase {
    private static final String UPDATE_SCREEN = DmmGamesUpdateGameActivity.class.getName();

    /**
     * Returns the intent the menu started, taken from Robolectric's record of started activities.
     */
    private static Intent open(Context context, Kind kind) {
        new DmmGamesAndroidOptionalStoreMenu().openMenuItem(context, kind);
        return nextStartedActivity();
    }

    private static String open(Kind kind) {
        Intent intent = open(RuntimeEnvironment.getApplication(), kind);
        // An explicit intent reduces to its class name, and an implicit one to its package and
        // data URI. A null package prints as the word null, as the expected strings show.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getPackage() + " " + intent.getDataString();
    }

    @Test
    public void withoutStoreOpensWebPagesForSiteAndEnvironmentAndUpdateScreen() {
        // The two settings, sample_quest in production and night_club in staging, are expected to
        // pick different hosts for the same kinds.
        initialize("sample_quest", Environment.PRODUCTION);
        assertEquals("null https://message.games.sample-store.com.example/list/", open(Kind.ANNOUNCEMENT));
        assertEquals("null https://library.games.sample-store.com.example/", open(Kind.MY_GAME));
        assertEquals(UPDATE_SCREEN, open(Kind.UPDATE));
        initialize("night_club", Environment.STAGING);
        assertEquals("null https://message.games.sample-store.co.jp.example/list/", open(Kind.ANNOUNCEMENT));
        assertEquals("null https://library.stg.games.sample-store.co.jp.example/", open(Kind.MY_GAME));
    }

    @Test
    public void withStoreOpensStoreAppButUpdateScreenForUpdate() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.galratix.games.store";
        // Registering the package with Robolectric's package manager makes the store app look
        // installed to the menu.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        initialize("sample_quest", Environment.PRODUCTION);
        assertEquals("com.galratix.games.store galratixgamesstore://announcement?app_id=sample_quest", open(Kind.ANNOUNCEMENT));
        assertEquals("com.galratix.games.store galratixgamesstore://my_game?app_id=sample_quest", open(Kind.MY_GAME));
        assertEquals(UPDATE_SCREEN, open(Kind.UPDATE));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void updateScreenTakesCallerSystemUiFlags() {
        initialize("sample_quest", Environment.PRODUCTION);
        Activity game = Robolectric.setupActivity(Activity.class);
        // Fullscreen and immersive flags are set on the caller's window so the test can check that
        // they carry over into the screen opened from it.
        game.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        Intent intent = open(game, Kind.UPDATE);
        // The screen is built from the exact intent the menu produced for this caller.
        Activity screen = Robolectric.buildActivity(DmmGamesUpdateGameActivity.class, intent).setup().get();
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE, screen.getWindow().getDecorView().getSystemUiVisibility());
    }
}
