/*
 * Each request runs on IntentService's worker thread, one after another, and always ends in
 * exactly one local broadcast whose action ends in the result word. A waiting screen is therefore
 * answered even when loading fails.
 */
package com.mivorio.dev391844.app835828;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a saved cache map (extra FILENAME, in the app's files), registers it with
 * AudioCacheService.registerCacheMap and replies LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME
 * and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.FILENAME");
        String reply;
        try {
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(this, fileName));
            reply = "LOADED";
        } catch (FileNotFoundException e) {
            reply = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            reply = "ERROR";
        }
        Intent result = new Intent("com.mivorio.dev391844.app835828.AudioCacheLoader.broadcast." + reply);
        // A local receiver matches only if its filter includes CATEGORY_DEFAULT, because every
        // category of an intent must be in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev391844.app835828.extra.FILENAME", fileName);
        // The flag is only echoed, false when absent; this service itself neither merges nor
        // deletes anything.
        result.putExtra("com.mivorio.dev391844.app835828.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev391844.app835828.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
