/*
 * Defines the callback through which a cache reports each entry change, keyed by the entry's key.
 */
package com.mivorio.dev391844.app835828;

import com.mivorio.dev391844.app835828.CacheItem.CacheState;

/** Told of every change to a cache entry, with the entry's state after the change. */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheState state);
}
