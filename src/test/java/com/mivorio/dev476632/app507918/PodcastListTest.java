/*
 * Drives the podcast's episode list screen against a sample feed and two sample episodes copied
 * into a temporary folder and served by PodcastHost. The screen's requests are taken from the
 * application shadow's queue of started services and run by hand: playlist manager requests
 * through onHandleIntent, audio requests through the test's own AudioService, so each step happens
 * only when a test asks for it. setUp clears the manager's playlist, registers both cache maps,
 * then builds both services and binds them as the screens would; EpisodeScreenTest uses the same
 * binding. Rows are read after a forced layout.
 */
package com.mivorio.dev476632.app507918;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import podcasthost.PodcastHost;

/**
 * The episode list's jobs, with the sample feed served by PodcastHost.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
    /**
     * The two episodes' enclosure URLs; the tests look up cache and playback state by them.
     */
    private static final String EPISODE_1 = "http://podcast.mivorio.com/episodes/episode1.mp3";
    private static final String EPISODE_2 = "http://podcast.mivorio.com/episodes/episode2.mp3";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PodcastHost host;
    private File feed;
    private AudioService audioService;
    private AudioCacheService cacheService;

    @Before
    public void setUp() throws Exception {
        // A path relative to the directory the tests run in.
        File sample = new File("stubs/podcasthost/sample");
        folder.newFolder("episodes");
        // The copies keep the sample's layout, so the host can answer for the episodes/ paths as
        // well as for the feed.
        for (String name : new String[] {"feed.xml", "episodes/episode1.mp3", "episodes/episode2.mp3"}) {
            Files.copy(new File(sample, name).toPath(), new File(folder.getRoot(), name).toPath());
        }
        feed = new File(folder.getRoot(), "feed.xml");
        host = PodcastHost.start(folder.getRoot());
        host.useAsProxy();
        // Cleared so that start must load or expand the playlist again.
        Podcast15119_PlaylistManager.setPlaylist(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast15119_cache.dat", null);

        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        bindAsTheScreens(audioService, cacheService);
    }

    /**
     * Hands the services to the bindings that the screens and AudioService make. The screens'
     * intent names the podcast player type, and the audio service gets it in onBind, as from Android.
     */
    static void bindAsTheScreens(AudioService audioService, AudioCacheService cacheService) {
        // The PLAYER_TYPE extra travels on this intent, and the same intent is passed to onBind,
        // so the audio service gets it there.
        Intent start = new Intent("com.mivorio.dev476632.app507918.audio.action.START", null, app(), AudioService.class)
                .putExtra("com.mivorio.dev476632.app507918.extra.PLAYER_TYPE", 2);
        // Two bindings for the cache service, one for an intent with the START action and one for
        // a plain intent, each given the binder from onBind.
        bind(new Intent("com.mivorio.dev476632.app507918.AudioCache.action.START", null, app(), AudioCacheService.class),
                cacheService.onBind(null));
        bind(new Intent(app(), AudioCacheService.class), cacheService.onBind(null));
        bind(start, audioService.onBind(start));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void bind(Intent intent, android.os.IBinder binder) {
        // The shadow hands this binder to bindService calls made with a matching intent.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    private static void idle() {
        // Runs pending work and also moves the main looper's clock 100 ms ahead, so posts delayed
        // by up to that long run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Runs the playlist manager's requests that the screen started, and those that their
     * answers start, as the service would.
     */
    private static int runPlaylistManager() {
        int count = 0;
        idle();
        // Each started service is removed from the queue as it is read, and requests for other
        // services are dropped. Idling after each request delivers its answers; requests those
        // answers start join the queue and are run by the same loop. A refresh, for example, gives
        // a count of 1.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(Podcast15119_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Podcast15119_PlaylistManager.class).create().get().onHandleIntent(intent);
                count++;
                idle();
            }
        }
        return count;
    }

    private static Podcast15119 start() {
        Podcast15119 activity = Robolectric.buildActivity(Podcast15119.class).setup().get();
        // Runs the requests the screen made on creation, so the list is filled when start returns.
        runPlaylistManager();
        return activity;
    }

    private static RecyclerView list(Podcast15119 activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list creates row views only once measured and laid out; without this
        // findViewHolderForAdapterPosition finds no row.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private static String rowText(RecyclerView recycler, int position, int id) {
        View row = recycler.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void runAudioService() {
        idle();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                // Every request gets start id 1.
                audioService.onStartCommand(intent, 0, 1);
                idle();
            }
        }
    }

    private static AlertDialog contextMenu(RecyclerView recycler, int position) {
        // A long press opens the row's menu as an AlertDialog, read back as the latest one the
        // shadow recorded.
        recycler.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> entries(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(String.valueOf(menu.getListView().getAdapter().getItem(i)));
        }
        return titles;
    }

    private static void choose(AlertDialog menu, String title) {
        // The title must be one of the entries.
        shadowOf(menu).clickOnItem(entries(menu).indexOf(title));
        idle();
    }

    private static MenuItem refreshItem(Podcast15119 activity) {
        Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // Taken from the toolbar's own menu, the item whose action view the screen expands.
        return bar.getMenu().findItem(R.id.refresh);
    }

    @Test
    public void listShowsTheFeedsEpisodesAndRefreshesItWithASpinner() throws Exception {
        Podcast15119 activity = start();
        RecyclerView recycler = list(activity);
        assertEquals(2, recycler.getAdapter().getItemCount());
        // Listed newest first: row 0 is Episode 2, row 1 Episode 1.
        assertEquals("Episode 2: Second steps", rowText(recycler, 0, R.id.title_text));
        assertEquals("Episode 1: First steps", rowText(recycler, 1, R.id.title_text));
        assertEquals("", rowText(recycler, 1, R.id.status_text));
        cacheService.setStatus(EPISODE_1, CacheItem.CacheStatus.DOWNLOADED);
        idle();
        // Laid out again so the rows are rebound with the new status.
        recycler = list(activity);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED.getLabel(activity), rowText(recycler, 1, R.id.status_text));

        // Refresh: the spinner runs until the feed is expanded again
        MenuItem refresh = refreshItem(activity);
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        // One manager request, the expansion; its answer collapses the spinner.
        assertEquals(1, runPlaylistManager());
        assertFalse(refresh.isActionViewExpanded());

        // A feed that cannot be fetched stops the spinner and keeps the list
        assertTrue(feed.delete());
        refresh = refreshItem(activity);
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        runPlaylistManager();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(2, list(activity).getAdapter().getItemCount());

        // A later start loads the saved list, without the feed
        Podcast15119 later = start();
        assertEquals(2, list(later).getAdapter().getItemCount());
        assertEquals("Episode 2: Second steps", rowText(list(later), 0, R.id.title_text));
    }

    @Test
    public void tapOpensTheEpisodeAndMenusAndButtonsActThroughTheServices() {
        for (String url : new String[] {EPISODE_1, EPISODE_2}) {
            // 60000 ms of media info for each URL lets the shadow player prepare either episode.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        Podcast15119 activity = start();
        RecyclerView recycler = list(activity);

        // A tap opens the episode screen on that track, with the list's playlist
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent episode = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast15119_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        // The manager holds the list's own playlist, with both episodes.
        assertEquals(2, Podcast15119_PlaylistManager.getPlaylist().size());

        // The context menu offers what the track's state allows; each entry acts
        AlertDialog menu = contextMenu(recycler, 1);
        // An episode that is neither playing nor cached offers the download and stream entries.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), entries(menu));
        choose(menu, "Stream");
        runAudioService();
        assertTrue(audioService.isPlaying());
        assertEquals(EPISODE_1, audioService.getCurrentItem().url);
        assertEquals(CacheItem.CacheStatus.STREAMING, cacheService.getStatus(EPISODE_1));
        menu = contextMenu(list(activity), 1);
        // While streaming, pause, stop and rewind take the place of the play entries.
        assertEquals(Arrays.asList("Download", "Pause", "Stop", "Rewind", "Share"), entries(menu));
        choose(menu, "Pause");
        runAudioService();
        assertTrue(audioService.isPaused());
        // Row 0 is Episode 2.
        choose(contextMenu(list(activity), 0), "Download");
        assertEquals(CacheItem.CacheStatus.QUEUED, cacheService.getStatus(EPISODE_2));

        // The buttons
        activity.findViewById(R.id.play).performClick();
        runAudioService();
        assertTrue(audioService.isPlaying());
        // Previous from index 1 goes to index 0, Episode 2; next then returns to Episode 1.
        activity.findViewById(R.id.prev).performClick();
        runAudioService();
        assertEquals(EPISODE_2, audioService.getCurrentItem().url);
        activity.findViewById(R.id.next).performClick();
        runAudioService();
        assertEquals(EPISODE_1, audioService.getCurrentItem().url);
        activity.findViewById(R.id.pause).performClick();
        runAudioService();
        assertTrue(audioService.isPaused());
        activity.findViewById(R.id.stop).performClick();
        runAudioService();
        assertTrue(audioService.isStopped());

        // Go to the current track, repeat and share
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
        // Opens the episode screen on the current track, index 1.
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all)));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getPlaylist().repeatMode);
        // The indicators step repeat on from the mode set, and turn shuffle on and off
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS}) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, audioService.getPlaylist().repeatMode);
        }
        // Each shuffle click turns shuffle on, then off.
        for (Playlist.PlayOrder order : new Playlist.PlayOrder[] {Playlist.PlayOrder.SHUFFLE, Playlist.PlayOrder.SEQUENTIAL}) {
            activity.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(order, audioService.getPlaylist().playOrder);
        }
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text ends with the current episode's URL.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(EPISODE_1));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFileWhenTheFeedArrivedAfterBinding() {
        Podcast15119 activity = start();
        choose(contextMenu(list(activity), 1), "Download and play");
        Intent download = shadowOf(app()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        // The download runs on the test thread, fetching the episode from the host.
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        idle();
        // After the download the player opens the cached file, so media info is registered under
        // its path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cacheService.getFilePath(EPISODE_1)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        runAudioService();
        assertTrue(audioService.isPlaying());
        // The service plays from the cache, and the cache marks the episode PLAYING.
        assertTrue(audioService.isCached());
        assertEquals(CacheItem.CacheStatus.PLAYING, cacheService.getStatus(EPISODE_1));
    }

    @Test
    public void theListShownAgainKeepsThePlayingEpisodeCurrentInTheService() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE_1), new ShadowMediaPlayer.MediaInfo(60000, 0));
        choose(contextMenu(list(start()), 1), "Stream");
        runAudioService();
        // A second start shows the list again while the service plays; its playlist requests must
        // leave the service on index 1.
        start();
        assertEquals(EPISODE_1, audioService.getCurrentItem().url);
        assertEquals(1, audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void setRingtoneMakesTheEpisodeTheDefaultRingtone() throws Exception {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.url = EPISODE_1;
        builder.title = "Episode 1: First steps";
        Intent intent = new Intent(app(), SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, builder.build())
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        final List<String> answers = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent answer) {
                answers.add(answer.getAction());
            }
        }, new IntentFilter(SetRingtoneService.RINGTONE_SET));
        // handleIntent runs the intent given to buildIntentService.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        idle();
        assertEquals(Arrays.asList(SetRingtoneService.RINGTONE_SET), answers);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_RINGTONE);
        try (InputStream in = app().getContentResolver().openInputStream(ringtone)) {
            // The default ringtone holds the sample episode's bytes, exactly.
            assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "episodes/episode1.mp3").toPath()), in.readAllBytes());
        }
    }
}
