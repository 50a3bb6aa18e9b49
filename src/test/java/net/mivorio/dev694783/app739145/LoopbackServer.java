package net.mivorio.dev694783.app739145;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Plays the remote side in tests: serves fixed bodies on 127.0.0.1.
 */
final class LoopbackServer implements AutoCloseable {
	final HttpServer server;

	LoopbackServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	/** Serves body at path with the given MIME type, sent slowly when delayMillis is above 0. */
	LoopbackServer serve(String path, String mimeType, byte[] body, long delayMillis) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().add("Content-Type", mimeType);
			// The length is known up front, so the client knows the full size before the slow
			// chunks arrive.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// Writes 4096-byte chunks and sleeps after each one, including the last; a
				// 10000-byte body is sent as 4096, 4096 and 1808 bytes with three pauses.
				for (int i = 0; i < body.length; i += 4096) {
					out.write(body, i, Math.min(4096, body.length - i));
					out.flush();
					if (delayMillis > 0) {
						Thread.sleep(delayMillis);
					}
				}
			} catch (InterruptedException | IOException e) {
				// The client went away.
			}
		});
		return this;
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
