/*
 * Drives AudioCacheService under Robolectric against a local HTTP server, playing the host by
 * hand: services the app starts are only recorded, so runNext builds and runs each one in the
 * order the test expects. start registers a cache map under a file name, starts the service,
 * reaches the instance through its binder and makes that map current; command then sends further
 * intents. Results are checked through the local broadcasts Broadcasts collects, the service's
 * item state, the notification manager shadow and files on disk. Each test uses its own cache and
 * audio file names, so tests do not read each other's files.
 */
package net.mivorio.dev694783.app739145;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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
import java.util.List;
import java.util.function.BooleanSupplier;

import static net.mivorio.dev694783.app739145.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String BCAST = "net.mivorio.dev694783.app739145.AudioCache.broadcast.";
	private static final String DL = "net.mivorio.dev694783.app739145.FileDownloader.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * 300000 bytes of value 3, so a copied file can be told apart from zero-filled data.
	 */
	private final byte[] body = new byte[300000];
	private final LoopbackServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private Broadcasts broadcasts;

	public AudioCacheServiceTest() throws Exception {
		Arrays.fill(body, (byte) 3);
		// /slow.mp3 holds 6000000 zero bytes and is used where a download must still be running
		// when the test acts; /none.mp3 is never served.
		server = new LoopbackServer().serve("/song.mp3", "audio/mpeg", body, 0)
				.serve("/slow.mp3", "audio/mpeg", new byte[6000000], 10);
	}

	/**
	 * stop destroys controller, so every test must call start before it ends.
	 */
	@After
	public void stop() {
		server.close();
		controller.destroy();
	}

	/** Starts the cache service and, as the bound audio screen does, makes filename's map current. */
	private void start(String filename, AudioCacheMap map) {
		// Registering before the service is created lets it find the map; with a null map the
		// tests expect AudioCacheLoader as the next started service.
		AudioCacheService.registerCache(filename, map);
		controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION_START)).create().startCommand(0, 1);
		// onBind returns a ServiceBinder, and get() finds the instance because the controller
		// still holds it.
		service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceRef.get();
		service.setCurrentCache(filename, false);
		broadcasts = new Broadcasts(app, BCAST + "ALREADY_IN_CACHE", BCAST + "DELETED", BCAST + "DOWNLOADED",
				BCAST + "DOWNLOADING", BCAST + "ERROR", BCAST + "LOADED", BCAST + "SAVED", DL + "broadcast.DOWNLOADED",
				DL + "broadcast.CANCELLED");
	}

	private void command(Intent intent) {
		// startId 2 keeps later commands apart from the first start.
		controller.withIntent(intent).startCommand(0, 2);
	}

	/** Plays the host: runs the next service the app started. */
	private <T extends Service> ServiceController<T> runNext(Class<T> type) {
		// Pops the next recorded start, so calls must follow the order in which the app started
		// services; a different class fails the assertion.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	private void runLoader(Intent intent) {
		Robolectric.buildService(AudioCacheLoader.class, intent).create().startCommand(0, 1);
	}

	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 20 ms, about ten seconds, running main-looper tasks between
		// sleeps; on timeout it returns quietly, so callers assert afterwards.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private AudioCacheMap cached(String url, File file) throws Exception {
		// Writes body only when the path is absent, so a directory passed in stays a directory.
		if (!file.exists())
			Files.write(file.toPath(), body);
		AudioCacheMap map = new AudioCacheMap();
		map.setInCache(url, true);
		map.setFilePath(url, file.getAbsolutePath());
		map.setStatus(url, CacheItem.Status.DOWNLOADED);
		return map;
	}

	private File file(String name) {
		return new File(app.getExternalFilesDir(null), name);
	}

	@Test
	public void downloadCachesTheFileShowsProgressAndSavesTheMap() throws Exception {
		start("dl.dat", new AudioCacheMap());
		String url = server.url("/song.mp3");
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = new ArrayList<>();
		IntentFilter filter = new IntentFilter(DL + "broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Captures the download notification as it stands at each progress broadcast, so
				// the test can read the progress it showed.
				shown.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
			}
		}, filter);

		command(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url));
		runNext(FileDownloader.class);
		String path = broadcasts.await(BCAST + "DOWNLOADED").getStringExtra(EXTRA_TO_PATH);
		// The test requires the file under the app's external files folder with the exact body
		// bytes, the item DOWNLOADED on disk with that path, the first progress already at 300000,
		// and the notification and foreground state gone.
		assertTrue(path.startsWith(app.getExternalFilesDir(null).getPath()));
		assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
		CacheItem item = service.getItem(url);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.onDisk);
		assertEquals(path, item.fileName);
		assertEquals(body.length, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
		assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
		assertTrue(shadowOf(service).isForegroundStopped());

		// The finished download is expected to start AudioCacheSaver, which writes dl.dat to the
		// app's private files.
		runNext(AudioCacheSaver.class);
		assertEquals("dl.dat", broadcasts.await(BCAST + "SAVED").getStringExtra(EXTRA_FILENAME));
		assertTrue(app.getFileStreamPath("dl.dat").exists());
	}

	@Test
	public void cachedUrlOrNoNetworkStartsNoDownload() throws Exception {
		String url = server.url("/song.mp3");
		File file = file("kept.mp3");
		start("kept.dat", cached(url, file));
		command(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url));
		// A url already cached answers at once with its stored path and moves to READY, with no
		// downloader started.
		assertEquals(file.getAbsolutePath(), broadcasts.await(BCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA_TO_PATH));
		assertEquals(CacheItem.Status.READY, service.getItem(url).status);

		// With no active network queueDownload refuses, starting no service and showing no
		// foreground notification.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.queueDownload(server.url("/slow.mp3")));
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void deleteRemovesTheOfflineCopy() throws Exception {
		String url = server.url("/song.mp3");
		File file = file("gone.mp3");
		start("del.dat", cached(url, file));
		// Expects the DELETED broadcast to carry the url, the audio file to be gone and the url to
		// leave the cache.
		command(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, url));
		assertEquals(url, broadcasts.await(BCAST + "DELETED").getStringExtra(EXTRA_FROM_URI));
		assertFalse(file.exists());
		assertFalse(service.isInCache(url));
	}

	@Test
	public void cancellingADownloadMarksItCancelled() {
		String url = server.url("/slow.mp3");
		start("cancel.dat", new AudioCacheMap());
		command(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url));
		ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
		assertNotNull(broadcasts.await(BCAST + "DOWNLOADING"));
		// The cancel goes to the downloader itself and names both the url and the cache file the
		// item belongs to.
		downloader.withIntent(new Intent(DL + "action.CANCEL").putExtra(EXTRA_FROM_URI, url)
				.putExtra("net.mivorio.dev694783.app739145.extra.AUDIO_CACHE_FILENAME", "cancel.dat")).startCommand(0, 2);
		assertNotNull(broadcasts.await(DL + "broadcast.CANCELLED"));
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void loadReadsTheSavedMapBack() throws Exception {
		String url = server.url("/song.mp3");
		File file = file("saved.mp3");
		start("load.dat", cached(url, file));
		command(new Intent(ACTION_SAVE_CACHE));
		runNext(AudioCacheSaver.class);
		assertNotNull(broadcasts.await(BCAST + "SAVED"));
		controller.destroy();

		// This start registers null for load.dat, so the item can only come back through
		// AudioCacheLoader reading the saved file.
		start("load.dat", null);
		runNext(AudioCacheLoader.class);
		assertEquals("load.dat", broadcasts.await(BCAST + "LOADED").getStringExtra(EXTRA_FILENAME));
		CacheItem item = service.getItem(url);
		assertTrue(item.onDisk);
		assertEquals(file.getAbsolutePath(), item.fileName);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
	}

	@Test
	public void aChangeMadeWhileSavingIsSavedAgain() throws Exception {
		String url = server.url("/song.mp3");
		start("again.dat", cached(url, file("again.mp3")));
		command(new Intent(ACTION_SAVE_CACHE));
		// The short sleep and the status change fall after the save request but before the saver
		// runs.
		Thread.sleep(5);
		service.setItemStatus(url, CacheItem.Status.READY);
		runNext(AudioCacheSaver.class);
		assertNotNull(broadcasts.await(BCAST + "SAVED"));
		// runNext fails unless a second saver starts, so the change made during the first save
		// must still count as unsaved.
		command(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true));
		runNext(AudioCacheSaver.class);
	}

	@Test
	public void mergeAndDeleteFoldsAnotherCacheFileIn() throws Exception {
		String other = "http://127.0.0.1/other.mp3";
		String mine = "http://127.0.0.1/mine.mp3";
		// screen.dat exists only on disk, while general.dat is the registered, current map.
		cached(other, file("other.mp3")).save(app, "screen.dat");
		start("general.dat", cached(mine, file("mine.mp3")));
		runLoader(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, "screen.dat")
				.putExtra(EXTRA_MERGE_AND_DELETE, true));
		assertEquals("screen.dat", broadcasts.await(BCAST + "LOADED").getStringExtra(EXTRA_FILENAME));
		assertTrue(service.isInCache(other));
		assertTrue(service.isInCache(mine));
		// Merging keeps the service on general.dat's map object, drops screen.dat from the
		// registry and records it as not found.
		assertSame(service.cache, AudioCacheService.getCache("general.dat"));
		assertNull(AudioCacheService.getCache("screen.dat"));
		assertTrue(AudioCacheService.isNotFound(app, "screen.dat"));
		// The file's removal may finish later, so the test waits for it before asserting.
		idleUntil(() -> !app.getFileStreamPath("screen.dat").exists());
		assertFalse(app.getFileStreamPath("screen.dat").exists());
	}

	@Test
	public void downloadForAnOtherCacheFileGoesThroughTheUpdater() throws Exception {
		String url = server.url("/song.mp3");
		start("old.dat", new AudioCacheMap());
		AudioCacheService.registerCache("new.dat", new AudioCacheMap());
		PendingIntent autoplay = PendingIntent.getService(app, 0,
				new Intent(app, AudioCacheService.class).setAction("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		// The download starts while old.dat is current; switching to new.dat before the downloader
		// runs makes its result belong to a cache that is no longer current.
		service.download(url, false, true, autoplay);
		service.setCurrentCache("new.dat", false);
		runNext(FileDownloader.class);
		assertNotNull(broadcasts.await(DL + "broadcast.DOWNLOADED"));
		// That result goes through AudioCacheUpdater, which must write it into old.dat on disk and
		// fire the autoplay PendingIntent, whose service start is recorded with action autoplay.
		runNext(AudioCacheUpdater.class);

		Intent done = broadcasts.await(BCAST + "DOWNLOADED");
		assertEquals(url, done.getStringExtra(EXTRA_FROM_URI));
		assertEquals("autoplay", shadowOf(app).getNextStartedService().getAction());
		assertFalse(service.hasItem(url));
		AudioCacheMap saved = new AudioCacheMap();
		saved.load(app, "old.dat", new SimpleCancellable());
		assertTrue(saved.isInCache(url));
		assertEquals(done.getStringExtra(EXTRA_TO_PATH), saved.getFilePath(url));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void missingCacheFilesAreReportedOrRemembered() throws Exception {
		// A missing cache file loaded for the current map is reported as ERROR, while a missing
		// file in a merge-and-delete load is only remembered as not found.
		start("missing.dat", null);
		runNext(AudioCacheLoader.class);
		assertNotNull(broadcasts.await(BCAST + "ERROR"));

		broadcasts.received.clear();
		runLoader(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, "absent.dat")
				.putExtra(EXTRA_MERGE_AND_DELETE, true));
		idleUntil(() -> AudioCacheService.isNotFound(app, "absent.dat"));
		assertTrue(AudioCacheService.isNotFound(app, "absent.dat"));
		assertNull(broadcasts.find(BCAST + "ERROR"));

		// A cancel is no load request, and a request without extras is refused.
		Broadcasts loader = new Broadcasts(app, "net.mivorio.dev694783.app739145.AudioCacheLoader.broadcast.ERROR");
		ServiceController<AudioCacheLoader> cancel = Robolectric.buildService(AudioCacheLoader.class,
				new Intent("net.mivorio.dev694783.app739145.AudioCacheLoader.action.CANCEL")).create().startCommand(0, 1);
		// Idles the IntentService's worker looper, reached by its field name, so the cancel is
		// handled before the check.
		shadowOf((Looper) ReflectionHelpers.getField(cancel.get(), "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(loader.received.isEmpty());
		runLoader(new Intent(app, AudioCacheLoader.class));
		assertNotNull(loader.await("net.mivorio.dev694783.app739145.AudioCacheLoader.broadcast.ERROR"));
	}

	@Test
	public void failedDownloadAndDeleteAreReported() throws Exception {
		String url = server.url("/none.mp3");
		start("fail.dat", new AudioCacheMap());
		// /none.mp3 is not served, so the download fails with a message containing 404 and the
		// item is marked ERROR.
		service.queueDownload(url);
		runNext(FileDownloader.class);
		Intent error = broadcasts.await(BCAST + "ERROR");
		assertTrue(error.getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));
		assertEquals(url, error.getStringExtra(EXTRA_FILE));
		assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
		assertTrue(shadowOf(service).isForegroundStopped());

		broadcasts.received.clear();
		File dir = file("dir.mp3");
		// File.delete cannot remove a non-empty directory, which makes the delete fail and the url
		// stay cached.
		dir.mkdirs();
		AudioCacheMap map = cached(url, dir);
		Files.write(new File(dir, "inside").toPath(), body);
		AudioCacheService.registerCache("fail2.dat", map);
		service.setCurrentCache("fail2.dat", false);
		command(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, url));
		assertEquals(app.getString(R.string.unable_to_delete_file, dir.getAbsolutePath()),
				broadcasts.await(BCAST + "ERROR").getStringExtra(EXTRA_ERROR_MESSAGE));
		assertTrue(service.isInCache(url));
	}
}
