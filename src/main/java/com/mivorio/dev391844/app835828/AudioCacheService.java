/*
 * Keeps an in-memory AudioCacheMap for one named cache file, starts audio downloads into it, and
 * reports every change as a local broadcast. Callers use the AudioCacheController methods or start
 * the service with an action intent. download marks an item QUEUED, starts FileDownloader and
 * raises the foreground count. FileDownloaderReceiver then moves the item through DOWNLOADING to
 * DOWNLOADED, CANCELLED or ERROR; once the count is back to zero it saves the map and leaves the
 * foreground. Loads and saves run in AudioCacheLoader and AudioCacheSaver, with loadingFileName
 * and savingFileName guarding against duplicates and nanoTime stamps deciding whether a save is
 * needed. The static cacheMaps registry holds maps by cache file name across service instances.
 */
package com.mivorio.dev391844.app835828;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev391844.app835828.AudioCacheMap.CacheRemoveListener;
import com.mivorio.dev391844.app835828.CacheItem.CacheState;
import com.mivorio.dev391844.app835828.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every receiver is registered with LocalBroadcastManager, which delivers on the main thread, so
 * receivers and service callbacks do not interleave with each other.
 */
public class AudioCacheService extends Service
        implements AudioCacheController {
    /**
     * Static and shared by every instance, keyed by cache file name. It stays null until the first
     * registerCacheMap call creates it, which is why getCacheMap checks it for null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Passed as the size argument to every AudioCacheMap this service creates, through
     * getDefaultCacheSize.
     */
    private static final int CACHE_SIZE = 1024;

    /**
     * Keys of downloads this service is waiting on. The set is created lazily and reset to null
     * whenever its last key is removed, so every reader must handle null.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once for each download started through showForeground and lowered when a counted
     * download finishes, is cancelled or fails. It is clamped at zero, and reaching zero triggers
     * saveCurrent and stopForeground.
     */
    private int activeDownloadCount;
    /**
     * The name under which cache is registered and saved. The empty string means no file has been
     * chosen yet, which setCurrentFile treats as the first selection.
     */
    private String currentFileName = "";
    /**
     * Only queuedFileName gets an initial value here; onCreate sets savingFileName and
     * loadingFileName to "". A non-empty savingFileName or loadingFileName blocks a second save or
     * load of that same name. A non-empty queuedFileName is loaded as soon as the running save
     * ends, whatever its outcome.
     */
    private String savingFileName, loadingFileName, queuedFileName = "";
    /**
     * All three hold System.nanoTime values and start at 0, so isChangedSinceSave is false until
     * the first change is stamped. saveStartTime is copied into lastSaveTime only when the
     * matching SAVED reply arrives.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;

    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy. The null checks there keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * The map that every public accessor works on. switchCache and the merge-and-delete path
     * replace it, and onDestroy sets it to null, after which the accessors return their fallback
     * values.
     */
    private AudioCacheMap cache;
    /**
     * When set, it is called with each status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private CacheStatusListener externalListener;
    /**
     * Attached as statusListener to each map that becomes cache, so status changes in any active
     * map are stamped and broadcast.
     */
    private CacheStatusListener cacheStatusListener;
    /**
     * Attached as removeListener to each map that becomes cache. It turns the outcome of a removal
     * into a DELETED or ERROR broadcast.
     */
    private CacheRemoveListener deleteListener;
    private NotificationManager notificationManager;
    /**
     * Built once and then reused. PROGRESS updates change this same builder and re-post it, so the
     * title, icon and flags stay fixed.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Assigned in onCreate. Every broadcast helper and both listeners use it, so none of them may
     * run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Runs before onCreate, so it only builds the listeners and a first empty map. The map is
     * created before cacheStatusListener exists and gets no statusListener here; onCreate attaches
     * it.
     */
    public AudioCacheService() {
        deleteListener = new CacheRemoveListener() {
            @Override
            public void onRemove(final String key, final String path, boolean success) {
                // A failed removal is reported as an ERROR broadcast whose message includes the
                // path that could not be deleted.
                if (success)
                    broadcastDeleted(key, path);
                else
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        };

        cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

        cacheStatusListener = new CacheStatusListener() {
            @Override
            public void onStatusChanged(String key, CacheState state) {
                // The stamp comes first, so any status change counts as unsaved for
                // isChangedSinceSave, even if the broadcast below throws.
                lastChangeTime = System.nanoTime();
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The state is sent by its enum name, so a receiver can map it back with
                // CacheState.valueOf.
                intent.putExtra("com.mivorio.dev391844.app835828.extra.STATUS", state.name());
                intent.putExtra("com.mivorio.dev391844.app835828.extra.FILE", key);
                broadcastManager.sendBroadcast(intent);

                if (externalListener != null)
                    externalListener.onStatusChanged(key, state);
            }
        };
    }

    /**
     * Package-level accessor, so every map created in this class gets the same size argument.
     */
    static int getDefaultCacheSize() {
        return CACHE_SIZE;
    }


    /**
     * Called once for each download start. Because every call uses the same notification id,
     * concurrent downloads share one foreground notification while activeDownloadCount records how
     * many are running.
     */
    private void showForeground(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry, because ConcurrentHashMap
     * accepts no null values. The registry is created on the first non-empty name.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(fileName, map);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when nothing
     * is stored under that name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            return cacheMaps.get(fileName);
        return null;
    }

    /**
     * Sets a "notfound_" + name flag in the private "AudioCacheService" preferences; apply writes
     * it in the background. Nothing in this class clears the flag, so once it is set
     * mergeAndDelete skips that name on every later call.
     */
    private static void markNotFound(
            Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName,
                            true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save has not yet reported back.
     * savingFileName is only cleared by the saver's SAVED, CANCELLED or ERROR reply. The map is
     * registered under the name before the saver starts.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 &&
                cacheMap != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, cacheMap);
            // The saver writes the map after this moment, so a SAVED reply covers every change
            // made before it.
            saveStartTime = System.nanoTime();
            intent.putExtra(
                    "com.mivorio.dev391844.app835828.extra.FILENAME", fileName);
            savingFileName = fileName;
            // ContextCompat calls startForegroundService on API 26 and later and startService on
            // older versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no map registered under the name, it creates an empty one, registers it and asks the
     * loader to fill it; the copy flag is not used on that path. Otherwise it reuses the
     * registered map, re-attaches both listeners and, if copy is set and the map differs from
     * cache, merges cache into it. Either way currentFileName is updated last.
     */
    private void switchCache(String fileName, boolean copy) {
        AudioCacheMap current = getCacheMap(fileName);
        if (current == null) {
            // This interim map is empty until LOADED arrives. The loader receiver then calls
            // switchCache again with copy set, which merges cache into whatever map is registered
            // under this name at that time, if it is a different map.
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCacheMap(fileName, cache);
            loadFile(fileName);
        } else {
            current.removeListener = deleteListener;
            current.statusListener = cacheStatusListener;
            if (copy && cache != null && current != cache)
                current.mergeFrom(cache);
            cache = current;
        }
        currentFileName = fileName;
    }

    /**
     * Reads the flag written by markNotFound. It returns false for a null or empty name and for a
     * name that was never flagged.
     */
    private static boolean isMarkedNotFound(
            Context context, String fileName) {
        boolean marked = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                marked = prefs.getBoolean("notfound_" + fileName,
                        false);
            }
        }
        return marked;
    }

    /**
     * Saves only when something has changed since the start of the last acknowledged save. For
     * example, lastChangeTime 500 and lastSaveTime 300 start a save; equal stamps do not.
     */
    private void saveCurrent() {
        if (isChangedSinceSave()) {
            System.currentTimeMillis();
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Reported instead of a download when the item is already flagged downloaded and its file
     * exists. FROM_URI carries the key and TO_PATH carries the existing file.
     */
    private void broadcastAlreadyInCache(String sourceFile, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", sourceFile);
        intent.putExtra("com.mivorio.dev391844.app835828.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used before switching away from a named file. It saves the current map under the old name
     * whether or not anything changed, after first re-registering the map under that name.
     */
    private void persistCurrent() {
        registerCacheMap(currentFileName, cache);
        saveFile(currentFileName);
    }

    /**
     * Both values are System.nanoTime stamps: the last change, and the start of the last save
     * that completed.
     */
    private boolean isChangedSinceSave() {
        // Example: a save starts at 100, a status change comes at 150, and SAVED arrives.
        // lastSaveTime becomes 100, which is still below 150, so the change made during the save
        // still counts as unsaved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Writes the current map under the given name, even when that name is not currentFileName.
     */
    private void saveFile(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * The set ignores a duplicate key, so calling this again for a key that is already pending has
     * no effect.
     */
    private void trackDownload(String sourceFile) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(sourceFile);
    }

    /**
     * Skips an empty name or a name whose load is still outstanding. loadingFileName is reset to
     * "" by the loader receiver once that load is handled.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 &&
                !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev391844.app835828.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // Clearing the queued name here keeps the saver receiver from loading the same file a
            // second time once the save ends.
            if (fileName.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * These setters only forward to the current map and do nothing once onDestroy has set cache to
     * null.
     */
    public final void setProgress(String key, int progress) {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    public final void setProgressAndStatus(
            String key, int progress, CacheState status) {
        if (cache != null)
            cache.setProgressAndStatus(key, progress, status);
    }

    public final void setStatus(String key, CacheState status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    /**
     * Announces a finished download; FROM_URI carries the key and TO_PATH the saved file.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev391844.app835828.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The flag given here becomes the item's downloaded mark in the current map.
     */
    public final void setFlag(String key, boolean flag) {
        if (cache != null)
            cache.setDownloaded(key, flag);
    }

    /**
     * Returns true when the key is already pending, is already on disk, or a download was started.
     * It returns false with no map, an empty key, or when DeviceState refuses downloads. Example:
     * with overwrite false and the item flagged downloaded but its file gone, it falls through and
     * downloads again to a newly generated path.
     */
    public final boolean download(
            String key, boolean overwrite, boolean play,
            PendingIntent playIntent) {
        // Checked first, so a repeated request for a pending key neither starts a second download
        // nor raises activeDownloadCount.
        if (isInDownloads(key))
            return true;
        if (cache != null) {
            if (key != null && key.length() > 0) {
                boolean cached = false;
                // With overwrite set, the existing-file shortcut is skipped and a new download
                // always starts.
                if (!overwrite) {
                    cached = cache.isDownloaded(key);
                    if (cached) {
                        String path = cache.getPath(key);
                        if (new File(path).exists()) {
                            cache.setStatus(key, CacheState.READY);
                            broadcastAlreadyInCache(key, path);
                            return true;
                        }
                    }
                }
                // Nothing below runs when downloads are not allowed: the status stays unchanged
                // and the method returns false.
                if (DeviceState.isDownloadAllowed()) {
                    cache.setStatus(key, CacheState.QUEUED);
                    // mkdirs creates the whole directory chain; its result is not checked.
                    final File dest = new File(cache.getDirectory());
                    dest.mkdirs();
                    // The new path is stored in the map before the intent is built, so TO_PATH is
                    // read back from the map and matches what the receivers will see.
                    String filepath = cache.generatePath(key);
                    cache.setPath(key, filepath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(
                            "com.mivorio.dev391844.app835828.extra.FROM_URI", key);
                    intent.putExtra(
                            "com.mivorio.dev391844.app835828.extra.TO_PATH",
                            cache.getPath(key));
                    intent.putExtra(
                            "com.mivorio.dev391844.app835828.extra.ACCEPT_HEADER",
                            "audio/*");
                    intent.putExtra(
                            "com.mivorio.dev391844.app835828.extra.AUTOPLAY",
                            play);
                    // Tags the download with the cache file that is active now. The receivers
                    // compare this tag with currentFileName later to decide whether the result
                    // belongs to the current map.
                    intent.putExtra(
                            "com.mivorio.dev391844.app835828.extra.AUDIO_CACHE_FILENAME",
                            currentFileName);
                    intent.putExtra(
                            "com.mivorio.dev391844.app835828.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    if (playIntent != null)
                        intent.putExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY_INTENT",
                                playIntent);

                    intent.putExtra("com.mivorio.dev391844.app835828.extra.OVERWRITE", false);
                    final ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev391844.app835828.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    // The service enters the foreground and raises the count before the downloader
                    // is started, so a fast reply cannot lower the count before it has been
                    // raised.
                    showForeground(getNotificationBuilder().
                            setContentText("").build());
                    startService(intent);
                    trackDownload(key);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev391844.app835828.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra, sent when no message or specific item applies.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev391844.app835828.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. The result is handled
     * in the LOADED branch of AudioCacheLoaderReceiver. Names flagged as not found and the current
     * name are skipped.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) &&
                !fileName.equals(currentFileName)) {
            Intent intent = new Intent(
                    this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev391844.app835828.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev391844.app835828.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * The same ERROR action as broadcastError, but with a message and the affected key.
     */
    final void broadcastErrorMessage(String key, String string) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev391844.app835828.extra.ERROR_MESSAGE", string);
        intent.putExtra("com.mivorio.dev391844.app835828.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Empty names and the current name are ignored. On the first selection, with currentFileName
     * empty, the entries already in cache are merged into the target map. When switching from
     * another named file, that file is saved first and the switch happens without copying, so
     * entries do not carry over between files.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(currentFileName)) {
                    if (currentFileName == null || currentFileName.length() <= 0)
                        switchCache(fileName, true);
                    else {
                        persistCurrent();
                        switchCache(fileName, false);
                    }
                }
            } else
                switchCache(fileName, false);
        }
    }

    /**
     * False whenever the set is null, which is its state after the last pending key is removed.
     */
    final boolean isInDownloads(String key) {
        return pendingDownloads != null && key != null &&
                pendingDownloads.contains(key);
    }

    /**
     * A download with no overwrite, no autoplay and no play intent.
     */
    public final boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Only items in QUEUED or DOWNLOADING state are cancelled. The outcome comes back as a
     * FileDownloader CANCELLED broadcast, which sets the status and lowers the count.
     */
    public final void cancelDownload(final String key) {
        if (cache != null) {
            if (key != null && key.length() > 0) {
                CacheState state = cache.getStatus(key);
                if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                    final Intent intent = new Intent("com.mivorio.dev391844.app835828.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra(
                            "com.mivorio.dev391844.app835828.extra.FROM_URI", key);
                    intent.putExtra(
                            "com.mivorio.dev391844.app835828.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    intent.putExtra(
                            "com.mivorio.dev391844.app835828.extra.AUDIO_CACHE_FILENAME",
                            currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true once the item is flagged downloaded and storage is available, even when the
     * path is empty; true does not mean the file is already gone. A missing file only clears the
     * flag, synchronously; an existing file is deleted by FileDeleteTask.
     */
    public final boolean deleteCache(final String key) {
        if (cache != null) {
            if (key != null && key.length() > 0) {
                if (DeviceState.isStorageAvailable()) {
                    if (cache.isDownloaded(key)) {
                        final String path = cache.getPath(key);
                        if (path != null && path.length() > 0) {
                            final File f = new File(path);
                            if (f.exists()) {
                                // The callback reads the cache field when it runs, so it updates
                                // whichever map is current at that moment.
                                final FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        if (success) {
                                            cache.setDownloaded(key, false);
                                            cache.setStatus(key, CacheState.READY);
                                            broadcastDeleted(key, path);
                                        } else
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                });
                                task.execute(path);
                            } else {
                                cache.setDownloaded(key, false);
                                cache.setStatus(key, CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when there is no map.
     */
    public final CacheItem getItem(String fileName) {
        if (cache != null)
            return cache.getItem(fileName);
        return CacheItem.empty();
    }

    public final boolean isInCache(String fileName) {
        if (cache != null)
            return cache.contains(fileName);
        return false;
    }

    public final boolean isSaved(String fileName) {
        if (cache != null)
            return cache.isDownloaded(fileName);
        return false;
    }

    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    public final String getFileName(String key) {
        if (cache != null)
            return cache.getFileName(key);
        return "";
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. It is ongoing, alerts only once and
     * shows no time, so frequent progress updates do not alert the user again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles every FileDownloader broadcast. An event is applied to the in-memory map when the
     * download was tagged with the current cache file, or when the current map holds its key. Each
     * action block is tested on its own, and one intent matches at most one of them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            final String currentFile = intent.getStringExtra(
                    "com.mivorio.dev391844.app835828.extra.AUDIO_CACHE_FILENAME");
            // A download without a tag never counts as current.
            final boolean current =
                    currentFile != null && currentFile.equals(currentFileName);

            if ("com.mivorio.dev391844.app835828.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra(
                        "com.mivorio.dev391844.app835828.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (current || cache.contains(key)) {
                        final String path = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.TO_PATH");

                        cache.setStatus(key, CacheState.DOWNLOADING);
                        // Recording the key here means that its later DOWNLOADED, CANCELLED or
                        // ERROR event passes the isInDownloads check and lowers the count.
                        trackDownload(key);

                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", key);
                        i.putExtra("com.mivorio.dev391844.app835828.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }

            if ("com.mivorio.dev391844.app835828.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (current || cache.contains(key)) {
                        final String path = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.TO_PATH");

                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheState.DOWNLOADED);

                        // The play intent is sent only when the AUTOPLAY flag is set. A cancelled
                        // PendingIntent is ignored, and the rest of the handling continues.
                        if (intent.getBooleanExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY", false)) {
                            final PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // nothing we can do about this, just ignore
                                }
                            }
                        }
                        // Computed before the key is removed from pendingDownloads, because after
                        // the removal isInDownloads would return false.
                        boolean countIt = current || isInDownloads(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // The last counted download to finish saves the map and removes the
                        // foreground notification.
                        if (countIt) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download tagged with another cache file, AudioCacheUpdater records the
                    // result in that file. This runs even when the block above has already updated
                    // a matching key in the current map.
                    if (!current) {
                        final String path = intent.getStringExtra(
                                "com.mivorio.dev391844.app835828.extra.TO_PATH");

                        if (currentFile != null && currentFile.length() > 0 &&
                                path != null && path.length() > 0 &&
                                key != null && key.length() > 0) {
                            // Record the finished download in the cache file it was started for
                            Intent queueReplacement = new Intent(
                                    "com.mivorio.dev391844.app835828.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // All of the original extras are copied first, so the autoplay flag
                            // and play intent go along with the request.
                            queueReplacement.putExtras(intent.getExtras());
                            queueReplacement.putExtra(
                                    "com.mivorio.dev391844.app835828.extra.AUDIO_CACHE_FILENAME", currentFile);
                            queueReplacement.putExtra(
                                    "com.mivorio.dev391844.app835828.extra.KEY", key);
                            queueReplacement.putExtra(
                                    "com.mivorio.dev391844.app835828.extra.PATH", path);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, queueReplacement);
                        }
                    }
                }
            }

            // Only updates the shared notification; the item's state in the map does not change.
            if ("com.mivorio.dev391844.app835828.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cache.contains(key)) {
                        final long progressBytes = intent.getLongExtra("com.mivorio.dev391844.app835828.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.mivorio.dev391844.app835828.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.TO_PATH");
                        String fileName = "";
                        if (path != null) {
                            // Takes the part after the last '/' or, if there is none, the last
                            // '\'. For example "/music/a/song.mp3" gives "song.mp3", and a path
                            // with neither separator is used whole.
                            int index = path.lastIndexOf('/');
                            if (index < 0)
                                index = path.lastIndexOf('\\');
                            fileName = index >= 0 ? path.substring(index + 1) : path;
                        }
                        final Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Posting with the foreground notification's id replaces that notification
                        // in place instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.mivorio.dev391844.app835828.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (current || cache.contains(key)) {
                        cache.setStatus(key, CacheState.CANCELLED);
                        // A cancellation counts like a finished download, so the last one to end
                        // also saves the map and leaves the foreground.
                        if (current || isInDownloads(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev391844.app835828.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (current || cache.contains(key)) {
                        cache.setStatus(key, CacheState.ERROR);
                        final String errorMessage = intent.getStringExtra(
                                "com.mivorio.dev391844.app835828.extra.ERROR_MESSAGE");
                        // The downloader's message is forwarded when it has one; otherwise the
                        // generic error without a file name is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.mivorio.dev391844.app835828.extra.ERROR_MESSAGE", errorMessage);
                            i.putExtra("com.mivorio.dev391844.app835828.extra.FILE", key);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                        if (current || isInDownloads(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A load with MERGE_AND_DELETE folds another cache file into the
     * current one; a plain load is accepted only when it is for the file that is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev391844.app835828.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev391844.app835828.extra.MERGE_AND_DELETE", false)) {
                        // The current file is never merged into itself or deleted.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {
                                if (map != null) {
                                    map.removeListener = deleteListener;
                                    map.statusListener = cacheStatusListener;
                                    // cache is merged into the loaded map, which then becomes
                                    // cache and is registered under the current name, not under
                                    // the name it was loaded from.
                                    if (map != cache && cache != null)
                                        map.mergeFrom(cache);
                                    cache = map;
                                    registerCacheMap(currentFileName, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The stored copy of the merged file is deleted
                                // in the background, and the result of the delete is ignored.
                                final File partialFile = getFileStreamPath(fileName);
                                final String filePath = partialFile.getAbsolutePath();
                                if (partialFile.exists()) {
                                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // The result is not used.
                                        }
                                    });
                                    task.execute(filePath);
                                }
                                // Flagging the name and dropping its registry entry keep
                                // mergeAndDelete and getCacheMap from finding the merged file
                                // again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null)
                                    cacheMaps.remove(fileName);
                                // Marks the merged map as changed, so the next saveCurrent writes
                                // it under the current name.
                                lastChangeTime = System.nanoTime();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Merges the interim map that switchCache created into the loaded map, so
                        // items added while the load was running are kept.
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFileName))
                            queuedFileName = "";
                        lastChangeTime = System.nanoTime();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev391844.app835828.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.FILENAME");

                // Only the load being tracked is reported; cancellations of other loads are
                // ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if ("com.mivorio.dev391844.app835828.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.FILENAME");

                // A missing file during a merge is only flagged, so mergeAndDelete will not ask
                // for it again; nothing is broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev391844.app835828.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev391844.app835828.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.FILENAME");

                // Errors during a merge are ignored; only the tracked plain load reports an error
                // and clears loadingFileName.
                if (!intent.getBooleanExtra("com.mivorio.dev391844.app835828.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev391844.app835828.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both load and save cancellations; the FILENAME extra says which file was involved.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev391844.app835828.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles saver results for the save being tracked. Each of the three outcomes clears
     * savingFileName, so that name can be saved again, and then starts a queued load if there is
     * one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev391844.app835828.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // The start of the save is stored, not the current time, so changes stamped
                    // while the save was running still count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev391844.app835828.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev391844.app835828.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(i);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev391844.app835828.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev391844.app835828.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the replies to SET_DOWNLOADED requests sent for downloads tagged with another cache
     * file. Only keys still in pendingDownloads lower the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev391844.app835828.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.PATH");

                    // The play intent is sent only when AUTOPLAY is set; a cancelled PendingIntent
                    // is ignored.
                    if (intent.getBooleanExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY", false)) {
                        final PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing we can do about this, just ignore
                            }
                        }
                    }

                    // DOWNLOADED is broadcast whether or not the key was pending. Only a pending
                    // key is removed and lowers the count.
                    if (isInDownloads(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(key, path);
                }
            }

            if ("com.mivorio.dev391844.app835828.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isInDownloads(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev391844.app835828.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isInDownloads(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * broadcastManager is assigned first, because the listeners and receivers registered below
     * depend on it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. The low-importance channel is
        // hidden on the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the EMPTY sentinel, then attaches the status listener that the
        // constructor could not set.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app835828.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev391844.app835828.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev391844.app835828.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev391844.app835828.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev391844.app835828.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app835828.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A new instance starts with no save in flight, so a name left over from an
                // earlier run cannot block startSaving.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app835828.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // For the same reason, a new instance starts with no load in flight.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app835828.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev391844.app835828.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * START and SET_ITEM only keep the service started. SAVE_CACHE and LOAD_CACHE fall back to the
     * current file name when FILENAME is missing or empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev391844.app835828.AudioCache.action.START")) {
        } else {
            if (action.equals("com.mivorio.dev391844.app835828.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra(
                        "com.mivorio.dev391844.app835828.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) &&
                        currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
                // Without ONLY_IF_CHANGED the file is always saved; with it, the save happens only
                // when isChangedSinceSave is true.
                if (!intent.getBooleanExtra("com.mivorio.dev391844.app835828.extra.ONLY_IF_CHANGED", false) ||
                        isChangedSinceSave()) {
                    saveFile(fileName);
                }
            } else {
                if (action.equals("com.mivorio.dev391844.app835828.AudioCache.action.LOAD_CACHE")) {
                    String fileName = intent.getStringExtra(
                            "com.mivorio.dev391844.app835828.extra.FILENAME");
                    if ((fileName == null || fileName.length() == 0) &&
                            currentFileName != null && currentFileName.length() > 0)
                        fileName = currentFileName;
                    loadFile(fileName);
                } else {
                    if (action.equals("com.mivorio.dev391844.app835828.AudioCache.action.SET_ITEM")) {
                    } else {
                        if (action.equals("com.mivorio.dev391844.app835828.AudioCache.action.DOWNLOAD")) {
                            download(intent.getStringExtra("com.mivorio.dev391844.app835828.extra.FROM_URI"),
                                    intent.getBooleanExtra("com.mivorio.dev391844.app835828.extra.OVERWRITE", false),
                                    intent.getBooleanExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY", false),
                                    (PendingIntent) intent.getParcelableExtra("com.mivorio.dev391844.app835828.extra.AUTOPLAY_INTENT"));
                        } else if (action.equals("com.mivorio.dev391844.app835828.AudioCache.action.DELETE")) {
                            deleteCache(intent.getStringExtra("com.mivorio.dev391844.app835828.extra.FROM_URI"));
                        }
                    }
                }
            }
        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // there are start intents left to deliver.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * The receivers are removed first, so no broadcast can arrive once cache has been detached and
     * set to null below.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a final save if anything changed; the save runs in AudioCacheSaver after this
        // instance is gone.
        saveCurrent();
        if (cache != null) {
            // The map can stay in the static registry after this instance ends, so its listeners
            // are detached to stop it calling back into a destroyed service.
            cache.statusListener = null;
            cache.removeListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
