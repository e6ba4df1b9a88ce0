package frog.makcrit.mak.plekenture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import stubs.MediaStoreHost;
import stubs.WebHost;

/**
 * The jobs of an audio playlist screen, each from the launcher. The screens share one template:
 * each is named here with the type of each of its tracks, and its tracks come from its arrays.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {{"Audio46800"}, {"Audio48542"}, {"Audio49252"}, {"Audio51673"}, {"Audio51674"}});
	}

	private final String name;
	private final Context app = RuntimeEnvironment.getApplication();
	private String[] files, titles, types;
	private ServiceHost host;
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	public AudioScreenTest(String name) {
		this.name = name;
	}

	private int res(String suffix, String type) {
		return app.getResources().getIdentifier(name + suffix, type, app.getPackageName());
	}

	@Before
	public void setUp() throws Exception {
		WebHost.start();
		files = app.getResources().getStringArray(res("_track_files", "array"));
		titles = app.getResources().getStringArray(res("_track_titles", "array"));
		types = app.getResources().getStringArray(res("_track_types", "array"));
		host = new ServiceHost(AudioService.class);
	}

	/** Starts the screen by a tap on its title in the launcher. */
	private void launch() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.getListView();
		int i = Arrays.asList(main.getResources().getStringArray(R.array.launcher_titles)).indexOf(main.getString(res("_activity_title", "string")));
		list.performItemClick(list.getChildAt(i), i, i);
		Intent intent = shadowOf(main).getNextStartedActivity();
		controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		screen = controller.get();
		host.run(100);
	}

	private int track(String type) {
		return Arrays.asList(types).indexOf(type);
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private View row(int i) {
		return ((RecyclerView) view(R.id.recycler)).getChildAt(i);
	}

	private void click(int id) throws Exception {
		view(id).performClick();
		host.run(100);
	}

	private void menu(int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		host.run(100);
	}

	private void contextMenu(int row, int title) throws Exception {
		row(row).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (screen.getString(title).equals(items.getItemAtPosition(i).toString())) {
				items.performItemClick(null, i, i);
			}
		}
		host.run(100);
	}

	private AudioService service() {
		return host.get(AudioService.class);
	}

	private boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	private String sharedText() {
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void listsItsTracks() throws Exception {
		launch();
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		}
	}

	@Test
	public void aTapOnARowPlaysIt() throws Exception {
		launch();
		row(1).performClick();
		host.run(2100);
		assertEquals(titles[1], text(R.id.track_title));
		assertEquals("0:02", text(R.id.time_current));
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(60000, ((SeekBar) view(R.id.seekbar)).getMax());
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		assertEquals(1, service().currentTrackIndex);
	}

	@Test
	public void pausesAndPlays() throws Exception {
		launch();
		click(R.id.pause);
		assertTrue(service().isPaused() && shown(R.id.play) && !shown(R.id.pause));
		host.run(500);
		assertFalse("the time blinks", shown(R.id.time_current));
		click(R.id.play);
		assertTrue(service().isPlaying() && shown(R.id.pause) && shown(R.id.time_current));
	}

	@Test
	public void goesToTheNextAndThePreviousTrack() throws Exception {
		launch();
		click(R.id.next);
		assertEquals(titles[1], text(R.id.track_title));
		click(R.id.prev);
		assertEquals(titles[0], text(R.id.track_title));
	}

	@Test
	public void seeksWithTheBar() throws Exception {
		launch();
		SeekBar bar = (SeekBar) view(R.id.seekbar);
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2, 1, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2, 1, 0));
		host.run(0);
		assertTrue(bar.getProgress() > 20000);
		assertEquals(bar.getProgress(), service().getPosition(), 100);
		assertEquals(TimeFormatter.formatTime(bar.getProgress()), text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatByButtonsAndMenuAreKeptAcrossARestart() throws Exception {
		launch();
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

		controller.pause().stop().destroy();
		host = new ServiceHost(AudioService.class);
		launch();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		assertTrue(((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.shuffle_mode_on).isChecked());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
	}

	@Test
	public void stops() throws Exception {
		launch();
		menu(R.id.stop);
		assertTrue(service().isStopped() && shown(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void goesToTheCurrentTrack() throws Exception {
		launch();
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesWhatPlaysWithItsAddress() throws Exception {
		int remote = track("remote");
		launch();
		row(remote).performClick();
		host.run(100);
		menu(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, titles[remote]) + " " + files[remote], sharedText());
		contextMenu(remote, R.string.audio_context_menu_share);
		assertEquals(screen.getString(R.string.listening_to, titles[remote] + " " + files[remote]), sharedText());
	}

	@Test
	public void showsALiveStreamsInfo() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		launch();
		contextMenu(track("stream"), R.string.audio_context_menu_track_info);
		android.app.Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().startsWith(titles[track("stream")]));
		assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
				.startsWith(screen.getString(R.string.metadata_status_online)));
	}

	@Test
	public void setsATrackAsEachSoundAfterThePrompts() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowContentResolver.registerProviderInternal("media", new MediaStoreHost());
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		launch();
		contextMenu(0, R.string.audio_context_menu_ringtone);
		assertEquals(screen.getString(R.string.write_settings_permission_request),
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		host.run(0);
		Intent settings = shadowOf(screen).getNextStartedActivity();
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		host.run(100);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		contextMenu(0, R.string.audio_context_menu_notification_sound);
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void comingBackShowsWhatTheServiceDidMeanwhile() throws Exception {
		launch();
		row(1).performClick();
		host.run(100);
		controller.pause().stop();
		service().onStartCommand(new Intent(service().getPauseAction()), 0, 1);
		host.run(100);
		controller.restart().start().resume();
		host.run(100);
		assertEquals(titles[1], text(R.id.track_title));
		assertTrue(service().isPaused() && shown(R.id.play) && !shown(R.id.pause));
		assertEquals(1, service().currentTrackIndex);
	}

	@Test
	public void upReturnsToTheLauncher() throws Exception {
		launch();
		menu(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	// Rules and error paths

	@Test
	public void withNoPlaylistYetTheControlsSaySo() throws Exception {
		// The manager is still loading the playlist: its broadcast would bring it.
		app.getSharedPreferences("frog.makcrit.mak.plekenture." + name + ".PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		launch();
		click(R.id.next);
		assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTrackThatFailsToPlayShowsTheError() throws Exception {
		int remote = track("remote");
		ShadowMediaPlayer.addException(DataSource.toDataSource(files[remote]), new IOException("no such codec"));
		launch();
		row(remote).performClick();
		host.run(100);
		assertEquals(screen.getString(R.string.error_playing_track, titles[remote]), text(R.id.track_title));
		assertTrue(service().isStopped() && shown(R.id.play));
	}

	@Test
	public void aLiveStreamIsRefusedAsARingtone() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		launch();
		contextMenu(track("stream"), R.string.audio_context_menu_ringtone);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
