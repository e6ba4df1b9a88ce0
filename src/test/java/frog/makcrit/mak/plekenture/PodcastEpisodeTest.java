/*
 * Runs once per podcast screen named by PodcastScreens.names(), checking what an episode screen
 * shows and does. openEpisode() opens the list screen, taps an episode's row and opens the
 * activity that tap started, with item holding that episode's data. The inherited helpers read
 * views, press buttons and menu items, reach the playback and cache services, and run the service
 * host's clock. Tests cover the shown fields and menu, streaming controls and seeking, following
 * the player between episodes, download mode, downloading, deleting and cancelling, and the
 * failures of missing storage and an unreachable web host.
 */
package frog.makcrit.mak.plekenture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** The jobs of an episode screen, each opened from its podcast list as the app does. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastEpisodeTest extends PodcastScreens {

	/**
	 * Each run is labelled with its screen name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return names();
	}

	/**
	 * Set by openEpisode() to the episode the opened screen should show.
	 */
	private AudioItem item;

	public PodcastEpisodeTest(String name) {
		super(name);
	}

	/**
	 * Opens episode i by a tap on its row of the list. The list plays its first episode as it opens,
	 * so the tests that play open another.
	 */
	private void openEpisode(int i) throws Exception {
		launch();
		item = episode(i);
		row(i).performClick();
		open(shadowOf(screen).getNextStartedActivity());
	}

	private void downloadMode() {
		// commit() writes at once, so the mode must be set before openEpisode() for the screen to
		// read it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD.name()).commit();
	}

	private String status() {
		return text(R.id.status_text);
	}

	private String xOfY(int x) throws Exception {
		// x is one-based: the episode at index 1 shows as xOfY(2), with the feed's episode count
		// as the total.
		return screen.getString(R.string.x_of_y, x, feed("title").size());
	}

	@Test
	public void showsTheEpisodeSharesItAndOpensThePreferences() throws Exception {
		openEpisode(1);
		assertEquals(item.title, text(R.id.title_text));
		// The date shows as a relative time from the feed's pubDate, at minute resolution, with
		// abbreviated words and month.
		assertEquals(DateUtils.getRelativeTimeSpanString(date(feed("pubDate").get(1)), System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(), text(R.id.date_text));
		assertEquals(feed("description").get(1), text(R.id.description_text));
		assertEquals(xOfY(2), text(R.id.track_text));
		assertEquals(TimeFormatter.formatDuration(item.duration), text(R.id.time_total));
		menu(R.id.share);
		String text = sharedText();
		// The shared text opens with listening_to filled with the title, " (" and the artist, and
		// ends with a space and the episode URL.
		assertTrue(text, text.startsWith(screen.getString(R.string.listening_to, item.title + " (" + item.artist)) && text.endsWith(" " + item.uri));
		menu(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), started());
		menu(android.R.id.home);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void streamsPausesSeeksRewindsAndStops() throws Exception {
		openEpisode(1);
		click(R.id.play);
		assertTrue(player().isPlaying() && player().isStreaming() && shown(R.id.pause) && !shown(R.id.play));
		assertEquals(CacheItem.CacheState.PLAYING.getLabel(app), status());
		click(R.id.pause);
		assertTrue(player().isPaused() && shown(R.id.play) && !shown(R.id.pause));
		assertEquals(CacheItem.CacheState.PAUSED.getLabel(app), status());
		// Half a second into a pause, the current time is hidden by its blinking.
		host.run(500);
		assertFalse("the time blinks", shown(R.id.time_current));

		SeekBar bar = (SeekBar) view(R.id.seekbar);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same time and place make a tap at half the bar's width, which
		// seeks the player to the bar's new progress.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2, 1, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2, 1, 0));
		// Running the host with no extra time lets the seek reach the player.
		host.run(0);
		assertTrue(bar.getProgress() > 20000);
		assertEquals(bar.getProgress(), player().getPosition());
		assertEquals(TimeFormatter.formatTime(bar.getProgress()), text(R.id.time_current));

		menu(R.id.rewind);
		assertEquals(0, player().getPosition());
		assertEquals(0, bar.getProgress());
		assertEquals("0:00", text(R.id.time_current));
		menu(R.id.stop);
		assertTrue(player().isStopped() && shown(R.id.play));
	}

	@Test
	public void followsThePlayerToTheNextAndThePreviousEpisode() throws Exception {
		openEpisode(1);
		click(R.id.play);
		// The commands go straight to AudioService, so the screen must follow the player's track
		// broadcasts rather than its own taps.
		app.startService(new Intent(player().getNextAction(), null, app, AudioService.class));
		host.run(100);
		assertEquals(xOfY(3), text(R.id.track_text));
		assertEquals(feed("title").get(2), text(R.id.title_text));
		app.startService(new Intent(player().getPreviousAction(), null, app, AudioService.class));
		host.run(100);
		assertEquals(item.title, text(R.id.title_text));
	}

	@Test
	public void aTrackChangeInAnotherPlaylistLeavesTheEpisodeShown() throws Exception {
		openEpisode(0);
		// A playlist with another id, holding this episode's URL twice, is put on the player; its
		// track change must not replace the episode shown.
		player().setPlaylist(new Playlist.PlaylistExpander("other", "").expand(new String[] {item.uri, item.uri}, new String[2], new String[2],
				new String[] {"remote", "remote"}).build());
		app.startService(new Intent(player().getNextAction(), null, app, AudioService.class));
		host.run(100);
		assertEquals(item.title, text(R.id.title_text));
	}

	@Test
	public void inDownloadModePlayDownloadsThenPlaysTheFile() throws Exception {
		downloadMode();
		openEpisode(1);
		click(R.id.play);
		// In download mode, the first play only downloads and the second plays the cached file.
		assertTrue(cache().isCached(item.uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(app), status());
		click(R.id.play);
		assertTrue(player().isPlaying() && player().isPlayingLocalFile() && shown(R.id.pause));
	}

	@Test
	public void downloadsWithProgressAndStatusThenDeletes() throws Exception {
		openEpisode(0);
		menu(R.id.download);
		// The bar took the size from the downloader's progress, and hid when the file was complete.
		assertEquals(TimeFormatter.scaleBytes(new File(cache().getCachePath(item.uri)).length()), ((ProgressBar) view(R.id.download_progress)).getMax());
		assertFalse(shown(R.id.download_progress));
		assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(app), status());
		assertTrue(((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
		// Delete is chosen from the play button's context menu; it removes the cached file and
		// reports the deletion in the status and a toast.
		contextMenu(view(R.id.play), R.string.audio_context_menu_delete);
		assertFalse(cache().isCached(item.uri));
		assertEquals(screen.getString(R.string.status_deleted), status());
		assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelsADownload() throws Exception {
		openEpisode(0);
		shadowOf(screen).clickMenuItem(R.id.download);
		// The cancel menu item is clicked partway through the download, which leaves nothing
		// cached and the CANCELLED status.
		cancelHalfway(() -> shadowOf(screen).clickMenuItem(R.id.cancel_download));
		assertFalse(cache().isCached(item.uri));
		assertEquals(CacheItem.CacheState.CANCELLED.getLabel(app), status());
	}

	// Error paths

	@Test
	public void withNoExternalStorageNothingIsDownloaded() throws Exception {
		downloadMode();
		openEpisode(1);
		// Storage is unmounted after the screen opens, so only the download attempt meets it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		click(R.id.play);
		assertEquals(screen.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
		assertFalse(cache().isCached(item.uri));
	}

	@Test
	public void aDownloadThatFailsShowsTheError() throws Exception {
		openEpisode(0);
		// The web host is made unreachable after the screen opens, so only the download fails,
		// leaving a status that starts with the error_message prefix.
		webHostUnreachable();
		menu(R.id.download);
		assertFalse(cache().isCached(item.uri));
		assertTrue(status(), status().startsWith(screen.getString(R.string.error_message, "")));
	}
}
