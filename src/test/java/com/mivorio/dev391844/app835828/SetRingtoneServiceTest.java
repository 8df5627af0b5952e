/*
 * Calls SetRingtoneService.onHandleIntent directly with an AudioItem, asset folder and ringtone
 * type, against FakeMediaStore registered under MediaStore.AUTHORITY. The fake keeps the last
 * inserted ContentValues in inserted and returns row id 7, and the shadow resolver sends writes to
 * that row into copy, so the written bytes can be compared with the asset. Each test then checks
 * the default set in RingtoneManager and the latest toast text. setUp clears inserted because it
 * is static and shared across tests.
 */
package com.mivorio.dev391844.app835828;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** SetRingtoneService copies an asset track into MediaStore and makes it the default of its type. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The extra keys here include the service's class name, unlike the action prefix in
     * AudioServiceTest.
     */
    private static final String P = "com.mivorio.dev391844.app835828.SetRingtoneService.";
    private static final String FOLDER = "Audio368811/playlist_835828_391844_368811";
    /**
     * Static because Robolectric creates the provider instance, so the test reads what was
     * inserted through this field.
     */
    private static ContentValues inserted;

    /** MediaStore as far as the service and RingtoneManager use it: one inserted audio row. */
    public static class FakeMediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Id 7 matches row below, the row whose writes go to copy.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { inserted = values; return ContentUris.withAppendedId(uri, 7); }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    /**
     * The row the fake insert returns, built the same way from the external audio URI.
     */
    private final Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 7);
    private final ByteArrayOutputStream copy = new ByteArrayOutputStream();
    private SetRingtoneService service;

    @Before
    public void setUp() {
        AppRunner.reset();
        inserted = null;
        service = Robolectric.buildService(SetRingtoneService.class).create().get();
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        // Writes the service makes to row go to copy instead of a file.
        shadowOf(service.getContentResolver()).registerOutputStream(row, copy);
    }

    private void setAsset(String file, int type) {
        service.onHandleIntent(new Intent(service, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(file, "Morning", "", "", "", "", AudioItem.TrackType.ASSET))
                .putExtra(P + "AUDIO_FOLDER", FOLDER)
                .putExtra(P + "RINGTONE_TYPE", type));
        // Drains the main looper so work posted there, such as the toast, has run before the
        // checks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void copiesAnAssetAndSetsItAsTheNotificationSound() throws Exception {
        setAsset("morning.wav", RingtoneManager.TYPE_NOTIFICATION);

        // The bytes written must equal the asset file byte for byte.
        try (InputStream in = service.getAssets().open(FOLDER + "/morning.wav")) {
            assertArrayEquals(in.readAllBytes(), copy.toByteArray());
        }
        assertEquals(Boolean.TRUE, inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals("Morning", inserted.getAsString(MediaStore.MediaColumns.TITLE));
        // The new default must be the inserted row.
        assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("notification sound set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingTrackChangesNothing() {
        // The asset does not exist, so no row may be inserted and no default set, and only a
        // failure toast is shown.
        setAsset("missing.wav", RingtoneManager.TYPE_RINGTONE);

        assertNull(inserted);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Unable to set the ringtone", ShadowToast.getTextOfLatestToast());
    }
}
