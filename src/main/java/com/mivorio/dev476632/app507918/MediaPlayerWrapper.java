/*
 * Keeps a MediaPlayer together with a copy of its state, so AudioService can call the play
 * controls at any time and any call the player would reject is skipped. Each control asks
 * canPerform whether its Operation allows the current state, calls the player, then records the
 * new state. Prepare, completion and error arrive later through the listener callbacks, which set
 * the state before passing the event to the service. setDataSource must come first, then
 * prepareAsync; start works only after onPrepared has run.
 */
package com.mivorio.dev476632.app507918;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Wraps a MediaPlayer and follows its state, so that each call is made only in a state where
 * MediaPlayer allows it. Calls in any other state are skipped.
 */
public class MediaPlayerWrapper implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Follows MediaPlayer's state diagram. Only this class assigns it, after a player call returns
     * or inside a callback.
     */
    enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, ERROR, END }

    /**
     * The operations AudioService makes, each with the states it is made in. Position and duration
     * are read only once a source is prepared.
     */
    public enum Operation {
        PREPARE(State.INITIALIZED, State.STOPPED),
        START(State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED),
        PAUSE(State.STARTED, State.PAUSED),
        STOP(State.PREPARED, State.STARTED, State.PAUSED, State.STOPPED, State.COMPLETED),
        SEEK_TO(State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED),
        GET_POSITION(State.PREPARED, State.STARTED, State.PAUSED, State.STOPPED, State.COMPLETED),
        GET_DURATION(State.PREPARED, State.STARTED, State.PAUSED, State.STOPPED, State.COMPLETED);

        private final EnumSet<State> states;

        /**
         * EnumSet.of takes a first state plus varargs, so every operation allows at least one
         * state.
         */
        Operation(State first, State... rest) {
            states = EnumSet.of(first, rest);
        }
    }

    private final MediaPlayer player = new MediaPlayer();
    private final AudioService service;
    /**
     * Starts at IDLE, the state of a newly built MediaPlayer.
     */
    private State state = State.IDLE;

    MediaPlayerWrapper(AudioService service) {
        this.service = service;
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // A partial wake lock keeps the CPU running while audio plays with the screen off.
        player.setWakeMode(service.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(service.getAudioAttributes());
        }
    }

    public boolean canPerform(Operation operation) {
        return operation.states.contains(state);
    }

    /**
     * True in PREPARED, STARTED, PAUSED and COMPLETED, the states in which a source is ready to
     * play.
     */
    boolean isPrepared() {
        return canPerform(Operation.START);
    }

    /**
     * Resets the player and sets the item's source: an asset, a resource, or a URL or file path.
     */
    void setDataSource(Context context, AudioItem item) throws IOException {
        // Resetting returns the player to IDLE, the only state in which MediaPlayer accepts a data
        // source.
        reset();
        if (item.isAsset()) {
            // An asset lies inside the APK, so the descriptor is passed with its offset and length
            // to read only that asset's bytes.
            AssetFileDescriptor fd = context.getAssets().openFd(item.url);
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
        } else if (item.isResource()) {
            player.setDataSource(context, Uri.parse(item.url));
        } else {
            player.setDataSource(item.url);
        }
        // Set only after the source is accepted; if setDataSource throws, the state stays IDLE.
        state = State.INITIALIZED;
    }

    void prepareAsync() {
        if (canPerform(Operation.PREPARE)) {
            // PREPARING is recorded before the call, so start, seek and position reads are skipped
            // until onPrepared arrives.
            state = State.PREPARING;
            player.prepareAsync();
        }
    }

    void start() {
        if (canPerform(Operation.START)) {
            player.start();
            state = State.STARTED;
        }
    }

    void pause() {
        if (canPerform(Operation.PAUSE)) {
            player.pause();
            state = State.PAUSED;
        }
    }

    void stop() {
        if (canPerform(Operation.STOP)) {
            // A stopped player must be prepared again before it can start, which is why PREPARE
            // allows STOPPED.
            player.stop();
            state = State.STOPPED;
        }
    }

    public void seekTo(int msec) {
        if (canPerform(Operation.SEEK_TO)) {
            // The state stays the same, because seeking does not move MediaPlayer to another
            // state.
            player.seekTo(msec);
        }
    }

    /**
     * -1 when the player has no position in its state.
     */
    int getCurrentPosition() {
        return canPerform(Operation.GET_POSITION) ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return canPerform(Operation.GET_DURATION) ? player.getDuration() : -1;
    }

    void reset() {
        // Reset is the only way out of ERROR. It is skipped after release, so END is final.
        if (state != State.END) {
            player.reset();
            state = State.IDLE;
        }
    }

    void release() {
        player.release();
        state = State.END;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        state = State.PREPARED;
        service.onPrepared(mediaPlayer);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        state = State.COMPLETED;
        service.onCompletion(mediaPlayer);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // No Operation allows ERROR, so every control is skipped until reset, which setDataSource
        // performs.
        state = State.ERROR;
        return service.onError(mediaPlayer, what, extra);
    }
}
