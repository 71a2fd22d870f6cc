/*
 * Runs on the task's background thread. It opens the file or URL with MediaMetadataRetriever,
 * reads its tags into a ShoutcastStatus and always releases the retriever. Any runtime failure,
 * including a bitrate tag that is not a number, gives an empty status.
 */
package com.mivorio.dev476632.app507918;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title and bitrate embedded in an audio file given by URL or path.
 */
public class MetadataTask extends TrackInfoTask<String> {

    public MetadataTask(TrackInfoResponseHandler handler) {
        super(handler);
    }

    @Override
    protected ShoutcastStatus doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network sources use the overload that takes request headers; the empty map adds
            // none.
            if (urls[0].startsWith("http")) {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(urls[0]);
            }
            return toStatus(retriever);
        } catch (RuntimeException e) {
            // setDataSource reports a source it cannot open with a RuntimeException such as
            // IllegalArgumentException, so it ends up here with no separate check.
            return ShoutcastStatus.empty();
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to read from it.
        }
    }

    /**
     * The file's title becomes the song title and its bitrate is given in kbps; a file with
     * neither answers ShoutcastStatus.empty().
     */
    static ShoutcastStatus toStatus(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && bitrate == null) {
            return ShoutcastStatus.empty();
        }
        ShoutcastStatus status = new ShoutcastStatus();
        status.online = 1;
        status.setSongTitle(title);
        if (bitrate != null) {
            // The tag holds bits per second, so "128000" becomes 128; integer division drops the
            // remainder.
            status.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return status;
    }
}
