/*
 * Runs queued file downloads on the IntentService worker thread and reports each stage to local
 * broadcast receivers. A request goes from onHandleIntent to downloadFile, which resolves the
 * target file, holds a Wi-Fi lock and hands the transfer to HttpDownloader with a
 * DownloadProgressListener that turns progress callbacks into PROGRESS broadcasts. Cancel requests
 * are handled in onStartCommand on the main thread, so they take effect while a download is
 * running instead of waiting in the queue. They set the shared cancelled flags, which the listener
 * passes back to HttpDownloader. The outcome is sent as DOWNLOADED, CANCELLED or ERROR, each
 * carrying the request's extras.
 */
package com.mivorio.dev391844.app835828;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate and used by every broadcast helper, so only receivers inside this app
     * process get the status intents.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * The listener of the latest download, replaced on each downloadFile call; cancel handling and
     * onDestroy flag it so the running transfer sees the cancel.
     */
    DownloadProgressListener listener;
    /**
     * Written on the main thread by a matching cancel or by onDestroy, and read on the worker
     * thread once the download returns; volatile makes the write visible across threads.
     */
    private volatile boolean cancelled;
    /**
     * sourceUrl and timestamp describe the request being handled; the worker thread writes them
     * and onStartCommand reads them to match cancel requests.
     */
    private volatile String sourceUrl;
    private volatile long timestamp;

    public FileDownloader(){
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev391844.app835828.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev391844.app835828.extra.TIMESTAMP", 0);

                // ensure that this is not an old cancel request by comparing the timestamps
                boolean timestampOk = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;

                // A null FROM_URI cancels whatever is running, and an empty one never matches.
                // Otherwise the URI must equal sourceUrl and the cancel must not be older than the
                // request: with a download stamped 200, a cancel stamped 150 is ignored, while
                // 200, 300 or 0 is accepted.
                if (fromUri == null || (!fromUri.isEmpty() && fromUri.equals(sourceUrl) && timestampOk)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // CANCELLED goes out at once with the current sourceUrl, which is still null
                    // if no download has started.
                    broadcastCancelled(sourceUrl, intent);
                    stopSelf();
                }
            }
        }

        // The superclass still queues every intent, cancels included, which is why onHandleIntent
        // returns early for the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is no download request.
        if ("com.mivorio.dev391844.app835828.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Stored before the download starts so that a cancel arriving during the transfer can
        // match it.
        sourceUrl = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev391844.app835828.extra.TIMESTAMP", 0);
        final String destination = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev391844.app835828.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypesList = intent.getStringArrayListExtra("com.mivorio.dev391844.app835828.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, and a missing timestamp reads as 0, which passes any
        // cancel's timestamp check.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev391844.app835828.extra.OVERWRITE", true);

        if (sourceUrl != null && destination != null) {
            File result = downloadFile(sourceUrl, destination, acceptHeader, unacceptableMimeTypesList, overwrite, intent);
            // Cancellation is checked first, so a cancelled transfer reports CANCELLED even when a
            // file was returned; a null result means an ERROR was already broadcast.
            if (cancelled) {
                broadcastCancelled(sourceUrl, intent);
            } else if (result != null) {
                broadcastDownloaded(sourceUrl, result.getAbsolutePath(), intent);
            }
        } else {
            // Both the URL and the destination path are required; without either, only an ERROR
            // with a resource message is sent.
            broadcastError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public void onDestroy() {
        // ensure our download thread is cancelled
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }

        super.onDestroy();
    }

    /**
     * Each broadcast helper copies the request's extras and then writes its own keys over them, so
     * receivers get the caller's data together with the result.
     */
    private void broadcastCancelled(String uri, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app835828.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String destinationPath, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app835828.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev391844.app835828.extra.TO_PATH", destinationPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long bytes, long total, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app835828.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev391844.app835828.extra.PROGRESS_BYTES", bytes);
        intent.putExtra("com.mivorio.dev391844.app835828.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String destinationPath, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app835828.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev391844.app835828.extra.TO_PATH", destinationPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app835828.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev391844.app835828.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev391844.app835828.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the target file after a download, or the existing file without downloading or
     * broadcasting when overwrite is false; returns null after an IOException.
     */
    private File downloadFile(String uri, String destinationPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File file = null;
        if (uri != null && destinationPath != null) {
            File destination = new File(destinationPath);
            if (destination.isDirectory()) {
                // The name is guessed from the URL alone; for example, a URL ending in /report.pdf
                // gives report.pdf inside the given directory.
                String fileName = URLUtil.guessFileName(uri, null, null);
                if (fileName != null) {
                    destination = new File(destination, fileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            if (!overwrite && destination.exists()) {
                return destination;
            }

            // A full-mode Wi-Fi lock keeps the radio active for the length of the transfer.
            final WifiManager.WifiLock wfl = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Sample-FileDownloader");
            try {
                if (wfl != null) {
                    // Without reference counting, one release frees the lock however many times it
                    // was acquired.
                    wfl.setReferenceCounted(false);
                    try {
                        wfl.acquire();
                    } catch (UnsupportedOperationException dontCareException) {
                        dontCareException.printStackTrace();
                    }
                }
                // start download
                final String actualDestination = destination.getAbsolutePath();
                broadcastDownloading(uri, actualDestination, originalIntent);
                // The listener is stored in the field before the transfer begins, so a cancel can
                // reach it; it gets a copy of the request intent for its progress extras.
                listener = new DownloadProgressListener(uri, new Intent(originalIntent));
                // Blocks the worker thread until HttpDownloader finishes or throws.
                HttpDownloader.download(uri, destination, acceptHeader, unacceptableMimeTypes, listener);
                return destination;
            } catch (IOException ex) {
                ex.printStackTrace();
                // The exception message becomes the ERROR text, and the method falls through to
                // return null.
                broadcastError(uri, ex.getMessage(), originalIntent);
            } finally {
                // The finally block releases the lock on every exit path, exceptions included, but
                // only if it is still held.
                if (wfl != null && wfl.isHeld()) {
                    wfl.release();
                }
            }
        }
        return file;
    }

    /**
     * Bridges HttpDownloader's callbacks to PROGRESS broadcasts and carries a per-download cancel
     * flag.
     */
    final class DownloadProgressListener implements HttpDownloader.ProgressListener {

        private String fromUri;
        private long totalBytes;
        /**
         * Set from the main thread by a cancel or by onDestroy, and read on every progress
         * callback.
         */
        boolean cancelled;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but never below 2 MiB: a 100 MiB file gets a 5 MiB
            // buffer, while a 10 MiB file gets 2 MiB instead of 0.5 MiB.
            return Math.max((int) (totalBytes * .05), 2 * 1_048_576);

        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            // Returning the flag tells HttpDownloader that a cancel was requested; once cancelled,
            // no more PROGRESS broadcasts are sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long total) {
            // Until this is called, totalBytes is 0, so the buffer is 2 MiB and progress
            // broadcasts report a total of 0.
            totalBytes = total;
        }
    }
}
