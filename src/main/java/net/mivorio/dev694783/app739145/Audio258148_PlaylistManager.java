/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The working playlist is kept in the static
 * currentPlaylist, which a load or expansion replaces and which expand and save read. Every step
 * records a PlaylistStatus in the status field and also commits it to shared preferences, so other
 * components can query progress through the static helpers without reaching this instance. A
 * CANCEL request is handled at once in onStartCommand on the main thread. It sets the cancelled
 * flag and marks the volatile playlistFile and expander objects, which the worker checks after
 * each long step.
 */
package net.mivorio.dev694783.app739145;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio258148_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "net.mivorio.dev694783.app739145.Audio258148.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

    /**
     * Extras use a different prefix from actions and broadcasts, so callers must use these
     * constants rather than building extra keys from getActionPrefix().
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev694783.app739145.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";

    /**
     * The status is stored in this preferences file under STATUS_KEY, so readStatus can report the
     * most recent step from any context.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "net.mivorio.dev694783.app739145.Audio258148.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives each service instance; sendPlaylistAvailable, sendPlaylistExpanded
     * and setCurrentPlaylist replace it, and the EXPAND and SAVE actions read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The in-memory copy of the last status passed to setStatus; onDestroy checks it so a running
     * save is not marked cancelled, and broadcasts carry its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /* The following objects are set up in the worker thread, but also manipulated
     * in the UI thread, therefore their instance variable definitions are *volatile*.
     */
    private volatile Playlist.Storage playlistFile;
    private volatile Playlist.Builder expander;
    /**
     * Set only by a CANCEL request in onStartCommand; the load path checks it after reading and
     * the expand path checks it before building.
     */
    private volatile boolean cancelled;

    // Member variables used for sending broadcasts
    private LocalBroadcastManager broadcastManager;

    public Audio258148_PlaylistManager() {
        super("Audio258148_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /* Unless a save is in progress, mark any unfinished file operation
         * as cancelled. Any unfinished expansion is cancelled as well.
         */
        if(status != PlaylistStatus.SAVING) {
            if(playlistFile != null) {
                // Only pending or running operations become CANCELLED; finished or failed ones
                // keep their state.
                if(playlistFile.state == Playlist.Storage.State.PENDING
                    ||playlistFile.state == Playlist.Storage.State.RUNNING) {
                    playlistFile.state = Playlist.Storage.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.state == Playlist.Builder.State.PENDING
                || expander.state == Playlist.Builder.State.RUNNING) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to execute.
     * It should not return until the task is complete - or the task has been
     * cancelled. When it has completed or been cancelled, the next queued intent
     * will be processed.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and no broadcast is sent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before the read starts, so isLoadingOrExpanding returns
                // true to other components while the file is read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms. createLoadIntent always supplies 0, which
                // turns off the age check in loadPlaylist.
                long defaultMaxAge = 24L * 60L * 60L * 1000L;   // 1 day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);

                // A missing or empty name fails at once; a null name is left out of the error
                // broadcast, while an empty one is included.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING, and it
                // returns a playlist only in the FRESH case.
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                // Any of the three cancel signals turns the result into CANCELLED_LOADING, even if
                // a playlist was read, so the playlist never reaches currentPlaylist.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Loading has been cancelled.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                     return;
                }

                if (loadedPlaylist != null) {
                    sendPlaylistAvailable(loadedPlaylist, filename);
                } else {
                    // The broadcast carries the status set by loadPlaylist, so receivers can tell
                    // a stale file from a missing or unreadable one.
                    sendPlaylistNotLoaded(filename);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on the current static playlist; the intent only supplies
                // resource ids and the optional save target.
                Playlist originalPlaylist = getCurrentPlaylist();
                final String originalPlaylistId;

                int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
                String saveFileName;

                Playlist expandedPlaylist = null;

                boolean saveAfterExpanding = false;

                if (originalPlaylist != null) {
                    originalPlaylistId = originalPlaylist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // With a null file name and the flag set, this is still true; savePlaylist
                    // then rejects the null name with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(saveFileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    originalPlaylistId = null;

                    // There is no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A cancel that arrived before building skips the build, so expandedPlaylist stays
                // null.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                } else if (originalPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field so onStartCommand or onDestroy can cancel it from the
                        // main thread while addTracks runs.
                        this.expander = new Playlist.Builder(originalPlaylist.id, originalPlaylist.title);
                        if (this.expander != null) {
                            // Each of the four ids must name a string array. A missing one,
                            // including the default 0, makes getStringArray throw
                            // Resources.NotFoundException, which nothing here catches.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Set up the expander object using data from the original playlist.
                            expander.author = originalPlaylist.author;
                            expander.coverArt = originalPlaylist.coverArt;
                            expander.description = originalPlaylist.description;
                            expander.options = originalPlaylist.options;
                            expander.folder = originalPlaylist.folder;

                            // The builder was created with the original id and title, so the
                            // expanded playlist keeps both.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during the build is reported with the original playlist id, and any
                // partial result is dropped.
                if (expander != null && expander.isCancelled()) {
                    // Expanding has been cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the original playlist, while the broadcast that
                    // follows carries the expanded one.
                    AudioService.onPlaylistExpanded(originalPlaylist);
                    // This replaces currentPlaylist with the expanded playlist, so the save below
                    // and any later SAVE write the expanded version.
                    sendPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        // The save runs in the same worker call after the EXPANDED broadcast, so
                        // the status then moves on to SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, saveFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Save the specified playlist to the persistent file.
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, saveFileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles the "CANCEL" action right away, outside the worker queue: it sets
     * the "cancelled" flag, cancels any running file operation or expansion
     * and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while the worker may be busy; the fields are
                // volatile so the worker sees these writes at its next check.
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.Storage.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, and the CANCEL branch in onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Helper method for creating intents to load a playlist
    static Intent createLoadIntent(Context caller, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, caller, Audio258148_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist result = null;

        // Stored in the field before reading, so a cancel from the main thread can mark this read.
        this.playlistFile = new Playlist.Storage();
        if (playlistFile != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the file's age.
                long currentTime = System.currentTimeMillis();
                this.playlistFile.read(this, filename);
                if (!this.playlistFile.isCancelled()
                    && playlistFile.state != Playlist.Storage.State.FAILED) {
                    long lastModified = playlistFile.timestamp;
                    long age = currentTime - lastModified;
                    // A timestamp in the future (negative age) is also stale. For example, with a
                    // max age of 86,400,000 a file 90,000,000 ms old gives STALE and null is
                    // returned.
                    if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else if (playlistFile.state == Playlist.Storage.State.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // The file does not exist, so we mark it as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                /* If we couldn't read the file, for whatever reason, then we mark it
                 * as ERROR_LOADING.
                 */
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // The null or empty check comes before any status change, and a null name is left out of
        // the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing the field with the save's storage, while the status is SAVING, makes onDestroy
        // leave this operation alone.
        this.playlistFile = new Playlist.Storage(playlist);
        if (playlistFile == null) return;

        try {
            playlistFile.state = Playlist.Storage.State.RUNNING;

            DataOutputStream dos = null;
            try {
                // MODE_PRIVATE replaces any existing app-private file with the same name.
                dos = new DataOutputStream(new BufferedOutputStream(
                    openFileOutput(filename, Context.MODE_PRIVATE)));

                playlistFile.write(dos);
                playlistFile.state = Playlist.Storage.State.FINISHED;
            } catch (IOException e) {
                // Mark as failed and rethrow the exception
                playlistFile.state = Playlist.Storage.State.FAILED;
                // Rethrown so the outer catch sets ERROR_SAVING and sends the error broadcast in
                // one place.
                throw e;
            } finally {
                // The stream is flushed and closed on every path, and close runs even if flush
                // throws. An IOException from either one reaches the outer catch.
                if (dos != null) {
                    try {
                        dos.flush();
                    } finally {
                        dos.close();
                    }
                }
            }

            // Reached only when the write, flush and close all succeeded.
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            String statusName = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    private void sendPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name tells receivers why the load produced no playlist.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending, so a receiver that calls getCurrentPlaylist() finds the playlist
            // whose id it received.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistAvailable(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Every error broadcast carries the current status; the file name and playlist id are
        // added only when they are non-null.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Write the status to shared preferences.
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit writes synchronously, so the status is stored before the worker moves on
                // or sends the matching broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Lets other components install the playlist that a later EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * All three queries read the stored status rather than the field, so they work without a
     * service instance and reflect the last status committed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = readStatus(caller);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper caller) {
        PlaylistStatus status = readStatus(caller);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = readStatus(caller);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
