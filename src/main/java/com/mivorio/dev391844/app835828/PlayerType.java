/*
 * Lists playback modes; PodcastPreferences maps saved names onto these constants.
 */
package com.mivorio.dev391844.app835828;

/** How the podcast screens play remote tracks; only streaming exists. */
public enum PlayerType {
    STREAM
}
