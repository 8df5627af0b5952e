/*
 * Every read and change takes the map's lock, but file deletion and listener calls run after it is
 * released. Entries are never changed in place: each setter copies the current CacheItem with one
 * field replaced and hands it to put. put stores it, evicts from the least recently used end until
 * the size fits, deletes the evicted entries' downloaded files and then informs the listeners.
 * Only file names are stored, and getPath joins them to the cache directory at the time of the
 * call; read and write move the whole map to and from the app's private files.
 */
package com.mivorio.dev391844.app835828;

import android.content.Context;
import android.webkit.URLUtil;

import com.mivorio.dev391844.app835828.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: track uri (the key) to CacheItem, at most capacity entries, the least recently
 * used dropped first (its file deleted). Thread safe; saved and loaded whole by Java serialization.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Told when the map drops an entry by itself, with whether its file could be deleted. */
    public interface CacheRemoveListener {
        void onRemove(String key, String path, boolean success);
    }

    /** A placeholder for "no map"; never filled. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Transient, so a map returned by read has no listeners until they are set again.
     */
    transient CacheStatusListener statusListener;
    transient CacheRemoveListener removeListener;

    /**
     * Serialized with the entries, so a map loaded by read keeps the capacity it was saved with.
     */
    private final int capacity;
    /**
     * The true argument selects access order: every get or put moves a key to the end, so
     * iteration runs from least to most recently used and put evicts from the front.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, CacheRemoveListener removeListener) {
        this.capacity = capacity;
        this.removeListener = removeListener;
    }

    // ==================== reading ==========================

    public synchronized boolean contains(String key) {
        // containsKey does not count as an access, so this check leaves the LRU order alone.
        return key != null && items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        // A get counts as a use and moves the key to the most recent end; a null or missing key
        // gives CacheItem.empty() instead of null.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    /**
     * The cached file of a key, or of a bare file name (CacheItem.fileName) inside the cache
     * directory; "" when there is neither. Never null.
     */
    public String getPath(String keyOrName) {
        // Example: getPath("a.mp3") with no key "a.mp3" gives the cache directory plus a.mp3; an
        // unknown URL gives "", because the URL itself contains "/" and ":".
        String name = contains(keyOrName) ? getItem(keyOrName).fileName : keyOrName;
        if (name == null || name.isEmpty() || name.contains("/") || name.contains(":"))
            return "";
        String dir = getDirectory();
        return dir.isEmpty() ? "" : new File(dir, name).getPath();
    }

    public String getFileName(String key) {
        return getItem(key).fileName;
    }

    /** The cache directory (app-specific external storage), "" before the application has started. */
    public String getDirectory() {
        Context context = MivorioApplication.getAppContext();
        if (context == null)
            return "";
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // files directory is used instead.
        File dir = context.getExternalFilesDir("audio_cache");
        if (dir == null)
            dir = new File(context.getFilesDir(), "audio_cache");
        return dir.getPath();
    }

    /** A new file in the cache directory for the key, named after its uri and used by no file or entry. */
    public synchronized String generatePath(String key) {
        // guessFileName derives a name from the URL; every character outside letters, digits, dot,
        // underscore and hyphen becomes "_", which also keeps "/" and ":" out, as getPath
        // requires.
        String name = URLUtil.guessFileName(key, null, null).replaceAll("[^A-Za-z0-9._-]", "_");
        File dir = new File(getDirectory());
        File file = new File(dir, name);
        // Each retry prefixes a counter to the base name: song.mp3, then 1_song.mp3, then
        // 2_song.mp3, until neither a file on disk nor an entry uses it. No file is created here.
        for (int n = 1; file.exists() || isNameUsed(file.getName()); n++)
            file = new File(dir, n + "_" + name);
        return file.getPath();
    }

    private boolean isNameUsed(String name) {
        // A linear scan over all entries; it runs under the lock taken by generatePath.
        for (CacheItem item : items.values())
            if (name.equals(item.fileName))
                return true;
        return false;
    }

    // ==================== changes (each adds the entry if it is missing) ==========================

    public synchronized void setStatus(String key, CacheState state) {
        // A key with no entry starts from CacheItem.empty(), so any setter creates the entry.
        CacheItem i = getItem(key);
        put(key, new CacheItem(i.downloaded, i.fileName, state, i.progress));
    }

    /** progress is the playback position in ms. */
    public synchronized void setProgress(String key, int progress) {
        CacheItem i = getItem(key);
        put(key, new CacheItem(i.downloaded, i.fileName, i.state, progress));
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheState state) {
        CacheItem i = getItem(key);
        put(key, new CacheItem(i.downloaded, i.fileName, state, progress));
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem i = getItem(key);
        put(key, new CacheItem(downloaded, i.fileName, i.state, i.progress));
    }

    /** Only the file name is kept; the path is in the cache directory. */
    public synchronized void setPath(String key, String path) {
        CacheItem i = getItem(key);
        // Example: a path ending in audio_cache/song.mp3 is stored as "song.mp3", and getPath
        // rebuilds the full path from the directory current at that time.
        put(key, new CacheItem(i.downloaded, new File(path).getName(), i.state, i.progress));
    }

    /** Copies other's entries into this map; other's win. */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Entries are copied under the other map's lock and put one by one outside it, so the two
        // locks are never held together. They arrive oldest first, so if they exceed capacity, the
        // other map's oldest entries are evicted again.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> e : entries)
            put(e.getKey(), e.getValue());
    }

    /** Stores the entry, drops the least recently used ones over capacity and tells the listeners. */
    private void put(String key, CacheItem item) {
        // Without the EMPTY check, a put into EMPTY, whose capacity is 0, would evict the new
        // entry at once.
        if (key == null || key.isEmpty() || this == EMPTY)
            return;
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        synchronized (this) {
            CacheItem old = items.put(key, item);
            // An equal item in all four fields leaves the listeners untold, though the put above
            // has still moved the key to the most recent end.
            if (old != null && old.downloaded == item.downloaded && old.fileName.equals(item.fileName)
                    && old.state == item.state && old.progress == item.progress)
                return;
            // Example: capacity 2 holding a, then b; put(c) makes the size 3, so the loop removes
            // a, the eldest, and stops at size 2. Had a been read after b was stored, b would be
            // removed instead.
            for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
                 items.size() > capacity && it.hasNext(); ) {
                Map.Entry<String, CacheItem> e = it.next();
                dropped.add(e);
                it.remove();
            }
        }
        // Only downloaded entries with a usable path have a file to delete, and only they are
        // reported to removeListener.
        for (Map.Entry<String, CacheItem> e : dropped) {
            String path = getPath(e.getValue().fileName);
            if (e.getValue().downloaded && !path.isEmpty()) {
                File file = new File(path);
                // A file that is already missing also counts as success.
                boolean success = file.delete() || !file.exists();
                if (removeListener != null)
                    removeListener.onRemove(e.getKey(), path, success);
            }
        }
        // Read once into a local so it cannot turn null between the check and the call.
        CacheStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, item.state);
    }

    // ==================== files ==========================

    /** Reads a map saved by write from the app's files; FileNotFoundException if there is none. */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // A missing file makes FileInputStream throw FileNotFoundException, which passes through
        // unwrapped so callers can tell it apart.
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(
                new FileInputStream(context.getFileStreamPath(fileName))))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            // A file holding some other class surfaces as an ordinary IOException.
            throw new IOException(e);
        }
    }

    /** Writes the map into the app's files, through a temporary file so a failed write keeps the old one. */
    void write(Context context, String fileName) throws IOException {
        // The temporary file sits beside the target, named fileName plus ".tmp"; openFileOutput
        // takes only that bare name.
        File tmp = context.getFileStreamPath(fileName + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                context.openFileOutput(tmp.getName(), Context.MODE_PRIVATE)))) {
            // Serializing under the map's lock keeps the setters from changing entries while they
            // are written.
            synchronized (this) {
                out.writeObject(this);
            }
        }
        // The saved file is replaced only after the whole map is written; if the rename fails, the
        // old file stays and the caller gets an IOException.
        if (!tmp.renameTo(context.getFileStreamPath(fileName)))
            throw new IOException("Unable to write " + fileName);
    }
}
