/*
 * Every field is final and never null: missing strings become "" and a missing type is guessed
 * from the uri. Two items are the same track when uri and type match, which AudioService uses to
 * tell whether a track is already loaded. The type decides how a track is played and whether it
 * may be cached or shared.
 */
package com.mivorio.dev391844.app835828;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a Playlist. Read-only; made by Playlist's builders and loader, passed between
 * components as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * What an entry is. The words are the codes in a screen's *_track_types array (any case):
     * asset    a file bundled in the APK under the playlist's folder
     * file     a remote (http/https) file that can be downloaded and cached
     * stream   a live stream (not cacheable; SHOUTcast metadata)
     * playlist a remote M3U/M3U8/PLS playlist, expanded into its tracks
     * podcast  a remote RSS podcast feed, expanded into its episodes
     */
    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST, PODCAST;

        public boolean isLiveStream() { return this == STREAM; }

        /** A remote list that the PlaylistExpander turns into tracks. */
        public boolean isExpandable() { return this == PLAYLIST || this == PODCAST; }

        /**
         * Locale.ROOT keeps the word independent of the device language; under a Turkish locale,
         * PLAYLIST would otherwise lowercase with a dotless ı.
         */
        public String word() { return name().toLowerCase(Locale.ROOT); }

        /** Reads a type word; an empty or unknown word is guessed from the file name. */
        public static TrackType parse(String word, String file) {
            if (word != null) {
                for (TrackType t : values())
                    if (t.name().equalsIgnoreCase(word.trim()))
                        return t;
            }
            String f = file == null ? "" : file.toLowerCase(Locale.ROOT);
            if (!f.startsWith("http:") && !f.startsWith("https:"))
                return ASSET;
            if (f.endsWith(".m3u") || f.endsWith(".m3u8") || f.endsWith(".pls"))
                return PLAYLIST;
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", TrackType.FILE);

    public final String uri;            // asset file name or URL; the cache key
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    public AudioItem(String uri, String title, String description, String artist, String album, String year, TrackType type) {
        // Nulls become "", so string comparisons such as isSameTrack need no null checks.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
        // The guess uses the raw argument; a null uri reaches parse as null, which it treats as ""
        // and so yields ASSET.
        this.type = type != null ? type : TrackType.parse(null, uri);
    }

    /** A non-null placeholder that is the same track as no real item. */
    public static AudioItem empty() { return EMPTY; }

    public boolean isAsset() { return type == TrackType.ASSET; }

    private boolean isHttp() {
        String u = uri.toLowerCase(Locale.ROOT);
        return u.startsWith("http:") || u.startsWith("https:");
    }

    /** A remote file that can be downloaded into the cache (not an asset, not a live stream). */
    public boolean isCacheable() { return !isAsset() && !type.isLiveStream() && isHttp(); }

    /** The URI is worth appending to share text: a web address, not a bundled file. */
    public boolean hasShareableUri() { return !isAsset() && isHttp(); }

    public boolean isSameTrack(AudioItem other) {
        // Only uri and type count; title, description and the other fields may differ. The same
        // address as FILE and as STREAM are different tracks.
        return other != null && uri.equals(other.uri) && type == other.type;
    }

    /** Null-safe: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    // Parcelable

    protected AudioItem(Parcel in) {
        // Must read in the order writeToParcel writes; valueOf throws IllegalArgumentException for
        // a name that no constant has.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                TrackType.valueOf(in.readString()));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The constant's name is written so that the reading constructor can turn it back with
        // valueOf.
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() { return 0; }

    /**
     * Parcelable requires this static field; Android uses it to rebuild items from a Parcel.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) { return new AudioItem(in); }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
