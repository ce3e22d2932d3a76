/*
 * Parses the banner API JSON: an optional banners array, with each element built into a Banner
 * holding an image URL, a link URL, a log id and a display order.
 */
package com.galratix.games.api.sdk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * フレキシブルバナー API のモデル。
 */
public class FreeBannerModel {
    private final List<Banner> banners;

    FreeBannerModel(JSONObject json) throws Exception {
        JSONArray array = json.optJSONArray("banners");
        // A missing key or a non-array value gives a null list, not an empty one. An empty array
        // gives an empty list.
        banners = array == null ? null : new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // One bad element throws and fails the whole model, leaving no partial list.
            banners.add(new Banner(array.getJSONObject(i)));
        }
    }

    public List<Banner> getBanners() {
        return banners;
    }

    /** バナー */
    public static class Banner {
        private final String imageUrl;
        private final String url;
        private final String logId;
        private final int displayOrder;

        Banner(JSONObject json) throws Exception {
            imageUrl = json.getString("image_url");
            url = json.getString("url");
            logId = json.getString("log_id");
            // All four keys are required; a missing one throws.
            displayOrder = json.getInt("display_order");
        }

        public String getImageUrl() {
            return imageUrl;
        }

        /** @return クリック時に開くURL */
        public String getUrl() {
            return url;
        }

        public String getLogId() {
            return logId;
        }

        /** @return 表示順(小さいほど先) */
        public int getDisplayOrder() {
            return displayOrder;
        }
    }
}
