/*
 * Reads the player type from the default shared preferences by matching the stored string against
 * PlayerType constant names.
 */
package com.mivorio.dev391844.app835828;

import android.content.Context;
import android.preference.PreferenceManager;

/** The podcast settings that the audio screens read when they start. */
public final class PodcastPreferences {
    /**
     * Holds a PlayerType name, matched exactly and case-sensitively.
     */
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The saved player type; STREAM when none is saved or the saved name is unknown. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, null);
        for (PlayerType type : PlayerType.values())
            if (type.name().equals(name))
                return type;
        return PlayerType.STREAM;
    }
}
