package com.galratix.games.android.download;

/**
 * ダウンロード結果を UI スレッドで受け取るリスナー。
 */
public interface DownloadRequestListener {
    /** ダウンロードが完了した。 */
    void downloadSuccess(DownloadRequest request);

    /** ダウンロードが失敗した。 */
    void downloadFailed(DownloadRequest request);
}
