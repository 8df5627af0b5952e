/*
 * Commands arrive on the main thread and move a small state machine between Preparing, Playing,
 * Paused and Stopped; setState mirrors every change into the foreground notification and a
 * STATE_CHANGED broadcast. A track starts in startItem, which replaces the MediaPlayer and
 * prepares it asynchronously; the player's listeners act only for the current player. Playback
 * positions are saved in the cache map "audio_cache.dat" on pause, release and completion, and
 * read back when the item next starts. A PLAY for a playlist not yet held waits in
 * pendingPlaylistId until the static onPlaylistLoaded hook delivers it.
 */
package com.mivorio.dev391844.app835828;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 * Plays the playlist that a screen hands it with setPlaylist. The screens bind it (action START) and
 * drive it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it tells them what happens through
 * local broadcasts (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR).
 * While a track plays it runs in the foreground with a notification that opens the playlist's screen.
 */
public class AudioService extends Service {
    /**
     * The names are sent as the STATE extra, so renaming a constant changes what receivers read.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String P = "com.mivorio.dev391844.app835828.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = P + "extra.TITLE";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the static hooks; set and cleared on the main thread. */
    private static AudioService instance;

    /** The offset in ms that the next started track begins at; used once, then back to 0. */
    public int startPosition;

    /** The next started track resumes at its saved position (see setAutoResume). */
    private boolean autoResume = true;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True from onPrepared until completion or release; every call that needs a prepared player
     * checks it through isPrepared.
     */
    private boolean prepared;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String currentPlaylistId;     // the id of the list currentItem was started from
    private String nowPlayingText = "";
    /**
     * Only used while no playlist is held; setRepeatMode writes both this and the held list's
     * mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    // A PLAY that waits for its playlist to be loaded (PLAYLIST_LOAD_INTENT); null id = none.
    private String pendingPlaylistId;
    /**
     * The index to play when the list arrives; it may be -1, which play resolves.
     */
    private int pendingIndex;

    // ==================== static hooks for the PlaylistManagers ==========================

    /**
     * A PlaylistManager loaded a playlist (called on its worker thread). A PLAY that waits for this
     * playlist adopts it and starts its track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main looper so the pending fields and the playlist are only touched on the
        // thread that runs onStartCommand.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A list with another id, or one arriving after a newer command cleared the
                // pending id, is ignored.
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * A PlaylistManager expanded a playlist and passes the expanded one. The screen hands it over
     * itself (setPlaylist), so nothing changes here.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    // ==================== lifecycle ==========================

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notification without sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    /** Every bind gets the binder, whatever the intent's action (screens also bind with PLAY). */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        pendingPlaylistId = null;     // any new command drops a PLAY that still waits for its list
        if (ACTION_PLAY.equals(action)) {
            // -1 when absent, which play turns into the current or first item.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A load is awaited only when a load intent and an id are given and the held list is a
            // different one; otherwise the held list plays at once.
            if (loadIntent != null && id != null && (playlist == null || !id.equals(playlist.id)))
                playAfterLoad(id, index, intent.getStringExtra(EXTRA_TITLE), loadIntent);
            else
                play(index);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Saves the position of a prepared track before the player goes.
        releasePlayer();
        // The hook is cleared only if no newer instance has replaced it.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    // ==================== what the screens call ==========================

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** The list is kept, not copied: the screen and the service share its current index and order. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * false: the next started track begins at startPosition instead of the position saved for it in
     * the cache; the start after that resumes again.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is prepared, so its position and duration are known. */
    public boolean isPrepared() {
        return prepared && player != null;
    }

    /** The track plays from the network (a remote file or a live stream), not an asset or cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The item being played, which may no longer be the held list's current item. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The position in ms, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Nothing happens before onPrepared; the broadcast carries the requested ms, not a position
     * read back from the player.
     */
    public void seekTo(int millis) {
        if (!isPrepared())
            return;
        player.seekTo(millis);
        broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", millis));
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when there is no list or the list has no mode.
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The held list's repeat mode; the service's own one when it holds no list. */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Kept in both places so the mode survives while no list is held and also applies to the
        // held one.
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    // ==================== playback ==========================

    /** The local file of a downloaded copy of the item, or null to play it from its uri. */
    static String getCachedFilePath(AudioItem item) {
        // Example: a downloaded entry named song.mp3 plays from the cache directory's song.mp3 if
        // that file exists; if the file has been deleted, null sends playback back to the uri.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        String path = cache != null && cache.isDownloaded(item.uri) ? cache.getPath(item.uri) : "";
        return !path.isEmpty() && new File(path).exists() ? path : null;
    }

    /** Keeps the item's playback position in the cache, where a later start resumes it. */
    private static void saveProgress(AudioItem item, int millis) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // Live streams have no position worth keeping; a missing cache or item is skipped.
        if (cache != null && item != null && !item.type.isLiveStream())
            cache.setProgress(item.uri, millis);
    }

    /** Sends the playlist's load request and plays index once onPlaylistLoaded delivers that list. */
    private void playAfterLoad(String playlistId, int index, String title, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        // The title shows as now-playing text while the list loads.
        if (title != null)
            setNowPlayingText(title);
        try {
            // A cancelled intent can never deliver the list, so the wait is dropped and an error
            // sent.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlaylistId = null;
            sendError();
        }
    }

    /**
     * Plays the held list's item at index (-1 or out of range: its current item, else the first). The
     * item that is paused resumes where it was; the item that is preparing or playing goes on.
     */
    private void play(int index) {
        // An empty or missing list is reported as an error, so the screens learn that the PLAY
        // failed.
        if (playlist == null || playlist.size() == 0) {
            sendError();
            return;
        }
        // Example: in a five-item list, PLAY with -1 while the cursor is at 3 plays item 3; with
        // the cursor at -1 it plays item 0.
        if (!playlist.isValidIndex(index))
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        AudioItem item = playlist.getItem(index);
        // The cursor moves even when the same track just resumes, so screen and service agree on
        // the index.
        playlist.setCurrentIndex(index);
        // The same track paused with a prepared player resumes, and one Preparing or Playing goes
        // on untouched. Stopped, or Paused without a prepared player, falls through and starts the
        // item over.
        if (isCurrentTrack(item)) {
            if (state == PlaybackState.Paused && isPrepared()) {
                player.start();
                setState(PlaybackState.Playing);
            }
            if (state == PlaybackState.Playing)
                autoResume = true;    // no track starts, so a setAutoResume(false) for this PLAY lapses
            if (state == PlaybackState.Preparing || state == PlaybackState.Playing)
                return;
        }
        startItem(item, index);
    }

    /** The item is the one loaded in the player: the same uri in a list with the same id. */
    private boolean isCurrentTrack(AudioItem item) {
        // Objects.equals lets two lists without ids still match.
        return item != null && item.isSameTrack(currentItem) && Objects.equals(playlist.id, currentPlaylistId);
    }

    private void pause() {
        // Pausing anything but a playing track does nothing.
        if (state != PlaybackState.Playing)
            return;
        player.pause();
        saveProgress(currentItem, player.getCurrentPosition());
        setState(PlaybackState.Paused);
    }

    private void stop() {
        // Releasing first saves the position while the player is still prepared.
        releasePlayer();
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
        // Ends the started service; screens that are bound keep it alive until they unbind.
        stopSelf();
    }

    /** NEXT and PREVIOUS move the held list's cursor and play the item they land on. */
    private void skip(boolean forward) {
        // With no list, NEXT and PREVIOUS do nothing, unlike PLAY, which reports an error.
        if (playlist == null || playlist.size() == 0)
            return;
        if (forward)
            playlist.next(Playlist.AdvanceReason.MANUAL);
        else
            playlist.previous();
        int index = playlist.getCurrentIndex();
        // startItem is called directly, so even the same item starts over; an invalid cursor stops
        // playback.
        if (playlist.isValidIndex(index))
            startItem(playlist.getItem(index), index);
        else
            stop();
    }

    /** At the end of a track: repeat ONE_TRACK plays it again, otherwise the list moves on or stops. */
    private void onTrackCompleted() {
        Playlist.RepeatMode mode = getRepeatMode();
        // Taken before next() so the code can see whether the cursor moved at all.
        int before = playlist != null ? playlist.getCurrentIndex() : -1;
        if (mode == Playlist.RepeatMode.ONE_TRACK && playlist != null && playlist.isValidIndex(before)) {
            // currentItem is replayed, not whatever item the list now holds at that index.
            startItem(currentItem, before);
            return;
        }
        if (playlist != null)
            playlist.next(Playlist.AdvanceReason.COMPLETED);
        int index = playlist != null ? playlist.getCurrentIndex() : -1;
        // Example: three items, OFF, cursor at 2: if next leaves the cursor at 2, playback stops;
        // with any other mode the same index plays again.
        if (playlist == null || !playlist.isValidIndex(index) || (index == before && mode == Playlist.RepeatMode.OFF))
            stop();
        else
            startItem(playlist.getItem(index), index);
    }

    /** Opens the item's source (asset, cached file or network) and prepares it; onPrepared starts it. */
    private void startItem(AudioItem item, int index) {
        // Saves and releases the previous track before currentItem is overwritten.
        releasePlayer();
        currentItem = item;
        // Remembered so isCurrentTrack can tell the same uri in another list apart.
        currentPlaylistId = playlist != null ? playlist.id : null;
        // An empty title shows the uri instead.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        setState(PlaybackState.Preparing);
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));

        final MediaPlayer mp = new MediaPlayer();
        // Set before any listener can fire, so the p != player checks below compare against this
        // player.
        player = mp;
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer p) {
                // Callbacks from a player that has since been released or replaced are dropped.
                if (p != player)
                    return;
                // Must come before seekTo, which does nothing while prepared is false.
                prepared = true;
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // Example: startPosition 15000 seeks to 15000; startPosition 0 with autoResume on
                // and a saved progress of 42000 seeks to 42000; with autoResume off the track
                // starts at 0.
                int position = startPosition == 0 && autoResume && cache != null && !currentItem.type.isLiveStream()
                        ? cache.getItem(currentItem.uri).progress : startPosition;
                if (position > 0)
                    seekTo(position);
                // Both are one-shot and reset for the next track.
                startPosition = 0;
                autoResume = true;
                p.start();
                setState(PlaybackState.Playing);
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p) {
                if (p != player)
                    return;
                // Cleared before onTrackCompleted so the releasePlayer in startItem or stop does
                // not overwrite the saved 0 with the end position.
                prepared = false;
                saveProgress(currentItem, 0);
                onTrackCompleted();
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer p, int what, int extra) {
                if (p == player)
                    failPlayback();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            String cached = getCachedFilePath(item);
            // Reset here; only the network branch sets it.
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Asset items are relative to the playlist's folder when it has one: folder
                // "music" and uri "a.mp3" open "music/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                    afd.close();
                }
            } else if (cached != null) {
                mp.setDataSource(cached);
            } else {
                streaming = true;
                mp.setDataSource(item.uri);
            }
            // Preparation runs in the background; onPrepared then starts playback, or onError
            // fails it.
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that cannot be opened ends the same way as a playback error.
            failPlayback();
        }
    }

    /** The track can't be played: stop, then report it (last, so the screens' Stopped handling doesn't clear it). */
    private void failPlayback() {
        stop();
        sendError();
    }

    private void releasePlayer() {
        // getCurrentPosition is only read from a prepared player; an unprepared one is released
        // without saving.
        if (prepared)
            saveProgress(currentItem, player.getCurrentPosition());
        prepared = false;
        streaming = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // ==================== broadcasts and notification ==========================

    /** Records the state, keeps the foreground notification in step, and tells the screens. */
    private void setState(PlaybackState newState) {
        state = newState;
        // Each Playing calls startForeground again, which also refreshes the notification's text.
        // Paused keeps the notification but leaves the foreground, Stopped removes it, and
        // Preparing leaves it as it was.
        if (newState == PlaybackState.Playing)
            startForeground(NOTIFICATION_ID, buildNotification());
        else if (newState == PlaybackState.Paused)
            stopForeground(false);
        else if (newState == PlaybackState.Stopped)
            stopForeground(true);
        // PLAYER_TYPE is always 0 here.
        broadcast(new Intent(P + "broadcast.STATE_CHANGED")
                .putExtra(P + "extra.STATE", newState.name()).putExtra(P + "extra.PLAYER_TYPE", 0));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", text));
    }

    private void sendError() {
        broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track)));
    }

    private void broadcast(Intent intent) {
        // A local receiver matches only if its filter includes CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The now-playing notification; a tap opens the screen that owns the playlist (its id is that class). */
    private Notification buildNotification() {
        // Falls back to MainActivity when there is no list or it has no id.
        String screen = playlist != null && playlist.id != null ? playlist.id : MainActivity.class.getName();
        // SINGLE_TOP reuses the screen if it is already on top instead of stacking a copy.
        Intent open = new Intent().setClassName(this, screen).putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE exists from API 23, hence the check; FLAG_UPDATE_CURRENT refreshes the
        // extras of the single request-code-0 intent each time the notification is built.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
                .setOngoing(true)
                .build();
    }
}
