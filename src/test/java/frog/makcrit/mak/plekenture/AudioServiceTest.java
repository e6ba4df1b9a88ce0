/*
 * Drives AudioService under Robolectric through the same start intents a client sends.
 * startService() builds the service, records every state, position, now-playing, track and error
 * broadcast in arrival order, and hands the service a three-track playlist built from the
 * Audio46800 resource arrays. send() delivers a command through onStartCommand and then advances
 * the main looper, which is where preparation finishes and local broadcasts are dispatched.
 * Assertions then read the service's getters and the recorded broadcasts. The reload test skips
 * send() so it can run the playlist manager between the command and the looper.
 */
package frog.makcrit.mak.plekenture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Extra keys and broadcast actions are these prefixes plus a suffix, for example BROADCAST +
	 * "STATE_CHANGED".
	 */
	private static final String EXTRA = "frog.makcrit.mak.plekenture.extra.";
	private static final String BROADCAST = "frog.makcrit.mak.plekenture.broadcast.";

	/**
	 * The receiver fills this in arrival order; JUnit makes a new instance per test, so each test
	 * starts with an empty list.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	/**
	 * The media info provider is installed before the service is built, so every player the
	 * service makes reports a 1000 ms duration and a 10 ms preparation delay. The 100 ms idle in
	 * send() therefore covers preparation, and one second of idle plays a whole track.
	 */
	@Before
	public void startService() {
		// Every track is one second long, as a device's codecs would find.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
		service = Robolectric.buildService(AudioService.class).create().get();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(BROADCAST + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// LocalBroadcastManager posts its deliveries to the main looper, so nothing lands in
		// broadcasts until a test idles that looper.
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// The fields are set before build(); ownerClassName is the screen the playback
		// notification opens, as the first test checks.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(service).addTracks(service, R.array.Audio46800_track_files,
				R.array.Audio46800_track_titles, R.array.Audio46800_track_descriptions, R.array.Audio46800_track_types);
		expander.folder = "Audio46800/playlist_388441_341420_46800";
		expander.ownerClassName = "frog.makcrit.mak.plekenture.Audio46800";
		playlist = expander.build();
		service.setPlaylist(playlist);
	}

	/**
	 * A negative trackIndex or seekTo leaves that extra out: send(play, 0, -1) carries TRACK_INDEX
	 * 0 and no SEEK_TO.
	 */
	private void send(String action, int trackIndex, int seekTo) {
		Intent intent = new Intent(action, null, service, AudioService.class);
		if (trackIndex >= 0) {
			intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
		}
		if (seekTo >= 0) {
			intent.putExtra(EXTRA + "SEEK_TO", seekTo);
		}
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Only STATE_CHANGED broadcasts, in order, so a play from rest reads "[Preparing, Playing]".
	 */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(BROADCAST + "STATE_CHANGED")) {
				states.add(intent.getStringExtra(EXTRA + "STATE"));
			}
		}
		return states;
	}

	/**
	 * Returns the latest broadcast with that action, or null when none has arrived.
	 */
	private Intent last(String name) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(BROADCAST + name)) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void playsTheGivenTrackWithANotificationOpeningItsScreen() {
		send(service.getPlayAction(), 0, -1);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("[Preparing, Playing]", states().toString());
		assertEquals("Track One", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
		AudioItem item = last("STATE_CHANGED").getParcelableExtra(EXTRA + "CURRENT_ITEM");
		assertEquals("track1.wav", item.uri);

		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("frog.makcrit.mak.plekenture.Audio46800", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pausesResumesAndStops() {
		// Plays track 1 with SEEK_TO 500; the second play of the same index after the pause
		// resumes, so the position can only grow.
		send(service.getPlayAction(), 1, 500);
		assertTrue(service.getPosition() >= 500);
		send(service.getPauseAction(), -1, -1);
		int paused = service.getPosition();
		send(service.getPlayAction(), 1, -1);
		assertTrue(service.getPosition() >= paused);
		send(service.getStopAction(), -1, -1);
		assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states().toString());
		assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
	}

	@Test
	public void movesToTheNextAndPreviousTrackAndSeeks() {
		send(service.getPlayAction(), 0, -1);
		send(service.getNextAction(), -1, -1);
		// The track index rides on TRACK_CHANGED under the same extra key the command uses.
		assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
		assertEquals("Track Two", service.getNowPlayingText());
		send(service.getPreviousAction(), -1, -1);
		assertEquals(0, service.currentTrackIndex);
		// seekTo is called directly rather than through an intent, so the looper is idled here to
		// deliver POSITION_CHANGED.
		service.seekTo(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(300, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
	}

	@Test
	public void aFinishedTrackGoesOnByTheRepeatMode() {
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2, -1);
		// Track 2 is the last of three; one second of looper time lets it complete, and ALL_TRACKS
		// wraps playback to track 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(0, service.currentTrackIndex);
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(service.isStopped());
	}
	@Test
	public void aPlayForAPlaylistItDoesNotHoldReloadsItThroughItsManager() throws Exception {
		// The playlist is saved under the file name the manager's load intent names, then dropped
		// from the service, so the play must reload it.
		new Playlist.PlaylistLoader(playlist).save(service, "Audio46800_playlist.json");
		service.setPlaylist(null);
		Intent load = Audio46800_PlaylistManager.createLoadIntent(service, "Audio46800_playlist.json");
		Intent play = new Intent(service.getPlayAction(), null, service, AudioService.class);
		play.putExtra(EXTRA + "TRACK_INDEX", 1);
		play.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
		// The play names the playlist by id and carries the manager's load intent wrapped in a
		// PendingIntent.
		play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 0, load, 0));
		service.onStartCommand(play, 0, 1);

		// The load reaches the manager as a started service intent, which the test takes from the
		// application's record of started services.
		Intent started = shadowOf(service.getApplication()).getNextStartedService();
		// onHandleIntent runs on the test thread here, so the playlist is loaded before the looper
		// idles and the service goes on to play track 1.
		Robolectric.buildIntentService(Audio46800_PlaylistManager.class, started).create().get().onHandleIntent(started);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(service.isPlaying());
		assertEquals("Track Two", service.getNowPlayingText());
	}
}
