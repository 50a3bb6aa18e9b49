/*
 * Tests that the fetch task builds track figures from a live server's status line and that the
 * metadata task reads an asset's title. Each task hands its result to a receiver that stores it in
 * an AtomicReference, and await polls that reference. An empty result must be the shared
 * TrackInfo.empty() instance, since it is checked by identity.
 */
package net.mivorio.dev694783.app739145;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import mediaserver.MediaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Set by the receiver and polled by await; the AtomicReference lets a value set on any thread
	 * be seen by the test thread.
	 */
	private final AtomicReference<TrackInfo> received = new AtomicReference<>();
	private final TrackInfoReceiver receiver = received::set;

	private TrackInfo await() throws InterruptedException {
		// Runs at most 500 rounds of 20 ms, about ten seconds, idling the main looper so results
		// posted to it are delivered; gives null if nothing arrived.
		for (int i = 0; i < 500 && received.get() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return received.get();
	}

	private AssetFileDescriptor openTrack(String name) throws Exception {
		return RuntimeEnvironment.getApplication().getAssets().openFd("Audio258148/playlist_739145_694783_258148/" + name);
	}

	@Test
	public void liveStreamFiguresComeFromTheServersStatusLine() throws Exception {
		MediaServer server = new MediaServer(0, new File("stubs/media"), "live_tone.mp3", 5);
		String live = "http://127.0.0.1:" + server.getPort() + "/live";
		try (InputStream listener = new URL(live).openStream()) {
			// Reading from /live first makes this test a connected listener, which is why the
			// status line reports one current, peak and unique listener.
			listener.read(new byte[100]);
			new TrackInfoFetchTask(receiver).execute(new String[]{live});
			TrackInfo info = await();
			assertEquals(1, info.currentListeners);
			assertEquals(1, info.serverStatus);
			assertEquals(1, info.peakListeners);
			// 5 is the limit passed to the server above, and 32 is the bitrate the server takes
			// from the first frame of live_tone.mp3.
			assertEquals(5, info.maxListeners);
			assertEquals(1, info.uniqueListeners);
			assertEquals(32, info.bitrate);
			assertEquals("Live Tone", info.getSongTitle());
		} finally {
			server.stop();
		}
	}

	@Test
	public void noServerGivesEmptyInfo() throws Exception {
		int port;
		// Binding port 0 and then closing the socket gives a port that is most likely unused, so
		// the fetch finds no server.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		new TrackInfoFetchTask(receiver).execute(new String[]{"http://127.0.0.1:" + port + "/live"});
		assertSame(TrackInfo.empty(), await());
	}

	@Test
	public void assetTitleIsRead() throws Exception {
		AssetFileDescriptor afd = openTrack("track_02.mp3");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
				afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening Tone");
		new MetadataLoadTask(receiver).execute(new AssetFileDescriptor[]{afd});
		assertEquals("Evening Tone", await().getSongTitle());
	}

	@Test
	public void untitledAssetGivesEmptyInfoAndCancelledTaskGivesNothing() throws Exception {
		new MetadataLoadTask(receiver).execute(new AssetFileDescriptor[]{openTrack("track_01.mp3")});
		assertSame(TrackInfo.empty(), await());

		// Cleared so that the result of the first task cannot satisfy the null check below.
		received.set(null);
		MetadataLoadTask task = new MetadataLoadTask(receiver);
		// The task is cancelled before execute, and the test expects no result at all, not even
		// the empty info.
		task.cancel(true);
		task.execute(new AssetFileDescriptor[]{openTrack("track_03.mp3")});
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(received.get());
	}
}
