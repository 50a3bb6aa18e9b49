/*
 * Declares the listener through which an audio cache reports every status it sets on a track key.
 */
package net.mivorio.dev694783.app739145;

/**
 * What the audio cache offers its clients.
 */
public interface AudioCacheApi {
    /**
     * Told each time the status of a cached item is set.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
