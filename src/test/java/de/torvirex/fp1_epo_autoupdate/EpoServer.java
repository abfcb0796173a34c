/*
 * Starts a loopback HTTP server that answers every request with SERVED and a Last-Modified of the
 * current time, and counts the requests. The constructor writes its address into the app's shared
 * preferences, so the next HttpFetcher downloads from it. Static helpers point the settings at any
 * address, including a closed port. They also let a test wait until the fetcher's background work
 * and its main-thread callbacks have all run.
 */
package de.torvirex.fp1_epo_autoupdate;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

// An EPO server on 127.0.0.1 that the app's settings point at; it serves SERVED as new.
class EpoServer {
	/**
	 * The file the update writes; tests put old data here first and read it back afterwards.
	 */
	static final Path EPO = Paths.get("/data/misc/EPO.DAT");
	static final byte[] SERVED = "new EPO data".getBytes();
	final AtomicInteger requests = new AtomicInteger();

	EpoServer(boolean sendLength) throws IOException {
		// Port 0 makes the system pick a free port, which is read back when the settings are
		// written.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
			// A length of 0 makes the JDK server send the body chunked with no Content-Length,
			// which the app reports as "Download incomplete".
			exchange.sendResponseHeaders(200, sendLength ? SERVED.length : 0);
			exchange.getResponseBody().write(SERVED);
			exchange.close();
		});
		server.start();
		pointAt("127.0.0.1", Integer.toString(server.getAddress().getPort()));
	}

	static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Settings.FILE_NAME, Context.MODE_PRIVATE);
	}

	static void pointAt(String server, String port) {
		settings().edit().putString(Settings.HTTP_SERVER_KEY, server).putString(Settings.HTTP_PORT_KEY, port).commit();
	}

	// Points the app at a port on 127.0.0.1 that nothing listens on.
	static void pointAtClosedPort() throws IOException {
		// The socket is closed when the try block ends, so the port was free a moment ago but
		// nothing listens on it, and a connection is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			pointAt("127.0.0.1", Integer.toString(closed.getLocalPort()));
		}
	}

	// Waits until the started HttpFetcher has run, then delivers its progress and result.
	static void awaitFetcher() throws InterruptedException {
		// The first idle runs whatever the main looper holds, such as the receiver or onCreate, so
		// the fetcher gets started.
		shadowOf(Looper.getMainLooper()).idle();
		CountDownLatch done = new CountDownLatch(1);
		// AsyncTask.execute queues on this serial executor, so this countdown runs only after the
		// fetcher's background work has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(30, TimeUnit.SECONDS);
		// The second idle delivers the progress updates and the result that the background work
		// posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
