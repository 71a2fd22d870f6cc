/*
 * Unit tests under Robolectric for Playlist navigation and identity, AudioItem parceling,
 * AudioCacheMap eviction, status reports, merging and saving, and AudioCacheService deletion.
 * Playlists come from a helper that builds numbered tracks with distinct URLs. Cases that need
 * files use a temporary folder, and tests that wait on background work poll while idling the main
 * looper, up to 500 rounds of 10 ms.
 */
package com.mivorio.dev476632.app507918;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The rules the audio cache and the playlist rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest {
    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Each track's URL ends in its index, so tracks differ by URL and indexOf can map a URL back;
     * every list gets the id "list".
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeatMode, Playlist.PlayOrder playOrder) {
        Playlist.Builder builder = new Playlist.Builder(app());
        builder.id = "list";
        builder.tracks = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            AudioItem.Builder track = new AudioItem.Builder();
            track.url = "http://podcast.mivorio.com/" + i + ".mp3";
            builder.tracks.add(track.build());
        }
        builder.repeatMode = repeatMode;
        builder.playOrder = playOrder;
        // classNameFragment is taken from this name; theShippedListIsExpandable expects
        // "Podcast15119".
        builder.activityClassName = "com.mivorio.dev476632.app507918.Podcast15119_Episode";
        return builder.build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF, Playlist.PlayOrder.SEQUENTIAL);
        // A fresh playlist has no current track, so next starts at index 0.
        assertEquals(0, off.next(Playlist.Trigger.MANUAL));
        off.setCurrentIndex(2);
        // With repeat off, completing the last track gives -1 and leaves the current index at 2,
        // and previous at index 0 stays at 0.
        assertEquals(-1, off.next(Playlist.Trigger.COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertEquals(0, off.previous());

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.PlayOrder.SEQUENTIAL);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: next after index 2 of 3 is 0, and previous from 0 goes back
        // to 2.
        assertEquals(0, all.next(Playlist.Trigger.COMPLETED));
        assertEquals(2, all.previous());

        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK, Playlist.PlayOrder.SEQUENTIAL);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats only on completion: a manual next moves from 1 to 2 and gives -1 at
        // the end instead of wrapping.
        assertEquals(1, one.next(Playlist.Trigger.COMPLETED));
        assertEquals(2, one.next(Playlist.Trigger.MANUAL));
        assertEquals(-1, one.next(Playlist.Trigger.MANUAL));
        // An empty list gives -1 even with ALL_TRACKS.
        assertEquals(-1, playlist(0, Playlist.RepeatMode.ALL_TRACKS, Playlist.PlayOrder.SEQUENTIAL).next(Playlist.Trigger.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndGoesBackTheSameWay() {
        Playlist shuffled = playlist(6, Playlist.RepeatMode.OFF, Playlist.PlayOrder.SHUFFLE);
        shuffled.setCurrentIndex(3);
        List<Integer> order = new ArrayList<>();
        order.add(3);
        // Starting at 3, next is called until it returns -1; with repeat off, one shuffled round
        // must visit all six indices once each, the start included.
        for (int index; (index = shuffled.next(Playlist.Trigger.MANUAL)) != -1; ) {
            order.add(index);
        }
        assertEquals(6, new HashSet<>(order).size());
        assertEquals(6, order.size());
        // The round ends on order.get(5), so previous must step back to order.get(4), the track
        // played before it, not the one next to it by index.
        assertEquals((int) order.get(4), shuffled.previous());
    }

    @Test
    public void playlistsAreTheSameByIdAndTracksByUrl() {
        Playlist a = playlist(2, Playlist.RepeatMode.OFF, Playlist.PlayOrder.SEQUENTIAL);
        Playlist b = playlist(1, Playlist.RepeatMode.OFF, Playlist.PlayOrder.SEQUENTIAL);
        // Lists compare by id alone, so lists of 2 and 1 tracks that both have the id "list" are
        // the same; tracks compare by URL, so index 0 of both matches.
        assertTrue(a.isSamePlaylist(b));
        b.id = "other";
        assertFalse(a.isSamePlaylist(b));
        assertFalse(a.isSamePlaylist(null));
        assertTrue(AudioItem.areSame(a.getItem(0), b.getItem(0)));
        assertFalse(AudioItem.areSame(a.getItem(0), a.getItem(1)));
        assertFalse(AudioItem.areSame(a.getItem(0), null));
        // getUrl and indexOf invert each other for a listed track; past the end getItem gives
        // null, and after an out-of-range setCurrentIndex the index reads as -1.
        assertEquals(1, a.indexOf(a.getUrl(1)));
        assertEquals(null, a.getItem(2));
        a.setCurrentIndex(5);
        assertEquals(-1, a.getCurrentIndex());
    }

    @Test
    public void anAudioItemTravelsInAParcel() {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.url = "http://podcast.mivorio.com/live";
        builder.title = "Live";
        builder.type = AudioItem.AudioType.LIVE_STREAM;
        builder.pubDate = "Tue, 09 Jan 2024 08:00:00 GMT";
        builder.duration = 3723;
        Parcel parcel = Parcel.obtain();
        builder.build().writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start; URL, type, date text and
        // duration must all survive, and an HTTP live stream counts as remote.
        parcel.setDataPosition(0);
        AudioItem item = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(builder.url, item.url);
        assertTrue(item.type.isLiveStream());
        assertTrue(item.isRemote());
        assertEquals(builder.pubDate, item.pubDate);
        assertEquals(3723, item.duration);
    }

    @Test
    public void theShippedListIsExpandable() {
        assertTrue(Playlist.isExpandable(app()));
        assertEquals("Podcast15119", playlist(0, Playlist.RepeatMode.OFF, Playlist.PlayOrder.SEQUENTIAL).classNameFragment);
    }

    @Test
    public void aFullMapDropsItsLeastRecentlyUsedUnpinnedEntryAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each removed key with the success flag it reports.
        AudioCacheMap map = new AudioCacheMap(2, (key, filePath, success) -> deleted.add(key + " " + success));
        File pinnedFile = folder.newFile("a.mp3");
        File partFile = folder.newFile("b.mp3");
        map.setDownloadPath("a", pinnedFile.getPath());
        map.setPinned("a", true);
        map.setDownloadPath("b", partFile.getPath());
        // a is pinned and was read last, so b is the least recently used entry when c, the third,
        // goes over the capacity.
        map.getStatus("a");

        map.setStatus("c", CacheItem.CacheStatus.QUEUED);
        // The deletion is reported from background work, so the loop idles and sleeps until the
        // listener fires, about 5 s at most.
        for (int i = 0; i < 500 && deleted.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Only b is dropped, with success true: its file is gone, while pinned a keeps both its
        // entry and its file.
        assertEquals("[b true]", deleted.toString());
        assertFalse(partFile.exists());
        assertTrue(pinnedFile.exists());
        assertTrue(map.containsKey("a"));
        assertFalse(map.containsKey("b"));
    }

    @Test
    public void statusChangesAreReportedOnceAndMergesKeepWhatTheNewerEntryLacks() {
        final List<String> changes = new ArrayList<>();
        AudioCacheMap older = new AudioCacheMap();
        // The listener hears each reported change as "key status".
        older.statusListener = (key, status) -> changes.add(key + " " + status);
        older.setDownloadPath("a", "/podcasts/a.mp3");
        older.setPinned("a", true);
        older.setStatus("a", CacheItem.CacheStatus.DOWNLOADED);
        older.setStatus("a", CacheItem.CacheStatus.DOWNLOADED);
        // The repeated DOWNLOADED is heard only once, and setting the path or the pin produced no
        // status report.
        assertEquals("[a DOWNLOADED]", changes.toString());

        AudioCacheMap newer = new AudioCacheMap();
        // newer knows only the progress of a; after mergeFrom, older keeps its file and its
        // DOWNLOADED status and takes the progress 7000.
        newer.setProgress("a", 7000);
        older.mergeFrom(newer);
        assertTrue(older.hasCachedFile("a"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, older.getStatus("a"));
        assertEquals(7000, older.getProgress("a"));
    }

    @Test
    public void aCancelledSaveLeavesTheFileAsItWas() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus("a", CacheItem.CacheStatus.PAUSED);
        map.save(app(), "cache.dat", null);
        map.setStatus("b", CacheItem.CacheStatus.QUEUED);
        CancelToken token = new CancelToken();
        token.cancel();
        // The first save, with a null token, wrote a as PAUSED; this save, with a token cancelled
        // beforehand, must leave that file untouched, so b never reaches disk.
        map.save(app(), "cache.dat", token);

        AudioCacheMap loaded = new AudioCacheMap();
        // A fresh map loaded from the file shows only what the first save wrote.
        loaded.load(app(), "cache.dat", null);
        assertEquals(CacheItem.CacheStatus.PAUSED, loaded.getStatus("a"));
        assertFalse(loaded.containsKey("b"));
    }

    @Test
    public void deletingNeedsNoNetworkAndAMissingFileIsOnlyUnpinned() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        // The static getCacheMap with the same name returns the service's current map, so the
        // entries added below are the ones the service deletes from.
        service.setCurrentFile("rules_cache.dat");
        AudioCacheMap map = AudioCacheService.getCacheMap("rules_cache.dat");
        File file = folder.newFile("a.mp3");
        map.setDownloadPath("a", file.getPath());
        map.setPinned("a", true);
        // b points at a file that was never created.
        map.setDownloadPath("b", folder.getRoot() + "/gone.mp3");
        map.setPinned("b", true);

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the deletes below show that deletion does not wait for
        // connectivity.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(service.deleteCachedFile("a"));
        // a's file is removed in the background; the loop waits until hasCachedFile turns false,
        // then checks that the file itself is gone.
        for (int i = 0; i < 500 && service.hasCachedFile("a"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(file.exists());
        // Although b's file is missing, the delete still returns true, takes effect at once and
        // leaves the entry READY instead of removing it.
        assertTrue(service.deleteCachedFile("b"));
        assertFalse(service.hasCachedFile("b"));
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus("b"));
        // Destroying the service keeps it from outliving the test.
        controller.destroy();
    }
}
