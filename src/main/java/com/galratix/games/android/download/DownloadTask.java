/*
 * Live state of one download, shared between its download thread and other threads. The download
 * thread writes the byte counts and checks the cancel flag, while other threads read progress or
 * set cancel. volatile makes each write visible across those threads.
 */
package com.galratix.games.android.download;

import java.io.File;

/**
 * 実行中のダウンロード。
 */
public class DownloadTask {
    private final DownloadRequest request;
    private volatile long downloadedBytes;
    private volatile long totalBytes;
    private volatile boolean cancelled;

    DownloadTask(DownloadRequest request) {
        this.request = request;
    }

    public int getId() {
        return request.getId();
    }

    DownloadRequest getRequest() {
        return request;
    }

    File getFile() {
        // Builds a new File on each call from the request's current folder and name. The writer
        // and both deletes resolve the same path only while those fields stay unchanged.
        return new File(request.getDownloadDirPath(), request.getFileName());
    }

    /** @return ダウンロード済みのバイト数 */
    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    void addDownloadedBytes(int bytes) {
        // Called only from the task's download thread in DownloadClient.download.
        downloadedBytes += bytes;
    }

    /** @return 全体のバイト数。不明なら 0 以下 */
    public long getTotalBytes() {
        return totalBytes;
    }

    void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    boolean isCancelled() {
        return cancelled;
    }

    void cancel() {
        cancelled = true;
    }
}
