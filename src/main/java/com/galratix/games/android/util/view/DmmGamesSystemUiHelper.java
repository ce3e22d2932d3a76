/*
 * Carries the caller activity's system UI visibility flags to a launched activity through an
 * intent extra. prepareActivityIntent must run on the intent before it is started, and the
 * launched activity calls applyActivityIntent.
 */
package com.galratix.games.android.util.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * 呼び出し元 Activity のシステムUI表示フラグ(フルスクリーン・イマーシブ)を起動先へ引き継ぐ。
 */
public final class DmmGamesSystemUiHelper {
    private static final String EXTRA_SYSTEM_UI_VISIBILITY = "com.galratix.games.extra.SYSTEM_UI_VISIBILITY";

    private DmmGamesSystemUiHelper() {
    }

    /** 呼び出し元が Activity なら、そのシステムUI表示フラグを intent に入れる。 */
    @SuppressWarnings("deprecation")
    public static void prepareActivityIntent(Context context, Intent intent) {
        // A non-Activity context adds nothing, so the launched screen keeps its default UI.
        if (context instanceof Activity) {
            intent.putExtra(EXTRA_SYSTEM_UI_VISIBILITY,
                    ((Activity) context).getWindow().getDecorView().getSystemUiVisibility());
        }
    }

    /** intent に入ったシステムUI表示フラグを起動された Activity に適用する。 */
    @SuppressWarnings("deprecation")
    public static void applyActivityIntent(Activity activity) {
        int visibility = activity.getIntent().getIntExtra(EXTRA_SYSTEM_UI_VISIBILITY, 0);
        // 0 means either no extra was passed or no flags were set, and applying is skipped in both
        // cases.
        if (visibility != 0) {
            activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
        }
    }
}
