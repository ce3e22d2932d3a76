/*
 * Shows the game update fragment as an activity's whole content, after applying any system UI
 * flags passed in the launching intent.
 */
package com.galratix.games.android.sdk.store.optional;

import android.app.Activity;
import android.os.Bundle;

import com.galratix.games.android.util.view.DmmGamesSystemUiHelper;

/**
 * {@link DmmGamesUpdateGameFragment} だけを表示するゲーム更新画面の {@link Activity} です。
 */
public class DmmGamesUpdateGameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, including recreation, so the flags are reapplied each time.
        DmmGamesSystemUiHelper.applyActivityIntent(this);
        // 再生成時は保持されている Fragment を使う
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new DmmGamesUpdateGameFragment())
                    .commit();
        }
    }
}
