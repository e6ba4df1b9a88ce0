package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote hosts the app names (podcast feeds and their audio, remote files, stream
 * servers and their status pages), which cannot be reached here. It is an HTTP proxy on a loopback
 * port that serves the files kept under stubs/www/HOST/PATH, and 404 for any other address.
 * {@link #start()} points the JVM's HTTP at it through the standard proxy settings.
 */
public final class WebHost {

	private static final File ROOT = new File("stubs/www");
	private static HttpServer server;

	private WebHost() {
	}

	/** Starts the host once and sets http.proxyHost and http.proxyPort to it. */
	public static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", WebHost::serve);
			server.setExecutor(Executors.newCachedThreadPool(task -> {
				Thread thread = new Thread(task, "WebHost");
				thread.setDaemon(true);
				return thread;
			}));
			server.start();
		}
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private static void serve(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		File file = new File(ROOT, host + uri.getPath());
		try (OutputStream out = exchange.getResponseBody()) {
			if (!file.isFile() || !file.getCanonicalPath().startsWith(ROOT.getCanonicalPath())) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			String type = Files.probeContentType(file.toPath());
			exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			exchange.sendResponseHeaders(200, head ? -1 : file.length());
			if (!head) {
				Files.copy(file.toPath(), out);
			}
		}
	}
}
