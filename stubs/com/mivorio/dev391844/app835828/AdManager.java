package com.mivorio.dev391844.app835828;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ads.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void init() {
    }

    /** Would load a banner for the placement into the screen's ad layout. */
    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
    }

    /** Would load a banner into the screen's ad container; the container stays empty. */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ad session when a screen comes back; nothing to refresh. */
    public static void onRestart() {
    }
}
