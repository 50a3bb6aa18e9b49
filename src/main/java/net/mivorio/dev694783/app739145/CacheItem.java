/*
 * Holds one cache entry's status, whether its offline copy is on disk, the copy's path and the
 * saved playback position, all as public fields.
 */
package net.mivorio.dev694783.app739145;

/**
 * One entry of an {@link AudioCacheMap}: the state of a remote track and its offline copy.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * NONE is the status of any entry nothing has set yet, including the empty item getItem
     * returns.
     */
    public Status status = Status.NONE;
    /** True while the offline copy is on disk. */
    public boolean onDisk;
    /** Full path of the offline copy, "" when none. */
    public String fileName = "";
    /** Saved playback position. */
    public int progress;

    /** A new item with no status and no file. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
