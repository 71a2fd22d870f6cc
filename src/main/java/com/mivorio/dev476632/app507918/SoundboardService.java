/*
 * Audio playback service for the soundboard, built on AudioService. It maps action-string intents
 * to handler calls, restarts the track when play arrives during playback, and manages audio focus.
 * On API 26 and later, focus uses a cached AudioFocusRequest; earlier versions use the
 * stream-based call, and the result is tracked in audioFocusState. A receiver registered in
 * onCreate and removed in onDestroy turns the audio-becoming-noisy broadcast into a PAUSE command.
 * The track and playback event callbacks here are empty.
 */
package com.mivorio.dev476632.app507918;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily and then reused, so requesting and abandoning focus both pass the same
     * instance.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent i = new Intent("com.mivorio.dev476632.app507918.soundboard.action.PAUSE", null, context, AudioService.class);
                i.putExtra("com.mivorio.dev476632.app507918.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // Calls onStartCommand directly rather than starting a service, so the PAUSE
                // branch runs handlePause(true) on this instance.
                SoundboardService.this.onStartCommand(i, 0, 0);
            }
        }
    };

    /**
     * Handle play event if the player is playing it rewinds the track
     * @param intent
     */
    @Override
    final void handlePlay(Intent intent) {
        // Restarts from the beginning only if playing and the wrapper allows seeking; the
        // superclass then handles the play request as usual.
        if ((playerState == PlayerState.Playing) &&
                (player != null) && player.canPerform(MediaPlayerWrapper.Operation.SEEK_TO)) {
            player.seekTo(0);
        }
        super.handlePlay(intent);
    }

    @Override
    protected final void onTrackChanged(String track) {   }
    @Override
    protected final void onTrackProgress(String track, long progress) {   }

    @Override
    final int getFocusGainType() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    @Override
    final int getFocusLossType() {
        return -AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
    }

    @Override
    protected final void onPlaybackPaused() { }

    @Override
    protected final void onPlaybackStopped() { }

    @Override
    protected final void onPlaybackSkipped() { }

    @Override
    protected final void onPlaybackRewound() { }

    /**
     * These action strings match the branches in onStartCommand.
     */
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev476632.app507918.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev476632.app507918.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev476632.app507918.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev476632.app507918.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev476632.app507918.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        if (audioFocusRequest == null) {
            // The request asks for transient focus that allows ducking and accepts a delayed
            // grant. It also states that playback pauses instead of ducking, and routes focus
            // changes to audioFocusHelper.
            audioFocusRequest = new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).
                    setAudioAttributes(getAudioAttributes()).
                    setAcceptsDelayedFocusGain(true).
                    setWillPauseWhenDucked(true).
                    setOnAudioFocusChangeListener(audioFocusHelper).
                    build();
        }
        return audioFocusRequest;
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Skips the request when focus is already held or no helper exists; the state becomes
            // Focused only when the helper reports success.
            if (audioFocusState != AudioFocusState.Focused && audioFocusHelper != null) {
                if (audioFocusHelper.requestFocus(buildAudioFocusRequest())) {
                    audioFocusState = AudioFocusState.Focused;
                }
            }
        } else if (audioFocusState != AudioFocusState.Focused && audioFocusHelper != null) {
            // Before API 26, focus is requested for the music stream without a request object.
            if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                audioFocusState = AudioFocusState.Focused;
            }
        }
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState == AudioFocusState.Focused && audioFocusHelper != null) {
                // Passes the cached request, the same one used when requesting; the state drops to
                // NoFocus only on success.
                if (audioFocusHelper.abandonFocus(buildAudioFocusRequest())) {
                    audioFocusState = AudioFocusState.NoFocus;
                }
            }
        } else if (audioFocusState == AudioFocusState.Focused && audioFocusHelper != null) {
            if (audioFocusHelper.abandonFocus()) {
                audioFocusState = AudioFocusState.NoFocus;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context, and any exception is swallowed, so creation
            // continues even if registration fails.
            getApplicationContext().registerReceiver(noisyReceiver,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch absorbs that and any other failure.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlayerState(PlayerState.Playing);
        // The notification title is the track title followed by the playing label in parentheses.
        String title = getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
        updateNotification(title);
        // State and notification are updated before playback begins.
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an action matching no branch leaves the player untouched.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app507918.soundboard.action.PLAY".equals(action)) {
                handlePlay(intent);
            } else if ("com.mivorio.dev476632.app507918.soundboard.action.PAUSE".equals(action)) {
                handlePause(true);
            } else if ("com.mivorio.dev476632.app507918.soundboard.action.SKIP".equals(action)) {
                handleSkip();
            } else if ("com.mivorio.dev476632.app507918.soundboard.action.STOP".equals(action)) {
                handleStop();
            } else if ("com.mivorio.dev476632.app507918.soundboard.action.REWIND".equals(action)) {
                handleRewind();
            }else if ("com.mivorio.dev476632.app507918.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.mivorio.dev476632.app507918.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                handlePauseIfPlaying();
            } else if ("com.mivorio.dev476632.app507918.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                handlePlayIfPaused(intent);
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless start
        // intents are pending.
        return START_NOT_STICKY;
    }
}
