/*
 * Handles each request on the IntentService's worker thread. onHandleIntent reads the item and the
 * type, store writes the bytes that openTrack supplies into MediaStore, and the returned uri
 * becomes the system default for that type. Any IOException or RuntimeException on the way becomes
 * the ERROR outcome. Success and failure both end in a local broadcast that carries the type, and
 * in a toast posted to the main thread.
 */
package com.mivorio.dev391844.app835828;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm (RINGTONE_TYPE, a RingtoneManager
 * TYPE_*): copies it (from the assets under AUDIO_FOLDER, the cache, or a download) into the shared
 * Ringtones, Notifications or Alarms folder, registers it with MediaStore and sets it as the default.
 * It broadcasts RINGTONE_SET or ERROR and tells the user with a toast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Common prefix of the extra keys and of the RINGTONE_SET and ERROR actions.
     */
    private static final String P = "com.mivorio.dev391844.app835828.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = P + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = P + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = P + "RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A request without a type is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Any type other than notification or alarm is named a ringtone in both messages.
        String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        Intent result;
        String message;
        try {
            // A missing item or uri takes the same failure path as a failed copy, so the sender
            // still gets an ERROR broadcast.
            if (item == null || item.uri == null)
                throw new IOException("no track");
            Uri uri = store(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(P + "RINGTONE_SET");
            message = getString(R.string.sound_set, typeName);
        } catch (IOException | RuntimeException e) {   // RuntimeException: e.g. no WRITE_SETTINGS
            message = getString(R.string.unable_to_set_sound, typeName);
            // The failure broadcast carries the same text as the toast.
            result = new Intent(P + "ERROR").putExtra("com.mivorio.dev391844.app835828.extra.ERROR_MESSAGE", message);
        }
        // Both outcomes carry the type, so one receiver can tell which sound a result is for.
        result.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // The toast is posted to the main looper because this method runs on the worker thread.
        toast(message);
    }

    /** Copies the track into the type's shared folder and returns its MediaStore uri. */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        String name = new File(Uri.parse(item.uri).getPath()).getName();
        if (name.isEmpty())
            name = "track.mp3";
        String ext = MimeTypeMap.getFileExtensionFromUrl(name);
        // The extension is lowercased, so "SONG.MP3" is looked up as "mp3". An unknown extension
        // leaves mime null, and the row is then stored as audio/mpeg.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
        // Same choice as the type name: any other type goes to the Ringtones folder.
        String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
        // Exactly one flag is true for a ringtone, notification or alarm type, and IS_MUSIC is
        // false, so the file is marked as a sound and not as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        // try-with-resources closes the input on every path, including the HTTP stream from
        // openTrack.
        try (InputStream in = openTrack(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore creates the file under dir and hands out a stream to it.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null uri means MediaStore made no row, so nothing needs deleting.
                if (uri == null)
                    throw new IOException("MediaStore refused " + name);
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                } catch (IOException | RuntimeException e) {
                    // Deleting the row after a failed copy leaves no empty or truncated entry
                    // behind. The exception is then rethrown to onHandleIntent.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                return uri;
            }
            // Before Android 10 the file is written straight into the public folder and only then
            // registered under its absolute path in DATA. A file of the same name is replaced.
            File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null)
                throw new IOException("MediaStore refused " + file);
            return uri;
        }
    }

    /** The track's bytes: the bundled asset, the cached copy, or a download of its uri. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // Assets are opened relative to the folder extra: folder "audio" with uri "a.mp3" opens
        // "audio/a.mp3". A null or empty folder uses the uri alone.
        if (item.isAsset())
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        // A cached copy, when AudioService reports one, is read instead of downloading again.
        String cached = AudioService.getCachedFilePath(item);
        if (cached != null)
            return new FileInputStream(cached);
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // Allows up to 15 s to connect and 30 s between reads before an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // Only a 200 answer yields a stream; on success that stream is closed by store's
            // try-with-resources.
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // openOutputStream can return null. Turning that into an IOException sends it through the
        // same delete-and-fail path.
        if (out == null)
            throw new IOException("no output stream");
        byte[] buffer = new byte[16384];
        // Copies in 16 KiB chunks until read returns -1. out is closed by its owner, not here.
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
    }

    private void toast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
