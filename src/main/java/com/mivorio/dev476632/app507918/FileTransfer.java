/*
 * Opens HTTP connections with timeouts and optional headers, checks the answer's media type
 * against a list, and streams a successful body into a file. A callback sets the buffer size,
 * learns the total length, follows progress and can cancel. A caller opens a connection, may check
 * its type, then calls downloadToFile, which always disconnects.
 */
package com.mivorio.dev476632.app507918;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP downloads to a file.
 */
public final class FileTransfer {

    public interface TransferCallback {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true when the transfer is cancelled.
         */
        boolean onProgress(long bytesRead);
    }

    private FileTransfer() {
    }

    /**
     * Timeouts are in milliseconds. A null accept or userAgent sends no such header.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectMs, int readMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectMs);
        connection.setReadTimeout(readMs);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * Compares the media type of the answer, without its parameters, case-insensitively.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int end = contentType.indexOf(';');
        // For "audio/mpeg; charset=x" the compared type is "audio/mpeg"; a missing Content-Type
        // never matches, so the method returns false.
        String mimeType = (end >= 0 ? contentType.substring(0, end) : contentType).trim();
        for (String type : mimeTypes) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the answer's body to file. A cancelled or failed transfer leaves no file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, TransferCallback callback) throws IOException {
        try {
            // Reading the response code sends the request; only 2xx answers are copied, and all
            // other codes throw before any file is created.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // getContentLength gives -1 when the server sends no length, so the callback must
            // accept an unknown total.
            callback.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[callback.getBufferSize()];
            long bytesRead = 0;
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    // Returning here leaves complete false, so the finally block deletes the
                    // partial file; an exception from read or write has the same effect.
                    if (callback.onProgress(bytesRead)) {
                        return;
                    }
                }
                complete = true;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    // Both streams are closed before the delete, so the file is no longer held
                    // open when it is removed.
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
