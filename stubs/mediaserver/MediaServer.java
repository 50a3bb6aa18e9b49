/*
 * Stand-in for the remote audio host and its Shoutcast streaming server, which cannot be had here.
 * It serves the MP3 files of a folder over HTTP for download, streams one of them in an endless loop
 * at /live, and answers /7.html with a Shoutcast-style status line computed from its own state:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 *
 * Start (see README): java stubs/mediaserver/MediaServer.java 8739 stubs/media live_tone.mp3 32
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class MediaServer {
	private static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int[] MPEG2_LAYER3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

	private final HttpServer server;
	private final File folder;
	private final byte[] liveAudio;
	private final String liveTitle;
	private final int liveBitrate;
	private final int maxListeners;
	/** Open stream connections by client address. */
	private final Map<String, Integer> listeners = new HashMap<>();
	private int peakListeners;

	/**
	 * Starts serving folder on port (0 for a free one); liveName is the file of the folder that /live
	 * streams; at most maxListeners stream connections are let in at once.
	 */
	public MediaServer(int port, File folder, String liveName, int maxListeners) throws IOException {
		this.folder = folder;
		this.maxListeners = maxListeners;
		byte[] live = Files.readAllBytes(new File(folder, liveName).toPath());
		int audioStart = id3Size(live);
		liveTitle = id3Title(live, audioStart);
		liveBitrate = bitrate(live, audioStart);
		liveAudio = Arrays.copyOfRange(live, audioStart, live.length);
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/7.html")) {
				sendStatus(exchange);
			} else if (path.equals("/live")) {
				stream(exchange);
			} else {
				File file = new File(folder, path.substring(1));
				if (path.indexOf('/', 1) >= 0 || !file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			}
		} finally {
			exchange.close();
		}
	}

	private void sendStatus(HttpExchange exchange) throws IOException {
		String line;
		synchronized (listeners) {
			// STREAMSTATUS is always 1 in this stub, whereas a Shoutcast server reports 0 while no
			// source is connected. SONGTITLE is the title read once from the live file's ID3 tag,
			// not a title sent by a source that changes from song to song.
			line = currentListeners() + ",1," + peakListeners + "," + maxListeners + "," + listeners.size() + ","
					+ liveBitrate + "," + liveTitle;
		}
		byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Sends the live file over and over, paced at its bitrate, until the client goes away. */
	private void stream(HttpExchange exchange) throws IOException {
		String client = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (listeners) {
			int current = currentListeners();
			if (current >= maxListeners) {
				exchange.sendResponseHeaders(503, -1);
				return;
			}
			listeners.merge(client, 1, Integer::sum);
			peakListeners = Math.max(peakListeners, current + 1);
		}
		try {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// icy-name carries the track title in this stub, whereas a Shoutcast server sends the
			// station name in this header.
			exchange.getResponseHeaders().add("icy-name", liveTitle);
			exchange.getResponseHeaders().add("icy-br", String.valueOf(liveBitrate));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			int chunk = Math.max(liveBitrate, 8) * 1000 / 8 / 4;
			for (int offset = 0; ; offset = (offset + chunk) % liveAudio.length) {
				out.write(liveAudio, offset, Math.min(chunk, liveAudio.length - offset));
				out.flush();
				Thread.sleep(250);
			}
		} catch (IOException | InterruptedException e) {
			// The client went away.
		} finally {
			synchronized (listeners) {
				listeners.computeIfPresent(client, (key, count) -> count > 1 ? count - 1 : null);
			}
		}
	}

	/** Open stream connections of all clients; called holding the listeners lock. */
	private int currentListeners() {
		int current = 0;
		for (int count : listeners.values()) {
			current += count;
		}
		return current;
	}

	/** The size of the ID3v2 tag at the start of data, 0 without one. */
	private static int id3Size(byte[] data) {
		if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
			return 0;
		}
		return 10 + synchsafe(data, 6);
	}

	private static int synchsafe(byte[] data, int at) {
		return (data[at] & 0x7f) << 21 | (data[at + 1] & 0x7f) << 14 | (data[at + 2] & 0x7f) << 7 | (data[at + 3] & 0x7f);
	}

	/** The TIT2 frame of an ID3v2.3 or v2.4 tag, "" without one. */
	private static String id3Title(byte[] data, int tagEnd) {
		int at = 10;
		while (at + 10 <= tagEnd && data[at] != 0) {
			String id = new String(data, at, 4, StandardCharsets.ISO_8859_1);
			int size = data[3] >= 4 ? synchsafe(data, at + 4) : (data[at + 4] & 0xff) << 24
					| (data[at + 5] & 0xff) << 16 | (data[at + 6] & 0xff) << 8 | (data[at + 7] & 0xff);
			if (id.equals("TIT2") && size > 0) {
				Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
						StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
				Charset charset = charsets[Math.min(data[at + 10] & 0xff, 3)];
				return new String(data, at + 11, size - 1, charset).replace("\0", "").trim();
			}
			at += 10 + size;
		}
		return "";
	}

	/** The bitrate in kbps of the first MPEG Layer III frame at or after start, 0 without one. */
	private static int bitrate(byte[] data, int start) {
		for (int at = start; at + 2 < data.length; at++) {
			if ((data[at] & 0xff) == 0xff && (data[at + 1] & 0xe0) == 0xe0 && (data[at + 1] >> 1 & 3) == 1) {
				int index = (data[at + 2] & 0xff) >> 4;
				if (index < 15) {
					return ((data[at + 1] >> 3 & 3) == 3 ? MPEG1_LAYER3_KBPS : MPEG2_LAYER3_KBPS)[index];
				}
			}
		}
		return 0;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 4) {
			System.err.println("usage: MediaServer <port> <folder> <live file> <max listeners>");
			System.exit(2);
		}
		MediaServer server = new MediaServer(Integer.parseInt(args[0]), new File(args[1]), args[2], Integer.parseInt(args[3]));
		System.out.println("MediaServer on port " + server.getPort() + ": http://localhost:" + server.getPort() + "/live");
	}
}
