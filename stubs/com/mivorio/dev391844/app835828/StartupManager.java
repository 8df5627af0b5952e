package com.mivorio.dev391844.app835828;

import android.content.Context;

/**
 * Stand-in for the outside start-up service, which can't be had: starting and stopping do nothing.
 */
public final class StartupManager {
    private StartupManager() {
    }

    public static void start(Context context) {
    }

    public static void stop() {
    }
}
