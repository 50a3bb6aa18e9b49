/*
 * Holds an ordered table from track key to cache entry, and reads and writes it as a binary stream
 * in the app's private files. Setters create a missing entry first, while getters for unknown keys
 * answer with a throwaway empty entry and never add one. mergeFrom combines two tables and prefers
 * whichever entry already has a copy on disk. It deletes the losing duplicate file only after both
 * locks are released. The status listener hears each setStatus and the delete listener hears each
 * merge deletion, both outside the lock.
 */
package net.mivorio.dev694783.app739145;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: track URL (the key) to {@link CacheItem}. It is kept in the app's private files
 * under a file name, and the offline copies go to the app's external files directory. Changes
 * are made on the main thread; the saver reads the map on its own thread, so access is
 * synchronized.
 */
public class AudioCacheMap {
    /** Stands for "no cache yet". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Told when the map deletes an offline copy.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean succeeded);
    }

    /**
     * Read once into a local in setStatus and called on whichever thread sets the status, after
     * the lock is released; null means no one is told.
     */
    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;
    /**
     * A LinkedHashMap keeps first-insertion order, and replacing an existing key keeps its place,
     * so save writes entries and load restores them in that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads the map saved under filename in the app's private files, adding its entries to this
     * map. Stops early when the task is cancelled.
     *
     * @throws java.io.FileNotFoundException when nothing was saved under that name.
     */
    public void load(Context context, String filename, Cancellable task) throws IOException {
        // The stream is an int count followed, per entry, by key, status name, onDisk, fileName
        // and progress, in exactly the order save writes them; any change must be made in both
        // methods. Entries read are added to what the map already holds, replacing same keys.
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            int count = in.readInt();
            // Once the task reports cancelled, reading stops and the entries already read stay in
            // the map.
            for (int i = 0; i < count && !task.isCancelled(); i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                // A status name with no matching constant makes valueOf throw
                // IllegalArgumentException, which ends the load.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.onDisk = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                // The lock is taken per entry rather than around the file read, so other threads
                // are not held up while the stream is being read.
                synchronized (this) {
                    items.put(key, item);
                }
            }
        }
    }

    /** Writes the map under filename in the app's private files. */
    public synchronized void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name. The whole method holds the lock, so
        // the count written first always matches the entries that follow.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.onDisk);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Takes the entries of other: an entry here is replaced unless it has its copy on disk and
     * the other has not. When both have a copy on disk in different files, the other's copy is
     * deleted and the delete listener told.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Files are deleted and the listener told only after both locks are released, so no file
        // I/O or listener call runs while the maps are locked.
        List<String[]> duplicates = new ArrayList<>();
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    CacheItem mine = items.get(entry.getKey());
                    CacheItem theirs = entry.getValue();
                    // Example: with mine on disk at a.mp3 and theirs on disk at b.mp3, mine stays
                    // and b.mp3 is deleted. If mine is not on disk, theirs replaces it even when
                    // theirs has no copy either. If both are on disk at the same path, mine stays
                    // and nothing is deleted.
                    if (mine == null || !mine.onDisk)
                        items.put(entry.getKey(), theirs);
                    else if (theirs.onDisk && !mine.fileName.equals(theirs.fileName))
                        duplicates.add(new String[]{entry.getKey(), theirs.fileName});
                }
            }
        }
        for (String[] duplicate : duplicates) {
            // A failed delete does not stop the loop; its false result is passed to the listener.
            boolean deleted = new File(duplicate[1]).delete();
            if (deleteListener != null)
                deleteListener.onDeleted(duplicate[0], duplicate[1], deleted);
        }
    }

    /** The item for key, or an empty item when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is not put in the map, so setting its fields changes nothing; an unknown
        // key therefore reads as status NONE, path "" and progress 0.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Callers must hold the lock; a missing key gets a fresh entry stored before it is returned.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * True for any entry, including one with no copy on disk, such as an entry created only to
     * hold progress.
     */
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** True when the item's copy is on disk. */
    public synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.onDisk;
    }

    public synchronized void setInCache(String key, boolean onDisk) {
        obtain(key).onDisk = onDisk;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /** Sets the status and tells the status listener. */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /** The path of the item's copy, "" when none. */
    public synchronized String getFilePath(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFilePath(String key, String path) {
        obtain(key).fileName = path;
    }

    /** A new path in the cache directory for a download of url, named after it. */
    public String createFilePath(String url) {
        String name = URLUtil.guessFileName(url, null, null);
        // The millisecond prefix keeps two downloads of one URL apart. For example, a URL ending
        // in song.mp3 becomes a path like <music dir>/<millis>_song.mp3.
        return new File(getDirectory(), System.currentTimeMillis() + "_" + name).getAbsolutePath();
    }

    /** The app's external files directory for music. */
    public String getDirectory() {
        return MivorioApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }
}
