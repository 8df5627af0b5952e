/*
 * Drives AudioCacheService directly, with Robolectric playing Android's part. A local HttpServer
 * on a free port serves four tracks: a whole one, one that stalls halfway, one with an HTML
 * content type and one that answers 404. A LocalBroadcastManager receiver records the cache's
 * broadcasts. Each test first calls start(), which loads the shared audio_cache.dat and clears the
 * broadcasts. Actions in the cache then start helper services, which runHelpers builds and runs
 * from their intents until none is left. The tests check cache states, files on disk, broadcasts,
 * persistence across a restart and the one-time merge of a screen's old cache file.
 */
package com.mivorio.dev391844.app835828;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev391844.app835828.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** AudioCacheService's rules, with its helper services run as Android would and tracks from a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the app's class names, actions and extras.
     */
    private static final String P = "com.mivorio.dev391844.app835828.";
    /**
     * Always 3000 bytes; setUp fills byte i with (byte) i, so a file with a dropped, doubled or
     * reordered chunk fails the byte comparison.
     */
    private static final byte[] TRACK = new byte[3000];

    /**
     * The slow handler counts down halfSent after flushing its first 1000 bytes, then waits on
     * release for up to 10 s before sending the other 2000.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1), release = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every cache service the test creates, so tearDown can destroy them all.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppRunner.reset();
        // External storage reports as mounted before any service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(TRACK);
            }
        });
        // The handler announces the full 3000-byte length but stops after 1000 bytes, so a
        // download can be caught in the DOWNLOADING state and cancelled.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(TRACK, 0, 1000);
                out.flush();
                halfSent.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(TRACK, 1000, TRACK.length - 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // A 200 answer with an HTML content type; the cache must refuse it by type, and its error
        // message names "text/html".
        server.createContext("/page.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, 5);
            try (OutputStream out = ex.getResponseBody()) {
                out.write("<p/>\n".getBytes());
            }
        });
        server.createContext("/missing.mp3", ex -> {
            // A length of -1 sends a 404 with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        // A cached pool gives every exchange its own thread, so a blocked slow handler never holds
        // up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Filled after start but before any request can arrive, since requests only come from the
        // tests.
        for (int i = 0; i < TRACK.length; i++)
            TRACK[i] = (byte) i;

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "DELETED", "ERROR", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        // Adding the default category lets the filter also match broadcasts that carry
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Releasing first lets a slow handler that is still blocked finish before the server
        // stops.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<AudioCacheService> s : services)
            s.destroy();
    }

    @Test
    public void downloadsIntoTheCacheAndPlaysWhenDone() throws Exception {
        AudioCacheService cache = start().get();
        // The PLAY intent for AudioService is handed to download. When the download ends, the
        // cache starts it, and runHelpers returns it among the intents that are not helpers.
        PendingIntent play = PendingIntent.getService(app, 1,
                new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService"), 0);

        // download returns true when it takes the request; the file is only written once
        // runHelpers runs the downloader.
        assertTrue(cache.download(base + "track.mp3", false, true, play));
        List<Intent> others = runHelpers();

        CacheItem item = cache.getItem(base + "track.mp3");
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getFilePath(base + "track.mp3")).toPath()));
        // The PLAY intent must be the one and only started service that is not a helper.
        assertEquals(1, others.size());
        assertEquals(P + "audio.action.PLAY", others.get(0).getAction());
        assertEquals(P + "AudioCache.broadcast.DOWNLOADED", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void anHttpErrorOrARefusedTypeIsReportedAndLeavesNoFile() throws Exception {
        AudioCacheService cache = start().get();
        for (String track : new String[]{"missing.mp3", "page.mp3"}) {
            // Clearing the list per track makes broadcasts.get(0) this track's first broadcast,
            // which must be its ERROR.
            broadcasts.clear();
            cache.queueDownload(base + track);
            runHelpers();
            assertEquals(CacheState.ERROR, cache.getItem(base + track).state);
            Intent error = broadcasts.get(0);
            assertEquals(P + "AudioCache.broadcast.ERROR", error.getAction());
            assertEquals(base + track, error.getStringExtra(P + "extra.FILE"));
            // The message doubles as the assertion's text, so a failure shows what the cache
            // reported.
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE"),
                    error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(track.equals("page.mp3") ? "text/html" : "404"));
        }
        // Neither failed download may leave a file, partial or empty.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws Exception {
        AudioCacheService cache = start().get();
        String key = base + "slow.mp3";
        cache.queueDownload(key);
        // Building the downloader here, and not in runHelpers, keeps the same instance alive
        // mid-download. It takes startId 1 now, and the cancel is later delivered to it as a
        // second command with startId 2, as Android does for a running service.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Proceeds only once the first 1000 bytes are sent, so the download is under way.
        assertTrue(halfSent.await(5, TimeUnit.SECONDS));
        // Delivers what the worker posted to the main thread, so the item reads DOWNLOADING.
        ShadowLooper.idleMainLooper();
        assertEquals(CacheState.DOWNLOADING, cache.getItem(key).state);

        cache.cancelDownload(key);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The rest of the body is let through only after the cancel, so the downloader sees the
        // cancel before it can finish.
        release.countDown();
        runHelpers();

        assertEquals(CacheState.CANCELLED, cache.getItem(key).state);
        assertFalse(cache.getItem(key).downloaded);
        // The partial file is removed as well.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void deletesACachedTrack() throws Exception {
        AudioCacheService cache = start().get();
        String key = base + "track.mp3";
        cache.queueDownload(key);
        runHelpers();
        File file = new File(cache.getFilePath(key));
        assertTrue(file.exists());

        // deleteCache returns at once and the delete finishes later. The loop polls every 10 ms,
        // idling the main looper so results arrive, and fails after 5 s.
        assertTrue(cache.deleteCache(key));
        for (long end = System.currentTimeMillis() + 5000; file.exists() || cache.getItem(key).downloaded; ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(P + "AudioCache.broadcast.DELETED", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void theCacheAndPositionsSurviveARestart() throws Exception {
        ServiceController<AudioCacheService> first = start();
        String key = base + "track.mp3";
        first.get().queueDownload(key);
        runHelpers();
        first.get().setProgress(key, 1234);
        // Destroying the service starts the helpers that write the cache out; runHelpers runs
        // them, and the file must then exist in app storage.
        first.destroy();
        runHelpers();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        AudioCacheService.registerCacheMap("audio_cache.dat", null);      // a new process
        AudioCacheService cache = start().get();
        CacheItem item = cache.getItem(key);
        assertTrue(item.downloaded);
        assertEquals(1234, item.progress);
        // Here the path is looked up by the item's stored fileName, not by its URL.
        assertTrue(new File(cache.getFilePath(item.fileName)).exists());
    }

    @Test
    public void theScreensOldCacheIsMergedOnce() throws Exception {
        // A cache map at the default size, written under a screen's own file name, stands in for
        // the cache of an earlier version.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setProgress(base + "old.mp3", 77);
        old.write(app, "Audio368811_cache.dat");
        AudioCacheService cache = start().get();

        // The merge starts a helper that reads the file into the cache; runHelpers runs it, and
        // the position 77 must arrive.
        cache.mergeAndDelete("Audio368811_cache.dat");
        runHelpers();
        assertEquals(77, cache.getItem(base + "old.mp3").progress);
        // The old file is deleted after the merge, off the test thread, so the loop waits for it
        // for up to 5 s.
        for (long end = System.currentTimeMillis() + 5000; app.getFileStreamPath("Audio368811_cache.dat").exists(); ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }

        old.write(app, "Audio368811_cache.dat");
        cache.mergeAndDelete("Audio368811_cache.dat");
        // The file is written again, but a second merge starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    // ==================== Android's part ==========================

    /** A cache service as a screen binds it: created, on the shared cache file, loaded. */
    private ServiceController<AudioCacheService> start() {
        // Only create() runs here, not startCommand, as when a screen binds the service;
        // setCurrentFile then starts the loader for the shared file.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        controller.get().setCurrentFile("audio_cache.dat");
        runHelpers();
        // Clearing drops the load's broadcasts, so each test sees only its own.
        broadcasts.clear();
        return controller;
    }

    /**
     * Runs the started helper services (downloader, loader, saver, updater) until none is left,
     * waiting for their worker threads and delivering their broadcasts; returns the other intents.
     */
    private List<Intent> runHelpers() {
        List<Intent> others = new ArrayList<>();
        // Repeats while any helper ran, since a helper can start further services while it runs.
        for (boolean ran = true; ran; ) {
            ran = false;
            // Idling first lets worker threads finish their posts to the main thread before the
            // started intents are collected.
            idle();
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                // The intent's component class decides: one of the four helpers is built and run,
                // and any other intent is handed back to the caller.
                Class<? extends Service> cls = helper(i.getComponent().getClassName());
                if (cls == null) {
                    others.add(i);
                } else {
                    // Each intent gets a new service instance, created and started with startId 1.
                    Robolectric.buildService(cls, i).create().startCommand(0, 1);
                    ran = true;
                }
            }
        }
        return others;
    }

    private static Class<? extends Service> helper(String name) {
        for (Class<? extends Service> cls : List.of(FileDownloader.class, AudioCacheLoader.class,
                AudioCacheSaver.class, AudioCacheUpdater.class))
            if (cls.getName().equals(name))
                return cls;
        return null;
    }

    private static void idle() {
        // Only loopers of threads still alive are idled, since a dead thread's looper can't run.
        // The main looper goes last, so results posted by the workers are handled.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                shadowOf(looper).idle();
        ShadowLooper.idleMainLooper();
    }
}
