/*
 * Tests AudioService playback on Robolectric's ShadowMediaPlayer, where each playlist URL is given
 * fake media 60 seconds long. Commands are sent as intents to onStartCommand, then the main looper
 * is idled or advanced so that preparation, completion and the service's posted work run.
 * Advancing the looper moves playback as well: after advance(5) the position is 5000 ms. State,
 * position, track and error broadcasts are collected in one list that states() drains, so each
 * check only sees states sent since the previous one. The tests also cover audio focus, the
 * foreground notification, a cache service bound through a ServiceBinder, and loading a saved
 * playlist for an autoplay intent.
 */
package com.mivorio.dev476632.app507918;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Fake URLs that are never fetched; addMedia registers them with the shadow player, which is
     * all playback needs.
     */
    static final String ONE = "http://podcast.test/one.mp3";
    static final String TWO = "http://podcast.test/two.mp3";
    static final String THREE = "http://podcast.test/three.mp3";
    /**
     * Actions, broadcasts and extras are all named by appending to these prefixes.
     */
    static final String ACTION = "com.mivorio.dev476632.app507918.audio.action.";
    static final String BROADCAST = "com.mivorio.dev476632.app507918.broadcast.";
    static final String EXTRA = "com.mivorio.dev476632.app507918.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Kept in a field so tearDown can unregister it, because the broadcast manager instance
     * outlives each test here.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private AudioService service;
    private Playlist playlist;

    static void addMedia(String... sources) {
        for (String source : sources) {
            // MediaInfo(60000, 0) gives a 60000 ms duration and no preparation delay, so preparing
            // finishes on the next idle and advance(61) always runs past a track's end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    static Playlist playlist(Context context, String id, String... urls) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = id;
        builder.tracks = new ArrayList<>();
        for (String url : urls) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.url = url;
            // The title has the form "Title of " plus the URL, which the notification check
            // expects to find.
            item.title = "Title of " + url;
            builder.tracks.add(item.build());
        }
        return builder.build();
    }

    static void command(AudioService service, String action, int index) {
        Intent intent = new Intent(action);
        // A negative index leaves out TRACK_INDEX, so the service acts on its current track.
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static ShadowAudioManager audio(Context context) {
        return shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    @Before
    public void setUp() {
        addMedia(ONE, TWO, THREE);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = playlist(app, "list", ONE, TWO, THREE);
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void play(int index) {
        command(service, ACTION + "PLAY", index);
    }

    /**
     * Clears every collected broadcast, not just the states, so a last() call must come before
     * states() to see broadcasts sent earlier.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        broadcasts.clear();
        return states;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playPauseResumeAndStopBroadcastTheirStates() {
        // PLAYER_TYPE has no effect on playback here; it is only checked to come back unchanged in
        // the state broadcast.
        Intent intent = new Intent(ACTION + "PLAY").putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYER_TYPE", 2);
        service.onStartCommand(intent, 0, 1);
        idle();
        // Read before states() empties the list.
        Intent state = last("STATE_CHANGED");
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        // Starting a track reports Preparing and then Playing; resuming after a pause below
        // reports only Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(2, state.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertEquals(TWO, ((AudioItem) state.getParcelableExtra(EXTRA + "CURRENT_ITEM")).url);
        assertTrue(service.isPlaying());
        assertEquals(AudioService.PlayerState.Playing, playlist.playState);
        // The foreground notification's title shows the track title followed by the state in
        // parentheses.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Title of " + TWO + " (Playing)", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(audio(app).getLastAudioFocusRequest());
        // Its notification opens the episode list.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Podcast15119.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // Five seconds of playback, so the pause reports position 5000 for TWO and leaves the
        // foreground state.
        advance(5);
        command(service, ACTION + "PAUSE", -1);
        Intent position = last("POSITION_CHANGED");
        assertEquals(Arrays.asList("Paused"), states());
        assertEquals(TWO, position.getStringExtra(EXTRA + "FILE"));
        assertEquals(5000, position.getIntExtra(EXTRA + "SEEK_POSITION", 0));
        assertTrue(shadowOf(service).isForegroundStopped());

        play(1);
        assertEquals(Arrays.asList("Playing"), states());
        assertEquals(5000, service.getPosition());

        // Stop abandons audio focus and calls stopSelf.
        command(service, ACTION + "STOP", -1);
        assertEquals(Arrays.asList("Stopped"), states());
        assertTrue(service.isStopped());
        assertNotNull(audio(app).getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextAndPreviousFollowThePlaylistAndItsEnds() {
        play(0);
        command(service, ACTION + "NEXT", -1);
        assertEquals(1, service.currentIndex);
        assertEquals(TWO, service.getCurrentItem().url);
        assertTrue(service.isPlaying());
        command(service, ACTION + "PREVIOUS", -1);
        // A second PREVIOUS at index 0 stays at 0 instead of wrapping.
        command(service, ACTION + "PREVIOUS", -1);
        assertEquals(0, service.currentIndex);
        play(2);
        // With the default repeat mode, NEXT on the last track stays at index 2; ALL_TRACKS wraps
        // it to 0 and moves the playlist's own index too.
        command(service, ACTION + "NEXT", -1);
        assertEquals(2, service.currentIndex);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service, ACTION + "NEXT", -1);
        assertEquals(ONE, service.getCurrentItem().url);
        assertEquals(0, playlist.getCurrentIndex());
        // While stopped, next only moves the current track.
        command(service, ACTION + "STOP", -1);
        command(service, ACTION + "NEXT", -1);
        assertEquals(1, service.currentIndex);
        assertTrue(service.isStopped());
    }

    @Test
    public void aFinishedTrackIsFollowedAsTheRepeatModeSays() {
        play(1);
        // 61 seconds passes the 60-second track, so its completion moves playback from index 1 to
        // 2 and keeps playing.
        advance(61);
        assertEquals(2, service.currentIndex);
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        advance(61);
        assertEquals(2, service.currentIndex);
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Drains earlier broadcasts so the last() and states() checks below only see what the
        // final completion sent.
        states();
        advance(61);
        // With repeat OFF, finishing the last track reports position 0 and the Stopped state.
        assertEquals(0, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertEquals(Arrays.asList("Stopped"), states());
    }

    @Test
    public void aCachedTrackPlaysItsFileAndOthersStreamWhileTheCacheGetsStatusAndPosition() throws IOException {
        File file = new File(app.getFilesDir(), "one.mp3");
        // An empty file will do, since the shadow player only needs it registered as media.
        assertTrue(file.createNewFile());
        addMedia(file.getAbsolutePath());
        AudioCacheMap map = new AudioCacheMap();
        map.setDownloadPath(ONE, file.getAbsolutePath());
        map.setPinned(ONE, true);
        AudioCacheService.registerCacheMap("audio_service_test.dat", map);
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.setCurrentFile("audio_service_test.dat");
        // Makes bindService hand over this cache instance's binder, so the audio service reports
        // to a map that the test can read.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cache));
        service.setCacheEnabled(true);
        // The idle lets the binding connect before the first play.
        idle();

        play(0);
        assertTrue(service.isCached());
        assertFalse(service.isStreaming());
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getStatus(ONE));
        advance(3);
        play(1);
        // Switching to TWO marks ONE STOPPED at the 3000 ms reached, while the uncached TWO
        // streams with status STREAMING.
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getStatus(ONE));
        assertEquals(3000, cache.getProgress(ONE));
        assertTrue(service.isStreaming());
        assertEquals(CacheItem.CacheStatus.STREAMING, cache.getStatus(TWO));
        advance(4);
        command(service, ACTION + "PAUSE", -1);
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getStatus(TWO));
        // The pause after 4 seconds of streaming records PAUSED at 4000 ms.
        assertEquals(4000, cache.getProgress(TWO));
    }

    @Test
    public void aDownloadsAutoplayIntentLoadsThePlaylistAndPlaysItsTrack() throws Exception {
        Playlist saved = playlist(app, "Podcast15119/podcast_playlist_1", ONE, TWO, THREE);
        Podcast15119_PlaylistManager.setPlaylist(saved);
        Intent save = new Intent(Podcast15119_PlaylistManager.ACTION_SAVE, null, app, Podcast15119_PlaylistManager.class)
                .putExtra(Podcast15119_PlaylistManager.EXTRA_FILENAME, "Podcast15119_playlist.json");
        // Writes the playlist to Podcast15119_playlist.json; the static playlist is then cleared
        // so that the load below must read that file.
        Robolectric.buildIntentService(Podcast15119_PlaylistManager.class, save).create().handleIntent();
        Podcast15119_PlaylistManager.setPlaylist(null);

        // Sending the pending intent records a start that is handed to the audio service, which in
        // turn records a playlist manager load.
        Podcast15119.buildPlayPendingIntent(app, saved, 2, "Three", 7).send();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Podcast15119_PlaylistManager.ACTION_LOAD, load.getAction());
        Robolectric.buildIntentService(Podcast15119_PlaylistManager.class, load).create().handleIntent();
        idle();

        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(2, service.currentIndex);
        assertEquals(THREE, service.getCurrentItem().url);
        assertTrue(service.isPlaying());
        // Clears the manager's static playlist so later tests don't see it.
        Podcast15119_PlaylistManager.setPlaylist(null);
    }

    @Test
    public void aSeekAskedForWhilePreparingAppliesOnceStarted() {
        service.onStartCommand(new Intent(ACTION + "PLAY").putExtra(EXTRA + "TRACK_INDEX", 0)
                .putExtra(EXTRA + "SEEK_TO", 20000), 0, 1);
        // While the track is still preparing a seek can't be performed, so the requested 20000 ms
        // is held and applied when playback starts on idle.
        assertFalse(service.player.canPerform(MediaPlayerWrapper.Operation.SEEK_TO));
        idle();
        assertEquals(20000, service.getPosition());
    }

    @Test
    public void aSourceThatFailsSendsAnErrorAndStops() {
        String bad = "http://podcast.test/missing.mp3";
        // setDataSource throws for this URL, so the service broadcasts "Unable to play the track"
        // and the Stopped state.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("gone"));
        service.setPlaylist(playlist(app, "list", bad));
        play(0);
        assertEquals("Unable to play the track", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(Arrays.asList("Stopped"), states());
    }

    @Test
    public void anyFocusLossPausesAndAPauseOfAStoppedTrackWaitsForPlayIfPaused() {
        play(0);
        // Even a transient loss where ducking is allowed pauses playback.
        audio(app).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        idle();
        assertTrue(service.isPaused());

        command(service, ACTION + "STOP", -1);
        // With IGNORE_PAUSE_IF_STOPPED a pause leaves a stopped track stopped; without it the
        // track becomes paused.
        service.onStartCommand(new Intent(ACTION + "PAUSE").putExtra(EXTRA + "IGNORE_PAUSE_IF_STOPPED", true), 0, 1);
        assertTrue(service.isStopped());
        command(service, ACTION + "PAUSE", -1);
        assertTrue(service.isPaused());
        // PLAY_IF_PAUSED plays again, and the current item is still the playlist's own item at
        // index 0.
        command(service, ACTION + "PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(0), service.getCurrentItem());
    }
}
