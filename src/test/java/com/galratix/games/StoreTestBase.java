package com.galratix.games;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galratix.games.android.sdk.store.DmmGamesStoreSdk;
import com.galratix.games.android.sdk.store.optional.DmmGamesUpdateGameActivity;
import com.galratix.games.sdk.setting.DmmGamesSdkSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import storeapi.StoreApiServer;

/** Starts the store API stand-in for each test and drives the main looper while waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreTestBase {
    protected StoreApiServer server;

    @Before
    public void startServer() throws Exception {
        server = StoreApiServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected DmmGamesStoreSdk initialize(String appId, DmmGamesSdkSetting.Environment environment) {
        return DmmGamesStoreSdk.initialize(new DmmGamesSdkSetting(appId, environment, server.getApiBaseUrl()));
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Opens the update screen for the app and waits for its update info. */
    protected DmmGamesUpdateGameActivity openFilledScreen(String appId) throws InterruptedException {
        initialize(appId, DmmGamesSdkSetting.Environment.PRODUCTION);
        DmmGamesUpdateGameActivity activity = Robolectric.setupActivity(DmmGamesUpdateGameActivity.class);
        waitFor(() -> text(activity, com.galratix.games.android.sdk.store.optional.internal.R.id.update_app_title).length() > 0);
        return activity;
    }

    protected static String text(DmmGamesUpdateGameActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(DmmGamesUpdateGameActivity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a dialog other than the one given and returns it. */
    protected static AlertDialog waitForDialog(AlertDialog previous) throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
