/*
 * Exercises the audio cache service under Robolectric, with episodes served over HTTP by a
 * PodcastHost whose document root is a temporary folder. Each test calls the service directly,
 * then runs the FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater starts it
 * recorded by hand, because Robolectric records service starts instead of running them. Results
 * are posted to the main looper, so the helpers idle it before anything is checked. One receiver
 * appends every local broadcast of interest to a shared list, and the assertions read single
 * extras out of it by action. setUp resets the static broadcast manager and the registered cache
 * maps so that no state leaks between tests.
 */
package com.mivorio.dev476632.app507918;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import podcasthost.PodcastHost;

/**
 * The audio cache's jobs: download, already cached and offline, cancel and errors, delete, and the
 * cache files. Episodes are served by PodcastHost on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Extra keys and cache broadcast actions are built by appending a name to these prefixes, as
     * in EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.mivorio.dev476632.app507918.extra.";
    private static final String CACHE_BROADCAST = "com.mivorio.dev476632.app507918.AudioCache.broadcast.";
    /**
     * Written as episode.mp3, so a finished download is compared byte for byte with this array,
     * and the last progress value must equal its length.
     */
    private static final byte[] EPISODE = "episode audio bytes".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PodcastHost host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Filled by the receiver in arrival order and never cleared within a test, so counts cover
     * everything since setUp.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Files.write(folder.newFile("episode.mp3").toPath(), EPISODE);
        Files.write(folder.newFile("page.html").toPath(), "<html></html>".getBytes());
        // The host serves episode.mp3 and page.html from the folder written above, and url() reads
        // its port.
        host = PodcastHost.start(folder.getRoot());
        // A fresh manager, so receivers left by other tests hear nothing of this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Registering null for both cache file names is the same step the persistence test uses to
        // begin a new process, so no map survives from an earlier test.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast15119_cache.dat", null);
        IntentFilter filter = new IntentFilter(FileDownloader.PROGRESS_ACTION);
        filter.addAction(FileDownloader.ERROR_ACTION);
        // An intent only matches a filter if the filter holds every category the intent carries,
        // so this lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(CACHE_BROADCAST + action);
        }
        filter.addAction(AudioCacheUpdater.BROADCAST_SAVED);
        filter.addAction(AudioCacheUpdater.BROADCAST_CANCELLED);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The service is only created and never sent a start command, so the tests drive it
        // through its public methods.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // The persistence test destroys the first controller and replaces the field, so this
        // destroys whichever instance is current.
        controller.destroy();
        host.stop();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + host.port() + "/" + path;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background tasks post their results there. */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Polls at most 500 times with a 10 ms sleep each, about five seconds, then asserts, so a
        // condition that never holds fails the test instead of hanging it.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** The next service start recorded for the class, skipping others. */
    private static Intent nextStarted(Class<?> type) {
        // Each call consumes a recorded start, so starts for other classes are dropped on the way.
        // An empty queue returns null, which tests use to assert that nothing was started.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static void download(Intent intent) {
        // Calls onHandleIntent on the test thread, so the whole transfer finishes before this
        // returns, and the idle then delivers what the downloader posted.
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private static void handle(Class<? extends android.app.IntentService> type, Intent intent) {
        // Runs the intent service's handler once for this intent, synchronously, then delivers its
        // posted results.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        idle();
    }

    private List<String> received(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                // String.valueOf turns each value into text, so lists compare through toString,
                // e.g. "[QUEUED, DOWNLOADING, DOWNLOADED]".
                values.add(String.valueOf(intent.getExtras().get(extra)));
            }
        }
        return values;
    }

    @Test
    public void downloadsAnEpisodeIntoTheCacheFolderAndAutoplays() throws Exception {
        String url = url("episode.mp3");
        Intent play = new Intent("test.AUTOPLAY", null, app(), AudioService.class);
        // The pending intent starts AudioService with the marker action test.AUTOPLAY, which is
        // looked for among the recorded starts once the download is done.
        PendingIntent autoplay = PendingIntent.getService(app(), 1, play, PendingIntent.FLAG_IMMUTABLE);

        assertTrue(service.startDownloadWithIntent(url, false, true, autoplay));
        // The status is QUEUED as soon as the call returns, before any downloader has run.
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getStatus(url));
        download(nextStarted(FileDownloader.class));

        File file = new File(service.getFilePath(url));
        // The file must land directly in the app's external podcasts directory.
        assertEquals(app().getExternalFilesDir(Environment.DIRECTORY_PODCASTS).getPath(), file.getParent());
        assertArrayEquals(EPISODE, Files.readAllBytes(file.toPath()));
        assertTrue(service.hasCachedFile(url));
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", received(CACHE_BROADCAST + "STATUS_CHANGE", EXTRA + "STATUS").toString());
        List<String> progress = received(FileDownloader.PROGRESS_ACTION, EXTRA + "PROGRESS_BYTES");
        // Only the final progress value is checked, since the number of progress broadcasts before
        // it depends on how the transfer was read.
        assertEquals(String.valueOf(EPISODE.length), progress.get(progress.size() - 1));
        assertEquals("[" + file.getPath() + "]", received(CACHE_BROADCAST + "DOWNLOADED", EXTRA + "TO_PATH").toString());
        assertEquals("test.AUTOPLAY", nextStarted(AudioService.class).getAction());
    }

    @Test
    public void aCachedFileIsNotFetchedAgainUnlessForcedAndNothingStartsOffline() throws Exception {
        String url = url("episode.mp3");
        service.startDownload(url, false);
        download(nextStarted(FileDownloader.class));

        // A second request for a downloaded URL still returns true but records no downloader
        // start, sends ALREADY_IN_CACHE once, leaves the item READY and stops the foreground
        // state.
        assertTrue(service.startDownload(url, false));
        idle();
        assertNull(nextStarted(FileDownloader.class));
        assertEquals(1, received(CACHE_BROADCAST + "ALREADY_IN_CACHE", EXTRA + "FROM_URI").size());
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        byte[] changed = "changed episode bytes".getBytes();
        // The served file is changed so the forced fetch can be told apart by its content.
        Files.write(new File(folder.getRoot(), "episode.mp3").toPath(), changed);
        // The second argument set to true forces a new download although the file is cached.
        assertTrue(service.startDownloadWithIntent(url, true, false, null));
        download(nextStarted(FileDownloader.class));
        assertArrayEquals(changed, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the request returns false, nothing is queued, the status stays
        // NONE and the foreground state is stopped again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String other = url("other.mp3");
        assertFalse(service.startDownload(other, false));
        assertNull(nextStarted(FileDownloader.class));
        assertEquals(CacheItem.CacheStatus.NONE, service.getStatus(other));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Sends headers for 2000 bytes, writes only 1000, then blocks on release, which keeps the
        // client in the middle of the transfer until the test has cancelled.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[1000]);
            out.flush();
            started.countDown();
            try {
                // A failure here is ignored, since after the cancel the client may already have
                // closed the connection.
                release.await();
                out.write(new byte[1000]);
            } catch (Exception ex) {
                // the client may have gone
            }
            exchange.close();
        });
        slow.start();
        String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3";
        try {
            service.startDownload(url, false);
            // The downloader's own worker thread runs the transfer.
            ServiceController<FileDownloader> downloader =
                    Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1);
            started.await();
            final File file = new File(service.getFilePath(url));
            // The partial file only appears once the downloader has begun writing, so cancelling
            // before this point would not test a running download.
            idleUntil(file::exists);

            service.cancelDownload(url);
            // cancelDownload records a new start for FileDownloader; delivering it to the same
            // instance with startId 2 makes it reach the running transfer.
            downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
            // Releasing the server lets the blocked transfer return, and the test then waits for
            // the partial file to be removed.
            release.countDown();
            idleUntil(() -> !file.exists());
            assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(url));
            assertFalse(service.hasCachedFile(url));
            downloader.destroy();

            // A cancel that the downloader queues is no download of its own
            download(new Intent(FileDownloader.ACTION_CANCEL, null, app(), FileDownloader.class).putExtra(EXTRA + "FROM_URI", url));
            assertTrue(received(FileDownloader.ERROR_ACTION, EXTRA + "FROM_URI").isEmpty());
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void anHttpErrorOrAnHtmlAnswerEndsInError() {
        // A 404 and an HTML answer both end in ERROR with no file left, and their messages arrive
        // in this order.
        for (String path : new String[] {"missing.mp3", "page.html"}) {
            String url = url(path);
            service.startDownload(url, false);
            download(nextStarted(FileDownloader.class));
            assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(url));
            assertFalse(new File(service.getFilePath(url)).exists());
        }
        assertEquals("[HTTP 404 Not Found, Unacceptable content-type.]", received(CACHE_BROADCAST + "ERROR", EXTRA + "ERROR_MESSAGE").toString());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        String url = url("episode.mp3");
        service.startDownload(url, false);
        download(nextStarted(FileDownloader.class));
        File file = new File(service.getFilePath(url));

        // The call returns true at once but the deletion finishes later, so the test waits for the
        // DELETED broadcast before checking the file.
        assertTrue(service.deleteCachedFile(url));
        idleUntil(() -> !received(CACHE_BROADCAST + "DELETED", EXTRA + "FROM_URI").isEmpty());
        assertFalse(file.exists());
        // After a delete the status is READY, not NONE, while hasCachedFile reports false.
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(url));
        assertFalse(service.hasCachedFile(url));
        assertEquals("[" + file.getPath() + "]", received(CACHE_BROADCAST + "DELETED", EXTRA + "TO_PATH").toString());
    }

    @Test
    public void theCacheMapOutlivesTheServiceAndTakesInTheOldFile() throws Exception {
        String url = url("episode.mp3");
        // Setting the current file records an AudioCacheLoader start, which is run before the map
        // is changed.
        service.setCurrentFile("audio_cache.dat");
        handle(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
        service.setProgressWithStatus(url, 5000, CacheItem.CacheStatus.PAUSED);
        // The saver is only recorded here and writes the map when handled on the next line.
        AudioCacheService.requestSaveCache(app(), service);
        handle(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class));
        assertEquals("[audio_cache.dat]", received(CACHE_BROADCAST + "SAVED", EXTRA + "FILENAME").toString());
        controller.destroy();

        // A second map, saved under Podcast15119_cache.dat, supplies the entry that the merge
        // should take in.
        AudioCacheMap old = new AudioCacheMap();
        old.setStatus("http://podcast.mivorio.com/old.mp3", CacheItem.CacheStatus.STOPPED);
        old.save(app(), "Podcast15119_cache.dat", null);
        // A new process: the maps registered by the last one are gone.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setCurrentFile("audio_cache.dat");
        // Merging records a second loader start, and the two are handled in start order: the
        // current file, then the merged one, as the LOADED order shows.
        service.mergeCacheFile("Podcast15119_cache.dat");
        handle(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
        handle(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));

        // These values can only come from the saved file, because the registered map was dropped
        // before the new service was built.
        assertEquals(5000, service.getProgress(url));
        assertEquals(CacheItem.CacheStatus.PAUSED, service.getStatus(url));
        assertEquals(CacheItem.CacheStatus.STOPPED, service.getStatus("http://podcast.mivorio.com/old.mp3"));
        final File oldFile = app().getFileStreamPath("Podcast15119_cache.dat");
        // The merged file is deleted after it has been read, in the background, so its removal is
        // polled.
        idleUntil(() -> !oldFile.exists());
        assertEquals("[audio_cache.dat, Podcast15119_cache.dat]", received(CACHE_BROADCAST + "LOADED", EXTRA + "FILENAME").toString());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String url = url("episode.mp3");
        service.setCurrentFile("audio_cache.dat");
        Intent downloaded = new Intent(FileDownloader.DOWNLOADED_ACTION);
        downloaded.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other_cache.dat");
        downloaded.putExtra(EXTRA + "FROM_URI", url);
        downloaded.putExtra(EXTRA + "TO_PATH", "/podcasts/episode.mp3");
        // FileDownloader.DOWNLOADED_ACTION is not in the test's filter, so this broadcast itself
        // is never recorded in the list.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(downloaded);
        idle();
        // The download names another cache file, so the service leaves its own map unchanged and
        // starts an AudioCacheUpdater instead.
        assertFalse(service.containsKey(url));

        handle(AudioCacheUpdater.class, nextStarted(AudioCacheUpdater.class));
        AudioCacheMap other = new AudioCacheMap();
        // The updater has written the entry into other_cache.dat, with the path taken from the
        // broadcast and the status DOWNLOADED.
        other.load(app(), "other_cache.dat", null);
        assertTrue(other.hasCachedFile(url));
        assertEquals("/podcasts/episode.mp3", other.getFilePath(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, other.getStatus(url));
        assertEquals("[" + url + "]", received(CACHE_BROADCAST + "DOWNLOADED", EXTRA + "FROM_URI").toString());
    }

    /** Destroyed, as a cancel's stopSelf does, while it reads the cache file, or while it writes it. */
    public static class StoppedUpdater extends AudioCacheUpdater {
        /**
         * Static because Robolectric builds the instance; false destroys it during loading, true
         * during saving.
         */
        static boolean duringSave;

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            // The stream is still returned after onDestroy, so the updater goes on with a
            // destroyed service.
            FileInputStream in = super.openFileInput(name);
            if (!duringSave) {
                onDestroy();
            }
            return in;
        }

        @Override
        public File getFileStreamPath(String name) {
            // With duringSave set, the destroy comes when the file path is looked up, the hook
            // this test uses for the writing step.
            if (duringSave) {
                onDestroy();
            }
            return super.getFileStreamPath(name);
        }
    }

    @Test
    public void anUpdaterStoppedWhileItLoadsOrSavesReportsCancelledAndLeavesTheFile() throws Exception {
        String url = url("episode.mp3");
        // An empty map is saved first so that the load step finds a file to read.
        new AudioCacheMap().save(app(), "other_cache.dat", null);
        // The same job runs twice, once destroyed while loading and once while saving.
        for (boolean duringSave : new boolean[] {false, true}) {
            StoppedUpdater.duringSave = duringSave;
            handle(StoppedUpdater.class, new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED, null, app(), StoppedUpdater.class)
                    .putExtra(AudioCacheUpdater.EXTRA_FILENAME, "other_cache.dat")
                    .putExtra(AudioCacheUpdater.EXTRA_KEY, url)
                    .putExtra(AudioCacheUpdater.EXTRA_PATH, "/podcasts/episode.mp3"));
        }
        // Both runs report CANCELLED with the key, neither reports SAVED, and the key never
        // reaches the file.
        assertEquals("[" + url + ", " + url + "]", received(AudioCacheUpdater.BROADCAST_CANCELLED, AudioCacheUpdater.EXTRA_KEY).toString());
        assertTrue(received(AudioCacheUpdater.BROADCAST_SAVED, AudioCacheUpdater.EXTRA_KEY).isEmpty());
        AudioCacheMap other = new AudioCacheMap();
        other.load(app(), "other_cache.dat", null);
        assertFalse(other.containsKey(url));
    }
}
