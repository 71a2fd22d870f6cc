/*
 * Runs Podcast15119_PlaylistManager's requests directly through onHandleIntent against a feed file
 * served from a temporary folder, and records which answer broadcasts come back. setUp starts the
 * host on that folder, publishes an empty template playlist whose id and screen class the results
 * must keep, and registers one receiver for all five answer actions. Each run clears the record,
 * handles one request, and idles the main looper so the local broadcasts arrive before the test
 * reads them.
 */
package com.mivorio.dev476632.app507918;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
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

import podcasthost.PodcastHost;

/**
 * Podcast15119_PlaylistManager's rules: which feed items become tracks, the saved list's age, and
 * the answers to a feed or a saved list that cannot be read. The feed is served by PodcastHost.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's action and broadcast names; answers are recorded with it and
     * ".broadcast." cut off.
     */
    private static final String MANAGER = "com.mivorio.dev476632.app507918.Podcast15119.PlaylistManager";
    /**
     * Prefix of every request and answer extra.
     */
    private static final String EXTRA = "com.mivorio.dev476632.app507918.PlaylistManager.extra.";
    private static final String FILENAME = "Podcast15119_playlist.json";
    /**
     * Milliseconds in one day, the maximum age the load requests use.
     */
    private static final long DAY = 86400000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PodcastHost host;
    private Playlist template;
    private final List<String> answers = new ArrayList<>();
    private String errorStatus;

    @Before
    public void setUp() throws Exception {
        // The host answers from the temporary folder, where serveFeed writes feed.xml.
        host = PodcastHost.start(folder.getRoot());
        host.useAsProxy();
        Playlist.Builder builder = new Playlist.Builder(app());
        builder.id = "Podcast15119/podcast_playlist_1";
        builder.activityClassName = Podcast15119_Episode.class.getName();
        template = builder.build();
        // The template has no tracks; expansion must keep its id and activity class.
        Podcast15119_PlaylistManager.setPlaylist(template);
        IntentFilter filter = new IntentFilter();
        for (String answer : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(MANAGER + ".broadcast." + answer);
        }
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the answer's name, such as PLAYLIST_SAVED, in order of arrival.
                answers.add(intent.getAction().substring(MANAGER.length() + ".broadcast.".length()));
                // Overwritten by every answer, so it holds the STATUS extra of the last one, or
                // null when that one has none.
                errorStatus = intent.getStringExtra(EXTRA + "STATUS");
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private void serveFeed(String items) throws Exception {
        // Wraps the items in a whole RSS 2.0 document, declaring the namespace the duration
        // element uses.
        Files.write(new File(folder.getRoot(), "feed.xml").toPath(), ("<?xml version=\"1.0\"?>"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Podcast</title>" + items + "</channel></rss>").getBytes("UTF-8"));
    }

    private static String item(String title, String url, String duration) {
        return "<item><title>" + title + "</title><description>About " + title + "</description>"
                + "<pubDate>Tue, 02 Jan 2024 08:00:00 GMT</pubDate>"
                + (url != null ? "<enclosure url=\"" + url + "\" type=\"audio/mpeg\"/>" : "")
                + "<itunes:duration>" + duration + "</itunes:duration></item>";
    }

    private void run(Intent intent) {
        answers.clear();
        errorStatus = null;
        // Runs on a freshly created service and on the test thread; idling then delivers the
        // answers, which LocalBroadcastManager posts to the main looper.
        Robolectric.buildIntentService(Podcast15119_PlaylistManager.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent request(String action) {
        Intent intent = new Intent(MANAGER + ".action." + action, null, app(), Podcast15119_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        return intent;
    }

    private static Intent expand(boolean save) {
        Intent intent = request("EXPAND");
        // The resource arrays the expansion request names next to the feed.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast15119_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast15119_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast15119_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast15119_track_types);
        // False leaves the expanded list in memory only.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        return intent;
    }

    private static Intent load(long maxAge) {
        Intent intent = request("LOAD");
        // A saved list older than this many milliseconds is not loaded.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    @Test
    public void feedItemsWithAnEnclosureBecomeFileTracksWithTheirDurationInSeconds() throws Exception {
        serveFeed(item("Long", "http://podcast.mivorio.com/long.mp3", "1:02:03")
                + item("No audio", null, "10")
                + item("Short", "http://podcast.mivorio.com/short.mp3", "95")
                + item("Unknown", "http://podcast.mivorio.com/unknown.mp3", "soon"));
        run(expand(false));

        // Only the expansion answer, since saving was not asked for.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), answers);
        Playlist playlist = Podcast15119_PlaylistManager.getPlaylist();
        assertEquals(template.id, playlist.id);
        assertEquals(template.activityClassName, playlist.activityClassName);
        // The item without an enclosure is dropped, so four items give three tracks.
        assertEquals(3, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals("http://podcast.mivorio.com/long.mp3", first.url);
        assertEquals("Long", first.title);
        assertEquals("About Long", first.description);
        assertEquals("Tue, 02 Jan 2024 08:00:00 GMT", first.pubDate);
        assertEquals(AudioItem.AudioType.FILE, first.type);
        // "1:02:03" is read as hours, minutes and seconds: 3600 + 120 + 3 = 3723; a plain "95" is
        // taken as seconds.
        assertEquals(3723, first.duration);
        assertEquals("Short", playlist.getItem(1).title);
        assertEquals(95, playlist.getItem(1).duration);
        // A duration that is not a number gives 0, and the track is still kept.
        assertEquals(0, playlist.getItem(2).duration);
        // Not asked to save
        assertFalse(app().getFileStreamPath(FILENAME).exists());
    }

    @Test
    public void savedListLoadsBackUnlessItIsOlderThanTheMaximumAge() throws Exception {
        serveFeed(item("One", "http://podcast.mivorio.com/one.mp3", "61"));
        run(expand(true));
        // With saving asked for, the save answer follows the expansion.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers);
        assertEquals(PlaylistManagerStatus.SAVED, Podcast15119_PlaylistManager.getStatus(app()));
        // Kept to check that loading returns the saved timestamp, not a new one.
        long timestamp = Podcast15119_PlaylistManager.getPlaylist().timestamp;

        // Cleared so the list must come from the file.
        Podcast15119_PlaylistManager.setPlaylist(null);
        run(load(DAY));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), answers);
        Playlist loaded = Podcast15119_PlaylistManager.getPlaylist();
        assertEquals(template.id, loaded.id);
        assertEquals(timestamp, loaded.timestamp);
        assertEquals("http://podcast.mivorio.com/one.mp3", loaded.getItem(0).url);
        assertEquals("Tue, 02 Jan 2024 08:00:00 GMT", loaded.getItem(0).pubDate);
        assertEquals(61, loaded.getItem(0).duration);

        // Two days old: too old for a day, but a request without an age limit takes it
        loaded.timestamp = System.currentTimeMillis() - 2 * DAY;
        run(request("SAVE"));
        run(load(DAY));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), answers);
        // buildLoadIntent sets no maximum age, so the old list loads.
        run(Podcast15119_PlaylistManager.buildLoadIntent(app(), FILENAME));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), answers);

        // No saved list at all
        Intent other = load(DAY).putExtra(EXTRA + "FILENAME", "none.json");
        // A missing file answers PLAYLIST_NOT_LOADED, not ERROR.
        run(other);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), answers);
    }

    @Test
    public void unreadableFeedOrSavedListAnswersErrorWithItsStatus() throws Exception {
        // No feed on the host
        run(expand(true));
        // The folder has no feed.xml yet, so expansion fails.
        assertEquals(Arrays.asList("ERROR"), answers);
        assertEquals("ERROR_EXPANDING", errorStatus);
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, Podcast15119_PlaylistManager.getStatus(app()));
        // After the failure the manager is not busy and the same template object is still
        // published.
        assertFalse(Podcast15119_PlaylistManager.isBusy(app()));
        assertSame(template, Podcast15119_PlaylistManager.getPlaylist());

        // A page that is not XML in place of the feed
        Files.write(new File(folder.getRoot(), "feed.xml").toPath(), "<html><p>Moved<br></html>".getBytes("UTF-8"));
        run(expand(true));
        assertEquals("ERROR_EXPANDING", errorStatus);
        // A page that is not XML fails the same way, and nothing is saved.
        assertFalse(app().getFileStreamPath(FILENAME).exists());

        // A saved list that is not JSON
        Files.write(app().getFileStreamPath(FILENAME).toPath(), "{tracks".getBytes("UTF-8"));
        run(load(DAY));
        assertEquals(Arrays.asList("ERROR"), answers);
        assertEquals("ERROR_LOADING", errorStatus);
        // The unreadable file is left in place.
        assertTrue(app().getFileStreamPath(FILENAME).exists());
    }
}
