/*
 * Tests the background tasks that fetch track and stream details, with no real network or media
 * decoding. A loopback HttpServer on a free port serves only /7.html, with the status and body
 * that each test sets just before it runs a StreamMetadataTask. The asset and remote tag tasks
 * read whatever ShadowMediaMetadataRetriever was given for their data source. Every task goes
 * through finish(), which waits for the background work and then drains the main looper, so the
 * callbacks have run before any assertion.
 */
package com.mivorio.dev391844.app835828;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads these fields while the test thread writes
     * them in fetchStats.
     */
    private volatile int status;
    private volatile String page;

    @Before
    public void serveStatsPage() throws Exception {
        // Port 0 lets the system pick a free port, read back later with getAddress().getPort(); a
        // backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The length is the exact byte count of the UTF-8 page; every page used here is
            // non-empty, since HttpServer treats a length of 0 as a chunked body.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Records what a StreamMetadataTask delivers. */
    static final class Recorder implements StreamMetadataTask.LoadCallback {
        /**
         * The last call wins: the failure tests expect onError and then onLoaded, and both survive
         * because they set different fields.
         */
        DownloadResult result;
        String errorUri;
        int errorCode;

        @Override public void onLoaded(DownloadResult result) { this.result = result; }
        @Override public void onError(String uri, int code) { errorUri = uri; errorCode = code; }
    }

    private <R> void finish(AsyncTask<?, ?, R> task) throws Exception {
        // The ten-second limit turns a hung fetch into a test failure instead of a stuck build.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();        // onPostExecute runs on the main thread
    }

    private Recorder fetchStats(int httpStatus, String body) throws Exception {
        status = httpStatus;
        page = body;
        Recorder recorder = new Recorder();
        // The stream URI points at the root of the local server, which answers only /7.html, so a
        // result proves the task asked for that page on the same host and port.
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        finish(new StreamMetadataTask(recorder).execute(uri));
        return recorder;
    }

    @Test
    public void streamStatsAreReadFromTheServers7Html() throws Exception {
        // The fields split on commas, in order: current listeners 12, status 1, peak 30, max 100,
        // unique 9 and bitrate 128. Everything after the sixth comma is the title, which keeps its
        // own comma ("Artist - Song, Live").
        Recorder r = fetchStats(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,30,100,9,128,Artist - Song, Live</body></html>");
        assertNull(r.errorUri);
        assertEquals(12, r.result.currentListeners);
        assertEquals(1, r.result.status);
        assertEquals(30, r.result.peakListeners);
        assertEquals(100, r.result.maxListeners);
        assertEquals(9, r.result.uniqueListeners);
        assertEquals(128, r.result.bitrate);
        assertEquals("Artist - Song, Live", r.result.getTitle());
    }

    @Test
    public void aPageThatIsNotStatsReportsMinus3ThenEmpty() throws Exception {
        Recorder r = fetchStats(200, "<html><body>Welcome to the radio</body></html>");
        assertEquals(StreamMetadataTask.ERROR_NOT_STATS, r.errorCode);
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3", r.errorUri);
        // assertSame shows that a failed fetch still ends with onLoaded, given the one shared
        // empty result rather than a new object.
        assertSame(DownloadResult.empty(), r.result);
    }

    @Test
    public void anHttpErrorReportsMinus1ThenEmpty() throws Exception {
        Recorder r = fetchStats(404, "not here");
        assertEquals(StreamMetadataTask.ERROR_IO, r.errorCode);
        assertSame(DownloadResult.empty(), r.result);
    }

    @Test
    public void assetTagsAreReadAndTheYearFallsBackToTheDate() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        // Sixty-four zero bytes give the descriptor a real file; the shadow retriever supplies the
        // tags, so the content never has to be valid MP3.
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // The data source key must match what AssetInfoTask passes to the retriever: the same
        // descriptor, offset 0 and length 64. Otherwise the registered tags are not found.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DATE, "20080101T000000.000Z");

        TrackInfo[] got = new TrackInfo[1];
        finish(new AssetInfoTask(info -> got[0] = info).execute(afd));
        assertEquals("Song", got[0].title);
        assertEquals("Artist", got[0].artist);
        assertNull(got[0].album);
        // No year tag is set, so the year comes from the first four characters of the date
        // "20080101T000000.000Z", giving "2008".
        assertEquals("2008", got[0].year);
    }

    @Test
    public void remoteTagsAreReadAndAnUnreadableFileGivesNull() throws Exception {
        // Port 1 is never contacted; the shadow retriever answers for this URL from the metadata
        // registered under it.
        String url = "http://127.0.0.1:1/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Album");
        TrackInfo[] got = new TrackInfo[1];
        finish(new RemoteInfoTask(info -> got[0] = info).execute(url));
        assertEquals("Album", got[0].album);

        String bad = "http://127.0.0.1:1/bad.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());
        // A non-null value is placed first, so the null assertion proves the callback ran and
        // delivered null, rather than never running.
        got[0] = new TrackInfo(null, null, null, null);
        finish(new RemoteInfoTask(info -> got[0] = info).execute(bad));
        assertNull(got[0]);
    }
}
