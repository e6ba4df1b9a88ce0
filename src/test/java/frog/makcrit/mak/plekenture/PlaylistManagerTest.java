/*
 * Drives Podcast30461_PlaylistManager one intent at a time. handle() builds a fresh manager, runs
 * onHandleIntent on the test thread and then idles the main looper, so the manager's local
 * broadcasts reach the receiver registered in listen(). The current playlist is held statically on
 * the manager class and is cleared before each test, while its status is read back with
 * readStatus. Tests cover expanding a feed and saving the result, a save and load round trip, a
 * cancelled load, a stale file, a missing file, and feeds that fail to fetch or read.
 */
package frog.makcrit.mak.plekenture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.WebHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Actions are PREFIX + "action." + a name and broadcasts are PREFIX + "broadcast." + a name,
	 * while extras use a prefix without the podcast name.
	 */
	private static final String PREFIX = "frog.makcrit.mak.plekenture.Podcast30461.PlaylistManager.";
	private static final String EXTRA = "frog.makcrit.mak.plekenture.PlaylistManager.extra.";
	private static final String FILE = "Podcast30461_playlist.json";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Filled in arrival order; lastBroadcast() strips PREFIX, giving for example
	 * "broadcast.PLAYLIST_SAVED".
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void listen() {
		// The static playlist is cleared so each test starts with none.
		Podcast30461_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** The track-less playlist a podcast screen hands the manager before it expands. */
	private static Playlist podcastPlaylist() {
		// No tracks are added here; the expand intent fills them from the feed.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		expander.folder = "";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.ownerClassName = "frog.makcrit.mak.plekenture.Podcast30461_Episode";
		return expander.build();
	}

	private Podcast30461_PlaylistManager handle(Intent intent) {
		// create() runs the service's onCreate, and calling onHandleIntent directly finishes the
		// work before the looper idles.
		Podcast30461_PlaylistManager manager = Robolectric.buildIntentService(Podcast30461_PlaylistManager.class, intent).create().get();
		manager.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return manager;
	}

	private static Intent action(String name, String filename) {
		Intent intent = new Intent(PREFIX + "action." + name);
		intent.putExtra(EXTRA + "FILENAME", filename);
		return intent;
	}

	private String lastBroadcast() {
		// Assumes at least one broadcast has arrived.
		return broadcasts.get(broadcasts.size() - 1).getAction().substring(PREFIX.length());
	}

	private Intent expandIntent() {
		Intent intent = action("EXPAND", FILE);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast30461_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast30461_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast30461_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast30461_track_types);
		// Asks for a save after the expand, so a successful run broadcasts PLAYLIST_EXPANDED first
		// and PLAYLIST_SAVED last.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	@Test
	public void expandsTheFeedIntoEpisodesAndSavesThem() throws Exception {
		// WebHost is started before the expand, which fetches the feed files named in the track
		// arrays.
		WebHost.start();
		Podcast30461_PlaylistManager.setCurrentPlaylist(podcastPlaylist());
		handle(expandIntent());

		Playlist expanded = Podcast30461_PlaylistManager.getCurrentPlaylist();
		// The feed yields three episodes. Episode 0 carries the feed item's title, its URL, a
		// duration of 65, its publication date text in year and the author in artist, and the feed
		// title names the playlist.
		assertEquals(3, expanded.size());
		AudioItem episode = expanded.getItem(0);
		assertEquals("Episode 2", episode.title);
		assertEquals("http://podcasts.example.org/podcast30461/episode2.wav", episode.uri);
		assertEquals(65, episode.duration);
		assertEquals("Tue, 02 Jun 2020 10:00:00 GMT", episode.year);
		assertEquals("Example Author", episode.artist);
		assertEquals("Example Podcast", expanded.name);
		assertEquals("broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(PREFIX.length()));
		assertEquals("broadcast.PLAYLIST_SAVED", lastBroadcast());
		assertEquals(PlaylistStatus.SAVED, Podcast30461_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void savesAndLoadsThePlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).addTracks(context, R.array.Audio46800_track_files,
				R.array.Audio46800_track_titles, R.array.Audio46800_track_descriptions, R.array.Audio46800_track_types);
		expander.folder = "Audio46800/playlist_388441_341420_46800";
		Playlist playlist = expander.build();
		// A non-default repeat mode shows that the saved file keeps the playlist's modes.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Podcast30461_PlaylistManager.setCurrentPlaylist(playlist);
		handle(action("SAVE", FILE));
		assertEquals("broadcast.PLAYLIST_SAVED", lastBroadcast());

		Podcast30461_PlaylistManager.setCurrentPlaylist(null);
		handle(Podcast30461_PlaylistManager.createLoadIntent(context, FILE));
		assertEquals("broadcast.PLAYLIST_LOADED", lastBroadcast());
		Playlist loaded = Podcast30461_PlaylistManager.getCurrentPlaylist();
		// The loaded playlist must match by identity and by row order, not just by size.
		assertTrue(loaded.isSamePlaylist(playlist) && loaded.hasSameOrder(playlist));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		// A load with no maximum age leaves the status FRESH.
		assertEquals(PlaylistStatus.FRESH, Podcast30461_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void cancelStopsTheLoad() throws Exception {
		new Playlist.PlaylistLoader(podcastPlaylist()).save(context, FILE);
		Intent load = Podcast30461_PlaylistManager.createLoadIntent(context, FILE);
		Podcast30461_PlaylistManager manager = Robolectric.buildIntentService(Podcast30461_PlaylistManager.class, load).create().get();
		// The cancel goes through onStartCommand before the queued load is handled, so the load
		// ends with no playlist, an ERROR broadcast and the CANCELLED_LOADING status.
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(load);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(Podcast30461_PlaylistManager.getCurrentPlaylist());
		assertEquals("broadcast.ERROR", lastBroadcast());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Podcast30461_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void aLoadOlderThanTheMaxAgeIsStaleAndAMissingFileNotFound() throws Exception {
		new Playlist.PlaylistLoader(podcastPlaylist()).save(context, FILE);
		// Twenty milliseconds of sleep make the saved file older than the 10 ms maximum age, so
		// the load reports STALE and broadcasts PLAYLIST_NOT_LOADED.
		Thread.sleep(20);
		Intent load = action("LOAD", FILE);
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
		handle(load);
		assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastBroadcast());
		// Each load sends one broadcast: index 0 is the stale load's and index 1 is the missing
		// file's.
		assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

		handle(action("LOAD", "missing.json"));
		assertEquals("NOT_FOUND", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
		assertNull(Podcast30461_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void aFeedThatCannotBeFetchedOrReadIsAnExpandingError() throws Exception {
		WebHost.start();
		// One empty string serves as both the titles array and the descriptions array for a single
		// feed.
		String[] one = {""};
		for (String feed : new String[] {"missing.xml", "broken.xml"}) {
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", null);
			String[] files = {"http://podcasts.example.org/podcast30461/" + feed};
			// A feed that cannot be fetched and one that cannot be parsed each make build() return
			// null.
			assertNull(feed, expander.expand(files, one, one, new String[] {"podcast"}).build());
		}
		// With no current playlist set, as listen() leaves it, the manager's expand ends in
		// ERROR_EXPANDING.
		handle(expandIntent());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast30461_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
	}
}
