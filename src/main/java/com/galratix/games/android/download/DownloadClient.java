/*
 * Runs HTTP file downloads, each on its own new thread, and reports the outcome to a listener on
 * the main thread. addDownloadRequest assigns an id, registers a DownloadTask in a shared
 * concurrent map and starts download. The map holds a task from its start until its result is
 * delivered or it is cancelled, so the map size is the running count checked against the limit of
 * three. The download thread writes progress into the task, which DownloadObserver reads. cancel
 * removes the task and sets its flag, which stops the copy loop.
 */
package com.galratix.games.android.download;

import android.content.Context;
import android.os.Handler;

import com.galratix.games.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP でファイルをダウンロードするクライアント。ダウンロードはそれぞれ別スレッドで実行される。
 */
public final class DownloadClient {
    /** 同時に実行できるダウンロードの最大数 */
    private static final int MAX_RUNNING_TASKS = 3;

    private static final DownloadClient INSTANCE = new DownloadClient();

    private final AtomicInteger lastId = new AtomicInteger();
    /**
     * Holds tasks from their start until delivery or cancel. It is touched by the download
     * threads, the main thread and findDownloadTaskFromAppId callers, hence the concurrent map.
     */
    private final Map<Integer, DownloadTask> tasks = new ConcurrentHashMap<>();

    private DownloadClient() {
    }

    public static DownloadClient getInstance() {
        return INSTANCE;
    }

    /**
     * ダウンロードを開始する。
     *
     * @return ダウンロードID。実行中のダウンロードが最大数に達している場合は 0
     */
    public synchronized int addDownloadRequest(Context context, DownloadRequest request) {
        // Finished tasks still count until their result is delivered on the main thread. The
        // method is synchronized, so two callers cannot both pass this check and start a fourth
        // task.
        if (tasks.size() >= MAX_RUNNING_TASKS) {
            return 0;
        }
        // Ids start at 1, so a return of 0 for refusal never clashes with a real id. A refused
        // request is not given an id.
        request.setId(lastId.incrementAndGet());
        DownloadTask task = new DownloadTask(request);
        tasks.put(task.getId(), task);
        // Built on the context's main looper so listener callbacks run on the UI thread.
        Handler handler = new Handler(context.getMainLooper());
        new Thread(() -> download(task, handler), "download-" + task.getId()).start();
        return task.getId();
    }

    private void download(DownloadTask task, Handler handler) {
        File file = task.getFile();
        boolean success = false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(task.getRequest().getUrl()).openConnection();
            // Integer division keeps only 2xx. For example, 200 and 206 pass, while 304 and 404
            // throw and end as a failure.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + task.getRequest().getUrl());
            }
            // This is -1 when the server sends no length, and DownloadObserver then shows no
            // progress.
            task.setTotalBytes(connection.getContentLengthLong());
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int length;
                // The cancel flag is checked before each read, so cancel stops the copy after the
                // current chunk of up to 8192 bytes. Try-with-resources closes both streams either
                // way.
                while (!task.isCancelled() && (length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                    task.addDownloadedBytes(length);
                }
            }
            // Also reached when the loop stopped because of cancel; that case is sorted out just
            // below.
            success = true;
        } catch (IOException e) {
            e.printStackTrace(Log.err());
        }
        // A cancelled task gets no callback. The file is deleted here too, because the thread may
        // have written to it after cancel deleted it.
        if (task.isCancelled()) {
            file.delete();
            return;
        }
        final boolean downloaded = success;
        // 結果を伝えるまでは実行中として扱う
        handler.post(() -> {
            DownloadRequestListener listener = task.getRequest().getListener();
            // remove runs before the listener check, so the slot is freed even without a listener.
            // A null from remove means cancel got there first, and then no callback runs.
            if (tasks.remove(task.getId()) == null || listener == null) {
                return;
            }
            if (downloaded) {
                listener.downloadSuccess(task.getRequest());
            } else {
                listener.downloadFailed(task.getRequest());
            }
        });
    }

    /** ダウンロードを中止し、途中のファイルを削除する。 */
    public void cancel(int id) {
        // Removing first frees the slot at once and turns this id's pending result post into a
        // no-op. An unknown id does nothing.
        DownloadTask task = tasks.remove(id);
        if (task != null) {
            task.cancel();
            task.getFile().delete();
        }
    }

    /** フォルダに残ったファイルを削除する。 */
    public void cleanDownloadDirectory(String dirPath) {
        // A null path, a missing folder or a path that is not a folder all leave files null, and
        // the loop then does nothing. Subfolders are kept.
        File[] files = dirPath == null ? null : new File(dirPath).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile()) {
                files[i].delete();
            }
        }
    }

    /** @return アプリの実行中のダウンロード。なければ null */
    public DownloadTask findDownloadTaskFromAppId(String appId) {
        for (DownloadTask task : tasks.values()) {
            // Returns the first match in map iteration order, so with two running downloads for
            // one app id, either may be returned. Every running request needs a non-null app id
            // for this lookup.
            if (task.getRequest().getAppId().equals(appId)) {
                return task;
            }
        }
        return null;
    }
}
