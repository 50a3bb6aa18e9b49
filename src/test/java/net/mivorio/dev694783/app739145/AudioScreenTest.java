/*
 * Drives the audio screen under Robolectric, with the test acting as the host system. Binds to the
 * playback and cache services are answered with binders from service controllers, and
 * started-service intents are delivered by hand. Each track's data source is registered with
 * ShadowMediaPlayer as a one-minute track. Every test calls start(), which opens the activity
 * through its launcher entry and waits for the five playlist rows. run() then pumps the main
 * looper and pending service starts until a condition holds, while helpers press rows, context
 * menu entries, options and buttons as a user does. stop() tears everything down after each test.
 */
package net.mivorio.dev694783.app739145;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mediaserver.MediaServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The audio screen's jobs, started from its launcher entry, with this test as the host. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
	/**
	 * Package prefix that the app's action names are built from.
	 */
	private static final String P = "net.mivorio.dev694783.app739145.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Maps each component class name to its controller, so every start and bind of one service
	 * reaches the same instance until service() replaces it.
	 */
	private final Map<String, ServiceController<?>> services = new HashMap<>();
	/**
	 * The startId of the last start delivered to each service, compared with its self-stop id to
	 * tell whether that stop really ended it.
	 */
	private final Map<String, Integer> lastStart = new HashMap<>();
	/**
	 * Every intent that run() delivered, in order, including the ones Robolectric lists for binds.
	 */
	private final List<Intent> started = new ArrayList<>();
	private final byte[] tone;
	private final LoopbackServer web;
	/**
	 * Set only by serve(), so stop() must check for null.
	 */
	private MediaServer media;
	private ActivityController<Audio258148> controller;
	private Audio258148 activity;
	/**
	 * A single counter shared by all services, so start ids only grow, as they do on a device.
	 */
	private int startId;

	public AudioScreenTest() throws Exception {
		// Read relative to the working directory; the same bytes are served over HTTP and later
		// compared with the downloaded copy.
		tone = Files.readAllBytes(new File("stubs/media/remote_tone.mp3").toPath());
		// The tone is served as it is; the larger /slow.mp3 is the one the cache test catches
		// while it is still downloading and then cancels.
		web = new LoopbackServer().serve("/remote_tone.mp3", "audio/mpeg", tone, 0).serve("/slow.mp3", "audio/mpeg", new byte[200000], 50);
	}

	/** The host's part: binds are answered with the real services' binders; each track plays for a minute. */
	@Before
	public void host() throws Exception {
		// The playback service is bound here before the screen exists, and service() never
		// rebuilds a bound service, so later start commands reach this same instance.
		bind(new Intent(P + "audio.action.START", null, app, AudioService.class));
		bind(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class));
		// A name that opens from the packaged playlist folder is registered by its asset
		// descriptor; a name that cannot be opened (IOException) is taken as a remote URL and
		// registered as that string.
		for (String file : app.getResources().getStringArray(R.array.Audio258148_track_files)) {
			try (AssetFileDescriptor afd = app.getAssets().openFd("Audio258148/playlist_739145_694783_258148/" + file)) {
				playable(DataSource.toDataSource(afd));
			} catch (java.io.IOException remote) {
				playable(DataSource.toDataSource(file));
			}
		}
		// External storage reports as mounted for the code under test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The screen and the services go, so that nothing of this test answers the next one's broadcasts. */
	@After
	public void stop() {
		// controller is always set here because every test calls start(); destroying the activity
		// unregisters its receivers before the next test.
		controller.pause().stop().destroy();
		for (ServiceController<?> service : services.values()) {
			service.destroy();
		}
		web.close();
		if (media != null) {
			media.stop();
		}
	}

	/**
	 * MediaInfo(60000, 0) is a 60 000 ms track with no preparation delay, which the screen shows
	 * as a total time of 1:00.
	 */
	private static void playable(DataSource source) {
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** The service the intent names: made on first use, and anew once it stopped itself after its last start. */
	private ServiceController<?> service(Intent intent) throws Exception {
		// Worked case for a service that is not bound: after starts with ids 3 and 5, stopSelf(3)
		// keeps the instance, because the last start was 5; stopSelf(5) counts as stopped, and the
		// next start builds a fresh service. This mirrors stopSelf(startId) on a device.
		String name = intent.getComponent().getClassName();
		ServiceController<?> service = services.get(name);
		// The two bound services are never rebuilt, since the app holds the binder that host()
		// handed out for them.
		boolean bound = name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName());
		if (service == null || !bound && shadowOf(service.get()).isStoppedBySelf()
				&& shadowOf(service.get()).getStopSelfId() == lastStart.get(name)) {
			service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			services.put(name, service);
		}
		return service;
	}

	private void bind(Intent intent) throws Exception {
		// Registers the binder that the service's own onBind returns, so the app's bindService for
		// this intent connects to the real service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(intent).get().onBind(intent));
	}

	private AudioService audio() {
		return (AudioService) services.get(AudioService.class.getName()).get();
	}

	private AudioCacheService cache() {
		return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
	}

	/** Lets the app run (main looper, background threads, the services it starts) until done holds. */
	private void run(BooleanSupplier done) throws Exception {
		// At most 400 rounds, each advancing 20 ms of looper time and sleeping 10 ms of real time,
		// before the final assertion fails the test.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
			Intent intent;
			// Drains every start the app queued during this round; lastStart is written after
			// startCommand, so a stopSelf made within that command is checked on the next start.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				service(intent).withIntent(intent).startCommand(0, ++startId);
				lastStart.put(intent.getComponent().getClassName(), startId);
				started.add(intent);
			}
			// idleFor only advances simulated time; the real sleep gives the app's background
			// threads and the loopback servers time to progress.
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Starts the screen as the launcher does, and waits for its playlist. */
	private void start() throws Exception {
		// Resolves the launcher entries of the app's own package, so the test fails if the screen
		// is not declared as a launcher activity.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0)) {
			if (info.activityInfo.name.equals(Audio258148.class.getName())) {
				launch.setClassName(app, info.activityInfo.name);
			}
		}
		assertNotNull(launch.getComponent());
		// setup() runs the activity through create, start, resume and visible, like a launch.
		controller = Robolectric.buildActivity(Audio258148.class, launch).setup();
		activity = controller.get();
		// Five rows is the size of the playlist from resources.
		run(() -> rows().getChildCount() == 5);
	}

	private RecyclerView rows() {
		return activity.findViewById(R.id.recycler);
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String rowState(int row) {
		// Idles first so the adapter rebinds rows after the service's latest broadcasts.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
		return text(rows().findViewHolderForAdapterPosition(row).itemView, R.id.audio_row_state);
	}

	/** Long-presses a row and picks the context menu entry with that title, as a user does. */
	private void pick(int row, String title) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
		rows().findViewHolderForAdapterPosition(row).itemView.performLongClick();
		// A long press opens the row's context menu as an android.app.AlertDialog, which is then
		// the latest dialog.
		ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// The first entry whose text equals title is clicked; if there is no such entry the
			// test fails.
			if (title.equals(list.getAdapter().getItem(i).toString())) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		fail("no " + title);
	}

	private Menu options() {
		shadowOf(getMainLooper()).idle();
		// The toolbar that serves as the action bar holds the options menu; idling first lets a
		// pending menu invalidation finish.
		return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	private void option(int id) {
		// Runs the item's handler as a tap on it would.
		options().performIdentifierAction(id, 0);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private String shared() {
		// Share starts an ACTION_SEND activity directly, and its text extra is what gets shared.
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Points the remote file and the live stream at this test's servers. */
	private void serve(String remote) throws Exception {
		// The 32 given here is what the track info test later reads back as maximum listeners and
		// as bitrate.
		media = new MediaServer(0, new File("stubs/media"), "live_tone.mp3", 32);
		// Rows 3 and 4 of the loaded playlist are replaced in place, so their menus now act on the
		// loopback file server and this media server.
		Playlist playlist = Audio258148_PlaylistManager.getCurrentPlaylist();
		playlist.items.set(3, new AudioItem(remote, "Remote Tone", "", null, null, null, AudioItem.TrackType.FILE));
		playlist.items.set(4, new AudioItem("http://127.0.0.1:" + media.getPort() + "/live", "Live Tone Radio",
				"A live stream from the media server.", null, null, null, AudioItem.TrackType.LIVE_STREAM));
	}

	@Test
	public void playlistShowsWithTheControls() throws Exception {
		start();
		assertEquals("Morning Tone", text(rows().getChildAt(0), R.id.audio_row_title));
		assertEquals("Live Tone Radio", text(rows().getChildAt(4), R.id.audio_row_title));
		assertEquals("No track", text(activity.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
		assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_total));
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		// Robolectric lists each bind among the started services: the cache service is bound once and started once.
		assertEquals(2, started.stream().filter(intent -> AudioCacheService.ACTION_START.equals(intent.getAction())).count());
	}

	@Test
	public void aTappedTrackPlaysAndTheControlsActOnTheService() throws Exception {
		start();
		View screen = activity.getWindow().getDecorView();
		// Row 1 is Evening Tone.
		rows().findViewHolderForAdapterPosition(1).itemView.performClick();
		run(() -> audio().isPlaying());
		assertEquals("Evening Tone", text(screen, R.id.track_title));
		// The one-minute media info registered in host() shows as 1:00.
		assertEquals("1:00", text(screen, R.id.time_total));
		assertEquals("Playing", rowState(1));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		// 2100 ms of looper time advances playback, and the whole seconds show as 0:02.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals("0:02", text(screen, R.id.time_current));

		click(R.id.pause);
		run(() -> audio().isPaused() && activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
		assertEquals("Paused", rowState(1));
		click(R.id.play);
		run(() -> audio().isPlaying());
		click(R.id.next);
		run(() -> "Night Tone".equals(text(screen, R.id.track_title)) && audio().isPlaying());
		click(R.id.prev);
		run(() -> "Evening Tone".equals(text(screen, R.id.track_title)) && audio().isPlaying());

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Calls the listener as a user drag to 30 000 ms would (fromUser true); 30 000 ms shows as
		// 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		shadowOf(getMainLooper()).idle();
		assertTrue(audio().getCurrentPosition() >= 30000);
		assertEquals("0:30", text(screen, R.id.time_current));
		option(R.id.stop);
		run(() -> audio().isStopped() && activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
		// A stopped track leaves its row with no state text.
		assertEquals("", rowState(1));
	}

	@Test
	public void aTrackThatCannotPlayShowsTheErrorAndThePlayButton() throws Exception {
		start();
		// Row 4 still has the playlist's own live stream URL here, because serve() was not called,
		// so its playback fails with this exception.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8739/live"), new java.io.IOException("unreachable"));
		rows().findViewHolderForAdapterPosition(4).itemView.performClick();
		run(() -> audio().isStopped() && "Unable to play Live Tone Radio".equals(text(activity.getWindow().getDecorView(), R.id.track_title)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals("", rowState(4));
	}

	@Test
	public void shuffleAndRepeatModesAreShownAndKeptAcrossRecreation() throws Exception {
		start();
		// Turning shuffle on from its indicator is announced in a toast.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// From OFF, the repeat indicator switches to repeating the current song.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		// Repeat is then set to all tracks from the menu, and shuffle turned off and back on from
		// the indicator, so after recreation shuffle is on and repeat covers all tracks.
		option(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
		option(R.id.shuffle_mode_off);
		click(R.id.indicator_shuffle);

		// recreate() builds a new activity instance, so the checked menu items must come back from
		// the service's state and not from the old views.
		controller.recreate();
		activity = controller.get();
		run(() -> rows().getChildCount() == 5);
		Menu menu = options();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
		// From ALL_TRACKS, the repeat indicator turns repeat off.
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsWhatIsPlaying() throws Exception {
		start();
		option(R.id.share);
		// With nothing playing, the generic text is shared.
		assertEquals("Listening to audio", shared());
		rows().findViewHolderForAdapterPosition(0).itemView.performClick();
		run(() -> audio().isPlaying());
		option(R.id.share);
		assertEquals("Listening to Morning Tone", shared());
		// Sharing from a row's menu uses that row's track, and a remote track adds its URL.
		pick(3, "Share");
		assertEquals("Listening to Remote Tone http://localhost:8739/remote_tone.mp3", shared());
	}

	/** Opens a row's track info; the dialog shows once the info is read. */
	private Dialog trackInfo(int row, String title) throws Exception {
		// The info dialog is a support AlertDialog that shows only after the info is read, so the
		// wait also requires the title text to begin with the track's title.
		pick(row, "Track info");
		run(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text).startsWith(title));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void trackInfoShowsTitleDescriptionAndTheLiveStreamsFigures() throws Exception {
		start();
		// Points row 3 at the loopback file server and row 4 at the local media server.
		serve(web.url("/remote_tone.mp3"));
		Dialog dialog = trackInfo(0, "Morning Tone");
		assertEquals("A short tone at 440 Hz.", text(dialog.getWindow().getDecorView(), R.id.description_text));
		// The figures view is hidden for a file track.
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		run(() -> !dialog.isShowing());
		activity.removeDialog(2); // Robolectric's showDialog prepares a dialog only when it creates it

		// The figures come from the media server built in serve() with 32 as its listener count
		// and bitrate.
		String figures = text(trackInfo(4, "Live Tone Radio").getWindow().getDecorView(), R.id.shoutcast_text);
		assertTrue(figures, figures.startsWith("Server is online"));
		assertTrue(figures, figures.contains("Maximum listeners: 32"));
		assertTrue(figures, figures.contains("Bitrate: 32 kbit/s"));
	}

	@Test
	public void aTrackBecomesRingtoneNotificationAndAlarmSoundThroughThePermissionFlows() throws Exception {
		start();
		// With the storage permission already granted, the ringtone is set without any prompt.
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		pick(2, "Use as ringtone");
		run(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

		// When the permission is denied, the screen asks for it with request code 2.
		shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		pick(1, "Use as notification sound");
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
		// requestPermissions is recorded as a started activity for result; taking it off the queue
		// leaves the settings intent as the next one there.
		shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Delivers the grant the way the system would, after which the notification sound is set.
		activity.onRequestPermissionsResult(2, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		run(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);

		// Write-settings access is refused through app ops, so choosing the alarm sound first
		// shows a dialog whose positive button opens the system settings screen for this package.
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		pick(0, "Use as alarm sound");
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
		// Access is allowed before the result is delivered, so that RESULT_OK from settings lets
		// the alarm sound be set.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		run(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);

		// Row 4 is a live stream, which is refused as an alarm sound.
		pick(4, "Use as alarm sound");
		assertEquals("A live stream cannot be used as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRemoteTracksOfflineCopyIsFetchedPlayedDeletedResetAndCancelled() throws Exception {
		start();
		// Waits until the cache service has opened its audio_cache.dat file, before any download
		// is requested.
		run(() -> cache().currentFile.equals("audio_cache.dat"));
		String url = web.url("/remote_tone.mp3");
		serve(url);
		pick(3, "Download");
		// The download runs through the cache service; the copy must match the served bytes
		// exactly.
		run(() -> cache().isInCache(url));
		assertEquals("Offline", rowState(3));
		File copy = new File(cache().getFilePath(url));
		assertArrayEquals(tone, Files.readAllBytes(copy.toPath()));
		pick(3, "Delete offline");
		// Deleting removes the file and clears the row's state.
		run(() -> !copy.exists() && rowState(3).isEmpty());

		// Play offline fetches the copy again; its path is registered with the media player before
		// run() lets playback begin.
		pick(3, "Play offline");
		playable(DataSource.toDataSource(cache().getFilePath(url)));
		run(() -> audio().isPlaying());
		assertTrue(cache().isInCache(url));
		assertFalse(audio().isStreaming());
		assertEquals("Playing · Offline", rowState(3));
		// Three seconds of playback are saved as the item's progress when the track is stopped
		// from the row.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
		pick(3, "Stop");
		run(() -> audio().isStopped());
		assertTrue(cache().getItem(url).progress >= 3000);
		// Reset sets the saved progress back to 0.
		pick(3, "Reset");
		assertEquals(0, cache().getItem(url).progress);

		String slow = web.url("/slow.mp3");
		// The slow file replaces row 3, so it is still downloading, with a foreground
		// notification, when the cancel is picked.
		serve(slow);
		pick(3, "Download");
		run(() -> cache().getItem(slow).status == CacheItem.Status.DOWNLOADING);
		assertEquals("Downloading", rowState(3));
		assertNotNull(shadowOf(cache()).getLastForegroundNotification());
		pick(3, "Cancel download");
		run(() -> cache().getItem(slow).status == CacheItem.Status.CANCELLED);
		assertEquals("", rowState(3));
	}

	@Test
	public void refreshReExpandsThePlaylistWhichTheNextStartLoads() throws Exception {
		start();
		// With nothing played yet, going to the current track only shows a toast.
		option(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		option(R.id.refresh);
		// While refreshing, the item's action view is a progress bar; once the work is done it is
		// cleared and the status reads SAVED.
		assertTrue(options().findItem(R.id.refresh).getActionView() instanceof android.widget.ProgressBar);
		run(() -> options().findItem(R.id.refresh).getActionView() == null);
		assertEquals(PlaylistStatus.SAVED, Audio258148_PlaylistManager.readStatus(app));

		// The first screen is destroyed, and the receiver is registered before the second start so
		// that its PLAYLIST_LOADED broadcast is recorded.
		controller.pause().stop().destroy();
		Broadcasts broadcasts = new Broadcasts(app, P + "Audio258148.PlaylistManager.broadcast.PLAYLIST_LOADED");
		start();
		assertNotNull(broadcasts.find(P + "Audio258148.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		// Row 2 of the reloaded playlist shows the saved track title.
		assertEquals("Night Tone", text(rows().getChildAt(2), R.id.audio_row_title));
	}
}
