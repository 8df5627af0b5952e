/*
 * Downloads in two stages: open follows up to MAX_REDIRECTS redirects and rejects non-2xx
 * statuses, then download checks the Content-Type, streams the body into a temporary .part file in
 * the destination's directory while reporting progress, and renames it onto the destination. The
 * listener must answer setTotalBytes before getBufferSize, and onProgress can cancel at each
 * report. The finally block always disconnects and deletes the temporary file unless the rename
 * succeeded.
 */
package com.mivorio.dev391844.app835828;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP(S). The body goes to a temporary file next to the
 * destination and is renamed onto it only when complete, so a failed or cancelled download leaves
 * no file behind.
 */
final class HttpDownloader {
    private static final int MAX_REDIRECTS = 5;

    interface ProgressListener {
        /** The content length, 0 if unknown. */
        void setTotalBytes(long total);

        /** How many bytes to read between onProgress calls; read after setTotalBytes. */
        int getBufferSize();

        /** Bytes written so far; returns true when the download is cancelled. */
        boolean onProgress(long bytesSoFar);
    }

    private HttpDownloader() {
    }

    /**
     * Throws an IOException with a readable message for a non-2xx status, a Content-Type in
     * unacceptableMimeTypes or any transfer failure. A cancel returns normally, with no file.
     */
    static void download(String url, File destination, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = open(url, acceptHeader);
        File tmp = null;
        try {
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Only the media type before any parameters is compared: "Audio/MPEG; charset=x"
                // becomes "audio/mpeg", matched case-insensitively against each refused type.
                String base = type.split(";")[0].trim().toLowerCase(Locale.US);
                for (String refused : unacceptableMimeTypes)
                    if (base.equalsIgnoreCase(refused))
                        throw new IOException("Refused content type " + base + " for " + url);
            }
            // An unknown length (-1) becomes 0, which also turns off the short-download check
            // below.
            long total = Math.max(connection.getContentLengthLong(), 0);
            listener.setTotalBytes(total);
            // A step under 1 is raised to 1, so reporting always advances.
            int step = Math.max(listener.getBufferSize(), 1);

            File dir = destination.getAbsoluteFile().getParentFile();
            if (dir != null)
                dir.mkdirs();
            tmp = File.createTempFile("download", ".part", dir);
            // Progress is reported when bytes reaches nextReport. With a step of 100000 and
            // 65536-byte reads, the first report comes at 131072, which sets nextReport to 231072,
            // so the next comes at 262144.
            long bytes = 0, nextReport = step;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= nextReport) {
                        nextReport = bytes + step;
                        cancelled = listener.onProgress(bytes);
                    }
                }
            }
            // A final report gives the full count and one last chance to cancel. On cancel, tmp is
            // still set, so finally deletes the partial file.
            if (cancelled || listener.onProgress(bytes))
                return;
            if (total > 0 && bytes < total)
                throw new IOException("Download of " + url + " ended after " + bytes + " of " + total + " bytes");
            if (!tmp.renameTo(destination))
                throw new IOException("Unable to write " + destination);
            // Clearing tmp keeps finally from deleting the renamed file.
            tmp = null;
        } finally {
            connection.disconnect();
            if (tmp != null)
                tmp.delete();
        }
    }

    /** Connects, following redirects by hand (HttpURLConnection does not follow http to https), and checks the status. */
    private static HttpURLConnection open(String url, String acceptHeader) throws IOException {
        URL current = new URL(url);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A 3xx with a Location is followed at most five times; a sixth one falls through to
            // the status check and throws as a non-2xx status.
            if (status >= 300 && status < 400 && location != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                // Resolving against the current URL handles relative Location values.
                current = new URL(current, location);
                continue;
            }
            if (status < 200 || status >= 300) {
                connection.disconnect();
                throw new IOException("HTTP " + status + " for " + url);
            }
            return connection;
        }
    }
}
