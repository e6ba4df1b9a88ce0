/*
 * Shows the preferences from an XML resource and keeps each list preference's summary showing its
 * selected label: once on resume for the play-mode list, then on every change while the fragment
 * is resumed.
 */
package frog.makcrit.mak.plekenture;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // The key must match the one PodcastPreferences.getDefaultPlayMode reads.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so summaries only update while the fragment is
        // in the foreground and no listener stays registered after it.
        SharedPreferences sp = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) { sp.unregisterOnSharedPreferenceChangeListener(this); }
    }

    @Override
    public void onResume() {
        super.onResume();
        playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());
        SharedPreferences sp = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) { sp.registerOnSharedPreferenceChangeListener(this); }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys that are not list preferences, or not on this screen, are ignored.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
