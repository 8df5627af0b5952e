package com.mivorio.dev391844.app835828;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ads.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void init() {
    }
}
