/*
 * Runs FileDownloader against a loopback HTTP server and watches its local broadcasts for
 * downloading, progress, done, error and cancel. Each case builds a fresh service with one start
 * command and waits in real time through Broadcasts.await. The server serves a 300 000-byte song,
 * an HTML page whose type can be refused, and a large slow file that is still running when a
 * cancel arrives.
 */
package net.mivorio.dev694783.app739145;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private static final String ACTION = "net.mivorio.dev694783.app739145.FileDownloader.broadcast.";
	private static final String EXTRA = "net.mivorio.dev694783.app739145.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final LoopbackServer server;
	/**
	 * Filled with the value 7 in the constructor, so the saved copy can be compared byte for byte.
	 */
	private final byte[] body = new byte[300000];
	private final Broadcasts broadcasts = new Broadcasts(app, ACTION + "DOWNLOADING", ACTION + "PROGRESS",
			ACTION + "DOWNLOADED", ACTION + "ERROR", ACTION + "CANCELLED");

	public FileDownloaderTest() throws Exception {
		Arrays.fill(body, (byte) 7);
		// The 6 000 000-byte slow file, with its last argument, is still downloading when the
		// cancel is sent.
		server = new LoopbackServer().serve("/song.mp3", "audio/mpeg", body, 0)
				.serve("/page.html", "text/html", "<html/>".getBytes(), 0)
				.serve("/slow.mp3", "audio/mpeg", new byte[6000000], 10);
	}

	@After
	public void stop() {
		server.close();
	}

	private ServiceController<FileDownloader> start(Intent intent) {
		return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
	}

	private Intent download(String url, File to) {
		return new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url)
				.putExtra(EXTRA + "TO_PATH", to.getAbsolutePath());
	}

	@Test
	public void downloadsAFileAndReportsProgress() throws Exception {
		File to = new File(app.getFilesDir(), "song.mp3");
		// TO_PATH is the files directory; the DOWNLOADED broadcast names files/song.mp3, a file
		// named after the URL.
		start(download(server.url("/song.mp3"), app.getFilesDir()));

		Intent done = broadcasts.await(ACTION + "DOWNLOADED");
		assertNotNull(done);
		assertEquals(to.getAbsolutePath(), done.getStringExtra(EXTRA + "TO_PATH"));
		assertNotNull(broadcasts.find(ACTION + "DOWNLOADING"));
		Intent progress = broadcasts.find(ACTION + "PROGRESS");
		// The first recorded PROGRESS already carries the full 300 000 bytes as both progress and
		// total.
		assertEquals(body.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
		assertEquals(body.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
		assertArrayEquals(body, Files.readAllBytes(to.toPath()));
	}

	@Test
	public void refusedMimeTypeAndMissingUriGiveErrors() {
		Intent intent = download(server.url("/page.html"), new File(app.getFilesDir(), "page.html"))
				.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
		start(intent);
		Intent error = broadcasts.await(ACTION + "ERROR");
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertNull(broadcasts.find(ACTION + "DOWNLOADED"));
		assertFalse(new File(app.getFilesDir(), "page.html").exists());

		broadcasts.received.clear();
		// A start without FROM_URI ends in the invalid-parameters error.
		start(new Intent(app, FileDownloader.class).putExtra(EXTRA + "TO_PATH", app.getFilesDir().getAbsolutePath()));
		error = broadcasts.await(ACTION + "ERROR");
		assertEquals(app.getString(R.string.error_invalid_parameters), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
	}

	@Test
	public void cancelStopsTheRunningDownload() {
		String url = server.url("/slow.mp3");
		ServiceController<FileDownloader> controller = start(download(url, new File(app.getFilesDir(), "slow.mp3")));
		assertNotNull(broadcasts.await(ACTION + "DOWNLOADING"));

		// The cancel names the running download by its URL, and the CANCELLED broadcast carries
		// that URL back.
		controller.withIntent(new Intent("net.mivorio.dev694783.app739145.FileDownloader.action.CANCEL")
				.putExtra(EXTRA + "FROM_URI", url)).startCommand(0, 2);
		Intent cancelled = broadcasts.await(ACTION + "CANCELLED");
		assertEquals(url, cancelled.getStringExtra(EXTRA + "FROM_URI"));
		// After the first CANCELLED is cleared, another one must still arrive.
		broadcasts.received.clear();
		assertNotNull(broadcasts.await(ACTION + "CANCELLED"));
		assertNull(broadcasts.find(ACTION + "DOWNLOADED"));

		// A cancel without extras cancels whatever runs, and is not handled as a download.
		broadcasts.received.clear();
		ServiceController<FileDownloader> idle = start(new Intent("net.mivorio.dev694783.app739145.FileDownloader.action.CANCEL"));
		assertNotNull(broadcasts.await(ACTION + "CANCELLED"));
		// Idles the service's mServiceLooper, read by reflection, and then the main looper, so any
		// handling of the bare cancel has run before checking that no error was sent.
		shadowOf((Looper) ReflectionHelpers.getField(idle.get(), "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(broadcasts.find(ACTION + "ERROR"));
	}
}
