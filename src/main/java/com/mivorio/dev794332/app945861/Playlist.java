package com.mivorio.dev794332.app945861;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, stepped through by its repeat and shuffle modes.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * Why the list moves on: a user's Next, or the end of the current track.
     */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /**
     * The list's descriptive fields, copied by name from an expander and kept in the saved file.
     */
    static final String[] METADATA = {"title", "description", "author", "artwork", "link", "album", "artist",
            "baseUrl", "streamUrl", "defaultTrackType", "extension", "prefix", "suffix"};

    public String id;
    /** The asset folder of the bundled tracks. */
    public String folder;
    public String ownerClassName;
    public PlaylistSource source;
    public String title, description, author, artwork, link, album, artist, baseUrl, streamUrl,
            defaultTrackType, extension, prefix, suffix;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** The tracks as the four arrays an expander takes. */
    public String[] urls, titles, descriptions, types;

    private final List<AudioItem> tracks;
    /** The play order: indexes into tracks, permuted by shuffle(). */
    private List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;
    /** When the tracks were expanded; a save keeps it, so a saved list still grows stale. */
    long expandedMillis = System.currentTimeMillis();

    Playlist(List<AudioItem> tracks) {
        this.tracks = tracks;
        urls = new String[tracks.size()];
        titles = new String[tracks.size()];
        descriptions = new String[tracks.size()];
        types = new String[tracks.size()];
        for (int i = 0; i < tracks.size(); i++) {
            order.add(i);
            AudioItem track = tracks.get(i);
            urls[i] = track.uri;
            titles[i] = track.title;
            descriptions[i] = track.description;
            types[i] = track.trackType.name().toLowerCase(java.util.Locale.US);
        }
    }

    public AudioItem getTrack(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public int getTrackCount() {
        return tracks.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentTrack() {
        return getTrack(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public String getCacheKey(int index) {
        AudioItem item = getTrack(index);
        return item != null ? item.uri : null;
    }

    /**
     * True for another copy of the same list: the same id.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * True only for this very list.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * True for the same list with the same tracks in the same play order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (!isSamePlaylist(other) || other.tracks.size() != tracks.size() || !other.order.equals(order)) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!AudioItem.isSame(tracks.get(i), other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        return tracks.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (TextUtils.equals(uri, tracks.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A new random play order that starts with the current track.
     */
    public void shuffle() {
        Collections.shuffle(order);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * A finished track repeats under ONE_TRACK. Past the last track the list starts again under
     * ALL_TRACKS; otherwise a finished list has no current track and a manual Next stays put.
     */
    public void next(AdvanceReason reason) {
        if (tracks.isEmpty() || (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && currentIndex != -1)) {
            return;
        }
        List<Integer> steps = steps();
        int position = steps.indexOf(currentIndex) + 1;
        if (position < steps.size()) {
            currentIndex = steps.get(position);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = steps.get(0);
        } else if (reason != AdvanceReason.MANUAL) {
            currentIndex = -1;
        }
    }

    /**
     * Before the first track, the list goes to its last under ALL_TRACKS and stays otherwise.
     */
    public void previous() {
        if (tracks.isEmpty()) {
            return;
        }
        List<Integer> steps = steps();
        int position = steps.indexOf(currentIndex) - 1;
        if (position >= 0) {
            currentIndex = steps.get(position);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = steps.get(steps.size() - 1);
        } else if (currentIndex == -1) {
            currentIndex = steps.get(0);
        }
    }

    /**
     * The play order under the shuffle mode: the shuffled order, or the list's own.
     */
    private List<Integer> steps() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        List<Integer> steps = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            steps.add(i);
        }
        return steps;
    }

    /**
     * Called before a page hands the service a list in place of its own. Each list is changed on
     * the main thread only, so there is nothing to wait for.
     */
    public static void synchronize() {
    }

    /**
     * A list with any remote file or live stream is expanded and saved by its playlist manager; a
     * list of bundled tracks alone is built at once.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    static void copyMetadata(Object from, Object to) {
        try {
            for (String name : METADATA) {
                to.getClass().getField(name).set(to, from.getClass().getField(name).get(from));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a playlist from the four parallel track arrays: file names or URLs, titles,
     * descriptions and track types. Pages build theirs at once; the managers expand on a worker
     * thread, where cancel() stops the expansion between tracks.
     */
    public static class PlaylistExpander {
        public String id;
        public String folder;
        public String ownerClassName;
        public PlaylistSource source;
        public String title, description, author, artwork, link, album, artist, baseUrl, streamUrl,
                defaultTrackType, extension, prefix, suffix;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        /** Tracks that come before the added ones. */
        public String[] urls, titles, descriptions, types;

        private final List<String[]> entries = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            entries.add(files);
            entries.add(titles);
            entries.add(descriptions);
            entries.add(types);
            return this;
        }

        /**
         * The playlist, or null once cancelled. A list with no id takes the last part of its folder.
         */
        public Playlist build() {
            running = true;
            if (urls != null) {
                entries.addAll(0, java.util.Arrays.asList(urls, titles, descriptions, types));
            }
            try {
                List<AudioItem> tracks = new ArrayList<>();
                for (int set = 0; set < entries.size(); set += 4) {
                    String[] files = entries.get(set);
                    for (int i = 0; i < files.length; i++) {
                        if (cancelled) {
                            return null;
                        }
                        String type = entry(set + 3, i);
                        tracks.add(new AudioItem(files[i], entry(set + 1, i), entry(set + 2, i),
                                AudioItem.TrackType.fromName(TextUtils.isEmpty(type) ? defaultTrackType : type)));
                    }
                }
                Playlist playlist = new Playlist(tracks);
                playlist.id = id != null ? id : (folder != null ? new File(folder).getName() : null);
                playlist.folder = folder;
                playlist.ownerClassName = ownerClassName;
                playlist.source = source;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                copyMetadata(this, playlist);
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                return cancelled ? null : playlist;
            } finally {
                running = false;
                finished = true;
            }
        }

        private String entry(int array, int index) {
            String[] values = entries.get(array);
            return index < values.length ? values[index] : "";
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. A read happens in two steps:
     * load() reads the file and its saved time, and createPlaylist() builds the list from it. The
     * main thread cancels a read in progress by setting state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the saved list was expanded, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        /**
         * @throws java.io.FileNotFoundException when no such file was saved
         * @throws IOException when it can't be read or is no playlist
         */
        public void load(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                finish();
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        public Playlist createPlaylist(Context context) throws IOException {
            if (json == null) {
                return null;
            }
            try {
                JSONArray items = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem track = new AudioItem(item.optString("uri"), item.optString("title"), item.optString("description"),
                            AudioItem.TrackType.valueOf(item.getString("trackType")));
                    for (String name : TRACK_TAGS) {
                        AudioItem.class.getField(name).set(track, item.optString(name, null));
                    }
                    tracks.add(track);
                }
                Playlist result = new Playlist(tracks);
                result.id = json.optString("id", null);
                result.folder = json.optString("folder", null);
                result.ownerClassName = json.optString("ownerClassName", null);
                result.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                for (String name : METADATA) {
                    Playlist.class.getField(name).set(result, json.optString(name, null));
                }
                JSONArray order = json.getJSONArray("order");
                result.order.clear();
                for (int i = 0; i < order.length(); i++) {
                    result.order.add(order.getInt(i));
                }
                result.currentIndex = json.optInt("currentIndex", -1);
                result.expandedMillis = timestamp;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist", e);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Writes to a temporary file first, so a stopped write leaves the saved list whole.
         */
        public void save(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", playlist.expandedMillis);
                out.put("id", playlist.id);
                out.put("folder", playlist.folder);
                out.put("ownerClassName", playlist.ownerClassName);
                out.put("source", playlist.source != null ? playlist.source.name() : null);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("playerState", playlist.playerState.name());
                for (String name : METADATA) {
                    out.put(name, Playlist.class.getField(name).get(playlist));
                }
                out.put("order", new JSONArray(playlist.order));
                out.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    JSONObject item = new JSONObject();
                    item.put("uri", track.uri);
                    item.put("title", track.title);
                    item.put("description", track.description);
                    item.put("trackType", track.trackType.name());
                    for (String name : TRACK_TAGS) {
                        item.put(name, AudioItem.class.getField(name).get(track));
                    }
                    items.put(item);
                }
                out.put("tracks", items);
                File temporary = new File(context.getFilesDir(), filename + ".tmp");
                try (FileOutputStream stream = new FileOutputStream(temporary)) {
                    stream.write(out.toString().getBytes("UTF-8"));
                }
                if (!temporary.renameTo(new File(context.getFilesDir(), filename))) {
                    throw new IOException("Unable to write " + filename);
                }
                finish();
            } catch (JSONException | ReflectiveOperationException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        private static final String[] TRACK_TAGS = {"album", "artist", "author", "composer", "year"};

        private synchronized boolean begin() {
            if (state != LoadState.PENDING) {
                return false;
            }
            state = LoadState.RUNNING;
            return true;
        }

        private synchronized void finish() {
            if (state == LoadState.RUNNING) {
                state = LoadState.FINISHED;
            }
        }
    }
}
