/*
 * Holds an ordered track list and a cursor, and moves the cursor forward or back either in list
 * order or through a random permutation of the indexes, honoring the repeat mode when a track
 * completes. PlaylistBuilder makes a list directly from a screen's resource string arrays. Its
 * subclass PlaylistExpander runs on a worker thread, downloads each remote M3U, PLS or RSS entry
 * and puts the parsed tracks in that entry's place. PlaylistLoader writes a list's id, name, items
 * and save time as JSON to a private app file and reads it back; another thread may set its state
 * to CANCELLED. The expander and the loader both read their streams through the shared readText
 * helper.
 */
package com.mivorio.dev391844.app835828;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks with a cursor (the current track) that moves in list order or in a
 * shuffled order. Built from the screen's four string arrays (files, titles, descriptions, types;
 * the type words are listed in AudioItem.TrackType) by PlaylistBuilder, expanded on a worker thread
 * by PlaylistExpander, and saved to / loaded from a JSON file by PlaylistLoader.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the cursor moves on: the user asked, or the current track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Where a builder's tracks come from; the screens' resource arrays are the only source. */
    public enum PlaylistSource { AUTOMATIC }

    public final String id;         // the owning screen's class name
    public final String name;       // "AudioNNN/playlist_..."
    public final String folder;     // asset folder: an asset is opened at folder + "/" + item.uri
    /**
     * Read by position() and trackAt() on every move; switching to SHUFFLE with no order yet
     * builds one on first use.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Kept with the list for its callers; nothing in this class reads or changes it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * One generator shared by every playlist's shuffle().
     */
    private static final Random random = new Random();

    /**
     * A private copy of the given list that no code here changes afterwards, so an index stays
     * valid for the playlist's whole life.
     */
    private final List<AudioItem> items;
    private int[] order;            // shuffled play order (a permutation of the indexes); null until shuffled
    private int currentIndex = -1;  // -1 = no current track

    /**
     * Copies the list, so later additions to a builder's list do not reach this playlist. A null
     * name becomes the empty string for both name and folder, and the cursor starts at -1, so a
     * new list has no current track.
     */
    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name != null ? name : "";
        this.folder = this.name;    // the screens bundle their assets under the playlist's name
        this.items = new ArrayList<>(items);
    }

    /** True when some entry of the screen's arrays is a remote playlist or feed that needs expanding. */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        // Only the types and files arrays are read; a types array shorter than files falls back to
        // the empty word through at().
        Resources r = context.getResources();
        String[] types = r.getStringArray(typesId);
        String[] files = r.getStringArray(filesId);
        for (int i = 0; i < files.length; i++)
            if (AudioItem.TrackType.parse(at(types, i), files[i]).isExpandable())
                return true;
        return false;
    }

    private static String at(String[] array, int i) {
        // Makes short arrays safe: index 3 of a three-element titles array gives the empty string
        // instead of throwing.
        return array != null && i < array.length ? array[i] : "";
    }

    /** The i-th entry of the four arrays; titles, descriptions and types may be shorter than files. */
    private static AudioItem entry(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        // Artist, album and year start empty, because only RSS expansion fills them. The type is
        // parsed from the type word together with the file.
        return new AudioItem(files[i], at(titles, i), at(descriptions, i), "", "", "",
                AudioItem.TrackType.parse(at(types, i), files[i]));
    }

    // ==================== items and cursor ====================

    public int size() { return items.size(); }

    public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    public int getCurrentIndex() { return currentIndex; }

    /** Accepts a valid index or -1 (no current track); ignores anything else. */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index))
            currentIndex = index;
    }

    /**
     * -1 never counts as current, so a list without a current track marks no row.
     */
    public boolean isCurrentIndex(int index) { return index != -1 && index == currentIndex; }

    /** The cache key of the item at index, or null. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Compares through isSameTrack; the first match wins, and -1 means no match.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameTrack(item))
                return i;
        return -1;
    }

    /**
     * Exact, case-sensitive match on the cache key; the first match wins, and -1 means none
     * matches.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    /**
     * Moves to the next track in play order. A MANUAL move wraps around at the end. At a COMPLETED
     * track, ONE_TRACK keeps the cursor (the track plays again), ALL_TRACKS wraps around, and OFF
     * leaves the cursor on the last track (playback ends).
     */
    public void next(AdvanceReason reason) {
        // An empty list keeps the cursor at -1.
        if (items.isEmpty())
            return;
        boolean completed = reason == AdvanceReason.COMPLETED;
        // ONE_TRACK holds the cursor only when there is a valid track; with no current track the
        // move falls through and starts at play position 0.
        if (completed && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return;
        // Sequential, 3 tracks, cursor on 2, COMPLETED with OFF: position 3 reaches the size, so
        // the method returns and the cursor stays on 2; with ALL_TRACKS it becomes 0. With no
        // current track, position() is -1, so the move lands on play position 0.
        int position = position() + 1;
        if (position >= items.size()) {
            if (completed && repeatMode != RepeatMode.ALL_TRACKS)
                return;
            position = 0;
        }
        // In shuffle mode the play position is mapped back to an item index through order.
        currentIndex = trackAt(position);
    }

    /** Moves to the previous track in play order, wrapping from the first to the last. */
    public void previous() {
        if (items.isEmpty())
            return;
        // No current track (-1) or the first position jumps to the last: sequential with 4 tracks,
        // cursor 0 goes to 3.
        int position = position();
        currentIndex = trackAt(position <= 0 ? items.size() - 1 : position - 1);
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        // With items 0..3 and cursor 2, a shuffle to [3,0,2,1] becomes [2,3,0,1], so position()
        // then returns 0 and next() goes on with order[1], item 3.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            indexes.add(i);
        Collections.shuffle(indexes, random);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove delete the value currentIndex; the int overload would
            // delete the element at that position instead.
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        // The order stays until the next shuffle() call; it is not rebuilt when the list is left
        // in SEQUENTIAL mode and switched back later.
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = indexes.get(i);
    }

    /** The cursor's place in play order, -1 when there is no current track. */
    private int position() {
        if (!isValidIndex(currentIndex))
            return -1;
        // In list order the play position equals the item index.
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return currentIndex;
        if (order == null)
            shuffle();      // a mode set by assignment gets its order on first use
        // A linear search for the cursor in the permutation.
        for (int i = 0; i < order.length; i++)
            if (order[i] == currentIndex)
                return i;
        return -1;
    }

    private int trackAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return position;
        if (order == null)
            shuffle();
        // The caller must pass a position in 0..size-1; next() and previous() wrap before calling.
        return order[position];
    }

    // ==================== comparisons ====================

    /** The same playlist: the same owner id (null-safe). */
    public boolean isSamePlaylist(Playlist other) {
        // A list with a null id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very list, or the same playlist already in the same shuffled order. */
    public boolean hasSameOrder(Playlist other) {
        // Two lists that never shuffled both have a null order, which Arrays.equals treats as
        // equal, so for them the same id and size are enough.
        return other == this || (isSamePlaylist(other) && items.size() == other.items.size()
                && Arrays.equals(order, other.order));
    }

    // ==================== builders ====================

    /** Builds a screen's list from its resource arrays, without any network access. */
    public static class PlaylistBuilder {
        public String name;             // "AudioNNN/playlist_..."; also the asset folder
        public String ownerClassName;   // becomes the playlist's id
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Protected so PlaylistExpander can add to it; build() copies it into each playlist.
         */
        protected final List<AudioItem> items = new ArrayList<>();

        /**
         * Used by PlaylistExpander, whose constructor sets the owner and name itself.
         */
        PlaylistBuilder() {
        }

        /** The owner defaults to the context's class, i.e. the screen that builds its list. */
        public PlaylistBuilder(Context context) {
            ownerClassName = context.getClass().getName();
        }

        /** Adds one track per entry; remote playlists and feeds stay single, unexpanded entries. */
        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources r = context.getResources();
            // The files array sets the entry count; the other three may be shorter.
            String[] files = r.getStringArray(filesId);
            String[] titles = r.getStringArray(titlesId);
            String[] descriptions = r.getStringArray(descriptionsId);
            String[] types = r.getStringArray(typesId);
            for (int i = 0; i < files.length; i++)
                items.add(entry(files, titles, descriptions, types, i));
            return this;
        }

        /**
         * May be called more than once; each call makes a new Playlist from the items so far, with
         * no current track.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(ownerClassName, name, items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Turns a screen's entries into tracks on a worker thread: plain entries are kept, a remote
     * playlist (M3U/M3U8/PLS) or podcast feed (RSS) is downloaded and replaced by its tracks.
     * cancel() may be called from another thread; it aborts the download in progress.
     */
    public static class PlaylistExpander extends PlaylistBuilder {
        /**
         * A standalone four-digit group, used to take the year from an item's pubDate.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        /**
         * Volatile because cancel() and the status queries run on other threads while addTracks
         * runs on the worker.
         */
        private volatile boolean started, finished, cancelled;
        private volatile HttpURLConnection connection;
        /**
         * Read only by build().
         */
        private boolean failed;

        public PlaylistExpander(String id, String name) {
            this.ownerClassName = id;
            this.name = name;
        }

        /** Downloads and parses every remote list; an entry that fails is left out. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before any work, so isPending() turns false as soon as the expansion starts.
            started = true;
            int lists = 0, expanded = 0;
            // The cancel flag is checked before each entry. A cancel during a download disconnects
            // it, so the download throws, the entry is logged and dropped, and the loop ends.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem entry = entry(files, titles, descriptions, types, i);
                if (!entry.type.isExpandable()) {
                    items.add(entry);
                    continue;
                }
                lists++;
                try {
                    // A failed download or parse drops only this entry; the others still go on.
                    List<AudioItem> tracks = expand(entry, download(entry.uri));
                    // A list that parses to no tracks counts as a failure, not as expanded.
                    if (tracks.isEmpty())
                        throw new IOException("no tracks");
                    items.addAll(tracks);
                    expanded++;
                } catch (IOException | XmlPullParserException e) {
                    Log.w(TAG, "Cannot expand " + entry.uri + ": " + e);
                }
            }
            // Two remote lists where one fails: expanded is 1, so failed is false and build()
            // keeps the other list's tracks. With only plain entries, lists is 0, and failed is
            // never set.
            failed = lists > 0 && expanded == 0;
            finished = true;
            return this;
        }

        /** Null when cancelled or when no remote list could be expanded. */
        @Override
        public Playlist build() {
            return cancelled || failed ? null : super.build();
        }

        public void cancel() {
            cancelled = true;
            // A single read of the volatile field, so the null check and the disconnect use the
            // same connection even if download() clears it in between.
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        public boolean isCancelled() { return cancelled; }

        public boolean isPending() { return !started; }

        public boolean isRunning() { return started && !finished; }

        private String download(String url) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Published before the cancel check, so a cancel either is seen by that check or finds
            // this connection to disconnect.
            connection = c;
            try {
                if (cancelled)
                    throw new IOException("cancelled");
                // Connect and read each time out after 15 seconds, so a stalled server fails the
                // entry instead of holding the worker.
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                int code = c.getResponseCode();
                // Any status other than 200 fails the entry; a 404, for example, is logged as
                // "HTTP 404".
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code);
                try (InputStream in = c.getInputStream()) {
                    return readText(in);
                }
            } finally {
                // Cleared before disconnecting, so a later cancel() does not touch this
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        /** The tracks of a downloaded list; the list's title (the entry's) becomes their album. */
        static List<AudioItem> expand(AudioItem entry, String text) throws IOException, XmlPullParserException {
            // Trimming keeps leading blank lines or spaces from hiding "<" or "[playlist]".
            String trimmed = text.trim();
            // PODCAST forces RSS parsing even without a leading "<", and any text starting with
            // "<" is parsed as RSS whatever the entry's type.
            if (entry.type == AudioItem.TrackType.PODCAST || trimmed.startsWith("<"))
                return parseRss(trimmed);
            if (trimmed.toLowerCase(Locale.ROOT).startsWith("[playlist]"))
                return parsePls(trimmed, entry);
            // Any other text is read as M3U; text with no URI lines gives an empty list, which
            // addTracks treats as a failure.
            return parseM3u(trimmed, entry);
        }

        /** M3U/M3U8: one URI a line; "#EXTINF:duration,title" before it; a duration of -1 is a live stream. */
        private static List<AudioItem> parseM3u(String text, AudioItem entry) {
            List<AudioItem> tracks = new ArrayList<>();
            String title = "";
            boolean live = false;
            // Splits on both LF and CRLF line ends.
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.toUpperCase(Locale.ROOT).startsWith("#EXTINF:")) {
                    // 8 is the length of "#EXTINF:"; "#EXTINF:-1,News" gives info "-1,News", so
                    // live is true and the title is "News".
                    String info = line.substring(8);
                    int comma = info.indexOf(',');
                    live = info.trim().startsWith("-");
                    title = comma < 0 ? "" : info.substring(comma + 1).trim();
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    tracks.add(track(resolve(entry.uri, line), title, entry, live));
                    // Reset so an #EXTINF line applies only to the next URI.
                    title = "";
                    live = false;
                }
            }
            return tracks;
        }

        /** PLS: FileN=, TitleN=, LengthN= (-1 = a live stream). */
        private static List<AudioItem> parsePls(String text, AudioItem entry) {
            // The TreeMap sorts by number, so File2 comes before File10 whatever the order of the
            // lines.
            Map<Integer, String[]> entries = new TreeMap<>();
            // (?im) makes the keys case-insensitive and anchors ^ and $ at each line; group 1 is
            // the key, group 2 the number, group 3 the value.
            Matcher m = Pattern.compile("(?im)^\\s*(File|Title|Length)(\\d+)\\s*=(.*)$").matcher(text);
            while (m.find()) {
                String[] e = entries.get(Integer.valueOf(m.group(2)));
                if (e == null)
                    entries.put(Integer.valueOf(m.group(2)), e = new String[] {"", "", ""});
                // Slot 0 holds the file, 1 the title and 2 the length.
                int field = "file".equalsIgnoreCase(m.group(1)) ? 0 : "title".equalsIgnoreCase(m.group(1)) ? 1 : 2;
                e[field] = m.group(3).trim();
            }
            List<AudioItem> tracks = new ArrayList<>();
            for (String[] e : entries.values())
                if (!e[0].isEmpty())
                    tracks.add(track(resolve(entry.uri, e[0]), e[1], entry, e[2].startsWith("-")));
            return tracks;
        }

        private static AudioItem track(String uri, String title, AudioItem entry, boolean live) {
            // The album is the list entry's title. Description, artist and year stay empty, and
            // the track is a STREAM when live, otherwise a FILE.
            return new AudioItem(uri, title, "", "", entry.title, "",
                    live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE);
        }

        /** RSS: each item with an enclosure becomes a file; the channel's title is the album. */
        private static List<AudioItem> parseRss(String xml) throws XmlPullParserException, IOException {
            List<AudioItem> tracks = new ArrayList<>();
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new StringReader(xml));
            // The album is the first title outside an item; later titles outside items are ignored
            // because the album is already set.
            String album = "", channelAuthor = "";
            String url = null, title = "", description = "", author = "", date = "";
            boolean inItem = false;
            for (int event = p.getEventType(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
                // Null for text events; only the START_TAG and END_TAG branches use it.
                String tag = p.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(tag)) {
                        inItem = true;
                        // Each item starts clear, so one item's fields never carry over to the
                        // next.
                        url = null;
                        title = description = author = date = "";
                    } else if ("enclosure".equals(tag) && inItem) {
                        url = p.getAttributeValue(null, "url");
                    } else if ("title".equals(tag)) {
                        // nextText() leaves the parser on the matching end tag, so the loop's
                        // next() continues after it.
                        String text = p.nextText().trim();
                        if (inItem)
                            title = text;
                        else if (album.isEmpty())
                            album = text;
                    } else if ("description".equals(tag) && inItem) {
                        description = p.nextText().trim();
                    } else if ("itunes:author".equals(tag) || "author".equals(tag)) {
                        String text = p.nextText().trim();
                        if (inItem)
                            author = text;
                        else
                            channelAuthor = text;
                    } else if ("pubDate".equals(tag) && inItem) {
                        date = p.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                    inItem = false;
                    // Items without an enclosure URL are skipped.
                    if (url != null && !url.isEmpty()) {
                        // The year is the first standalone four-digit group in pubDate, or empty
                        // when there is none.
                        Matcher year = YEAR.matcher(date);
                        tracks.add(new AudioItem(url, title, description, author.isEmpty() ? channelAuthor : author,
                                album, year.find() ? year.group(1) : "", AudioItem.TrackType.FILE));
                    }
                }
            }
            return tracks;
        }

        private static String resolve(String base, String uri) {
            try {
                // A relative name such as a.mp3 replaces the last path segment of the list's URL;
                // an absolute URI is used as given.
                return new URL(new URL(base), uri).toString();
            } catch (IOException e) {
                // MalformedURLException is an IOException, so a pair that cannot be parsed keeps
                // the URI as written.
                return uri;
            }
        }
    }

    // ==================== saving and loading ====================

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files directory. The file
     * holds the save time (timestamp); the caller decides how old is too old.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile State state = State.PENDING;    // may be set to CANCELLED from another thread
        public long timestamp;                          // when the file was saved, ms since the epoch
        /**
         * Set by a successful load, or given to the saving constructor.
         */
        private Playlist playlist;

        /** A loader that loads. */
        public PlaylistLoader() {
        }

        /** A loader that saves playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when it is missing. Does nothing once cancelled. */
        public void load(Context context, String filename) throws IOException {
            // If the loader was cancelled before it started, load returns without reading or
            // throwing, and the state stays CANCELLED.
            if (!moveTo(State.RUNNING))
                return;
            try (InputStream in = context.openFileInput(filename)) {
                JSONObject json = new JSONObject(readText(in));
                // The timestamp, the id and each item's uri are required: a missing one throws
                // JSONException, which ends in FAILED. The other fields use optString and read as
                // the empty string when absent.
                timestamp = json.getLong("timestamp");
                List<AudioItem> items = new ArrayList<>();
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    items.add(new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
                            o.optString("artist"), o.optString("album"), o.optString("year"),
                            AudioItem.TrackType.parse(o.optString("type"), o.getString("uri"))));
                }
                // Modes and cursor are not saved, so the loaded list is sequential, with repeat
                // off and no current track.
                playlist = new Playlist(json.getString("id"), json.optString("name"), items);
                // Does not replace CANCELLED if a cancel arrived during the load.
                moveTo(State.FINISHED);
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }

        /** The loaded (or given) playlist; null before a successful load. */
        public Playlist getPlaylist() { return playlist; }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            // Requires a playlist, either from the saving constructor or from an earlier
            // successful load.
            moveTo(State.RUNNING);
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items)
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.word()));
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("timestamp", timestamp).put("items", array);
                // MODE_PRIVATE replaces any existing file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                moveTo(State.FINISHED);
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException("Cannot write playlist " + playlist.id, e);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }

        /** Changes the state unless the loader has been cancelled. */
        private synchronized boolean moveTo(State next) {
            // Returns false and leaves the state unchanged once it is CANCELLED.
            if (state == State.CANCELLED)
                return false;
            state = next;
            return true;
        }

        public boolean isPending() { return state == State.PENDING; }

        public boolean isRunning() { return state == State.RUNNING; }

        public boolean isFailed() { return state == State.FAILED; }

        public boolean isCancelled() { return state == State.CANCELLED; }
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8 once at the end, so a multi-byte
     * character split between two reads still decodes correctly.
     */
    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
