/*
 * Tests downloading the update APK from the update screen against the local server. Successful
 * flows end in waitForInstall, which checks the install intent's content URI, the cached file's
 * size and executable flag, and the hidden progress area. Other tests cover a rotation
 * mid-download, cancelling, a failed download retried after the server restarts on the same port,
 * and having no active network.
 */
package com.galratix.games.android.sdk.store.optional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ProgressBar;

import com.galratix.games.StoreTestBase;
import com.galratix.games.android.download.DownloadClient;
import com.galratix.games.android.sdk.store.optional.internal.R;
import com.galratix.games.sdk.setting.DmmGamesSdkSetting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import storeapi.StoreApiServer;

public class DownloadTest extends StoreTestBase {
    /**
     * This is a field, not a local, so that the polling lambda in waitForInstall can assign it.
     */
    private Intent install;

    private void waitForInstall(DmmGamesUpdateGameActivity activity) throws InterruptedException {
        waitFor(() -> (install = nextStartedActivity()) != null);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        File apk = new File(activity.getCacheDir(), "apk/sample_quest.apk");
        // Expects a content URI whose authority is the package name plus .fileprovider and whose
        // path is the cached file's absolute path.
        assertEquals("content://" + activity.getPackageName() + ".fileprovider" + apk.getAbsolutePath(), install.getDataString());
        // 1048576 is the size the update info reports for sample_quest, shown as 1,048,576 bytes
        // in UpdateScreenTest.
        assertEquals(1048576, apk.length());
        assertTrue(apk.canExecute());
        assertEquals(View.GONE, activity.findViewById(R.id.update_progress_area).getVisibility());
    }

    @Test
    public void updateDownloadsApkShowingProgressAndStartsInstall() throws Exception {
        DmmGamesUpdateGameActivity activity = openFilledScreen("sample_quest");
        // The click runs without idling the looper, so the next line expects the click handler
        // itself to show the progress area.
        activity.findViewById(R.id.update_app_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.update_progress_area).getVisibility());
        waitForInstall(activity);
        // Checked after the install started, so the bar is expected to keep its last progress
        // rather than reset.
        assertTrue(((ProgressBar) activity.findViewById(R.id.update_progress)).getProgress() > 0);
    }

    @Test
    public void rotationDuringDownloadKeepsApkAndStartsInstall() throws Exception {
        initialize("sample_quest", DmmGamesSdkSetting.Environment.PRODUCTION);
        ActivityController<DmmGamesUpdateGameActivity> controller = Robolectric.buildActivity(DmmGamesUpdateGameActivity.class).setup();
        waitFor(() -> text(controller.get(), R.id.update_app_button_text).length() > 0);
        click(controller.get(), R.id.update_app_button);
        // recreate destroys and rebuilds the activity as a configuration change does. The download
        // started before must still lead to an install from the new instance.
        DmmGamesUpdateGameActivity activity = controller.recreate().get();
        waitFor(() -> text(activity, R.id.update_app_button_text).length() > 0);
        waitForInstall(activity);
    }

    @Test
    public void cancelStopsDownloadAndRemovesPartialFile() throws Exception {
        DmmGamesUpdateGameActivity activity = openFilledScreen("sample_quest");
        activity.findViewById(R.id.update_app_button).performClick();
        // Cancel is clicked with the looper idled, so the button area should be back at once.
        click(activity, R.id.update_cancel);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.update_button_area).getVisibility());
        // The sleep gives any download still running time to end; waitFor(() -> true) then idles
        // the looper once so its results run. Only after that does the test check that no install
        // started and no partial file is left.
        Thread.sleep(500);
        waitFor(() -> true);
        assertNull(nextStartedActivity());
        assertFalse(new File(activity.getCacheDir(), "apk/sample_quest.apk").exists());
    }

    @Test
    public void failedDownloadShowsRetryThatDownloadsAgain() throws Exception {
        DmmGamesUpdateGameActivity activity = openFilledScreen("sample_quest");
        // With the server stopped, the download request fails, and error 3001 is expected in the
        // dialog.
        server.stop();
        click(activity, R.id.update_app_button);
        assertTrue(waitForDialog(null).contains("3001"));
        // Restarting on the same port makes the download URL from the update info valid again. The
        // positive button is the retry.
        server = StoreApiServer.start(server.getPort());
        press(DialogInterface.BUTTON_POSITIVE);
        waitForInstall(activity);
    }

    @Test
    public void offlineShowsDisconnectedRetryAndStartsNothing() throws Exception {
        DmmGamesUpdateGameActivity activity = openFilledScreen("sample_quest");
        // Clearing the active network makes the device look offline: error 3002 is expected, and
        // no download task should exist for the app.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(activity, R.id.update_app_button);
        assertTrue(waitForDialog(null).contains("3002"));
        assertNull(DownloadClient.getInstance().findDownloadTaskFromAppId("sample_quest"));
    }
}
