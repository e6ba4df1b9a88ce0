package frog.makcrit.mak.plekenture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.WebHost;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	static final String P = "frog.makcrit.mak.plekenture.";
	static final String TRACK = "http://downloads.example.org/audio/silence.wav";
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> seen = new ArrayList<>();
	ServiceController<AudioCacheService> controller;

	@Before
	public void setUp() throws IOException {
		WebHost.start();
		// The support library keeps one manager for the process; each test is a new process here.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Running AsyncTask work at once on the calling thread lets a test check results without
		// waiting for background threads.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Registering null under the cache's file name drops any cache an earlier test left
		// behind, as a fresh process would have none.
		AudioCacheService.registerCache("audio_cache.dat", null);
		IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.STATUS_CHANGE");
		filter.addAction(P + "AudioCache.broadcast.ERROR");
		filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
		// Intents carrying CATEGORY_DEFAULT only match a filter that lists that category, so
		// without it no broadcast would reach seen.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				seen.add(intent);
			}
		}, filter);
	}

	/** Starts the service as the screens do: START, then bound. */
	AudioCacheService start() {
		Intent intent = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
		// The controller holds the service strongly, so the weak reference in the returned binder
		// still yields it.
		controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
		return (AudioCacheService) ((ServiceBinder) controller.get().onBind(intent)).serviceRef.get();
	}

	void send(String action, String uri, boolean overwrite) {
		// Reusing the controller delivers each command to the same bound instance; start id 2
		// marks it as a later command.
		controller.withIntent(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.OVERWRITE", overwrite)).startCommand(0, 2);
	}

	/** Runs the services started meanwhile, one by one, as the system would. */
	void runServices() throws Exception {
		// Idling first delivers what is already queued. Each started IntentService then runs
		// synchronously, and idling again delivers its broadcasts and any services it started in
		// turn. The loop ends when none is left.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			// Throws ClassCastException if a started service is not an IntentService.
			Class<? extends IntentService> type = Class.forName(i.getComponent().getClassName()).asSubclass(IntentService.class);
			Robolectric.buildIntentService(type, i).create().handleIntent().destroy();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent i : seen)
			if (i.hasExtra(P + "extra.STATUS"))
				states.add(i.getStringExtra(P + "extra.STATUS"));
		return states;
	}

	@Test
	public void downloadFetchesTheFileIntoTheCache() throws Exception {
		AudioCacheService service = start();
		send("DOWNLOAD", TRACK, false);
		runServices();
		// The exact order matters: a missing or repeated status fails the test.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states());
		assertTrue(service.isCached(TRACK));
		byte[] remote = Files.readAllBytes(new File("stubs/www/downloads.example.org/audio/silence.wav").toPath());
		assertArrayEquals(remote, Files.readAllBytes(new File(service.getCachePath(TRACK)).toPath()));
		// getLongExtra defaults to 0, so only a progress broadcast reporting the full length, e.g.
		// every byte of silence.wav, matches.
		assertTrue(seen.stream().anyMatch(i -> i.getLongExtra(P + "extra.PROGRESS_BYTES", 0) == remote.length));
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		AudioCacheService service = start();
		send("DOWNLOAD", TRACK, false);
		// The cancel is made partway through the transfer, so a partial file must be removed too.
		ServiceHost.downloadHalfway(() -> service.cancelDownload(TRACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(TRACK));
		assertFalse(service.isCached(TRACK));
		assertFalse(new File(service.getCachePath(TRACK)).exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		AudioCacheService service = start();
		send("DOWNLOAD", TRACK, false);
		runServices();
		File file = new File(service.getCachePath(TRACK));
		send("DELETE", TRACK, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		// After DELETE the status returns to READY, not NONE.
		assertEquals(CacheItem.CacheState.READY, service.getStatus(TRACK));
		assertFalse(service.isCached(TRACK));
	}

	@Test
	public void theCacheSurvivesANewServiceInstance() throws Exception {
		start().selectFile("audio_cache.dat");
		send("DOWNLOAD", TRACK, false);
		runServices();
		controller.destroy();
		AudioCacheService.registerCache("audio_cache.dat", null); // a new process holds no cache
		AudioCacheService service = start();
		service.selectFile("audio_cache.dat");
		// Draining lets any work the new instance starts while reading the cache file finish
		// before the check.
		runServices();
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(TRACK));
		assertTrue(new File(service.getCachePath(TRACK)).exists());
	}

	@Test
	public void aDownloadAnsweredWithAnErrorEndsInError() throws Exception {
		String missing = "http://downloads.example.org/audio/missing.wav";
		AudioCacheService service = start();
		send("DOWNLOAD", missing, false);
		runServices();
		assertEquals(CacheItem.CacheState.ERROR, service.getStatus(missing));
		// The error must be the last broadcast, after any status changes.
		Intent error = seen.get(seen.size() - 1);
		assertEquals(P + "AudioCache.broadcast.ERROR", error.getAction());
		assertEquals(missing, error.getStringExtra(P + "extra.FROM_URI"));
		// The missing file is answered with 404, and the message must carry that code.
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
	}

	@Test
	public void aCachedFileIsFetchedAgainOnlyToOverwriteItThenUnderANewName() throws Exception {
		AudioCacheService service = start();
		send("DOWNLOAD", TRACK, false);
		runServices();
		File first = new File(service.getCachePath(TRACK));
		send("DOWNLOAD", TRACK, false);
		// Without overwrite, a track already cached starts no service at all.
		assertNull(shadowOf(app).getNextStartedService());
		send("DOWNLOAD", TRACK, true);
		runServices();
		// The overwritten download is stored under a new path and the first file is deleted.
		assertFalse(first.exists());
		assertTrue(new File(service.getCachePath(TRACK)).exists());
	}

	@Test
	public void nothingIsFetchedWithoutStorageNorAnHtmlPage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		AudioCacheService service = start();
		assertFalse(service.downloadAudio(TRACK, false));
		assertNull(shadowOf(service).getLastForegroundNotification());
		assertNull(shadowOf(app).getNextStartedService());
		File to = new File(app.getCacheDir(), "page");
		try {
			// The call must throw IOException and leave no file at to.
			FileFetcher.download("http://downloads.example.org/audio/page.html", to, null, Collections.singleton("text/html"), null);
			fail();
		} catch (IOException e) {
			assertFalse(to.exists());
		}
	}

	@Test
	public void aDownloadAskedBeforeTheFileIsChosenIsRecordedInIt() throws Exception {
		AudioCacheService service = start();
		send("DOWNLOAD", TRACK, false);
		// The cache file is chosen after the command is queued but before its download runs.
		service.selectFile("audio_cache.dat");
		runServices();
		assertTrue(service.isCached(TRACK));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
		AudioCacheService service = start();
		service.selectFile("audio_cache.dat");
		send("DOWNLOAD", TRACK, false);
		// Switching files before the download ends must not move its record: it lands in
		// audio_cache.dat, and the current map lacks the track.
		service.selectFile("other.dat");
		runServices();
		AudioCacheMap saved = AudioCacheMap.read(app, "audio_cache.dat");
		assertTrue(saved.isCached(TRACK));
		assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(TRACK));
		assertFalse(service.hasItem(TRACK));
	}
}
