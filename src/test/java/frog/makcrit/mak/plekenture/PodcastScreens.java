package frog.makcrit.mak.plekenture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.WebHost;

/**
 * What the tests of a podcast list screen and its episode screen share: the screen's name (its
 * class, its episode class and resources follow from it), the app's services run as Android would,
 * the feed the list shows, and a person's taps.
 */
abstract class PodcastScreens {

	static List<Object[]> names() {
		// Each name selects the classes and resources: Podcast30461 gives Podcast30461_Episode and
		// R.array.Podcast30461_track_files.
		return Arrays.asList(new Object[][] {{"Podcast30461"}, {"Podcast30462"}, {"Podcast30464"}, {"Podcast30465"}, {"Podcast30466"},
				{"Podcast30467"}, {"Podcast30468"}, {"Podcast30471"}, {"Podcast30472"}, {"Podcast30473"}});
	}

	final String name;
	final Application app = RuntimeEnvironment.getApplication();
	ServiceHost host;
	ActivityController<? extends Activity> controller;
	Activity screen;

	PodcastScreens(String name) {
		this.name = name;
	}

	@Before
	public void startServices() throws Exception {
		// The support library keeps one broadcast manager for the whole run: earlier screens' receivers go.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		WebHost.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Async tasks run at once on the calling thread, so a screen's background work is done
		// when the call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AudioCacheService.registerCache("audio_cache.dat", null);
		// The shared audio cache and the screen's own cache are both registered before any screen
		// opens.
		AudioCacheService.registerCache(name + "_cache.dat", null);
		// AudioService runs hosted, with AudioCacheService bound and started with its START
		// action.
		host = new ServiceHost(AudioService.class).bind(AudioCacheService.class, "frog.makcrit.mak.plekenture.AudioCache.action.START");
	}

	@After
	public void restoreWebHost() throws Exception {
		WebHost.start();
	}

	/** Points the app's HTTP at a port where nothing answers. */
	static void webHostUnreachable() throws Exception {
		// Port 0 picks a free port, and the socket closes when the try ends, so nothing listens
		// there while HTTP goes through it as a proxy.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
	}

	/** The texts of one tag of each item of the screen's feed, as the stand-in web host serves it. */
	List<String> feed(String tag) throws Exception {
		String url = app.getResources().getStringArray(res("_track_files", "array"))[0];
		String xml = new String(Files.readAllBytes(new File("stubs/www/" + url.substring("http://".length())).toPath()), "UTF-8");
		List<String> texts = new ArrayList<>();
		// The lazy match with DOTALL takes the first tag after each <item>, across lines, so
		// channel-level tags before the first item are skipped.
		Matcher item = Pattern.compile("<item>.*?<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
		while (item.find()) {
			texts.add(item.group(1));
		}
		return texts;
	}

	/** A feed's date (RFC 822) in ms. */
	static long date(String text) throws Exception {
		// Locale.US, so day and month names parse whatever the default locale is.
		return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.US).parse(text).getTime();
	}

	int res(String suffix, String type) {
		// getIdentifier returns 0 when the screen has no resource of that name.
		return app.getResources().getIdentifier(name + suffix, type, app.getPackageName());
	}

	/** Starts the list screen by a tap on its title in the launcher. */
	void launch() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.getListView();
		int i = Arrays.asList(main.getResources().getStringArray(R.array.launcher_titles)).indexOf(main.getString(res("_activity_title", "string")));
		// getChildAt only finds rows that have been laid out, so the launcher row must be on
		// screen.
		list.performItemClick(list.getChildAt(i), i, i);
		open(shadowOf(main).getNextStartedActivity());
	}

	/** Starts the screen that the current one asked for. */
	void open(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		screen = controller.get();
		// After each step, services and 100 ms of time are run, so the screen has settled.
		host.run(100);
	}

	View view(int id) {
		return screen.findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	View row(int i) {
		// Counts laid-out children only, so row i is the i-th visible row.
		return ((RecyclerView) view(R.id.recycler)).getChildAt(i);
	}

	AudioItem episode(int i) {
		return ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(i);
	}

	void click(int id) throws Exception {
		view(id).performClick();
		host.run(100);
	}

	void menu(int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		host.run(100);
	}

	/** A long press on the view, then a tap on the item of the context menu with the given title. */
	void contextMenu(View view, int title) throws Exception {
		pick(view, title);
		host.run(100);
	}

	void pick(View view, int title) {
		view.performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (screen.getString(title).equals(items.getItemAtPosition(i).toString())) {
				items.performItemClick(null, i, i);
				return;
			}
		}
		// Fails the test when no item of the menu has the title.
		throw new AssertionError("no item " + screen.getString(title));
	}

	/** Runs the download the screen has asked for, cancelled halfway by the person. */
	void cancelHalfway(Runnable cancel) throws Exception {
		ServiceHost.downloadHalfway(cancel);
		host.run(100);
	}

	AudioService player() {
		return host.get(AudioService.class);
	}

	AudioCacheService cache() {
		return host.get(AudioCacheService.class);
	}

	String started() {
		return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
	}

	String sharedText() {
		Intent send = shadowOf(screen).getNextStartedActivity();
		// null when the next started activity is not a send.
		return Intent.ACTION_SEND.equals(send.getAction()) ? send.getStringExtra(Intent.EXTRA_TEXT) : null;
	}
}
