/*
 * Wraps the AudioManager focus calls for AudioService and doubles as the focus change listener.
 * The pre-O calls register this object directly, and the O request that AudioService builds names
 * it too. Focus changes write the service's audioFocusState and may pause playback.
 */
package com.mivorio.dev476632.app507918;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for an AudioService, and pauses it when focus is lost.
 * Each call answers whether the AudioManager granted it.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(AudioFocusRequest request) {
        // Both request forms report success only for AUDIOFOCUS_REQUEST_GRANTED. A delayed or
        // failed request gives false.
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, service.getFocusGainType())
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        // The pre-O abandon must pass the same listener that requested focus, which is this
        // object.
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * A loss pauses playback when its kind (1 loss, 2 transient, 3 transient that may duck) is at
     * most the service's getFocusLossType(). A permanent loss also drops the focus state, since
     * the system has dropped the request.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.audioFocusState = AudioFocusState.Focused;
        } else if (focusChange < 0 && -focusChange <= service.getFocusLossType()) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                service.audioFocusState = AudioFocusState.NoFocus;
            }
            service.handlePauseIfPlaying();
        }
    }
}
