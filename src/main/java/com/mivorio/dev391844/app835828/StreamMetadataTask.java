/*
 * Works in the background: doInBackground builds the stats URL from the stream's scheme, host and
 * port, reads at most about 8 KiB, and parse turns the CSV line into a DownloadResult. The uri and
 * error fields carry the request and its failure code from the background thread to onPostExecute,
 * which reports on the main thread.
 */
package com.mivorio.dev391844.app835828;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's statistics from its server's SHOUTcast v1 stats page,
 * {@code <scheme>://<host>:<port>/7.html}; execute(streamUri). The page's body is one CSV line:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * On failure the callback gets onError(uri, code) and then onLoaded(DownloadResult.empty()), so
 * the screen always replaces its progress dialog.
 */
final class StreamMetadataTask extends TrackInfoTask<String, DownloadResult>
{
  /** No connection, an HTTP error status, or a failed read. */
  static final int ERROR_IO = -1;
  /** The page is not a 7.html statistics line. */
  static final int ERROR_NOT_STATS = -3;

  private static final int TIMEOUT_MILLIS = 10000;
  private static final int MAX_PAGE_BYTES = 8192;      // a stream sent instead of the page is cut off

  interface LoadCallback
  {
    /** On the main thread; DownloadResult.empty() after an error. */
    void onLoaded(DownloadResult result);

    /** On the main thread, before onLoaded; uri is the stream's URI as given to execute. */
    void onError(String uri, int code);
  }

  private final LoadCallback callback;
  private String uri;
  private int error;

  StreamMetadataTask(LoadCallback callback)
  {
    this.callback = callback;
  }

  @Override
  protected DownloadResult doInBackground(String... params)
  {
    uri = params[0];
    HttpURLConnection connection = null;

    try
    {
      URL stream = new URL(uri);
      URL stats = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");

      connection = (HttpURLConnection) stats.openConnection();
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      // A SHOUTcast v1 server sends the audio, not the page, to clients that are not browsers.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");

      // Any status other than 200 counts as an I/O error, not as a wrong page.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
      {
        error = ERROR_IO;
        return null;
      }

      DownloadResult result = parse(readPage(connection.getInputStream()));

      // A 200 answer whose text does not parse is reported as ERROR_NOT_STATS.
      if (result == null)
        error = ERROR_NOT_STATS;
      return result;
    }
    catch (IOException e)
    {
      error = ERROR_IO;
      return null;
    }
    finally
    {
      // Disconnecting in finally frees the connection after success, an error status or an
      // exception alike.
      if (connection != null)
        connection.disconnect();
    }
  }

  @Override
  protected void onPostExecute(DownloadResult result)
  {
    // A null from any failure becomes onError followed by an empty result. A parsed result goes
    // straight to onLoaded.
    if (result == null)
    {
      callback.onError(uri, error);
      result = DownloadResult.empty();
    }
    callback.onLoaded(result);
  }

  private static String readPage(InputStream in) throws IOException
  {
    try
    {
      ByteArrayOutputStream page = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int n;

      // The size is checked only between 1 KiB reads, so a page can reach 9215 bytes (8191 plus
      // one full buffer) before the loop stops.
      while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1)
        page.write(buffer, 0, n);
      return page.toString(StandardCharsets.UTF_8.name());
    }
    finally
    {
      in.close();
    }
  }

  /**
   * The statistics in a 7.html page, or null when its text is not 6 numbers and a title. The title
   * is everything after the 6th comma, so it may hold commas itself.
   */
  static DownloadResult parse(String page)
  {
    // Tags are stripped first, and the limit of 7 keeps commas in the title.
    // "<html><body>12,1,40,100,9,128,Night Song</body></html>" gives the numbers 12, 1, 40, 100, 9
    // and 128 and the title "Night Song".
    String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);

    // For example, "12,1,40" has only 3 fields.
    if (fields.length < 7)
      return null;

    try
    {
      int[] numbers = new int[6];

      // An empty or non-numeric field among the first six throws, so the page counts as not
      // statistics.
      for (int i = 0; i < 6; i++)
        numbers[i] = Integer.parseInt(fields[i].trim());
      return new DownloadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
              fields[6].trim());
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }
}
