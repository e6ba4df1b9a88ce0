/*
 * Hosts the preference screen: it inflates a layout, places a PodcastPreferencesFragment in its
 * content container, installs the toolbar as the action bar with an up button, and closes on that
 * button. The static getDefaultPlayMode reads the play-mode choice that the fragment's list
 * preference stores.
 */
package frog.makcrit.mak.plekenture;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Activity which shows the podcast preferences.
 */
public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when the key is absent; the stored string must be a PlayerType constant
     * name, since valueOf throws IllegalArgumentException otherwise.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType playerType = PlayerType.STREAM;
        SharedPreferences sp = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (sp != null) {
            playerType = PlayerType.valueOf(
                    sp.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }
        return playerType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);
        // replace removes any fragment already in the container, so recreating the activity does
        // not stack a second copy.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) { setSupportActionBar(toolbar); }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // finish() closes the screen; with no break or return the call then also reaches
            // super.
            case android.R.id.home: {
                // app icon in action bar clicked
                finish();
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // AdHelper is told each time this activity stops.
        AdHelper.onActivityStopped(this);
    }

}
