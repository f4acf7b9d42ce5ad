/*
 * Serves files from stubs/media over HTTP on localhost port 8000 through the JDK's built-in
 * server, choosing the content type from the file extension. Each request first opens the
 * requested latch and then waits on the hold latch, which lets tests keep a request open.
 */
package com.mivorio.dev804224.app910817;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

/**
 * Serves stubs/media on localhost:8000, as the content-server stand-in does, with a content type
 * per file and an optional hold before each answer.
 */
class MediaServer implements AutoCloseable {
	/**
	 * Reaches zero at the first request, so a test can wait until a client is connected.
	 */
	final CountDownLatch requested = new CountDownLatch(1);
	private final CountDownLatch hold;
	private final HttpServer server;

	MediaServer() throws IOException {
		// A latch at zero makes each handler's await return at once.
		this(new CountDownLatch(0));
	}

	MediaServer(CountDownLatch hold) throws IOException {
		this.hold = hold;
		// The port is fixed, so only one instance can be open at a time.
		server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
		server.createContext("/", exchange -> {
			requested.countDown();
			try {
				hold.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// getPath excludes the query, so a URL with ?token=a1 is served the same file as the
			// URL without it.
			final Path file = Paths.get("stubs/media", exchange.getRequestURI().getPath().substring(1));
			if (!Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			final String name = file.toString();
			// Any file that does not end in .ogg or .html is sent as audio/x-mpegurl.
			exchange.getResponseHeaders().set("Content-Type", name.endsWith(".ogg") ? "audio/ogg"
					: name.endsWith(".html") ? "text/html" : "audio/x-mpegurl");
			final byte[] body = Files.readAllBytes(file);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@Override
	public void close() {
		// The hold is released before stopping, so a handler still waiting on it can finish.
		hold.countDown();
		server.stop(0);
	}
}
