/*
 * Reads an asset descriptor's metadata in the background and converts it into a ShoutcastStatus
 * for the handler. The retriever is always released and the descriptor always closed.
 */
package com.mivorio.dev476632.app507918;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title and bitrate embedded in a bundled (uncompressed) asset.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoResponseHandler handler) {
        super(handler);
    }

    @Override
    protected ShoutcastStatus doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the asset's bytes inside the package file that the
            // descriptor points to.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return MetadataTask.toStatus(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot read gives an empty status instead of an exception.
            return ShoutcastStatus.empty();
        } finally {
            MetadataTask.release(retriever);
            try {
                fds[0].close();
            } catch (IOException e) {
                // The descriptor is no longer needed.
            }
        }
    }
}
