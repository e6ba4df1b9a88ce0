/*
 * Runs each audio playlist screen, one run per screen name, through Robolectric, covering the
 * track list, playback controls, seeking, shuffle and repeat, sharing, info dialogs, setting
 * sounds and the link between screen and AudioService. Each test begins with launch, which opens
 * the launcher, taps the screen's title, builds the activity that the tap starts and fetches the
 * AudioService from the ServiceHost. After every action, the helpers call host.run so that pending
 * service and UI work completes before the asserts. Track data for a screen comes from string
 * arrays whose resource names begin with the screen name. Every launch replaces screen, controller
 * and service, and host is replaced when a test simulates a restart.
 */
package frog.makcrit.mak.plekenture;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.MediaStoreHost;
import stubs.WebHost;

/** The jobs of an audio playlist screen (a parameter), each started from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

	/**
	 * The name pattern labels each run with its screen name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each name is also the prefix of that screen's resources, such as Audio46800_track_titles
		// and Audio46800_activity_title.
		return Arrays.asList(new Object[][] {{"Audio46800"}, {"Audio47347"}, {"Audio47366"}, {"Audio48313"}, {"Audio48487"}, {"Audio48540"},
				{"Audio48542"}, {"Audio49252"}, {"Audio51673"}, {"Audio51674"}, {"Audio46995"}, {"Audio47040"}, {"Audio47133"},
				{"Audio47251"}});
	}

	private final String name;
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * These are parallel lists indexed by row. Tests call types.indexOf with "remote", "stream" or
	 * "asset" to pick a row of that kind.
	 */
	private List<String> files, titles, types;
	/**
	 * The service instance comes from host.get, and host.started lists the names of started
	 * services.
	 */
	private ServiceHost host = new ServiceHost(AudioService.class);
	private ActivityController<? extends Activity> controller;
	private Activity screen;
	private AudioService service;

	public AudioScreenTest(String name) {
		this.name = name;
	}

	/**
	 * Looks a resource up by name. getIdentifier returns 0 when the name is missing, so reading
	 * the result then throws Resources.NotFoundException.
	 */
	private int res(String screenName, String suffix, String type) {
		return app.getResources().getIdentifier(screenName + suffix, type, app.getPackageName());
	}

	private List<String> array(String suffix) {
		return Arrays.asList(app.getResources().getStringArray(res(name, suffix, "array")));
	}

	private String str(int id, Object... args) {
		return app.getString(id, args);
	}

	@Before
	public void setUp() throws Exception {
		// Started before each test, ahead of any launch.
		WebHost.start();
		files = array("_track_files");
		titles = array("_track_titles");
		types = array("_track_types");
	}

	private void launch() throws Exception {
		launch(name);
	}

	/** Taps a screen's title in the launcher and starts the screen it opens. */
	private void launch(String screenName) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.getListView();
		// Finds the launcher row by comparing the screen's title text with the launcher_titles
		// array. The row's position, not an id, is used for the click.
		int i = Arrays.asList(main.getResources().getStringArray(R.array.launcher_titles)).indexOf(str(res(screenName, "_activity_title", "string")));
		list.performItemClick(list.getChildAt(i), i, i);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The class to build comes from the intent's component, so any activity the launcher maps
		// the title to can be started. Passing the intent lets the screen see its extras.
		controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		screen = controller.get();
		// The service is fetched only after the screen is set up, then the host runs for 100 ms so
		// the screen can load its playlist.
		service = host.get(AudioService.class);
		host.run(100);
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	private View row(int i) {
		// getChildAt counts laid-out children only, so row(i) equals track i only while every row
		// fits on screen.
		return ((RecyclerView) view(R.id.recycler)).getChildAt(i);
	}

	private void click(View view) throws Exception {
		view.performClick();
		host.run(100);
	}

	private void menu(int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		host.run(100);
	}

	private void contextMenu(int row, int title) throws Exception {
		// A long press opens an AlertDialog list. Items are matched by their label text, so their
		// order does not matter, and nothing is clicked if no label matches.
		row(row).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (str(title).equals(items.getItemAtPosition(i).toString())) {
				items.performItemClick(null, i, i);
			}
		}
		host.run(100);
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private String shared() {
		// Each call takes the next started activity in order, so two shares are read one after the
		// other.
		return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	private void setWriteSettings(int mode) {
		// Sets the write-settings app-op for this app's uid and package, which decides whether the
		// screen sees the permission as denied or allowed.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void listsItsTracks() throws Exception {
		launch();
		for (int i = 0; i < titles.size(); i++) {
			assertEquals(titles.get(i), ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		}
	}

	@Test
	public void aTapOnARowPlaysIt() throws Exception {
		launch();
		click(row(1));
		// After 2000 ms of playback, the clock reads 0:02. The total of 1:00 and the bar maximum
		// of 60000 both follow from a track length of 60 s in milliseconds.
		host.run(2000);
		assertEquals(titles.get(1) + " 0:02 1:00", text(R.id.track_title) + " " + text(R.id.time_current) + " " + text(R.id.time_total));
		assertEquals(60000, ((SeekBar) view(R.id.seekbar)).getMax());
		assertTrue(shown(R.id.pause) && !shown(R.id.play) && service.currentTrackIndex == 1);
	}

	@Test
	public void aFreshStartWhileItsPlaylistPlaysKeepsTheTrack() throws Exception {
		launch();
		click(row(1));
		// The second launch builds a new screen while the same service keeps playing track 1.
		launch();
		assertTrue(service.isPlaying() && service.currentTrackIndex == 1);
	}

	@Test
	public void pausesAndPlays() throws Exception {
		launch();
		click(view(R.id.pause));
		assertTrue(service.isPaused() && shown(R.id.play) && !shown(R.id.pause));
		// After 500 ms paused, the current time is hidden as part of its blink. Pressing play
		// shows it again.
		host.run(500);
		assertFalse("the time blinks", shown(R.id.time_current));
		click(view(R.id.play));
		assertTrue(service.isPlaying() && shown(R.id.pause) && shown(R.id.time_current));
	}

	@Test
	public void goesToTheNextAndThePreviousTrack() throws Exception {
		launch();
		click(view(R.id.next));
		assertEquals(titles.get(1), text(R.id.track_title));
		click(view(R.id.prev));
		assertEquals(titles.get(0), text(R.id.track_title));
	}

	@Test
	public void seeksWithTheBar() throws Exception {
		launch();
		SeekBar bar = (SeekBar) view(R.id.seekbar);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// A tap at half the bar's width. Padding keeps the progress below 30000 of 60000, so
			// only more than 20000 is asserted, and the service position may differ by 100 ms.
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth() / 2, 1, 0));
		}
		host.run(0);
		assertTrue(bar.getProgress() > 20000);
		assertEquals(bar.getProgress(), service.getPosition(), 100);
		assertEquals(TimeFormatter.formatTime(bar.getProgress()), text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatByButtonsAndMenuAreKeptAcrossARestart() throws Exception {
		launch();
		click(view(R.id.indicator_shuffle));
		assertEquals(str(R.string.audio_shuffle_is_on), toast());
		click(view(R.id.indicator_repeat));
		assertEquals(str(R.string.repeating_current_song), toast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		menu(R.id.repeat_mode_all);

		// The screen is destroyed and a new host is built, so the shuffle and repeat modes seen
		// after relaunch must come from state kept outside the old service.
		controller.pause().stop().destroy();
		host = new ServiceHost(AudioService.class);
		launch();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// The restored shuffle mode is also reflected in the toolbar menu's checked item.
		assertTrue(((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.shuffle_mode_on).isChecked());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
	}

	@Test
	public void withShuffleOnEachRowPlaysItsTrackAndNextGoesRoundThemAll() throws Exception {
		launch();
		click(view(R.id.indicator_shuffle));
		Set<String> round = new HashSet<>();
		// With distinct titles, n presses of next collect n titles. Equality with the title set
		// therefore means each track came up exactly once in the round.
		for (int i = 0; i < titles.size(); i++) {
			round.add(text(R.id.track_title));
			click(view(R.id.next));
		}
		assertEquals(new HashSet<>(titles), round);
		for (int i = 0; i < titles.size(); i++) {
			// Even with shuffle on, tapping a row plays that row's own track.
			click(row(i));
			assertEquals(titles.get(i), text(R.id.track_title));
		}
		menu(R.id.shuffle_mode_off);
		// Once shuffle is off, next from row 0 walks the rows in list order.
		click(row(0));
		for (int i = 1; i < titles.size(); i++) {
			click(view(R.id.next));
			assertEquals(titles.get(i), text(R.id.track_title));
		}
	}

	@Test
	public void stops() throws Exception {
		launch();
		menu(R.id.stop);
		assertTrue(service.isStopped() && shown(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void goesToTheCurrentTrack() throws Exception {
		launch();
		menu(R.id.goto_current_track);
		// Right after launch, this menu item reports that there is no current track.
		assertEquals(str(R.string.no_current_track), toast());
	}

	@Test
	public void sharesATrackWithItsAddress() throws Exception {
		int remote = types.indexOf("remote");
		launch();
		click(row(remote));
		menu(R.id.share);
		// The two share paths format differently. The menu appends the address after the formatted
		// sentence, while the context menu passes title and address together as the format
		// argument.
		assertEquals(str(R.string.listening_to, titles.get(remote)) + " " + files.get(remote), shared());
		contextMenu(remote, R.string.audio_context_menu_share);
		assertEquals(str(R.string.listening_to, titles.get(remote) + " " + files.get(remote)), shared());
	}

	@Test
	public void showsALiveStreamsInfo() throws Exception {
		// Async tasks run inline, so the info dialog is filled before it is read.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		launch();
		contextMenu(types.indexOf("stream"), R.string.audio_context_menu_track_info);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing() && ((TextView) info.findViewById(R.id.title_text)).getText().toString()
				.startsWith(titles.get(types.indexOf("stream"))));
		assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().startsWith(str(R.string.metadata_status_online)));
	}

	@Test
	public void showsAnAudioFilesInfo() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The artist tag a device's media framework reads from the file.
		DataSource.setFileDescriptorTransform((fd, offset) -> "the asset");
		// The artist is stored under the data source name that the transform gives every file
		// descriptor.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("the asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		launch();
		contextMenu(types.indexOf("asset"), R.string.audio_context_menu_track_info);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing() && ((TextView) info.findViewById(R.id.title_text)).getText().toString()
				.startsWith(titles.get(types.indexOf("asset"))));
		assertEquals("The Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
	}

	@Test
	public void setsATrackAsEachSoundAfterThePrompts() throws Exception {
		// Storage is mounted, the media provider is a stub, and write-settings starts out denied,
		// so the first ringtone request must go through both prompts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowContentResolver.registerProviderInternal("media", new MediaStoreHost());
		setWriteSettings(AppOpsManager.MODE_ERRORED);
		launch();
		contextMenu(0, R.string.audio_context_menu_ringtone);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals(str(R.string.write_settings_permission_request), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
		// Confirming the prompt starts another activity. Its result is delivered below only after
		// the app-op has been switched to allowed.
		prompt.findViewById(android.R.id.button1).performClick();
		host.run(0);
		setWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, null);
		// Once settings access is granted, the screen asks for WRITE_EXTERNAL_STORAGE. Answering
		// with 0 (PERMISSION_GRANTED) lets the ringtone request finish.
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf((Application) app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
		host.run(100);
		// With both permissions in place, the notification and alarm items need no further
		// prompts.
		contextMenu(0, R.string.audio_context_menu_notification_sound);
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		}
	}

	@Test
	public void comingBackShowsWhatTheServiceDidMeanwhile() throws Exception {
		launch();
		click(row(1));
		controller.pause().stop();
		// The pause action reaches the service directly while the screen is stopped, so on return
		// the screen must read the service's state rather than its own.
		service.onStartCommand(new Intent(service.getPauseAction()), 0, 1);
		controller.restart().start().resume();
		host.run(100);
		assertEquals(titles.get(1), text(R.id.track_title));
		assertTrue(service.isPaused() && shown(R.id.play) && !shown(R.id.pause));
	}

	@Test
	public void theRowsShowNoPlayingMarkOnceAnotherScreensPlaylistPlays() throws Exception {
		launch();
		click(row(1));
		ActivityController<? extends Activity> first = controller;
		first.pause().stop();
		// Picks a screen other than the current one, so the second playlist differs from the
		// first.
		launch(name.equals("Audio47347") ? "Audio46800" : "Audio47347");
		click(row(0));
		controller.pause().stop();
		first.restart().start().resume();
		screen = first.get();
		host.run(100);
		for (int i = 0; i < titles.size(); i++) {
			// After another screen's playlist has played, none of the first screen's rows may show
			// the playing mark.
			assertNotEquals(View.VISIBLE, row(i).findViewById(R.id.row_state).getVisibility());
		}
	}

	@Test
	public void upReturnsToTheLauncher() throws Exception {
		launch();
		menu(android.R.id.home);
		assertTrue(screen.isFinishing());
		// Up both finishes the screen and starts the launcher.
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withNoPlaylistYetTheControlsSaySo() throws Exception {
		// The manager is still expanding the playlist, which its broadcast would bring.
		app.getSharedPreferences("frog.makcrit.mak.plekenture." + name + ".PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
		launch();
		// With the status still EXPANDING, next shows the no-playlist toast instead of changing
		// track.
		click(view(R.id.next));
		assertEquals(str(R.string.error_no_playlist), toast());
	}

	@Test
	public void aTrackThatFailsToPlayShowsTheError() throws Exception {
		int remote = types.indexOf("remote");
		// The shadow player throws for that data source, so the tap must end with the error shown
		// as the title and the service stopped.
		ShadowMediaPlayer.addException(DataSource.toDataSource(files.get(remote)), new IOException("no codec"));
		launch();
		click(row(remote));
		assertEquals(str(R.string.error_playing_track, titles.get(remote)), text(R.id.track_title));
		assertTrue(service.isStopped() && shown(R.id.play));
	}

	@Test
	public void aLiveStreamIsRefusedAsARingtone() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage and permission are already in place, so the refusal comes from the track being a
		// live stream and not from a prompt.
		shadowOf((Application) app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		launch();
		contextMenu(types.indexOf("stream"), R.string.audio_context_menu_ringtone);
		assertEquals(str(R.string.unable_to_set_live_stream, str(R.string.ringtone)), toast());
		// The refusal happens before SetRingtoneService is ever started.
		assertFalse(host.started.contains(SetRingtoneService.class.getName()));
	}
}
