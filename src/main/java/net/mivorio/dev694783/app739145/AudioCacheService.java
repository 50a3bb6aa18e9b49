/*
 * Runs an audio download cache as an Android service. It keeps an AudioCacheMap of items keyed by
 * URL and hands downloading, saving, loading and updating to the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services. Work arrives through AudioCacheApi calls or
 * ACTION_* intents. Results come back as local broadcasts to four inner receivers, which update
 * the map and send BCAST_* intents. The static cacheMaps registry pairs file names with maps,
 * while currentFile and cache name the map in use. savingFile, loadingFile, activeDownloads and
 * pendingDownloads stop duplicate work and decide when to save and when to leave the foreground.
 */
package net.mivorio.dev694783.app739145;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheApi methods work on the same map and counters as the intent actions in
 * onStartCommand. For example, ACTION_DOWNLOAD ends in download(), the same method a direct caller
 * uses, so both paths share the pending set and the foreground bookkeeping.
 */
@SuppressWarnings("ALL")
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Actions dispatched by onStartCommand. ACTION_START and ACTION_SET_ITEM do nothing beyond
     * starting the service, so their only effect is that onCreate runs if the service was not
     * already alive.
     */
    public static final String ACTION_START = "net.mivorio.dev694783.app739145.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "net.mivorio.dev694783.app739145.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "net.mivorio.dev694783.app739145.AudioCache.action.DELETE";
    public static final String ACTION_LOAD_CACHE = "net.mivorio.dev694783.app739145.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "net.mivorio.dev694783.app739145.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "net.mivorio.dev694783.app739145.AudioCache.action.SET_ITEM";
    /**
     * Result actions sent through LocalBroadcastManager, so only receivers in this process see
     * them. Every intent built here adds CATEGORY_DEFAULT before it is sent.
     */
    public static final String BCAST_ALREADY_IN_CACHE = "net.mivorio.dev694783.app739145.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BCAST_CANCELLED = "net.mivorio.dev694783.app739145.AudioCache.broadcast.CANCELLED";
    public static final String BCAST_DELETED = "net.mivorio.dev694783.app739145.AudioCache.broadcast.DELETED";
    public static final String BCAST_DOWNLOADED = "net.mivorio.dev694783.app739145.AudioCache.broadcast.DOWNLOADED";
    public static final String BCAST_DOWNLOADING = "net.mivorio.dev694783.app739145.AudioCache.broadcast.DOWNLOADING";
    public static final String BCAST_ERROR = "net.mivorio.dev694783.app739145.AudioCache.broadcast.ERROR";
    public static final String BCAST_LOADED = "net.mivorio.dev694783.app739145.AudioCache.broadcast.LOADED";
    public static final String BCAST_SAVED = "net.mivorio.dev694783.app739145.AudioCache.broadcast.SAVED";
    public static final String BCAST_STATUS_CHANGE = "net.mivorio.dev694783.app739145.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Extra keys shared with the worker services. EXTRA_FROM_URI and EXTRA_TO_PATH go out on
     * download intents, and the FileDownloader broadcasts are read with the same keys.
     */
    public static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev694783.app739145.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY = "net.mivorio.dev694783.app739145.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "net.mivorio.dev694783.app739145.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev694783.app739145.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "net.mivorio.dev694783.app739145.extra.FILE";
    public static final String EXTRA_FILENAME = "net.mivorio.dev694783.app739145.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "net.mivorio.dev694783.app739145.extra.FROM_URI";
    public static final String EXTRA_MERGE_AND_DELETE = "net.mivorio.dev694783.app739145.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "net.mivorio.dev694783.app739145.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE = "net.mivorio.dev694783.app739145.extra.OVERWRITE";
    public static final String EXTRA_STATUS = "net.mivorio.dev694783.app739145.extra.STATUS";
    public static final String EXTRA_TO_PATH = "net.mivorio.dev694783.app739145.extra.TO_PATH";
    /**
     * Channel id used twice: by the notification channel created in onCreate and by the builder in
     * getNotificationBuilder, so the two must stay equal.
     */
    private static final String AUDIO_MANAGER_CHANNEL = "audio_cache";
    /**
     * SharedPreferences file that holds the "notfound_" markers written by markNotFound and read
     * by isNotFound.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Created lazily by registerCache as a ConcurrentHashMap and static, so entries outlive a
     * single service instance. startSaver registers the map here before starting AudioCacheSaver,
     * which is given only the file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Assigned in onCreate. Every broadcast helper and every receiver registration goes through
     * it, so nothing may broadcast before onCreate.
     */
    LocalBroadcastManager broadcaster;
    /**
     * download() copies this onto each download intent, and FileDownloaderReceiver compares it
     * with that copy to decide whether a result belongs to the map still in use.
     */
    String currentFile = "";   // file the current cache is associated with
    /**
     * When non-null, itemListener forwards every item status change here after the
     * BCAST_STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * download() adds one for each download it starts. The receivers subtract one for each pending
     * download that finishes, is cancelled or fails, and clamp the value at zero. Reaching zero
     * triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Set to null whenever it becomes empty, so isPending must check for null first. addPending
     * recreates it on demand.
     */
    private Set<String> pendingDownloads; // keys of files pending download
    /**
     * Built once by getNotificationBuilder. Every download and progress notification reuses it, so
     * any text set on it carries over until it is overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Updated on every item status change and on each successful load. hasUnsavedChanges compares
     * it with lastSavedTime, which only takes a value from saveStartTime.
     */
    private long lastUsedTime;
    private long lastSavedTime;
    private long saveStartTime;
    /**
     * Name of a load waiting for a save to end. The saver receiver starts it after SAVED, ERROR or
     * CANCELLED, and startLoader and the loader receiver clear it once they reach that file.
     */
    private String queuedFile = "";
    /**
     * Name of the save in progress, or "" when none is running. Saver broadcasts for any other
     * name are ignored, and startSaver refuses to start a second save of this name.
     */
    private String savingFile;
    /**
     * Name of the load in progress, or "" when none is running. startLoader skips this name, and
     * loader CANCELLED, ERROR and FILE_NOT_FOUND results are acted on only when they name it.
     */
    private String loadingFile;
    /**
     * Attached as deleteListener to each map this service takes over. It turns the map's delete
     * outcome into BCAST_DELETED, or into BCAST_ERROR with a localized message that contains the
     * path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(key, path);
            } else
                broadcastFailure(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Built during construction with only the delete listener attached. onCreate adds
     * itemListener, and onDestroy sets the field to null, which is why the public accessors check
     * it for null.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);
    /**
     * Attached as statusListener to whichever map is current, so item changes in that map reach
     * lastUsedTime, the local broadcast and the optional listener.
     */
    private AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // We check this to determine if it is worth saving the current cache on unbind/stop/destroy.
            lastUsedTime = System.currentTimeMillis();

            // Broadcast status change
            Intent intent = new Intent();
            intent.setAction(BCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcaster.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * A null map removes the entry for filename, and a null or empty filename is ignored. For
     * example, registerCache("a", m) then registerCache("a", null) leaves no entry for "a".
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /*
     * A persisted set of file names known to be nonexistent.
     */
    static boolean isNotFound(Context context, String filename) {
        // An empty name returns false without reading preferences. Otherwise the answer is the
        // boolean stored under "notfound_" plus the name, defaulting to false.
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null)
                return prefs.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Starts a save only when a status change or load happened after the last confirmed save.
     * When the saver reports SAVED, lastSavedTime takes the time that save started, so a change
     * made while it ran still counts as unsaved. startSaver's savingFile check keeps calls made
     * while a save runs from starting a second save of the same file.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Skips a null or empty name, a null map, and a name already in savingFile. The map is
     * registered under the name before the saver starts, because the intent carries only the name.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFile = filename;
            // Recorded before the saver starts. When SAVED arrives, lastSavedTime takes this
            // value, so any status change after this moment still makes hasUnsavedChanges true.
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service, so on API 26 and later the platform requires
            // AudioCacheSaver to call startForeground soon after it starts.
            ContextCompat.startForegroundService(
                    AudioCacheService.this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        else
            return null;
    }

    /**
     * apply() writes asynchronously, but the preferences object returned for this name already
     * reflects the change, so a later isNotFound call in this process sees true.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is built for every bind and wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Example: a status change at 5000 ms and a confirmed save started at 4000 ms give true. A
     * confirmed save started at 6000 ms makes it false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return (lastUsedTime > lastSavedTime);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before the receiver registrations below, which all use broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // API 26+ requires that we register a channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, hidden on the lock screen, and with no badge, lights or vibration,
            // so the download notification stays quiet.
            NotificationChannel channel = new NotificationChannel(AUDIO_MANAGER_CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replace a missing or placeholder cache with a fresh one
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(mapListener);

        // Without this, status changes in the map would not update lastUsedTime and
        // hasUnsavedChanges would never become true.
        cache.statusListener = itemListener;

        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // sets the field back to null, so registrations stay paired with their removals.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev694783.app739145.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.mivorio.dev694783.app739145.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("net.mivorio.dev694783.app739145.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.mivorio.dev694783.app739145.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev694783.app739145.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev694783.app739145.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("net.mivorio.dev694783.app739145.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev694783.app739145.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // Starting with "" means no save is in progress, so the first startSaver call is
                // not blocked.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev694783.app739145.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("net.mivorio.dev694783.app739145.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("net.mivorio.dev694783.app739145.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev694783.app739145.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        // Receives results from AudioCacheUpdater, which FileDownloaderReceiver starts for
        // downloads whose file name does not match currentFile.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev694783.app739145.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("net.mivorio.dev694783.app739145.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev694783.app739145.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the map is detached below, so worker results arriving from
        // now on no longer reach this instance.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing this before saveIfChanged runs below lets the final save start even if an
            // earlier save of the same file has not yet reported back.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the current cache if it has changed.
        saveIfChanged();

        // Clear cache reference to allow GC to reclaim
        if (cache != null) {
            // The map can stay in the static cacheMaps registry after this instance is gone.
            // Detaching the listeners stops it from calling back into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        // With the field null, getItem returns CacheItem.empty(), getFilePath returns "", and the
        // deleteCachedFile callback skips its map updates.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START_NOT_STICKY tells the system not to recreate the service
        // with a null intent after it kills the process.
        String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to currentFile when no name is given. If both are empty, startSaver
                // ignores the call.
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                    filename = currentFile;

                // Without EXTRA_ONLY_IF_CHANGED the save always starts. With it set, the save
                // starts only when a change is newer than the last confirmed save, for example a
                // change at 5000 ms after a save started at 4000 ms.
                if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }

                // Uses the same currentFile fallback. startLoader ignores a name that is already
                // loading.
                startLoader(filename);
            } else if (action.equals(ACTION_SET_ITEM)) {
                // Nothing to do
            } else if (action.equals(ACTION_DOWNLOAD)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                // The PendingIntent passes through download to the downloader, which returns it in
                // its DOWNLOADED broadcast for FileDownloaderReceiver to send.
                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                download(url, overwrite, autoplay, autoplayIntent);
            } else if (action.equals(ACTION_DELETE)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                deleteCachedFile(url);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Always saves the current map, whatever name is given. ACTION_SAVE_CACHE with "b" while "a"
     * is current registers the current map under "b" and saves it there.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * A generic error: EXTRA_FILE is empty and no EXTRA_ERROR_MESSAGE is added, unlike
     * broadcastFailure.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Does nothing after onDestroy, when cache is null.
     */
    public final void setItemProgress(String key, int progress) {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    /**
     * A registered map for filename is reused. For example, with map A current and map B
     * registered under "y", setCurrentCache("y", true) merges A into B and makes B current. If "y"
     * has no map, a new empty map becomes current, A is not merged, and a load of "y" starts.
     */
    final void setCurrentCache(String filename, boolean unloadOldCache) {
        // Reuse a cache map for the file if it's already been loaded.
        AudioCacheMap map = getCache(filename);

        if (map == null) {
            // No cache map yet: create one, register it and start loading its contents.
            cache = new AudioCacheMap(mapListener);
            cache.statusListener = itemListener;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            // Cache map already exists; attach listeners to it in case that hasn't been done yet.
            map.deleteListener = mapListener;
            // Listeners are attached before the switch, so changes made during the merge already
            // report status.
            map.statusListener = itemListener;

            if (unloadOldCache && cache != null && map != cache) {
                map.mergeFrom(cache);
            }

            cache = map;
        }

        // Set even when a load was just started, so the LOADED result for this name matches
        // currentFile when it arrives.
        currentFile = filename;
    }

    /**
     * Returns true when the URL is already pending, is in the map with its file on disk, or has
     * been queued. Returns false after destroy, for a null or empty URL, or when ConnectionUtil
     * reports no connection.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url))
            return true;

        if (cache != null && url != null && url.length() > 0) {
            // overwrite only skips this check. An item marked in cache whose file is missing falls
            // through and downloads again.
            if (!overwrite && cache.isInCache(url)) {
                String path = cache.getFilePath(url);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(url, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction(BCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, url);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    broadcaster.sendBroadcast(intent);
                    return true;
                }
                // else just fall through to enqueue download
            }

            if (ConnectionUtil.isAvailable()) {
                cache.setStatus(url, CacheItem.Status.QUEUED);
                // The directory is created before createFilePath, so the path stored on the item
                // points inside a directory that exists.
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                String newPath = cache.createFilePath(url);
                // The new path is stored on the item first, and the intent's EXTRA_TO_PATH is read
                // back from the map, so both agree.
                cache.setFilePath(url, newPath);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, url);
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(url));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Lets the receivers tell whether a result belongs to the map that is still
                // current when the result arrives.
                intent.putExtra("net.mivorio.dev694783.app739145.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("net.mivorio.dev694783.app739145.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                // The downloader always receives false here, whatever overwrite was passed to this
                // method.
                intent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> array = new ArrayList<>();
                array.add("text/html");
                intent.putStringArrayListExtra("net.mivorio.dev694783.app739145.extra.UNACCEPTABLE_MIME_TYPES", array);

                // Clears any file name left from earlier progress updates, because the builder is
                // shared.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Counted before startForeground. All downloads share one notification id, so a
                // second download replaces the notification instead of adding another.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // Once added, repeated calls for the same URL return true at the isPending check
                // without starting another download.
                addPending(url);
                return true;
            }
        }

        return false;
    }

    /**
     * A plain download: no overwrite, no autoplay.
     */
    public final boolean queueDownload(String url) {
        return download(url, false, false, null);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cache != null)
            cache.setInCache(key, flag);
    }

    public final CacheItem getItem(String key) {
        if (cache != null)
            return cache.getItem(key);
        else
            return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return (cache != null) && cache.hasItem(key);
    }

    public final boolean isInCache(String key) {
        return (cache != null) && cache.isInCache(key);
    }

    /**
     * Returns true whenever the key is in the map, even with an empty path or a missing file.
     * Returns false after destroy, for an empty key, with no connection, or when the key is not in
     * the map.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache != null && key != null && key.length() > 0 && ConnectionUtil.isAvailable() && cache.isInCache(key)) {
            final String path = cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);

                if (file.exists()) {
                    // The callback runs after the delete finishes, possibly after onDestroy, hence
                    // the null check inside it.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean succeeded) {
                            if (succeeded) {
                                // The cache is null once the service has been destroyed.
                                if (cache != null) {
                                    cache.setInCache(key, false);
                                    cache.setStatus(key, CacheItem.Status.READY);
                                }
                                broadcastDeleted(key, path);
                            } else
                                broadcastFailure(key, getString(R.string.unable_to_delete_file, path));
                        }
                    });

                    deleter.execute(path);
                    return true;
                } else {
                    // The file is already gone: the item is reset at once and no BCAST_DELETED is
                    // sent.
                    cache.setInCache(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }

            return true;
        }
        return false;
    }

    public final String getFilePath(String key) {
        if (cache != null)
            return cache.getFilePath(key);
        else
            return "";
    }

    /**
     * Ignores a null or empty name and a name already loading. The loader is started with
     * startService, not as a foreground service.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(intent);

            // The queued load is the one just started, so the saver receiver will not start it a
            // second time.
            if (filename.equals(queuedFile))
                queuedFile = "";
        }
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries both the key or file in EXTRA_FILE and a readable message, for example the
     * unable_to_delete_file text that contains the path.
     */
    final void broadcastFailure(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Ongoing with alert-once set, so each progress update changes the notification
            // silently and the user cannot swipe it away.
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), AUDIO_MANAGER_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /*
     * Keeps track of downloads that have been started by this service.
     */
    private void addPending(String key) {
        // An ArraySet ignores duplicates, so a URL added by both download() and the DOWNLOADING
        // broadcast is counted once in the set.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * A result is handled when its AUDIO_CACHE_FILENAME equals currentFile or the current map
     * holds the URL. Each intent has one action, so at most one branch below runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("net.mivorio.dev694783.app739145.extra.AUDIO_CACHE_FILENAME");
            // Compared when the result arrives, not when the download started. If "a" started a
            // download and "b" became current afterwards, isCurrent is false, but b's map is still
            // updated when it also holds the URL.
            final boolean isCurrent = filename != null && filename.equals(currentFile);
            String url;

            if ("net.mivorio.dev694783.app739145.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (isCurrent || cache.hasItem(url))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                    // Marks the URL pending even when the download was not started by download()
                    // here. activeDownloads is not changed.
                    addPending(url);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BCAST_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, url);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, path);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }

            if ("net.mivorio.dev694783.app739145.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (isCurrent || cache.hasItem(url)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Marked as in cache before the DOWNLOADED status is set, so listeners
                        // reacting to the status already see the item in cache.
                        cache.setInCache(url, true);
                        cache.setStatus(url, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    // CanceledException is thrown when the PendingIntent's creator
                                    // has cancelled it, and autoplay is then simply skipped.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }

                        // Computed before the URL is removed from the set below. After removal,
                        // isPending would always be false.
                        boolean wasPending = isCurrent || isPending(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Update listeners
                        broadcastDownloaded(url, path);

                        if (wasPending) {
                            activeDownloads--;

                            // For example, two active downloads: the first finish leaves 1, and
                            // the second leaves 0, which saves the map and removes the
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true); // Remove foreground status and notification
                            }
                        }
                    }

                    /*
                     * Hand off updates for a cache that isn't the current one to the
                     * AudioCacheUpdater service.
                     */
                    if (!isCurrent) {
                        // A result for another file can run both blocks. When the current map also
                        // holds the URL, it is updated above, and the updater is still started for
                        // the named file's map.
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() &&
                                url != null && !url.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            // Copies every downloader extra, such as the autoplay intent, then
                            // overrides the keys the updater reads.
                            Intent updaterIntent = new Intent("net.mivorio.dev694783.app739145.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            // The current map holds the url and has already sent the autoplay
                            // intent above.
                            if (cache.hasItem(url))
                                updaterIntent.putExtra(EXTRA_AUTOPLAY, false);

                            // Set explicitly with the KEY and PATH extras, so the updater has them
                            // even though the copied extras may already include them.
                            updaterIntent.putExtra("net.mivorio.dev694783.app739145.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("net.mivorio.dev694783.app739145.extra.KEY", url);
                            updaterIntent.putExtra("net.mivorio.dev694783.app739145.extra.PATH", path);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Only updates the notification: no status change or broadcast.
            if ("net.mivorio.dev694783.app739145.FileDownloader.broadcast.PROGRESS".equals(action)) {
                url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (isCurrent || cache.hasItem(url))) {
                    long progress = intent.getLongExtra("net.mivorio.dev694783.app739145.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("net.mivorio.dev694783.app739145.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    String localFilename = "";
                    // Shows the last path segment. "/data/song.mp3" gives "song.mp3", a backslash
                    // is tried when there is no slash, and a path with neither is shown whole.
                    if (path != null) {
                        int slash = path.lastIndexOf('/');
                        if (slash < 0)
                            slash = path.lastIndexOf('\\');

                        localFilename = path;
                        if (slash >= 0)
                            localFilename = localFilename.substring(slash + 1);
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(localFilename)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Uses the same id as the foreground notification, so it updates that
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Sets CANCELLED without a local broadcast. Only the pending bookkeeping matters here.
            if ("net.mivorio.dev694783.app739145.FileDownloader.broadcast.CANCELLED".equals(action)) {
                url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (isCurrent || cache.hasItem(url))) {
                    cache.setStatus(url, CacheItem.Status.CANCELLED);

                    if (isCurrent || isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); // Remove foreground status and notification
                        }
                    }
                }
            }

            // Sends the downloader's message when there is one, otherwise a generic error without
            // a message.
            if ("net.mivorio.dev694783.app739145.FileDownloader.broadcast.ERROR".equals(action)) {
                url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (isCurrent || cache.hasItem(url))) {
                    cache.setStatus(url, CacheItem.Status.ERROR);

                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BCAST_ERROR);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                        broadcastIntent.putExtra(EXTRA_FILE, url);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else
                        broadcastError();

                    if (isCurrent || isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); // Remove foreground status and notification
                        }
                    }
                }
            }
        }
    }

    /**
     * Each outcome applies only when the name matches savingFile. Each one clears savingFile and
     * starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev694783.app739145.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // The save's start time, so a status change made while it ran still counts as
                    // unsaved.
                    lastSavedTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    savingFile = "";

                    // Start any load that was deferred until the save finished
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            // lastSavedTime is left unchanged, so hasUnsavedChanges stays true and the next
            // saveIfChanged call tries again.
            if ("net.mivorio.dev694783.app739145.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    // Start any load that was deferred until the save finished
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            if ("net.mivorio.dev694783.app739145.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    // Start any load that was deferred until the save finished
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED takes one of two paths: a normal load that makes the loaded map current, or a merge
     * that folds the current map into the loaded one and removes the loaded file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev694783.app739145.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (!mergeAndDelete) {
                        // A load for a file that is no longer current is ignored, and loadingFile
                        // is left unchanged.
                        if (filename.equals(currentFile)) {
                            // Picks up the map registered under this name and merges the current
                            // map's entries into it when it differs from the current map.
                            setCurrentCache(filename, true);

                            if (filename.equals(queuedFile))
                                queuedFile = "";

                            lastUsedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared only after setCurrentCache. If that call finds no registered
                            // map, its startLoader sees this same name in loadingFile and starts
                            // no second load.
                            loadingFile = "";
                        }
                    } else {
                        // For example, with currentFile "a" and loaded "b": b's map absorbs a's
                        // entries and is registered under "a", while file "b" is deleted, marked
                        // not found and removed from the registry. currentFile stays "a".
                        boolean merged = false;
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap loadedMap = getCache(filename);
                            if (loadedMap != null) {
                                loadedMap.deleteListener = mapListener;
                                loadedMap.statusListener = itemListener;

                                // Move the contents of the current cache into the loaded one
                                if (loadedMap != cache && cache != null)
                                    loadedMap.mergeFrom(cache);

                                cache = loadedMap;
                                registerCache(currentFile, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean succeeded) {
                                            // Result is ignored
                                        }
                                    });

                                    // Delete the merged file that is no longer needed
                                    deleter.execute(path);
                                }
                                // Add to persisted set to avoid having to attempt to load it again
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);
                                merged = true;
                            }
                        }

                        if (merged) {
                            lastUsedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                }
            }

            // Cancels apply only to the load in progress.
            if ("net.mivorio.dev694783.app739145.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            // A merge source that is missing is only marked not found, and no error is broadcast.
            if ("net.mivorio.dev694783.app739145.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                } else {
                    markNotFound(AudioCacheService.this, filename);
                }
            }

            // Errors while loading a merge source are ignored and loadingFile is left unchanged.
            if ("net.mivorio.dev694783.app739145.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads written into a map other than the current
     * one. Only URLs still pending change the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev694783.app739145.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("net.mivorio.dev694783.app739145.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("net.mivorio.dev694783.app739145.extra.PATH");
                    // FileDownloaderReceiver clears EXTRA_AUTOPLAY when the current map already
                    // sent the autoplay intent, so playback starts once.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }

                    boolean wasPending = isPending(url);

                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Broadcast on both paths, so listeners hear about downloads for maps that
                        // are not current.
                        broadcastDownloaded(url, path);

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); // Remove foreground status and notification
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            }

            // Unlike SAVED, no broadcast is sent. Only the counters are settled.
            if ("net.mivorio.dev694783.app739145.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("net.mivorio.dev694783.app739145.extra.KEY");
                if (url != null && url.length() > 0 && (isPending(url))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true); // Remove foreground status and notification
                    }
                }
            }

            // Handled the same way as CANCELLED: a pending URL is dropped and the count reduced,
            // with no error broadcast.
            if ("net.mivorio.dev694783.app739145.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("net.mivorio.dev694783.app739145.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true); // Remove foreground status and notification
                    }
                }
            }
        }
    }
}
