/*
 * Tests AudioService on its own. The bound instance is taken from its binder, given a playlist
 * built from the app's resources, and driven by start commands that carry an action and optionally
 * a track index. Broadcasts records the service's state, text, position, track and error
 * broadcasts. extras() reads one extra from every broadcast of one action and then drops them, so
 * each assertion sees only what happened since the last read. Every track is registered as 2 s
 * long with 0.1 s of preparation, so idling the main looper carries playback through preparing,
 * playing and completion.
 */
package net.mivorio.dev694783.app739145;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	static final String P = "net.mivorio.dev694783.app739145.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final Broadcasts broadcasts = new Broadcasts(app, P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED",
			P + "broadcast.POSITION_CHANGED", P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR");
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;
	private int startId;

	/**
	 * Builds a playlist in the test folder from parallel arrays; the titles array fills two of
	 * addTracks' arguments.
	 */
	static Playlist playlist(String id, String[] files, String[] titles, String[] types) {
		Playlist.Builder builder = new Playlist.Builder(id, "Tones");
		builder.folder = PlaylistManagerTest.FOLDER;
		return builder.addTracks(files, titles, titles, types).build();
	}

	/** The host's part: media info for each track's data source (2 s long, prepared in 0.1 s). */
	@Before
	public void bindToThePlaylist() throws IOException {
		Resources res = app.getResources();
		playlist = playlist("Audio258148", res.getStringArray(R.array.Audio258148_track_files),
				res.getStringArray(R.array.Audio258148_track_titles), res.getStringArray(R.array.Audio258148_track_types));
		for (AudioItem item : playlist.items) {
			// Remote items are keyed by their URI string, and local ones by the asset descriptor
			// under the playlist folder, matching the data source the service opens.
			if (item.isRemote()) {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.uri), new ShadowMediaPlayer.MediaInfo(2000, 100));
			} else {
				try (AssetFileDescriptor afd = app.getAssets().openFd(playlist.folder + "/" + item.uri)) {
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(2000, 100));
				}
			}
		}
		Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
		controller = Robolectric.buildService(AudioService.class, start).create();
		// The binder keeps a reference to the service instance, so the test calls its methods
		// directly.
		service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
		service.setPlaylist(playlist);
	}

	private void send(String action, int track) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		// A negative track sends the action with no index extra.
		if (track >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", track);
		}
		// Each command gets the next start id.
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	private void idle(long millis) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private List<String> extras(String action, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent intent : broadcasts.received) {
			// Values are collected in arrival order, then every broadcast of that action is
			// removed, including any whose extra was missing.
			if (intent.getAction().equals(P + "broadcast." + action)) {
				values.add(String.valueOf(intent.getExtras().get(P + "extra." + extra)));
			}
		}
		broadcasts.received.removeIf(intent -> intent.getAction().equals(P + "broadcast." + action));
		return values;
	}

	@Test
	public void playPauseResumeSeekAndStop() {
		send(service.getPlayAction(), 1);
		idle(0);
		assertEquals(Arrays.asList("1"), extras("TRACK_CHANGED", "TRACK_INDEX"));
		assertEquals(Arrays.asList("Evening Tone"), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		// After the 100 ms preparation the state has moved from Preparing to Playing.
		idle(100);
		assertEquals(Arrays.asList("Preparing", "Playing"), extras("STATE_CHANGED", "STATE"));
		assertEquals(2000, service.getDuration());
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		service.seekTo(500);
		idle(0);
		assertEquals(Arrays.asList("500"), extras("POSITION_CHANGED", "SEEK_POSITION"));
		send(service.getPauseAction(), -1);
		send(service.getPlayAction(), 1);
		idle(0);
		assertEquals(Arrays.asList("Paused", "Playing"), extras("STATE_CHANGED", "STATE"));
		assertTrue(service.getCurrentPosition() >= 500);

		send(service.getStopAction(), -1);
		idle(0);
		assertEquals(Arrays.asList("Stopped"), extras("STATE_CHANGED", "STATE"));
		assertEquals(Arrays.asList(""), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		// A stopped service reports position -1 and leaves the foreground.
		assertEquals(-1, service.getCurrentPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void nextAndPrevFollowTheShuffleOrder() {
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Worked order: starting at 2, next gives 4, then 0; prev gives 4, then 2, and a prev from
		// the first entry wraps to the last, giving 1.
		playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 4, 0, 3, 1));
		send(service.getPlayAction(), 2);
		send(service.getNextAction(), -1);
		send(service.getNextAction(), -1);
		send(service.getPrevAction(), -1);
		send(service.getPrevAction(), -1);
		send(service.getPrevAction(), -1);
		idle(0);
		assertEquals(Arrays.asList("2", "4", "0", "4", "2", "1"), extras("TRACK_CHANGED", "TRACK_INDEX"));
		// idle(0) does not cover the 100 ms preparation, so the last track is still preparing.
		assertEquals("Preparing", service.getState().name());
	}

	@Test
	public void theEndOfATrackMovesOnByTheRepeatMode() {
		// 2150 ms covers the 100 ms preparation plus the 2000 ms track. ONE_TRACK replays 0,
		// giving 0 and 0; ALL_TRACKS wraps from the last track 4 to 0, giving 4 and 0.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 0);
		idle(2150);
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 4);
		idle(2150);
		assertEquals(Arrays.asList("0", "0", "4", "0"), extras("TRACK_CHANGED", "TRACK_INDEX"));
		// Drops the state broadcasts of the first two runs.
		extras("STATE_CHANGED", "STATE");

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 4);
		idle(2150);
		// With repeat off, the end of the track stops playback and the current index stays at 4.
		assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), extras("STATE_CHANGED", "STATE"));
		assertEquals(4, playlist.getCurrentIndex());
	}

	@Test
	public void aFailingDataSourceGivesAnError() {
		// Track 3 is remote; its data source throws, which becomes an error broadcast naming the
		// track, and the service stops.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(3).uri), new IOException("refused"));
		send(service.getPlayAction(), 3);
		idle(0);
		assertEquals(Arrays.asList("Unable to play Remote Tone"), extras("ERROR", "ERROR_MESSAGE"));
		assertTrue(service.isStopped());

		// A playlist whose only file is not among the assets also ends in an error broadcast
		// naming its title.
		service.setPlaylist(playlist("missing", new String[]{"none.mp3"}, new String[]{"Gone"}, new String[]{"FILE"}));
		send(service.getPlayAction(), 0);
		idle(0);
		assertEquals(Arrays.asList("Unable to play Gone"), extras("ERROR", "ERROR_MESSAGE"));
	}

	@Test
	public void playOfAnotherPlaylistWaitsForTheManagersLoad() {
		// Saves the current playlist as other.json through the manager and waits for it, so the
		// load intent below has a file to read.
		Audio258148_PlaylistManager.setCurrentPlaylist(playlist);
		Robolectric.buildService(Audio258148_PlaylistManager.class, PlaylistManagerTest.intent("SAVE", "other.json")).create().startCommand(0, 1);
		assertNotNull(new Broadcasts(app, PlaylistManagerTest.PM + "broadcast.PLAYLIST_SAVED").await(PlaylistManagerTest.PM + "broadcast.PLAYLIST_SAVED"));
		service.setPlaylist(playlist("missing", new String[]{"none.mp3"}, new String[]{"Gone"}, new String[]{"FILE"}));

		Intent load = Audio258148_PlaylistManager.createLoadIntent(app, "other.json");
		// The play command names the Audio258148 playlist while the service holds another one, so
		// the service sends the pending load intent instead of playing and stays stopped.
		controller.withIntent(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.PLAYLIST_ID", "Audio258148")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)))
				.startCommand(0, 1);
		Intent sent = shadowOf(app).getNextStartedService();
		assertEquals(load.getAction(), sent.getAction());
		assertTrue(service.isStopped());

		// Running the manager with that intent loads the playlist, after which the service plays
		// track 2, Night Tone, from it.
		Robolectric.buildService(Audio258148_PlaylistManager.class, sent).create().startCommand(0, 2);
		assertEquals(2, broadcasts.await(P + "broadcast.TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
		assertEquals("Audio258148", service.getPlaylist().id);
		assertEquals("Night Tone", service.getNowPlayingText());
	}
}
