/*
 * Checks Playlist navigation and shuffle, saving and reloading through PlaylistLoader, and how
 * PlaylistExpander turns playlist, podcast and stream entries into tracks. Remote lists come from
 * a local HttpServer on the loopback address that serves fixed bodies per path, plus a "/slow"
 * path that blocks until release is counted down. The cancel test relies on slowRequested to know
 * its download has reached the server. stop counts release down before stopping the server, so a
 * blocked handler ends at once instead of holding on for up to 10 s.
 */
package com.mivorio.dev391844.app835828;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mivorio.dev391844.app835828.AudioItem.TrackType;
import com.mivorio.dev391844.app835828.Playlist.AdvanceReason;
import com.mivorio.dev391844.app835828.Playlist.PlaylistExpander;
import com.mivorio.dev391844.app835828.Playlist.PlaylistLoader;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private HttpServer server;
    /**
     * Holds the "/slow" handler until the test ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down once the "/slow" request reaches the server.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);

    @After
    public void stop() {
        release.countDown();
        if (server != null)
            server.stop(0);
    }

    /** Serves path -> body on localhost; "/slow" answers only after the test ends; returns the base URL. */
    private String serve(String... pathsAndBodies) throws Exception {
        // Port 0 picks a free port and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Arguments come in path and body pairs; an odd count would fail on the missing body.
        for (int i = 0; i < pathsAndBodies.length; i += 2) {
            // The length sent is in bytes, not characters, so the Content-Length matches what is
            // written.
            byte[] body = pathsAndBodies[i + 1].getBytes(StandardCharsets.UTF_8);
            server.createContext(pathsAndBodies[i], exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        // Sends no headers, only closes the exchange after release or a 10 s timeout, so the
        // client waits on a reply that never comes.
        server.createContext("/slow", exchange -> {
            slowRequested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        // A cached pool lets other paths be served while a "/slow" handler is blocked.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }

    private static PlaylistExpander expander(String... filesAndTypes) {
        // Pairs of file and type; a lone trailing argument is dropped by the integer division.
        String[] files = new String[filesAndTypes.length / 2], types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            files[i] = filesAndTypes[2 * i];
            types[i] = filesAndTypes[2 * i + 1];
        }
        // The title array has one entry and the album array none, so only track 0 gets a title,
        // T0.
        return new PlaylistExpander("Owner", "Owner/list").addTracks(files, new String[] {"T0"}, new String[0], types);
    }

    @Test
    public void nextAndPreviousFollowRepeat() {
        Playlist p = expander("a.wav", "asset", "b.wav", "asset", "c.wav", "asset").build();
        // After one manual next on a new list the index is 0.
        p.next(AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        // From 0, previous wraps to the last index, 2 of 3 tracks.
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.next(AdvanceReason.COMPLETED);            // OFF: the end stays the end
        assertEquals(2, p.getCurrentIndex());
        p.next(AdvanceReason.MANUAL);               // a manual move wraps
        assertEquals(0, p.getCurrentIndex());
        // The repeat and shuffle modes are plain fields, set directly here.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.next(AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.next(AdvanceReason.COMPLETED);
        // With ALL_TRACKS, completion at index 2 wraps to 0.
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleStartsAtCurrentAndVisitsEveryTrackOnce() {
        Playlist p = expander("a", "asset", "b", "asset", "c", "asset", "d", "asset", "e", "asset").build();
        p.setCurrentIndex(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        int last = -1;
        // Five steps record five indices; last holds the index seen before the final advance.
        for (int i = 0; i < 5; i++) {
            seen.add(last = p.getCurrentIndex());
            p.next(AdvanceReason.COMPLETED);
        }
        // Five distinct indices from five tracks means each was visited exactly once.
        assertEquals(5, seen.size());
        assertEquals(last, p.getCurrentIndex());    // not moved past the last in shuffled order
        p.next(AdvanceReason.MANUAL);               // ... and wraps to the first, the track it started at
        assertEquals(3, p.getCurrentIndex());
        // Checks hasSameOrder against the very same playlist.
        assertTrue(p.hasSameOrder(p));
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = expander("a.wav", "asset", "http://h/live", "stream").build();
        // Taken before the save, so the reloaded timestamp must not be earlier.
        long before = System.currentTimeMillis();
        new PlaylistLoader(p).save(context, "test.json");
        PlaylistLoader loader = new PlaylistLoader();
        loader.load(context, "test.json");
        Playlist q = loader.getPlaylist();
        assertTrue(loader.timestamp >= before && q.isSamePlaylist(p));
        assertEquals("Owner/list", q.folder);
        assertEquals("T0", q.getItem(0).title);
        assertTrue(q.getItem(0).isAsset() && q.getItem(1).type.isLiveStream());
        // A missing file must throw FileNotFoundException; a normal return fails the test.
        try {
            new PlaylistLoader().load(context, "missing.json");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void expandsM3uPlsAndRss() throws Exception {
        // The M3U has a -1 length entry and a relative song.mp3, the PLS has one entry, and the
        // feed has one item without an enclosure, which should be skipped.
        String base = serve(
                "/list.m3u", "#EXTM3U\n#EXTINF:-1,Radio\nhttp://h/radio\n#EXTINF:120,Song\nsong.mp3\n",
                "/list.pls", "[playlist]\nFile1=http://h/one.mp3\nTitle1=One\nLength1=60\nNumberOfEntries=1\n",
                "/feed", "<rss><channel><title>Show</title><item><title>Ep 1</title><pubDate>Mon, 06 Jan 2020 10:00:00 GMT</pubDate>"
                        + "<enclosure url=\"http://h/ep1.mp3\" type=\"audio/mpeg\"/></item><item><title>No audio</title></item></channel></rss>");
        Playlist p = expander("a.wav", "asset", base + "/list.m3u", "playlist", base + "/list.pls", "playlist",
                base + "/feed", "podcast", base + "/missing.m3u", "playlist").build();
        // 1 asset, plus 2 from the M3U, 1 from the PLS and 1 from the feed, gives 5.
        assertEquals(5, p.size());                  // the asset, 2 + 1 + 1 tracks; the missing list is left out
        assertEquals("http://h/radio", p.getUri(1));
        assertTrue(p.getItem(1).type.isLiveStream());
        // The relative entry is resolved against the URL of the list that contained it.
        assertEquals(base + "/song.mp3", p.getUri(2));
        assertTrue(p.getItem(2).isCacheable());
        assertEquals("One", p.getItem(3).title);
        AudioItem episode = p.getItem(4);
        // The album comes from the channel title and the year from the pubDate, here 2020.
        assertEquals("Ep 1 Show 2020", episode.title + " " + episode.album + " " + episode.year);
        // When no entry yields a track, build returns null instead of an empty list.
        assertNull("nothing expanded", expander(base + "/missing.m3u", "playlist").build());
    }

    @Test
    public void cancelAbortsTheDownload() throws Exception {
        // No pairs, so the server serves only "/slow".
        String base = serve();
        PlaylistExpander expander = new PlaylistExpander("Owner", "Owner/list");
        // addTracks blocks on the network, so it runs on its own thread while the test cancels it;
        // titles and albums are null.
        Thread worker = new Thread(() -> expander.addTracks(new String[] {base + "/slow"}, null, null, new String[] {"podcast"}));
        worker.start();
        // Waiting for the request to reach the server ensures cancel hits a download in progress.
        assertTrue(slowRequested.await(5, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());
        expander.cancel();
        worker.join(3000);
        assertTrue("cancel ends the download", !worker.isAlive() && expander.isCancelled());
        assertNull(expander.build());
    }
}
