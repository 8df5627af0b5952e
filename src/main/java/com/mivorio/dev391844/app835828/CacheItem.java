/*
 * Holds one track's cache entry in final fields, so a changed entry is a new object. The
 * constructor maps a null file name to "" and a null state to NONE, and empty() hands out one
 * shared instance for tracks that are not in the cache.
 */
package com.mivorio.dev391844.app835828;

import java.io.Serializable;

/**
 * One track's entry in the audio cache: an immutable snapshot, so a caller can read it off the main
 * thread while the map changes. AudioCacheMap replaces an entry on every change.
 */
public final class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * One shared instance: not downloaded, no file, state NONE, progress 0. Every caller of
     * empty() gets this same object.
     */
    private static final CacheItem EMPTY = new CacheItem(false, "", CacheState.NONE, 0);

    /** The track's state: its download, or its playback as the screens mark it. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The track's file is in the cache directory. */
    public final boolean downloaded;
    /** The cached file's name inside the cache directory ("" if none); AudioCacheMap.getPath resolves it. */
    public final String fileName;
    /**
     * Never null, because the constructor falls back to NONE.
     */
    public final CacheState state;
    /** The saved playback position in ms, where the track resumes. */
    public final int progress;

    CacheItem(boolean downloaded, String fileName, CacheState state, int progress) {
        this.downloaded = downloaded;
        this.fileName = fileName != null ? fileName : "";
        this.state = state != null ? state : CacheState.NONE;
        this.progress = progress;
    }

    /** The item of a track that is not in the cache. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
