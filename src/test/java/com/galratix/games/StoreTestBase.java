/*
 * Base for the Robolectric tests. Before each test it starts a local store API server on a free
 * port, and stops it afterwards. Helpers point the SDK at that server, open the update screen, and
 * click views and dialog buttons. Work posted to the main looper runs only when the looper is
 * idled, so waitFor, click and press idle it before the caller checks results.
 */
package com.galratix.games;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.galratix.games.android.sdk.store.optional.DmmGamesUpdateGameActivity;
import com.galratix.games.android.sdk.store.optional.internal.R;
import com.galratix.games.android.sdk.store.DmmGamesStoreSdk;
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

/** Starts the store API stand-in for each test and runs the main looper while waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreTestBase {
    protected StoreApiServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so tests never share a fixed one.
        server = StoreApiServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void initialize(String appId, DmmGamesSdkSetting.Environment environment) {
        // The base URL always comes from the running server, so tests choose only the app id and
        // the environment.
        DmmGamesStoreSdk.initialize(new DmmGamesSdkSetting(appId, environment, server.getApiBaseUrl()));
    }

    /** Runs the main looper until the condition holds, ten seconds at most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the deadline, so a condition that is already true
        // returns after one idle. The loop polls every 10 ms for at most ten seconds from the
        // call, and only fail's AssertionError ends it without success.
        for (long end = System.currentTimeMillis() + 10_000; true; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    /** Opens the update screen. */
    protected static DmmGamesUpdateGameActivity openScreen() {
        return Robolectric.setupActivity(DmmGamesUpdateGameActivity.class);
    }

    /** Opens the update screen for the app and waits for its update info. */
    protected DmmGamesUpdateGameActivity openFilledScreen(String appId) throws InterruptedException {
        initialize(appId, DmmGamesSdkSetting.Environment.PRODUCTION);
        DmmGamesUpdateGameActivity activity = openScreen();
        // A non-empty update button label is taken as the sign that the update info has been
        // shown.
        waitFor(() -> text(activity, R.id.update_app_button_text).length() > 0);
        return activity;
    }

    protected static String text(DmmGamesUpdateGameActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(DmmGamesUpdateGameActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a dialog other than the one given and returns its message. */
    protected static String waitForDialog(AlertDialog previous) throws InterruptedException {
        // The comparison is by identity: pass null for the first dialog, or the last pressed
        // dialog to wait for a newer one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    protected static AlertDialog press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The looper is idled after the click so anything the button handler posted runs before
        // the caller asserts.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The pressed dialog is returned so that a later waitForDialog can wait past it.
        return dialog;
    }

    protected static Intent nextStartedActivity() {
        // Robolectric removes each intent it returns here, so this gives null once no activity
        // start is pending.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
