/*
 * Tests what the update screen shows and how it fails, using the local server's data. The
 * filled-screen tests check the update info text, the fixed banner's wording and link for a
 * general and an adult app, and the flexible banners' order and click logs. They also check for a
 * disabled button when the installed version is not lower. The failure tests clear the SDK
 * instance, stop the server, or use an empty or unknown app id, then check the dialog's error
 * code, its buttons and the usage log.
 */
package com.galratix.games.android.sdk.store.optional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.view.View;

import com.galratix.games.StoreTestBase;
import com.galratix.games.android.sdk.store.DmmGamesStoreSdk;
import com.galratix.games.android.sdk.store.optional.internal.R;
import com.galratix.games.sdk.setting.DmmGamesSdkSetting;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import storeapi.StoreApiServer;

public class UpdateScreenTest extends StoreTestBase {
    /**
     * The five flexible banner slots, in the order their links are expected to open.
     */
    private static final int[] BANNERS = {R.id.flexible_banner_1, R.id.flexible_banner_2, R.id.flexible_banner_3,
        R.id.flexible_banner_4, R.id.flexible_banner_5};

    @Test
    public void showsUpdateInfoAndGeneralFixedBanner() throws Exception {
        DmmGamesUpdateGameActivity activity = openFilledScreen("sample_quest");
        // The five texts are joined with spaces so that one assertion covers every field,
        // including the grouped byte count.
        assertEquals("Sample Quest 1.3.0 1,048,576 bytes 2026-12-01 Update", text(activity, R.id.update_app_title)
                + " " + text(activity, R.id.update_app_version) + " " + text(activity, R.id.update_app_size)
                + " " + text(activity, R.id.update_app_date) + " " + text(activity, R.id.update_app_button_text));
        assertTrue(activity.findViewById(R.id.update_app_button).isClickable());
        assertEquals(activity.getString(R.string.update_footer_description_general), text(activity, R.id.update_fixed_banner_description));
        click(activity, R.id.update_fixed_banner);
        // Expects the detail page for this app id on the general site.
        assertEquals("https://games.sample-store.com.example/detail/?app_id=sample_quest", nextStartedActivity().getDataString());
    }

    @Test
    public void flexibleBannersShowFiveInOrderAndClickLogsAndOpensUrl() throws Exception {
        DmmGamesUpdateGameActivity activity = openFilledScreen("sample_quest");
        // A filled label does not show that the banners are ready, so the test waits until the
        // last slot has a click listener.
        waitFor(() -> activity.findViewById(R.id.flexible_banner_5).hasOnClickListeners());
        String opened = "";
        for (int id : BANNERS) {
            click(activity, id);
            // Each link has the same prefix, so stripping it leaves one letter per click; abcde
            // means the slots opened in slot order.
            opened += nextStartedActivity().getDataString().replace("https://games.sample-store.com.example/event/", "");
        }
        assertEquals("abcde", opened);
        // Banner clicks are logged from another thread, so the test polls the server's received
        // logs for log_e.
        waitFor(() -> server.getUsageLogs().stream().anyMatch(log -> log.contains("log_e")));
    }

    @Test
    public void adultAppShowsAdultBannersAndHidesUnusedSlots() throws Exception {
        DmmGamesUpdateGameActivity activity = openFilledScreen("night_club");
        assertEquals(activity.getString(R.string.update_footer_description_adult), text(activity, R.id.update_fixed_banner_description));
        // Expects the adult site to fill slots 1 and 2, and to leave slot 3 hidden.
        waitFor(() -> activity.findViewById(R.id.flexible_banner_3).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flexible_banner_2).getVisibility());
        click(activity, R.id.update_fixed_banner);
        assertEquals("https://games.sample-store.co.jp.example/detail/?app_id=night_club", nextStartedActivity().getDataString());
    }

    @Test
    public void updateButtonIsDisabledWhenInstalledVersionIsNotLower() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.galratix.games.sample.quest";
        // The app is registered as installed with version code 13, which the test name treats as
        // not lower than the offered version. The button should then read Up to date and not be
        // clickable.
        installed.versionCode = 13;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        DmmGamesUpdateGameActivity activity = openFilledScreen("sample_quest");
        assertEquals("Up to date", text(activity, R.id.update_app_button_text));
        assertFalse(activity.findViewById(R.id.update_app_button).isClickable());
    }

    @Test
    public void sdkNotInitializedShowsDialogThatFinishesScreen() throws Exception {
        // Clears the private static instance by reflection so that the screen sees no SDK. Error
        // 1001 is expected, and the negative button should finish the screen. With no SDK, usage
        // logs are only printed, not posted.
        Field instance = DmmGamesStoreSdk.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DmmGamesUpdateGameActivity activity = openScreen();
        assertTrue(waitForDialog(null).contains("1001"));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noAnswerShowsRetryThatAsksAgain() throws Exception {
        initialize("sample_quest", DmmGamesSdkSetting.Environment.PRODUCTION);
        // The server is stopped before the screen opens, so the update-info request gets no answer
        // (2002). After a restart on the same port, the positive button asks again, and the title
        // should appear.
        server.stop();
        DmmGamesUpdateGameActivity activity = openScreen();
        assertTrue(waitForDialog(null).contains("2002"));
        server = StoreApiServer.start(server.getPort());
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> text(activity, R.id.update_app_title).equals("Sample Quest"));
    }

    @Test
    public void httpErrorStatusAndUnknownAppShowTheirDialogsAndLogs() throws Exception {
        // The server answers 400 to an empty app id. The dialog should end with both 2004 and the
        // status, and the usage log should carry both.
        initialize("", DmmGamesSdkSetting.Environment.PRODUCTION);
        openScreen();
        assertTrue(waitForDialog(null).endsWith("(error 2004 / 400)"));
        waitFor(() -> server.getUsageLogs().stream().anyMatch(log -> log.contains("\"code\":2004,\"http_status\":400")));

        // The dismissed first dialog is passed to waitForDialog so that the second wait skips it.
        AlertDialog first = press(DialogInterface.BUTTON_NEGATIVE);
        // An unknown id gets 404. The dialog should show 2003 without the status, while the usage
        // log still records 404.
        initialize("no_such_app", DmmGamesSdkSetting.Environment.PRODUCTION);
        openScreen();
        assertTrue(waitForDialog(first).endsWith("(error 2003)"));
        waitFor(() -> server.getUsageLogs().stream().anyMatch(log -> log.contains("\"code\":2003,\"http_status\":404")));
    }
}
