/*
 * Opens the podcast preferences screen the same way the podcast screens start it, and checks its
 * title, its play-mode entry, how a chosen mode is stored, and how Up works. Each test reads the
 * screen through the preference fragment's RecyclerView. texts() collects every TextView string in
 * it, so an assertion can look for a label or value wherever it is laid out. A choice is made in
 * the dialog that a row click opens, and it is then read back both through
 * PodcastPreferences.getDefaultPlayMode and through the list's text.
 */
package frog.makcrit.mak.plekenture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The podcast preferences, started as the podcast screens start them. */
@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	/**
	 * Built again before each test by open(), so a stored choice is the only thing tests could
	 * share.
	 */
	private PodcastPreferences activity;

	@Before
	public void open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PodcastPreferences.class);
		activity = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
		// Runs the work that setup posted to the main looper, so the fragment's list is filled
		// before any test reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Walks the tree depth-first, adding a view's own text before its children's. For example, a
	 * row holding a title and a summary TextView adds both in child order. Views that are neither
	 * a TextView nor a ViewGroup add nothing. The list passed in is filled and returned.
	 */
	private static List<String> texts(View view, List<String> into) {
		if (view instanceof TextView) {
			into.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), into);
		}
		return into;
	}

	private RecyclerView list() {
		// The fragment is found by its container id and cast, so a different fragment there would
		// throw a ClassCastException.
		return ((PodcastPreferencesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content)).getListView();
	}

	@Test
	public void showsThePlayModeWithItsValue() {
		assertEquals(activity.getString(R.string.options_menu_preferences), activity.getSupportActionBar().getTitle());
		List<String> shown = texts(list(), new ArrayList<>());
		// Passing shown.toString() as the message prints every collected text if the check fails.
		assertTrue(shown.toString(), shown.contains(activity.getString(R.string.default_play_mode)));
		assertTrue(shown.toString(), shown.contains(activity.getString(R.string.play_mode_stream)));
	}

	@Test
	public void choosingTheOtherModeStoresIt() {
		// Clicks the first row child, which these tests take to be the play-mode entry.
		list().getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picks position 1, the second choice, which must be stored as DOWNLOAD.
		dialog.getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
		// The list is read again after idling, so the shown value must reflect the new choice.
		assertTrue(texts(list(), new ArrayList<>()).contains(activity.getString(R.string.play_mode_download)));
	}

	@Test
	public void upClosesTheScreen() {
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		// The Up arrow is found as an ImageButton child of the toolbar, and every such child is
		// clicked.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		assertTrue(activity.isFinishing());
	}
}
