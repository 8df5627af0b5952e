package com.mivorio.dev391844.app835828;

/**
 * Stand-in for the ad service's settings, which is not rebuilt here: where a banner would go.
 */
public final class AdConfig {
    private AdConfig() {
    }

    public enum AdPlacement {
        CONTENT
    }
}
