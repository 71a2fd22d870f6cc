/*
 * Fetches the stream server's status page on the task's background thread, strips its HTML tags
 * and passes the text to ShoutcastStatus.parse. A non-200 reply or any I/O failure, including a
 * malformed URL, gives an empty status.
 */
package com.mivorio.dev476632.app507918;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (7.html) of the server of a live stream URL.
 */
public class OnlineTrackInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MILLISECS = 10000;

    public OnlineTrackInfoTask(TrackInfoResponseHandler handler) {
        super(handler);
    }

    @Override
    protected ShoutcastStatus doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(new URL(urls[0]), "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // The server sends its status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastStatus.empty();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            // Reading stops early once the task is cancelled.
            for (int count; !isCancelled() && (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            // Every run from '<' to the next '>' is removed, which leaves the page's plain text.
            return ShoutcastStatus.parse(bytes.toString("UTF-8").replaceAll("<[^>]*>", ""));
        } catch (IOException e) {
            return ShoutcastStatus.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
