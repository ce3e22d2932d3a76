/*
 * Parses the update-info JSON into an optional Body describing one game's served package: ids,
 * title, version name and code, size, date, icon URL, package name and download URL. A missing
 * body object yields a null body. A present body with any field missing fails the whole parse.
 */
package com.galratix.games.api.sdk;

import org.json.JSONObject;

/**
 * アップデート情報 API のモデル。
 */
public class UpdateInfoModel {
    private final Body body;

    UpdateInfoModel(JSONObject json) throws Exception {
        JSONObject bodyJson = json.optJSONObject("body");
        // A null body is not an error here, since ApiRequest still stores the model, so callers
        // must check getBody.
        body = bodyJson == null ? null : new Body(bodyJson);
    }

    public Body getBody() {
        return body;
    }

    /** ゲームのアップデート情報 */
    public static class Body {
        private final String appId;
        private final String appTitle;
        private final String appVersionName;
        private final int appVersionCode;
        private final long fileSize;
        private final String updateDate;
        private final String packageUrl;
        private final String packageName;
        private final String downloadUrl;

        Body(JSONObject json) throws Exception {
            // Every key is required, and getString throws on a missing one.
            appId = json.getString("app_id");
            appTitle = json.getString("app_title");
            appVersionName = json.getString("app_version_name");
            // Stored as an int, the same type PackageUtil.isAbleToUpdate takes for the served
            // version code.
            appVersionCode = json.getInt("app_version_code");
            // Read as a long, so sizes over 2 GB fit.
            fileSize = json.getLong("file_size");
            updateDate = json.getString("update_date");
            packageUrl = json.getString("package_url");
            packageName = json.getString("package_name");
            downloadUrl = json.getString("download_url");
        }

        public String getAppId() {
            return appId;
        }

        public String getAppTitle() {
            return appTitle;
        }

        public String getAppVersionName() {
            return appVersionName;
        }

        public int getAppVersionCodeInt() {
            return appVersionCode;
        }

        /** @return apk のバイト数 */
        public long getFileSize() {
            return fileSize;
        }

        public String getUpdateDate() {
            return updateDate;
        }

        /** @return ゲームのアイコン画像URL */
        public String getPackageUrl() {
            return packageUrl;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }
    }
}
