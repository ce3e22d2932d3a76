/*
 * Mutable holder for one download: the URL to fetch, the app it belongs to, its title, where to
 * save it and which listener to tell. DownloadClient sets the id, and DownloadTask builds the
 * target file from the folder and the file name.
 */
package com.galratix.games.android.download;

/**
 * ファイルのダウンロード要求。
 */
public class DownloadRequest {
    /**
     * Stays 0 until DownloadClient.addDownloadRequest assigns an id, counting up from 1.
     */
    private int id;
    private String url;
    private String appId;
    private String title;
    private String fileName;
    private String downloadDirPath;
    private DownloadRequestListener listener;

    /** @return {@link DownloadClient} が割り当てたダウンロードID */
    public int getId() {
        return id;
    }

    /**
     * Package-private, so only the download package assigns ids.
     */
    void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDownloadDirPath() {
        return downloadDirPath;
    }

    public void setDownloadDirPath(String downloadDirPath) {
        this.downloadDirPath = downloadDirPath;
    }

    public DownloadRequestListener getListener() {
        return listener;
    }

    public void setListener(DownloadRequestListener listener) {
        this.listener = listener;
    }
}
