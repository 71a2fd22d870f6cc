/*
 * Drives the app under Robolectric from the first screen to an episode list and prints what a user
 * would see. It starts a local podcast host over a sample folder and proxies the app's HTTP
 * through it, and it registers already created service binders so the activities' bindService
 * calls connect. It then builds MainActivity, clicks the first section and builds the activity
 * that click started. Playlist manager work queued by that screen is run by hand, since
 * Robolectric records started services without running them.
 */
package com.mivorio.dev476632.app507918;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import podcasthost.PodcastHost;

/**
 * The app's start in its host here: `mvn -q -B test -Dtest=AppStart`. It launches the launcher
 * screen and prints what it shows, then opens the first section, the podcast, whose feed the
 * podcast host stand-in serves, and prints its episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        PodcastHost host = PodcastHost.start(new File("stubs/podcasthost/sample"));
        host.useAsProxy();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Each service's binder is created up front with onBind(null), because Robolectric
            // does not create services when bindService is called.
            IBinder audio = Robolectric.buildService(AudioService.class).create().get().onBind(null);
            IBinder cache = Robolectric.buildService(AudioCacheService.class).create().get().onBind(null);
            for (Intent bound : new Intent[] {
                    new Intent("com.mivorio.dev476632.app507918.audio.action.START", null, app, AudioService.class),
                    new Intent("com.mivorio.dev476632.app507918.AudioCache.action.START", null, app, AudioCacheService.class),
                    new Intent(app, AudioCacheService.class)}) {
                // Binders are registered per intent, and the component's class name decides
                // whether the audio or the cache binder answers it.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bound, bound.getComponent(),
                        bound.getComponent().getClassName().equals(AudioService.class.getName()) ? audio : cache);
            }

            MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Lets queued main-thread messages run before the list is read.
            idle();
            System.out.println(dashboard.getTitle());
            RecyclerView sections = (RecyclerView) dashboard.findViewById(R.id.recycler);
            for (int i = 0; i < sections.getAdapter().getItemCount(); i++) {
                // findViewHolderForAdapterPosition finds only laid-out rows, so every section is
                // expected on screen; each row's itemView is itself the TextView.
                System.out.println("  " + ((TextView) sections.findViewHolderForAdapterPosition(i).itemView).getText());
            }

            sections.findViewHolderForAdapterPosition(0).itemView.performClick();
            // Robolectric records the click's intent instead of starting the activity, and the
            // activity is built with that intent so it gets the same extras.
            Intent intent = shadowOf(dashboard).getNextStartedActivity();
            Podcast15119 podcast = Robolectric.buildActivity(Podcast15119.class, intent).setup().get();
            idle();
            // Drains every recorded service start, runs only the playlist manager synchronously
            // and idles after each run so its results reach the screen.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (started.getComponent().getClassName().equals(Podcast15119_PlaylistManager.class.getName())) {
                    Robolectric.buildIntentService(Podcast15119_PlaylistManager.class).create().get().onHandleIntent(started);
                    idle();
                }
            }
            System.out.println(podcast.getTitle());
            RecyclerView episodes = (RecyclerView) podcast.findViewById(R.id.recycler);
            // The list needs an explicit 480 by 800 pixel size before any row can be found by
            // position.
            episodes.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            episodes.layout(0, 0, 480, 800);
            for (int i = 0; i < episodes.getAdapter().getItemCount(); i++) {
                View row = episodes.findViewHolderForAdapterPosition(i).itemView;
                System.out.println("  " + ((TextView) row.findViewById(R.id.title_text)).getText());
            }
        } finally {
            host.stop();
        }
    }

    private static void idle() {
        // Advances the paused main looper by 100 ms and runs everything due in that time, delayed
        // posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
