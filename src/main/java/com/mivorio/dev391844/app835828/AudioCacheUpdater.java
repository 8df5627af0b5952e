/*
 * Requests are handled on IntentService's worker thread, one after another, under
 * AudioCacheSaver's notification. A registered map is changed in place, so whoever holds it sees
 * the new entry; without one, the file is read or, if it is missing, a fresh map of the default
 * size is started. Either way the result is written back to the file.
 */
package com.mivorio.dev391844.app835828;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev391844.app835828.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (action SET_DOWNLOADED,
 * extras AUDIO_CACHE_FILENAME, KEY and PATH): the file's registered map, or the file itself, gets
 * the key as DOWNLOADED. Replies SAVED or ERROR with all the request's extras (AUTOPLAY too).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no reply.
        if (!"com.mivorio.dev391844.app835828.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.PATH");
        String reply = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // setPath keeps only the file name, which getPath later joins to the current cache
            // directory.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            // Each setter is a separate put, so a registered map's status listener may hear of
            // this key up to three times.
            map.setStatus(key, CacheState.DOWNLOADED);
            map.write(this, fileName);
            reply = "SAVED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent("com.mivorio.dev391844.app835828.AudioCacheUpdater.broadcast." + reply);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets the receiver match the reply to its request.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
