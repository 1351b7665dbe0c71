/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the current Playlist in a static field that other components read and replace. A LOAD
 * reads a file through PlaylistLoader and keeps the result only if it passes an age check. An
 * EXPAND builds a new Playlist from the current one plus track arrays taken from resources, and
 * may then save it; a SAVE writes the current static Playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static status queries
 * work without a service instance. Results go out through LocalBroadcastManager, and a CANCEL
 * intent, seen in onStartCommand before it is queued, flags running work to stop.
 */
package com.mivorio.dev794332.app945861;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the Playlist from a local file, expands it and saves it.
 * A new Playlist is created during an expansion, rather than mutating the existing one.
 * Each time a new Playlist is loaded or created, it is stored as a static reference, in order for other parts of the application to make use of it.
 */
public class Audio519407_PlaylistManager extends IntentService {
    /**
     * Public so receivers can rebuild the full action strings this service sends and accepts, such
     * as the prefix followed by "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() { return prefix; }
    private final static String prefix = "com.mivorio.dev794332.app945861.Audio519407.PlaylistManager.";
    // Extras use a prefix without the "Audio519407" part.
    private final static String extrasPrefix = "com.mivorio.dev794332.app945861.PlaylistManager.";
    /**
     * Name of the private SharedPreferences file that holds only the last status, stored under the
     * key below as the enum constant's name.
     */
    private final static String sharedPreferencesName = "com.mivorio.dev794332.app945861.Audio519407.PlaylistManager";
    private final static String sharedPreferencesStatusKey = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written by setStatus; broadcasts read it for their STATUS extra,
     * while other components read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and not reset anywhere here, so every later LOAD or EXPAND
     * handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Shared across the process: LOAD and EXPAND replace it, SAVE and EXPAND read it, and other
     * classes may swap it through setPlaylist.
     */
    private static Playlist playlist;
    static void setPlaylist(Playlist p) { playlist = p; }
    static Playlist getPlaylist() { return playlist; }

    /**
     * Reads the persisted status rather than the instance field, so any component can ask without
     * holding the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * An EXPAND can end in a save, so both states count here.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the age check in loadPlaylist, so
     * any readable file is accepted however old.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio519407_PlaylistManager.prefix + "action.LOAD", null, context, Audio519407_PlaylistManager.class);
        intent.putExtra(extrasPrefix + "extra.FILENAME", filename);
        intent.putExtra(extrasPrefix + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audio519407_PlaylistManager() {
        super("Audio519407_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any in-progress work.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((prefix + "action.CANCEL").equals(action)) {
                // Cancel any in-progress load or expansion.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels whatever loader or
                // expander is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((prefix + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(extrasPrefix + "extra.FILENAME");
                // The maximum age defaults to 86400000 ms, one day, when the extra is absent;
                // createLoadIntent supplies 0 instead.
                long maxAge = intent.getLongExtra(extrasPrefix + "extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Any cancellation flag, whether on the service, the loader or the expander
                    // field, turns the result into CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        // Load was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // loadPlaylist returns null for a stale, missing or unreadable file; the
                        // status extra tells which, for example STALE when the file is older than
                        // the max age.
                        if (p == null) {
                            Intent i = new Intent();
                            i.setAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(extrasPrefix + "extra.STATUS", status.name());
                            i.putExtra(extrasPrefix + "extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(i);
                        }
                        else {
                            Intent i = new Intent();
                            i.setAction(prefix + "broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Retain in the singleton.
                            playlist = p;
                            i.putExtra(extrasPrefix + "extra.FILENAME", filename);
                            i.putExtra(extrasPrefix + "extra.PLAYLIST_ID", p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((prefix + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                // Expansion works on whatever the static field holds at this moment; with no
                // current playlist the request ends in ERROR_EXPANDING with neither filename nor
                // id.
                Playlist source = Audio519407_PlaylistManager.playlist;
                if (source != null) {
                    String playlistId = source.id;
                    // All four ids must name string arrays; a missing extra reads as 0, which is
                    // never a valid resource id.
                    int filesResId = intent.getIntExtra(extrasPrefix + "extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(extrasPrefix + "extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(extrasPrefix + "extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(extrasPrefix + "extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(extrasPrefix + "extra.FILENAME");
                    // An empty filename turns saving off regardless of the flag; a null filename
                    // leaves the flag in effect, and savePlaylist then rejects the null with
                    // ERROR_SAVING.
                    boolean saveAfterExpand = ("".equals(filename) ? false :
                            intent.getBooleanExtra(extrasPrefix + "extra.SAVE_AFTER_EXPANDING", false));

                    // Checked before any resource is read, so a CANCEL that arrived while this
                    // intent waited in the queue skips the work.
                    if (cancelled) {
                        // User cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }

                    else if (source != null) {
                        // Obtain explicit arrays of values from the resources.
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the source's id and title and copies its
                            // other metadata, so the new playlist is described by the source's
                            // fields plus the tracks from the four arrays.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = source.description;
                                expander.album = source.album;
                                expander.artist = source.artist;
                                expander.artwork = source.artwork;
                                expander.folder = source.folder;
                                expander.ownerClassName = source.ownerClassName;
                                expander.shuffleMode = source.shuffleMode;
                                p = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build because a CANCEL can arrive during addTracks or build;
                    // the new playlist is then dropped and the static field keeps the source.
                    if (expander != null && expander.isCancelled()) {
                        // Expansion was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {

                        if (p != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // The static reference still holds the source at this point. It is
                            // replaced by the expanded playlist, which AudioService gets, just
                            // below.
                            AudioService.onPlaylistExpanded(p);

                            Intent i = new Intent();
                            i.setAction(prefix + "broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Retain in the singleton.
                            playlist = p;
                            i.putExtra(extrasPrefix + "extra.PLAYLIST_ID", p.id);
                            broadcastManager.sendBroadcast(i);

                            if (saveAfterExpand) {
                                // The save follows the EXPANDED broadcast, so its SAVED or ERROR
                                // broadcast comes second and the persisted status moves on from
                                // EXPANDED to SAVING.
                                savePlaylist(p, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((prefix + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is current; if none has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                Playlist p = Audio519407_PlaylistManager.playlist;
                String filename = intent.getStringExtra(extrasPrefix + "extra.FILENAME");
                savePlaylist(p, filename);
            }
            else if ((prefix + "action.CANCEL").equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a Playlist only when the file loads without cancel or failure and passes the age
     * check; otherwise it returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (loader != null) {
            try {
                // Sampled before loading, so the age is measured against the moment the request
                // started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Work out how long ago the cached copy was saved to determine whether it is fresh.
                    // If the saved time is in the future (possible if the time was changed on the device),
                    // or it is too old, raise a status of "stale".
                    long alreadyCached = now - loader.timestamp;
                    // Example: with maxAge 86400000, a copy saved 90000000 ms before now gives
                    // alreadyCached 90000000 and is stale; a timestamp 500 ms ahead of now gives
                    // -500 and is also stale; maxAge 0 skips both tests.
                    if (maxAgeInMillisecs > 0L && (alreadyCached < 0 || alreadyCached > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in the
                        // static field and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    private void savePlaylist(Playlist p, String filename) {
        // A null playlist, a null filename or an empty filename falls through to ERROR_SAVING
        // without touching any file.
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field for writing; onDestroy checks for SAVING so that this writer
            // is not flagged.
            loader = new Playlist.PlaylistLoader(p);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(prefix + "broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(extrasPrefix + "extra.FILENAME", filename);
                broadcastManager.sendBroadcast(i);
                return;
            } catch (IOException e) {
                // The exception drops to the shared error path below, which reports ERROR_SAVING
                // with the filename.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field used by broadcasts and persists the name with commit, which writes
     * synchronously, so getStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(sharedPreferencesName, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor prefsEditor = sp.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(sharedPreferencesStatusKey, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; a stored value must be an enum constant
     * name, as setStatus writes, since valueOf throws on any other string.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(sharedPreferencesStatusKey)) {
                String statusName = sp.getString(sharedPreferencesStatusKey, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Every error broadcast carries the current status name; filename and playlist id are added
     * only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(prefix + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(extrasPrefix + "extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra(extrasPrefix + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra(extrasPrefix + "extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
}
