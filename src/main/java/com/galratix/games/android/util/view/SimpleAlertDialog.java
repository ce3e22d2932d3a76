/*
 * Keeps title, message, labels and callbacks from construction, and builds a fresh non-cancelable
 * AlertDialog on each show. Close sits on the negative button and the optional retry on the
 * positive one. Either callback may be null, and any button press dismisses the dialog.
 */
package com.galratix.games.android.util.view;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * 閉じるボタンと、任意でリトライボタンを持つアラートダイアログ。
 */
public class SimpleAlertDialog {
    /** ボタンが押された時のコールバック */
    public interface OnCloseCallback {
        void onClose();
    }

    private final String title;
    private final String message;
    private final String closeLabel;
    private final OnCloseCallback closeCallback;
    private final String retryLabel;
    private final OnCloseCallback retryCallback;

    public SimpleAlertDialog(String title, String message, String closeLabel, OnCloseCallback closeCallback) {
        // Leaves both retry values null, so show adds no retry button.
        this(title, message, closeLabel, closeCallback, null, null);
    }

    public SimpleAlertDialog(String title, String message, String closeLabel, OnCloseCallback closeCallback,
                             String retryLabel, OnCloseCallback retryCallback) {
        this.title = title;
        this.message = message;
        this.closeLabel = closeLabel;
        this.closeCallback = closeCallback;
        this.retryLabel = retryLabel;
        this.retryCallback = retryCallback;
    }

    /** ダイアログを表示する。 */
    public void show(Activity activity) {
        // Back presses and outside taps do nothing, so only a button closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(closeLabel, (dialog, which) -> run(closeCallback));
        // Keyed on the label alone, so a label with a null callback still shows a retry button
        // that only closes.
        if (retryLabel != null) {
            builder.setPositiveButton(retryLabel, (dialog, which) -> run(retryCallback));
        }
        builder.show();
    }

    /**
     * Null callbacks are skipped.
     */
    private static void run(OnCloseCallback callback) {
        if (callback != null) {
            callback.onClose();
        }
    }
}
