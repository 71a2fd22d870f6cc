/*
 * Checks the default play mode, then opens the preferences screen through Robolectric, finds the
 * play-mode list inside the fragment placed in the content view, and picks another entry. The new
 * choice must show both as the list's summary and through the static getter, so the screen and the
 * getter read one stored value.
 */
package com.mivorio.dev476632.app507918;

import android.content.Context;
import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void showsPlayModeWithSummaryAndReturnsChoice() {
        Context context = RuntimeEnvironment.getApplication();
        // This runs before the screen is built, so a fresh store must report streaming.
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getPlaybackMode(context));

        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ListPreference playMode = (ListPreference) ((PodcastPreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());

        // Choosing an entry the way the list dialog does stores it and updates the summary.
        if (playMode.callChangeListener("DOWNLOAD_AND_PLAY")) {
            playMode.setValue("DOWNLOAD_AND_PLAY");
        }
        assertEquals("Download, then play", playMode.getSummary().toString());
        assertEquals(PlaybackMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getPlaybackMode(context));
    }
}
