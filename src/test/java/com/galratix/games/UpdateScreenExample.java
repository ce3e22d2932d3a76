/*
 * Walks the host game's path end to end and prints each step instead of asserting. It opens every
 * menu kind through the optional store menu. It builds the update screen from the intent started
 * by the last kind, and waits for the update info and banners. It then prints what the screen
 * shows, presses update, and prints the install intent and the usage logs the server received.
 */
package com.galratix.games;

import android.content.Intent;
import android.view.View;

import com.galratix.games.android.menu.DmmGamesAndroidMenu.Kind;
import com.galratix.games.android.menu.store.optional.DmmGamesAndroidOptionalStoreMenu;
import com.galratix.games.android.sdk.store.optional.DmmGamesUpdateGameActivity;
import com.galratix.games.android.sdk.store.optional.internal.R;
import com.galratix.games.sdk.setting.DmmGamesSdkSetting.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host game's part, end to end: mvn -B test -Dtest=UpdateScreenExample */
public class UpdateScreenExample extends StoreTestBase {
    @Test
    public void run() throws Exception {
        initialize("sample_quest", Environment.PRODUCTION);
        Intent update = null;
        // Only the intent from the last kind in declaration order is kept, and that intent builds
        // the screen below.
        for (Kind kind : Kind.values()) {
            new DmmGamesAndroidOptionalStoreMenu().openMenuItem(RuntimeEnvironment.getApplication(), kind);
            update = nextStartedActivity();
            // Intents that name a component are printed as the class they open; the rest are
            // printed by their data URI.
            System.out.println("menu " + kind + " starts " + (update.getComponent() == null ? update.getDataString() : update.getComponent().getClassName()));
        }
        DmmGamesUpdateGameActivity screen = Robolectric.buildActivity(DmmGamesUpdateGameActivity.class, update).setup().get();
        // The first flexible banner turning visible is taken as the sign that banners have loaded,
        // together with the filled button label.
        waitFor(() -> text(screen, R.id.update_app_button_text).length() > 0
                && screen.findViewById(R.id.flexible_banner_1).getVisibility() == View.VISIBLE);
        int banners = 0;
        for (int id : new int[] {R.id.flexible_banner_1, R.id.flexible_banner_2, R.id.flexible_banner_3,
            R.id.flexible_banner_4, R.id.flexible_banner_5}) {
            banners += screen.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        System.out.println("screen shows: " + text(screen, R.id.update_app_title) + ", version " + text(screen, R.id.update_app_version)
                + ", " + text(screen, R.id.update_app_size) + ", " + text(screen, R.id.update_app_date)
                + ", " + banners + " banners, button \"" + text(screen, R.id.update_app_button_text) + "\"");
        click(screen, R.id.update_app_button);
        Intent[] install = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled, because
        // nextStartedActivity removes each intent it returns.
        waitFor(() -> (install[0] = nextStartedActivity()) != null);
        System.out.println("after the download: " + install[0].getAction() + " " + install[0].getDataString());
        // Usage logs are posted from another thread, so the test waits until the server has
        // recorded at least one.
        waitFor(() -> !server.getUsageLogs().isEmpty());
        System.out.println("usage logs received: " + server.getUsageLogs());
    }
}
