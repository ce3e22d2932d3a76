/*
 * Orders banners by ascending display order with Integer.compare, which cannot overflow as
 * subtraction could. Equal orders compare as 0.
 */
package com.galratix.games.android.sdk.store.optional.collections;

import com.galratix.games.api.sdk.FreeBannerModel;

import java.util.Comparator;

/**
 * フレキシブルバナーを表示順に並べる。
 */
public class FlexibleBannerOrderComparator implements Comparator<FreeBannerModel.Banner> {
    @Override
    public int compare(FreeBannerModel.Banner left, FreeBannerModel.Banner right) {
        return Integer.compare(left.getDisplayOrder(), right.getDisplayOrder());
    }
}
