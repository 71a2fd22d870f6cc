/*
 * Shows the podcast settings screen and keeps each list setting's summary showing the label of its
 * chosen value. onCreatePreferences builds the screen from two XML resources and keeps the
 * play-mode list. onResume sets that list's summary and starts listening to the default shared
 * preferences. onPause stops listening. While registered, each change to a list setting on this
 * screen refreshes that setting's summary.
 */
package com.mivorio.dev476632.app507918;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Looked up once in onCreatePreferences; onResume reads it, so it must be found under that key
     * in one of the two resources.
     */
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_prefs);
        // The second resource's preferences are added after the first, so they appear below them
        // on the same screen.
        addPreferencesFromResource(R.xml.one_signal_preferences);
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            // Pairs with the registration in onResume, so changes made while the screen is paused
            // do not reach this listener.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set here because the listener only covers changes made while resumed; changes made while
        // paused are not seen, so the summary is rebuilt from the stored value each time the
        // screen returns.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);
        // findPreference returns null for keys that are not on this screen, so those keys and
        // non-list preferences are skipped.
        if (preference instanceof ListPreference) {
            preference.setSummary(((ListPreference) preference).getEntry());
        }
    }

}
