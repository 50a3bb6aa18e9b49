/*
 * Robolectric tests for the Audio258148_PlaylistManager service. Each test starts the service with
 * an action intent from intent() or expand() and waits, through Broadcasts, for the broadcast that
 * answers it. The current playlist is static state that the service reads and replaces, so
 * screenPlaylist installs a new one before every test. The outcome is read from the STATUS extra
 * and from readStatus; the saved file lives in the app's files directory under FILE.
 */
package net.mivorio.dev694783.app739145;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions and broadcasts are this prefix plus "action." or "broadcast." and a name. Extras use
	 * the different prefix X.
	 */
	static final String PM = "net.mivorio.dev694783.app739145.Audio258148.PlaylistManager.";
	static final String X = "net.mivorio.dev694783.app739145.PlaylistManager.extra.";
	static final String FILE = "Audio258148_playlist.json";
	static final String FOLDER = "Audio258148/playlist_739145_694783_258148";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Listens for the five replies the service can send; run clears what was received before each
	 * start.
	 */
	private final Broadcasts broadcasts = new Broadcasts(app, PM + "broadcast.PLAYLIST_LOADED",
			PM + "broadcast.PLAYLIST_NOT_LOADED", PM + "broadcast.PLAYLIST_EXPANDED", PM + "broadcast.PLAYLIST_SAVED", PM + "broadcast.ERROR");

	@Before
	public void screenPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		// FOLDER is the asset folder of the tracks, and the expanded playlist must carry it
		// through saving and loading.
		expander.path = FOLDER;
		expander.id = "Audio258148";
		Audio258148_PlaylistManager.setCurrentPlaylist(expander.build());
	}

	static Intent intent(String action, String filename) {
		return new Intent(PM + "action." + action, null, RuntimeEnvironment.getApplication(), Audio258148_PlaylistManager.class)
				.putExtra(X + "FILENAME", filename);
	}

	static Intent expand(int titlesResId) {
		// The titles array is a parameter so a test can pass one whose length differs from the
		// other three arrays.
		return intent("EXPAND", FILE).putExtra(X + "FILES_RES_ID", R.array.Audio258148_track_files)
				.putExtra(X + "TITLES_RES_ID", titlesResId).putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio258148_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio258148_track_types).putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent run(Intent intent, String awaited) {
		broadcasts.received.clear();
		// Creates a new service instance and hands it a single start, as the system would.
		Robolectric.buildService(Audio258148_PlaylistManager.class, intent).create().startCommand(0, 1);
		return broadcasts.await(PM + "broadcast." + awaited);
	}

	private String status(Intent intent, String awaited) {
		return run(intent, awaited).getStringExtra(X + "STATUS");
	}

	@Test
	public void expandSavesAndLoadReadsThePlaylistBack() {
		// Expanding with SAVE_AFTER_EXPANDING sends PLAYLIST_EXPANDED first and then
		// PLAYLIST_SAVED, and run waits for the second.
		assertNotNull(run(expand(R.array.Audio258148_track_titles), "PLAYLIST_SAVED"));
		assertNotNull(broadcasts.find(PM + "broadcast.PLAYLIST_EXPANDED"));
		assertEquals(PlaylistStatus.SAVED, Audio258148_PlaylistManager.readStatus(app));
		Playlist expanded = Audio258148_PlaylistManager.getCurrentPlaylist();
		assertEquals(5, expanded.size());
		assertEquals(FOLDER, expanded.folder);
		assertTrue(expanded.getItem(4).type.isLiveStream());

		// The current index and shuffle order are changed before saving, so the load can show that
		// both are stored.
		expanded.setCurrentIndex(3);
		expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		expanded.shuffle();
		assertNotNull(run(intent("SAVE", FILE), "PLAYLIST_SAVED"));
		// The file was written moments ago, so a maximum age of 60000 ms makes it FRESH.
		Intent loaded = run(intent("LOAD", FILE).putExtra(X + "MAX_AGE_MILLISECS", 60000L), "PLAYLIST_LOADED");
		assertEquals("Audio258148", loaded.getStringExtra(X + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, Audio258148_PlaylistManager.readStatus(app));
		Playlist playlist = Audio258148_PlaylistManager.getCurrentPlaylist();
		// The loaded playlist is a new object that isSame reports equal to the one saved.
		assertTrue(playlist != expanded && playlist.isSame(expanded));
		assertEquals(FOLDER, playlist.folder);
		assertEquals(3, playlist.getCurrentIndex());
		assertEquals(expanded.shuffleOrder, playlist.shuffleOrder);
		assertEquals("Remote Tone", playlist.getItem(3).title);
		assertTrue(playlist.getItem(3).isDownloadable());
		assertTrue(playlist.getItem(4).type.isLiveStream());
	}

	@Test
	public void loadRefusesStaleMissingUnnamedAndCorruptFiles() throws Exception {
		run(intent("SAVE", FILE), "PLAYLIST_SAVED");
		// Sleeping 5 ms makes the file older than the 1 ms limit, so it is refused as STALE.
		Thread.sleep(5);
		assertEquals("STALE", status(intent("LOAD", FILE).putExtra(X + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED"));
		assertEquals("NOT_FOUND", status(intent("LOAD", "none.json"), "PLAYLIST_NOT_LOADED"));
		// An empty name answers with ERROR, but a corrupt file answers with PLAYLIST_NOT_LOADED;
		// both carry ERROR_LOADING.
		assertEquals("ERROR_LOADING", status(intent("LOAD", ""), "ERROR"));
		try (FileOutputStream out = app.openFileOutput("corrupt.json", 0)) {
			out.write("{\"items\":".getBytes());
		}
		assertEquals("ERROR_LOADING", status(intent("LOAD", "corrupt.json"), "PLAYLIST_NOT_LOADED"));
		assertNull(broadcasts.find(PM + "broadcast.PLAYLIST_LOADED"));
	}

	@Test
	public void expandAndSaveFailWithoutAPlaylistOrWithUnevenArrays() {
		// activity_000_classes passed as titles gives arrays of uneven length, so expanding fails.
		assertEquals("ERROR_EXPANDING", status(expand(R.array.activity_000_classes), "ERROR"));
		Audio258148_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("ERROR_EXPANDING", status(expand(R.array.Audio258148_track_titles), "ERROR"));
		assertEquals("ERROR_SAVING", status(intent("SAVE", FILE), "ERROR"));
		assertNull(broadcasts.find(PM + "broadcast.PLAYLIST_EXPANDED"));
	}

	@Test
	public void cancelStopsALoad() {
		run(intent("SAVE", FILE), "PLAYLIST_SAVED");
		broadcasts.received.clear();
		ServiceController<Audio258148_PlaylistManager> controller =
				Robolectric.buildService(Audio258148_PlaylistManager.class, intent("LOAD", FILE)).create();
		// The service's worker looper is read by reflection and paused, so the LOAD stays queued
		// and does not run yet.
		Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
		shadowOf(worker).pause();
		controller.startCommand(0, 1);
		// The cancel is sent while the load is still waiting, and the test expects it to take
		// effect before the load runs once the looper resumes.
		controller.withIntent(intent("CANCEL", null)).startCommand(0, 2);
		shadowOf(worker).unPause();
		assertEquals("CANCELLED_LOADING", broadcasts.await(PM + "broadcast.ERROR").getStringExtra(X + "STATUS"));
		assertNull(broadcasts.find(PM + "broadcast.PLAYLIST_LOADED"));
	}
}
