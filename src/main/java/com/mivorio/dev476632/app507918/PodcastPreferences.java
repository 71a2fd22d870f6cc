/*
 * Screen that shows the podcast preference fragment, plus a static reader that other code uses to
 * get the default play mode from the app's default shared preferences.
 */
package com.mivorio.dev476632.app507918;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;

/**
 * The podcast preferences screen, hosting PodcastPreferencesFragment.
 */
public class PodcastPreferences extends AppCompatActivity {

    /**
     * The stored DEFAULT_PLAY_MODE, or STREAM while nothing is stored.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        // The stored text must be the name of a PlaybackMode constant, because valueOf throws
        // IllegalArgumentException on any other string.
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name());
        return PlaybackMode.valueOf(mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment itself, so a new instance
        // would replace the restored one and lose its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PodcastPreferencesFragment())
                    .commit();
        }
    }
}
