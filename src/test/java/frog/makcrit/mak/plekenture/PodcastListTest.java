/*
 * Checks a podcast list screen from the user's side, once for each screen name that names()
 * supplies, with each test run labelled by that name. Each test starts the screen from the
 * launcher through launch(), taps rows and menus, and then inspects the fields that PodcastScreens
 * shares: screen, controller and the ServiceHost host. The AudioService and AudioCacheService that
 * host runs let the tests check playback and downloads. Every context-menu or options-menu action
 * goes through host.run, which hands each started service intent to its service and advances the
 * main looper.
 */
package frog.makcrit.mak.plekenture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.WebHost;

/** The jobs of a podcast list screen, each from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastListTest extends PodcastScreens {

	/**
	 * Each Object[] from names() holds one screen name, which the runner passes to the constructor
	 * and shows as "{0}" in the test's label.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return names();
	}

	public PodcastListTest(String name) {
		super(name);
	}

	/**
	 * Counts as zero when the RecyclerView has no adapter yet, so an empty screen yields 0 rather
	 * than a NullPointerException.
	 */
	private int rows() {
		RecyclerView.Adapter adapter = ((RecyclerView) view(R.id.recycler)).getAdapter();
		return adapter != null ? adapter.getItemCount() : 0;
	}

	/**
	 * row(i) is the i-th attached child view of the RecyclerView, so i counts laid-out rows, not
	 * adapter positions.
	 */
	private String rowText(int i, int id) {
		return ((TextView) row(i).findViewById(id)).getText().toString();
	}

	/**
	 * Reads the titles and pubDates straight from the served feed XML and requires one row per
	 * item, in feed order. Each date is parsed from RFC 822 into ms by date() and then formatted
	 * with the app's locale as an abbreviated date, which is how the row must show it.
	 */
	private void assertListsTheFeed() throws Exception {
		List<String> titles = feed("title");
		List<String> dates = feed("pubDate");
		assertEquals(titles.size(), rows());
		for (int i = 0; i < titles.size(); i++) {
			assertEquals(titles.get(i), rowText(i, R.id.row_title));
			assertEquals(DateUtils.formatDateTime(app, date(dates.get(i)), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL),
					rowText(i, R.id.row_date));
		}
	}

	@Test
	public void listsTheFeedsEpisodesAgainFromTheSavedPlaylistWithinADay() throws Exception {
		launch();
		assertListsTheFeed();
		// Tears the screen down fully, so the next launch builds a new activity instead of reusing
		// this one.
		controller.pause().stop().destroy();
		// Points HTTP at a closed port, so the second list can only come from what the first
		// launch saved.
		webHostUnreachable();
		launch();
		assertListsTheFeed();
	}

	@Test
	public void aFeedNotReachableLeavesTheListEmptyAndRefreshFetchesItAgain() throws Exception {
		webHostUnreachable();
		launch();
		assertEquals(0, rows());
		// A collapsed action view on the refresh item means the failed load ended its spinner.
		assertFalse("the refresh spinner stopped", ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded());
		// Restarting the web host makes the feed answer again before refresh is tapped.
		WebHost.start();
		menu(R.id.refresh);
		assertListsTheFeed();
	}

	@Test
	public void aTapOpensTheEpisode() throws Exception {
		launch();
		row(1).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		// The episode class is named from the package plus the screen name plus "_Episode", and
		// TRACK_INDEX carries the tapped row's position.
		assertEquals(app.getPackageName() + "." + name + "_Episode", intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void theContextMenuStreamsPausesRewindsStopsAndShares() throws Exception {
		launch();
		contextMenu(row(1), R.string.audio_context_menu_stream);
		// Two seconds of main-looper time let the minute-long media that ServiceHost provides
		// start playing and move forward, which the later position > 0 check relies on.
		host.run(2000);
		assertTrue(player().isPlaying() && player().isStreaming());
		assertEquals(episode(1).uri, player().getCurrentItem().uri);
		contextMenu(row(1), R.string.audio_context_menu_pause);
		assertTrue(player().isPaused() && player().getPosition() > 0);
		contextMenu(row(1), R.string.audio_context_menu_rewind);
		assertEquals(0, player().getPosition());
		contextMenu(row(1), R.string.audio_context_menu_stop);
		assertTrue(player().isStopped());
		contextMenu(row(0), R.string.audio_context_menu_share);
		String text = sharedText();
		assertTrue(text, text.startsWith(screen.getString(R.string.listening_to, episode(0).title)) && text.endsWith(" " + episode(0).uri));
	}

	@Test
	public void theNotificationOfAnEpisodeOpensItsEpisodeScreenOnIt() throws Exception {
		launch();
		String title = episode(1).title;
		contextMenu(row(1), R.string.audio_context_menu_stream);
		host.run(2000);
		// The content PendingIntent's saved intent is opened as a new screen through open().
		open(shadowOf(shadowOf(player()).getLastForegroundNotification().contentIntent).getSavedIntent());
		assertEquals(app.getPackageName() + "." + name + "_Episode", screen.getClass().getName());
		assertEquals(title, text(R.id.title_text));
	}

	@Test
	public void theContextMenuDownloadsAndDeletes() throws Exception {
		launch();
		contextMenu(row(0), R.string.audio_context_menu_download);
		assertTrue(cache().isCached(episode(0).uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(app), rowText(0, R.id.row_status));
		contextMenu(row(0), R.string.audio_context_menu_delete);
		assertFalse(cache().isCached(episode(0).uri));
		assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theContextMenuCancelsADownload() throws Exception {
		launch();
		// pick is used instead of contextMenu, because contextMenu calls host.run, which would run
		// the FileDownloader to completion. cancelHalfway instead takes that download intent
		// itself and stops it midway.
		pick(row(0), R.string.audio_context_menu_download);
		cancelHalfway(() -> pick(row(0), R.string.audio_context_menu_cancel_download));
		assertFalse(cache().isCached(episode(0).uri));
		assertEquals(CacheItem.CacheState.CANCELLED.getLabel(app), rowText(0, R.id.row_status));
	}

	@Test
	public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
		launch();
		contextMenu(row(2), R.string.audio_context_menu_download_and_play);
		// A local download needs only 100 ms before the player reports it is playing.
		host.run(100);
		assertTrue(player().isPlaying() && player().isPlayingLocalFile());
		assertEquals(episode(2).uri, player().getCurrentItem().uri);
	}

	/** The list plays its first episode as it opens. */
	@Test
	public void theOptionsGoToTheCurrentEpisodeShareStopAndOpenThePreferences() throws Exception {
		launch();
		menu(R.id.goto_current_track);
		assertEquals(0, shadowOf(screen).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
		menu(R.id.share);
		// The options-menu share must equal the whole text, while the row share above was only
		// checked at its start and end.
		assertEquals(screen.getString(R.string.listening_to, episode(0).title) + " " + episode(0).uri, sharedText());
		menu(R.id.stop);
		assertTrue(player().isStopped());
		menu(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), started());
		// Up must start MainActivity and finish the list screen.
		menu(android.R.id.home);
		assertEquals(MainActivity.class.getName(), started());
		assertTrue(screen.isFinishing());
	}
}
