/*
 * Watches the download folder for MODIFY events and, on each one, turns the app's running download
 * byte counts into a progress-bar value. Bars are registered per download id. Each event finds the
 * task by app id through the client singleton, looks up that task's bar, and posts the computed
 * value to the main thread, because FileObserver delivers events on its own background thread.
 */
package com.galratix.games.android.file;

import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import com.galratix.games.android.download.DownloadClient;
import com.galratix.games.android.download.DownloadTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ダウンロードフォルダへの書き込みを監視し、監視中のダウンロードの進捗を {@link ProgressBar} に UI スレッドで反映する。
 */
public class DownloadObserver extends FileObserver {
    private final String appId;
    private final Map<Integer, ProgressBar> progressBars = new ConcurrentHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * @param appId ダウンロードするアプリのID
     * @param dirPath ダウンロードフォルダ
     */
    @SuppressWarnings("deprecation")
    public DownloadObserver(String appId, String dirPath) {
        super(dirPath, MODIFY);
        this.appId = appId;
    }

    /** ダウンロードIDの進捗を表示する {@link ProgressBar} を登録する。 */
    public void addMonitorFile(int id, ProgressBar progressBar) {
        progressBars.put(id, progressBar);
    }

    /** ダウンロードIDの監視をやめる。 */
    public void removeMonitorFile(int id) {
        progressBars.remove(id);
    }

    @Override
    public void onEvent(int event, String path) {
        DownloadTask task = DownloadClient.getInstance().findDownloadTaskFromAppId(appId);
        final ProgressBar progressBar = task == null ? null : progressBars.get(task.getId());
        // Nothing is shown when there is no running task, no registered bar, or an unknown length
        // of 0 or -1.
        if (progressBar == null || task.getTotalBytes() <= 0) {
            return;
        }
        // Multiplies before dividing, in long arithmetic. For example, 2,500,000 of 10,000,000
        // bytes with max 100 gives 25.
        final int progress = (int) (task.getDownloadedBytes() * progressBar.getMax() / task.getTotalBytes());
        // setProgress must run on the UI thread, so the value is posted through the main-looper
        // handler.
        handler.post(() -> progressBar.setProgress(progress));
    }
}
