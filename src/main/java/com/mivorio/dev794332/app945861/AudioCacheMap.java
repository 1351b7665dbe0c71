/*
 * Holds the cache state of one cache file, one CacheItem per key, guarded by the map's own lock.
 * Setters change an item under the lock, creating it on first use, then tell the status listener
 * outside the lock. merge folds another map's items in and deletes second downloads of items
 * already held. write and read turn the map into a JSON object in the app's private files and
 * back, while the downloaded files themselves sit under a fixed folder on external storage.
 */
package com.mivorio.dev794332.app945861;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, by key, safe to share between threads. Every change is told
 * to the status listener; files the map deletes itself, while merging, are told to the delete
 * listener.
 */
public class AudioCacheMap {

    /**
     * Told once for each duplicate file merge tries to delete: the key, the file's path, and
     * whether the file is now gone.
     */
    public interface AudioCacheDeleteCallback {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** A shared placeholder for no cache. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Relative to the external storage root; getDirectory joins the two.
     */
    private static final String DIRECTORY = "Android/data/com.mivorio.dev794332.app945861/files/audio_cache";

    /**
     * Volatile so a listener set on one thread is seen on others without the lock; each use reads
     * it once into a local before calling.
     */
    public volatile AudioCacheDeleteCallback deleteListener;
    public volatile CacheStatusSource.CacheStatusListener statusListener;

    /**
     * Guarded by this. LinkedHashMap keeps first-insertion order, so snapshot and write list the
     * keys in the order they were added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(AudioCacheDeleteCallback deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the item, or an empty one for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        // The caller gets what copy() returns, not the stored item, and an unknown key adds no
        // entry.
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheItemState state) {
        CacheItem item;
        // The change happens under the lock but the listener is called after it is released, so a
        // listener never runs while holding the map's lock. An unchanged state returns with no
        // notice.
        synchronized (this) {
            item = itemFor(key);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        changed(key, state);
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).cached;
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem.CacheItemState state;
        synchronized (this) {
            // itemFor creates the entry if it is absent. A notice is sent even when the value did
            // not change, carrying the item's current state.
            CacheItem item = itemFor(key);
            item.cached = downloaded;
            state = item.state;
        }
        changed(key, state);
    }

    /**
     * The downloaded file's path, or null before one is set.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // Only a file name is stored; the path is rebuilt from getDirectory on each call.
        return item != null && item.fileName != null ? new File(getDirectory(), item.fileName).getPath() : null;
    }

    public void setPath(String key, String path) {
        CacheItem.CacheItemState state;
        synchronized (this) {
            CacheItem item = itemFor(key);
            // Only the last path component is kept. Example: "/x/y/abc.mp3" stores "abc.mp3", and
            // getPath then returns getDirectory() + "/abc.mp3" whatever folder was given.
            item.fileName = new File(path).getName();
            state = item.state;
        }
        changed(key, state);
    }

    public void setCount(String key, int count) {
        CacheItem.CacheItemState state;
        synchronized (this) {
            CacheItem item = itemFor(key);
            item.count = count;
            state = item.state;
        }
        changed(key, state);
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /**
     * Where the file for a URI is kept: its own name after a prefix that tells apart two URIs
     * whose names are the same.
     */
    public String makePath(String key) {
        // Example: a key ending in "/song.mp3" whose hashCode is 255 gives "ff_song.mp3". A
        // negative hash yields eight hex digits, since toHexString reads it as unsigned.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_"
                + URLUtil.guessFileName(key, null, null)).getPath();
    }

    /**
     * Takes in the other map's items. An item this map has not downloaded takes the other's
     * download; a second download of an item this map holds already is deleted.
     */
    public void merge(AudioCacheMap other) {
        // Both lists are filled under the lock and acted on after it, so listeners and file
        // deletion run unlocked.
        List<String> changedKeys = new ArrayList<>();
        List<String> duplicates = new ArrayList<>();
        synchronized (this) {
            // snapshot copies the other map's items under that map's own lock, so this map never
            // holds the other's item objects.
            for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                // An item is taken over when this map lacks the key, or has it undownloaded while
                // the other's is downloaded; that replaces the whole item, state and count
                // included. In every other case this map's item stays.
                if (mine == null || (!mine.cached && theirs.cached)) {
                    items.put(entry.getKey(), theirs);
                    changedKeys.add(entry.getKey());
                } else if (theirs.cached && theirs.fileName != null && !theirs.fileName.equals(mine.fileName)) {
                    // Path and key are stored as a pair in one flat list and read back two at a
                    // time below.
                    duplicates.add(new File(getDirectory(), theirs.fileName).getPath());
                    duplicates.add(entry.getKey());
                }
            }
        }
        for (String key : changedKeys) {
            // getState takes the lock again for each key and reports the state at the moment of
            // the call.
            changed(key, getState(key));
        }
        for (Iterator<String> duplicate = duplicates.iterator(); duplicate.hasNext(); ) {
            String path = duplicate.next();
            String key = duplicate.next();
            File file = new File(path);
            // A file that was already absent also counts as deleted.
            boolean deleted = file.delete() || !file.exists();
            AudioCacheDeleteCallback listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(key, path, deleted);
            }
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Callers must hold the lock. An unknown key gets a fresh default item, which stays in the
     * map.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem.CacheItemState state) {
        CacheStatusSource.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Writes the map to the app's private file, through a temporary file so a stopped write leaves
     * the old one whole.
     */
    synchronized void write(Context context, String filename) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // A null fileName is simply left out, since org.json's put with a null value
                // removes the name; read turns the absent name back into null through optString.
                json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("cached", item.cached)
                        .put("fileName", item.fileName).put("count", item.count));
            }
            File temporary = context.getFileStreamPath(filename + ".tmp");
            try (OutputStream out = new FileOutputStream(temporary)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
            // The rename replaces the old file. If it fails, an IOException is thrown and the old
            // file and the .tmp file both remain.
            if (!temporary.renameTo(context.getFileStreamPath(filename))) {
                throw new IOException("Unable to write " + filename);
            }
        } catch (JSONException e) {
            // Wrapped so callers deal only with IOException.
            throw new IOException(e);
        }
    }

    /**
     * @throws java.io.FileNotFoundException when the app has no such file
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A missing file throws FileNotFoundException, which is not caught here, so callers can
        // tell it apart from a damaged file.
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[4096];
            // The whole file is read into memory in 4096-byte chunks before parsing.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            // A read map starts with no delete listener.
            AudioCacheMap map = new AudioCacheMap(null);
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown state name, and a missing
                // state, cached or count field throws JSONException. Either makes the whole file
                // unreadable.
                item.state = CacheItem.CacheItemState.valueOf(value.getString("state"));
                item.cached = value.getBoolean("cached");
                item.fileName = value.optString("fileName", null);
                item.count = value.getInt("count");
                map.items.put(key, item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + filename, e);
        }
    }
}
