package com.mivorio.dev476632.app507918;

/**
 * Receives the result of deleting a merged cache file. The result is ignored.
 */
final class FileDeleteCallback implements FileDeleteTask.FileDeleteListener {
    final AudioCacheService service;
    final String path;

    FileDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDeleteFinished(boolean doneOk) {
        // nothing to do once the merged cache file has been deleted
    }
}
