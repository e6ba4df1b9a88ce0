package frog.makcrit.mak.plekenture;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        // The preference manager only exists after super.onCreate, and the screen cannot be
        // inflated without it.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        // build the preference screen and attach it if it differs from the current one
        PreferenceScreen screen = this.a_4.a(d_3, b());
        android.support.v7.preference.PreferenceManager preferenceManager = this.a_4;
        boolean screenChanged;
        // The old screen is detached only when a different one is attached, so inflating the same
        // screen again leaves it in place.
        if (screen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = screen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        if (screenChanged && screen != null) {
            b = true;
            // Binding is posted at most once, since a pending message 1 is not queued a second
            // time.
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // Cached for onResume, which dereferences it without a null check, so the key must exist
        // in the inflated screen.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sp = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Unregistered in onPause to pair with the registration in onResume, so changes are not
        // handled while the fragment is not visible.
        if (sp != null) { sp.unregisterOnSharedPreferenceChangeListener(this); }
    }

    @Override
    public void onResume() {
        super.onResume();
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences sp = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) { sp.registerOnSharedPreferenceChangeListener(this); }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only list preferences get their summary refreshed, to the selected entry.
        Preference pref = a(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
