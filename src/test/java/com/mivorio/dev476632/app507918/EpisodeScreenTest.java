/*
 * Drives the episode screen for one podcast track against AudioService and AudioCacheService
 * objects that the test builds itself and hands to the screen's bindings. Each test publishes a
 * three-track playlist, starts the screen on a track index, and then checks what the screen shows
 * and which service requests its buttons and menus send. Requests are read from the application
 * shadow's queue of started services. Where a test wants playback, it passes them to the audio
 * service by hand with onStartCommand and idles the looper so the screen receives the results.
 */
package com.mivorio.dev476632.app507918;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The episode screen's jobs, with the audio and cache services bound as the screen binds them.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    /**
     * Actions the screen puts on its requests to AudioService; the tests find and replay requests
     * by them.
     */
    private static final String PLAY = "com.mivorio.dev476632.app507918.audio.action.PLAY";
    private static final String PAUSE = "com.mivorio.dev476632.app507918.audio.action.PAUSE";
    /**
     * Raised by setUp before it builds URLs, so the first test uses t1-, the next t2-, and so on;
     * no test finds cache entries from another.
     */
    private static int run;

    /**
     * The second track's URL, the one most tests open and look up in the cache service.
     */
    private String url;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    /**
     * Null until start is called; tearDown only takes a screen down when one was built.
     */
    private ActivityController<Podcast15119_Episode> activityController;

    @Before
    public void setUp() {
        // The cache maps are static: each test uses its own episode URLs.
        String base = "http://podcast.mivorio.com/episodes/t" + (++run) + "-";
        url = base + "2.mp3";
        Playlist.Builder builder = new Playlist.Builder(app());
        builder.id = "Podcast15119";
        builder.activityClassName = Podcast15119.class.getName();
        // Track 0 has no description or date, track 1 has both, and track 2 has a date that cannot
        // be parsed, which covers the display cases.
        builder.tracks = Arrays.asList(item(base + "1.mp3", "One", null, null),
                item(url, "Episode two", "About the second episode", "Wed, 02 Oct 2002 13:00:00 GMT"),
                item(base + "3.mp3", "Three", null, "sometime in spring"));
        playlist = builder.build();
        Podcast15119_PlaylistManager.setPlaylist(playlist);
        // The shadow media player needs media info for a data source before it can prepare it;
        // 120000 ms matches the 120 s of each item, so the total reads 2:00.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(120000, 0));

        audioController = Robolectric.buildService(AudioService.class).create();
        audioService = audioController.get();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = cacheController.get();
        // Created and bound before any screen starts, so the screen's bindService calls receive
        // these instances.
        PodcastListTest.bindAsTheScreens(audioService, cacheService);
    }

    /**
     * LocalBroadcastManager's instance is static and outlives the test: the screen and the services
     * are taken down so that their receivers leave it, as they do in the app.
     */
    @After
    public void tearDown() {
        if (activityController != null) {
            // The screen goes through pause and stop before destroy, the order the activity passes
            // through in the app, and is taken down before the services.
            activityController.pause().stop().destroy();
        }
        cacheController.destroy();
        audioController.destroy();
    }

    private static AudioItem item(String url, String title, String description, String pubDate) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.url = url;
        builder.title = title;
        builder.description = description;
        builder.pubDate = pubDate;
        // Every item is 120 seconds long.
        builder.duration = 120;
        return builder.build();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Podcast15119_Episode start(int track) {
        // TRACK_INDEX picks the playlist position the screen shows; 1 opens the second track.
        Intent intent = new Intent(app(), Podcast15119_Episode.class).putExtra("TRACK_INDEX", track);
        activityController = Robolectric.buildActivity(Podcast15119_Episode.class, intent).setup();
        Podcast15119_Episode activity = activityController.get();
        // Runs the work posted while the screen was set up, before the test reads views.
        idle();
        return activity;
    }

    /**
     * The next request the screen sent to the service class with the action (null: none), skipping
     * the others, bindings included; null if there is none.
     */
    private static Intent nextStarted(Class<?> serviceClass, String action) {
        // Each getNextStartedService call removes the intent it returns, so requests skipped here
        // are gone for later calls, and a lookup that finds nothing empties the queue.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())
                    && String.valueOf(action).equals(String.valueOf(intent.getAction()))) {
                return intent;
            }
        }
        return null;
    }

    private static String text(Podcast15119_Episode activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void drag(Podcast15119_Episode activity, int position) {
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        seekBar.setProgress(position);
        // The listener is called directly with fromUser true, the flag a user's drag carries, so
        // the screen handles the change as a drag.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, position, true);
        idle();
    }

    private String status(CacheItem.CacheStatus status) {
        // Expected status texts come from the enum's own labels, so the tests do not depend on the
        // label strings.
        return status.getLabel(app());
    }

    @Test
    public void showsTheEpisodeAndItsCacheStatus() {
        Podcast15119_Episode activity = start(1);
        assertEquals("Episode two", text(activity, R.id.title_text));
        // Index 1 is shown one-based against the list size: 1 + 1 of 3.
        assertEquals("2 of 3", text(activity, R.id.track_text));
        Date date = DateParser.parse("Wed, 02 Oct 2002 13:00:00 GMT");
        // The expected text is built with the same DateUtils call against the current time, so the
        // check holds on any day the test runs.
        assertEquals(DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(),
                text(activity, R.id.date_text));
        assertEquals("About the second episode", text(activity, R.id.description_text));
        assertEquals("2:00", text(activity, R.id.time_total));

        cacheService.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
        idle();
        // The status follows the cache service's change once the looper has run.
        assertEquals(status(CacheItem.CacheStatus.DOWNLOADED), text(activity, R.id.status_text));
    }

    @Test
    public void unreadableDateAndMissingDescriptionShowAsTheyAre() {
        Podcast15119_Episode activity = start(2);
        assertEquals("3 of 3", text(activity, R.id.track_text));
        // The unparsable date is shown as the feed gave it, and the null description falls back to
        // the no_description string.
        assertEquals("sometime in spring", text(activity, R.id.date_text));
        assertEquals(app().getString(R.string.no_description), text(activity, R.id.description_text));
    }

    @Test
    public void streamModePlaysFromTheResumePointAndTheSeekBarMovesPlayback() {
        Podcast15119_Episode activity = start(1);
        // Before playback a drag stores the position as the track's progress in the cache service
        // and moves the current time: 30000 ms reads 0:30.
        drag(activity, 30000);
        assertEquals(30000, cacheService.getProgress(url));
        assertEquals("0:30", text(activity, R.id.time_current));

        activity.findViewById(R.id.play).performClick();
        Intent play = nextStarted(AudioService.class, PLAY);
        // The play request carries the playlist position and the stored progress as the seek
        // point, so playback starts at 30000 ms.
        assertEquals(1, play.getIntExtra("com.mivorio.dev476632.app507918.extra.TRACK_INDEX", -1));
        assertEquals(30000, play.getIntExtra("com.mivorio.dev476632.app507918.extra.SEEK_TO", -1));
        // Stream mode starts no download; this lookup also empties the requests that remain.
        assertNull(nextStarted(FileDownloader.class, null));
        // The status reads STREAMING as soon as the request is sent, before the service has
        // handled it.
        assertEquals(status(CacheItem.CacheStatus.STREAMING), text(activity, R.id.status_text));

        // The request is handed to the service as a start command would deliver it; idling then
        // lets the screen receive the service's state.
        audioService.onStartCommand(play, 0, 1);
        idle();
        assertTrue(audioService.isPlaying());
        assertEquals(30000, audioService.getPosition());
        // While playing, the pause button takes the play button's place.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        drag(activity, 90000);
        // During playback a drag seeks the service and also stores the position: 90000 ms reads
        // 1:30.
        assertEquals(90000, audioService.getPosition());
        assertEquals(90000, cacheService.getProgress(url));
        assertEquals("1:30", text(activity, R.id.time_current));

        activity.findViewById(R.id.pause).performClick();
        Intent pause = nextStarted(AudioService.class, PAUSE);
        audioService.onStartCommand(pause, 0, 2);
        idle();
        // After the pause is handled the status is PAUSED and the play button is back.
        assertEquals(status(CacheItem.CacheStatus.PAUSED), text(activity, R.id.status_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void downloadModeDownloadsThenPlays() {
        // commit writes the preference synchronously, so the screen built next reads
        // download-and-play as its default mode.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("DEFAULT_PLAY_MODE", PlaybackMode.DOWNLOAD_AND_PLAY.name()).commit();
        Podcast15119_Episode activity = start(1);
        activity.findViewById(R.id.play).performClick();
        idle();

        Intent download = nextStarted(FileDownloader.class, null);
        assertNotNull(download);
        assertEquals(url, download.getStringExtra("com.mivorio.dev476632.app507918.extra.FROM_URI"));
        // The download request has AUTOPLAY set and the screen sends no PLAY request of its own.
        assertTrue(download.getBooleanExtra("com.mivorio.dev476632.app507918.extra.AUTOPLAY", false));
        assertEquals(status(CacheItem.CacheStatus.QUEUED), text(activity, R.id.status_text));
        assertNull(nextStarted(AudioService.class, PLAY));
    }

    @Test
    public void downloadProgressShows() {
        Podcast15119_Episode activity = start(1);
        // A progress broadcast for this URL: 524288 of 2097152 bytes.
        Intent progress = new Intent("com.mivorio.dev476632.app507918.FileDownloader.broadcast.PROGRESS")
                .putExtra("com.mivorio.dev476632.app507918.extra.FROM_URI", url)
                .putExtra("com.mivorio.dev476632.app507918.extra.PROGRESS_BYTES", 512 * 1024L)
                .putExtra("com.mivorio.dev476632.app507918.extra.TOTAL_BYTES", 2048 * 1024L);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(progress);
        idle();
        assertEquals(TimeFormatter.formatProgress(activity, 512 * 1024L, 2048 * 1024L,
                activity.getString(R.string.downloading_x_of_y_bytesize)), text(activity, R.id.status_text));
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar is expected in units of 1024 bytes: 524288 bytes shows as 512 and 2097152 as
        // 2048.
        assertEquals(512, bar.getProgress());
        assertEquals(2048, bar.getMax());
    }

    @Test
    public void playButtonMenuOffersWhatTheEpisodeAllowsAndDownloads() {
        Podcast15119_Episode activity = start(1);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Built for the play button while the track has no cache entry, which decides the entries
        // offered.
        activity.onCreateContextMenu(menu, activity.findViewById(R.id.play), null);
        // Not cached: download and play (11), download (12) and stream (14); no pause, stop or delete.
        for (int id : new int[] {11, 12, 14}) {
            assertNotNull(menu.findItem(id));
        }
        for (int id : new int[] {13, 15, 16, 17, 19}) {
            assertNull(menu.findItem(id));
        }
        // Entry 12 starts a download without autoplay, unlike the play button in download mode.
        assertTrue(activity.onContextItemSelected(menu.findItem(12)));
        Intent download = nextStarted(FileDownloader.class, null);
        assertEquals(url, download.getStringExtra("com.mivorio.dev476632.app507918.extra.FROM_URI"));
        assertFalse(download.getBooleanExtra("com.mivorio.dev476632.app507918.extra.AUTOPLAY", true));
        idle();
        assertEquals(status(CacheItem.CacheStatus.QUEUED), text(activity, R.id.status_text));

        // Once queued, the options menu offers cancelling instead of downloading.
        Menu options = shadowOf(activity).getOptionsMenu();
        // Called by hand so the menu's items reflect the queued state before they are read.
        activity.onPrepareOptionsMenu(options);
        assertFalse(options.findItem(R.id.download).isVisible());
        assertTrue(options.findItem(R.id.cancel_download).isVisible());
    }

    @Test
    public void theStatusFollowsThePlayerThroughPauseResumeAndStop() {
        Podcast15119_Episode activity = start(1);
        // Play, pause and play again, each by its button; every request is replayed on the service
        // with the loop index as its start id.
        String[] actions = {PLAY, PAUSE, PLAY};
        int[] buttons = {R.id.play, R.id.pause, R.id.play};
        for (int i = 0; i < actions.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            audioService.onStartCommand(nextStarted(AudioService.class, actions[i]), 0, i);
            idle();
        }
        assertTrue(audioService.isPlaying());
        assertEquals(status(CacheItem.CacheStatus.STREAMING), text(activity, R.id.status_text));
        // The stop item sends a STOP request; once the service has handled it the status text is
        // empty.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop)));
        audioService.onStartCommand(nextStarted(AudioService.class, "com.mivorio.dev476632.app507918.audio.action.STOP"), 0, 3);
        idle();
        assertEquals("", text(activity, R.id.status_text));
    }

    @Test
    public void theScreenTakesOnlyItsOwnTrackFromTheService() {
        Podcast15119_Episode activity = start(1);
        String first = playlist.getItem(0).url;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new ShadowMediaPlayer.MediaInfo(120000, 0));
        // The service is started on track 0 directly, not through the screen, so it holds another
        // track of the same playlist.
        audioService.onStartCommand(new Intent(PLAY, null, app(), AudioService.class)
                .putExtra("com.mivorio.dev476632.app507918.extra.TRACK_INDEX", 0)
                .putExtra("com.mivorio.dev476632.app507918.extra.PLAYER_TYPE", 2), 0, 1);
        audioService.onStartCommand(new Intent(PAUSE, null, app(), AudioService.class), 0, 2);
        idle();
        assertTrue(audioService.isPaused());

        // Shown again while the service holds another track of its list: no paused state here
        activityController.newIntent(new Intent(app(), Podcast15119_Episode.class).putExtra("TRACK_INDEX", 1));
        idle();
        assertEquals("Episode two", text(activity, R.id.title_text));
        // The paused state belongs to track 0, so track 1 shows NONE.
        assertEquals(status(CacheItem.CacheStatus.NONE), text(activity, R.id.status_text));

        // The service's moves on another list leave this screen where it is
        Playlist.Builder other = new Playlist.Builder(app());
        other.id = "Other";
        other.tracks = playlist.tracks;
        // Same tracks, but a playlist with another id than the screen's Podcast15119.
        audioService.setPlaylist(other.build());
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("com.mivorio.dev476632.app507918.broadcast.TRACK_CHANGED")
                .putExtra("com.mivorio.dev476632.app507918.extra.TRACK_INDEX", 2));
        idle();
        // The change on the other list does not move the screen: it still shows 2 of 3, not 3 of
        // 3.
        assertEquals("2 of 3", text(activity, R.id.track_text));
    }
}
