package frog.makcrit.mak.plekenture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Runs the app's services in the test host as Android would: the bound services are created at
 * once and bound for real, and each intent the app starts a service with is handed to it
 * (an IntentService handles it on a fresh instance). Every track plays for a minute, as a device's
 * codecs would find.
 */
final class ServiceHost {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> running = new HashMap<>();
	/** The class names of the services started so far, in order. */
	final List<String> started = new ArrayList<>();

	@SafeVarargs
	ServiceHost(Class<? extends Service>... bound) {
		// Every player in the test reports a 60000 ms (one minute) track and prepares after 10 ms.
		// This is set before any service is built, so the players those services create see it
		// too.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
		for (Class<? extends Service> type : bound) {
			Service service = Robolectric.buildService(type).create().get();
			running.put(type.getName(), service);
			// The binder is taken once, so every bind to this component gets the same binder,
			// whatever the intent.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(null));
		}
	}

	/**
	 * Creates a second bound service: the app's binds by intents of these actions get it (the
	 * others get the first).
	 */
	ServiceHost bind(Class<? extends Service> type, String... actions) {
		Service service = Robolectric.buildService(type).create().get();
		running.put(type.getName(), service);
		for (String action : actions) {
			// Binds by one of these actions get this binder; binds to the same component by other
			// intents still get the one registered first.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type), new ComponentName(app, type), service.onBind(null));
		}
		return this;
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T get(Class<T> type) {
		// Gives null for a service that was never bound or started, and for an IntentService,
		// which is not kept.
		return (T) running.get(type.getName());
	}

	/** Hands every started intent to its service, then lets the main thread run for ms. */
	void run(long ms) throws Exception {
		// Runs the posted work first, so services started from it are queued before the loop
		// drains them.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			started.add(type.getName());
			Service service = running.get(type.getName());
			if (service != null) {
				// Every start goes to the same instance with flags 0 and start id 1.
				service.onStartCommand(intent, 0, 1);
			} else if (IntentService.class.isAssignableFrom(type)) {
				// Each intent gets a new instance, which is destroyed after handling it, so no
				// state carries over to the next intent.
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
			} else {
				// Kept, so later intents and get() reach this same instance.
				running.put(type.getName(), Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1).get());
			}
			// Lets services started while handling this intent join the queue this loop drains.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Advances the clock by ms, so a one-minute track only completes when ms is at least
		// 60000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Runs the download last asked for from a host that sends half the file and waits,
	 * while cancel runs; the cancel reaches that downloader, as on a device.
	 */
	static void downloadHalfway(Runnable cancel) throws Exception {
		CountDownLatch half = new CountDownLatch(1);
		CountDownLatch rest = new CountDownLatch(1);
		// Backlog 1 on a free loopback port. Only the port goes into the proxy settings, so
		// http.proxyHost must already name loopback, as WebHost.start() sets it.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
		new Thread(() -> {
			try (Socket s = server.accept()) {
				// Reads the request headers up to the blank line before answering.
				new BufferedReader(new InputStreamReader(s.getInputStream())).lines().filter(String::isEmpty).findFirst();
				// Content-Length 2 but only "A" is sent, so the downloader blocks waiting for the
				// second byte.
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nA".getBytes());
				half.countDown();
				rest.await();
				s.getOutputStream().write('B');
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		shadowOf(Looper.getMainLooper()).idle();
		Application app = RuntimeEnvironment.getApplication();
		// The first queued start, expected to be the download.
		Intent download = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
		Thread worker = new Thread(() -> downloader.onHandleIntent(download));
		worker.start();
		half.await();
		shadowOf(Looper.getMainLooper()).idle();
		cancel.run();
		// The cancel's intent goes to this same instance with start id 2; building a new
		// IntentService would not reach the running download.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Sends the last byte so the worker's read can end and join returns.
		rest.countDown();
		worker.join();
	}
}
