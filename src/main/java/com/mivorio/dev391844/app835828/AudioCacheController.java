package com.mivorio.dev391844.app835828;

/**
 * The audio cache as some screens type a field that they only declare and clear; AudioCacheService
 * implements it. No member of it is called, so it has none.
 */
public interface AudioCacheController {
}
