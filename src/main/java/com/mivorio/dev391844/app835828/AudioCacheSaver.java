/*
 * Writes happen on IntentService's worker thread, one request at a time, and the service stays in
 * the foreground from onCreate until it finishes. The map's own write goes through a temporary
 * file under the map's lock, so a failed write leaves the earlier save and setters wait while it
 * runs.
 */
package com.mivorio.dev391844.app835828;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under extra FILENAME (AudioCacheService.getCacheMap) into the
 * app's files and replies SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The silent notification the saver and the updater run under, on AudioCacheService's "audio_cache" channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the first intent is handled, which a service started with
        // startForegroundService must do promptly.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.FILENAME");
        // Only a map already registered under the name is saved; with none, nothing is written and
        // ERROR goes out.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String reply = "ERROR";
        if (map != null) {
            try {
                map.write(this, fileName);
                reply = "SAVED";
            } catch (IOException | RuntimeException e) {
                // Failures are only logged; the reply carries no reason.
                e.printStackTrace();
            }
        }
        Intent result = new Intent("com.mivorio.dev391844.app835828.AudioCacheSaver.broadcast." + reply);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev391844.app835828.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
