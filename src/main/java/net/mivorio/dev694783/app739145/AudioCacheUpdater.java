/*
 * Marks one track as downloaded in a named cache file and saves the file, working on an
 * IntentService worker thread. The update goes to the map registered under that name when there is
 * one. Otherwise the file is loaded into a new map, or a new map is started when the file is
 * missing. The result is broadcast as SAVED or ERROR with the request's extras.
 */
package net.mivorio.dev694783.app739145;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH): the map registered under that name, or else the one saved
 * in the file, gets the item as downloaded and is saved. It broadcasts SAVED or ERROR, each
 * carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "net.mivorio.dev694783.app739145.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this, R.id.cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("net.mivorio.dev694783.app739145.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.mivorio.dev694783.app739145.extra.KEY");
        String path = intent.getStringExtra("net.mivorio.dev694783.app739145.extra.PATH");
        // An empty or missing file name, or a missing key or path, goes straight to the ERROR
        // broadcast.
        if (filename != null && filename.length() > 0 && key != null && path != null) {
            try {
                // A registered map is changed in place, so its in-memory entries and the saved
                // file stay the same.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    map = new AudioCacheMap();
                    try {
                        map.load(this, filename, new SimpleCancellable());
                    } catch (FileNotFoundException e) {
                        // Nothing saved under that name yet: the file starts with this item.
                    }
                }
                map.setFilePath(key, path);
                map.setInCache(key, true);
                // Status is set last, so a status listener sees path and onDisk already in place;
                // on a registered map that listener is called on this worker thread.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, filename);
                AudioCacheSaver.broadcast(this, "net.mivorio.dev694783.app739145.AudioCacheUpdater.broadcast.SAVED", intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AudioCacheSaver.broadcast(this, "net.mivorio.dev694783.app739145.AudioCacheUpdater.broadcast.ERROR", intent);
    }
}
