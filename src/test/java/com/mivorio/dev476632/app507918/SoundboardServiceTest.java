/*
 * Drives the soundboard service with start commands made from an action prefix plus a verb, using
 * helpers shared with AudioServiceTest to send commands, advance the clock and reach the shadow
 * audio manager. Each test starts from a created service that holds a one-clip playlist. The tests
 * then check how play, stop, the noisy broadcast and audio-focus changes move the service between
 * playing, paused and stopped.
 */
package com.mivorio.dev476632.app507918;

import static com.mivorio.dev476632.app507918.AudioServiceTest.advance;
import static com.mivorio.dev476632.app507918.AudioServiceTest.audio;
import static com.mivorio.dev476632.app507918.AudioServiceTest.command;
import static com.mivorio.dev476632.app507918.AudioServiceTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String ACTION = "com.mivorio.dev476632.app507918.soundboard.action.";
    private static final String CLIP = "http://podcast.test/clip.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private SoundboardService service;

    @Before
    public void setUp() {
        // The clip is registered as media before the service is built, so the playlist set next
        // refers to a clip the player can load.
        AudioServiceTest.addMedia(CLIP);
        service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(AudioServiceTest.playlist(app, "clips", CLIP));
    }

    @Test
    public void playPlayAgainRestartsNoisyPausesAndStop() {
        command(service, ACTION + "PLAY", 0);
        assertTrue(service.isPlaying());
        // Advancing two seconds gives a position of 2000 ms, so the second PLAY below must restart
        // at 0 rather than toggle to pause.
        advance(2);
        assertEquals(2000, service.getPosition());
        command(service, ACTION + "PLAY", 0);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPosition());

        // The noisy broadcast is delivered on the main looper, so idle() must run before the
        // paused state can be seen.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertTrue(service.isPaused());

        command(service, ACTION + "STOP", -1);
        assertTrue(service.isStopped());
        // Stopping must hand back audio focus; a missing abandon request leaves this null.
        assertNotNull(audio(app).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void aFocusLossThatLetsItDuckKeepsPlayingAndATransientLossPauses() {
        command(service, ACTION + "PLAY", 0);
        AudioManager.OnAudioFocusChangeListener listener = audio(app).getLastAudioFocusRequest().listener;
        // The listener comes from the focus request that PLAY made; a loss that allows ducking
        // keeps playback going, while a plain transient loss pauses it.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
    }
}
