package com.mivorio.dev391844.app835828;

import android.content.Context;

/** Looks up the app's theme and name resources for the screens. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The string resource of the app's name, its label; 0 when the label is no resource. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }
}
