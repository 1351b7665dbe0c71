/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onStartCommand runs on the
 * main thread, so a cancel intent can flag the running loader or expander while onHandleIntent is
 * still busy; that cross-thread handoff is why the shared fields are volatile. Each step records a
 * PlaylistStatus both in memory and in private SharedPreferences, so other components can poll it
 * through the static getStatus helpers. A successful load or expand replaces the process-wide
 * current playlist, which later expand and save requests read.
 */
package com.mivorio.dev794332.app945861;

import static com.mivorio.dev794332.app945861.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio505109_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every broadcast in this class goes through it, so those broadcasts stay
     * inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Last status set by setStatus; broadcastError and the not-loaded broadcast copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reused for both loading and saving; savePlaylist replaces it with a save loader, which is
     * why onDestroy checks for SAVING before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set from the main thread by a cancel intent and checked on the worker thread after loading
     * and before expanding.
     */
    private volatile boolean cancelled;

    // the currently loaded playlist
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio505109_PlaylistManager() {
        super("Audio505109_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone, so destroying the service only marks a pending or running
        // load as cancelled.
        if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // currently, only responds to cancel requests
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel intents still go on to super.onStartCommand, so they are also queued;
            // onHandleIntent then reaches the empty ACTION_CANCEL branch.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a loaded file older than one day counts as stale;
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once with ERROR_LOADING and an error
                // broadcast that carries no filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);

                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation can arrive from onStartCommand while loadPlaylist runs, so it is
                // checked only after loading; a cancelled load reports CANCELLED_LOADING even if a
                // playlist came back.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(CANCELLED_LOADING);

                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    final Intent outgoing = new Intent();
                    outgoing.setAction(BROADCAST_PLAYLIST_LOADED);
                    outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast is sent, so a receiver
                    // that reads getCurrentPlaylist sees the new one.
                    setCurrentPlaylist(playlist);
                    outgoing.putExtra(EXTRA_FILENAME, filename);
                    outgoing.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(outgoing);
                } else {
                    // A null playlist without cancellation means STALE, NOT_FOUND or
                    // ERROR_LOADING, or a loader that failed, as set inside loadPlaylist;
                    // receivers tell these apart from EXTRA_STATUS.
                    final Intent outgoing = new Intent();
                    outgoing.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoing.putExtra(EXTRA_STATUS, status.name());
                    outgoing.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(outgoing);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);

                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(ERROR_EXPANDING);

                    broadcastError(null, null);
                    return;
                }

                final String currentPlaylistId = currentPlaylist.id;

                Playlist expandedPlaylist = null;

                // Absent extras default to 0, so all four ids should name string-array resources
                // for getStringArray to succeed.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                boolean persist = false;
                // A null filename also passes this test, so the save flag is read; savePlaylist
                // then rejects the null name with ERROR_SAVING.
                if (!"".equals(newFilename)) {
                    persist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);

                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The new expander starts from the current playlist's id and title, so the
                        // expanded playlist is broadcast under that same id.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesId);
                            final String[] titles = resources.getStringArray(titlesId);
                            final String[] descriptions = resources.getStringArray(descriptionsId);
                            final String[] trackTypes = resources.getStringArray(trackTypesId);

                            // The expander receives the current playlist's existing arrays before
                            // addTracks adds the resource arrays.
                            expander.urls = currentPlaylist.urls;
                            expander.titles = currentPlaylist.titles;
                            expander.descriptions = currentPlaylist.descriptions;
                            expander.types = currentPlaylist.types;
                            expander.folder = currentPlaylist.folder;
                            expander.ownerClassName = currentPlaylist.ownerClassName;
                            expander.shuffleMode = currentPlaylist.shuffleMode;

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before the result, so a cancel that lands during addTracks or build
                // reports CANCELLED_EXPANDING even if a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);

                    broadcastError(null, currentPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(EXPANDED);
                    // AudioService is passed the expanded playlist, before the current playlist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    final Intent outgoing = new Intent();
                    outgoing.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expandedPlaylist);
                    outgoing.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(outgoing);

                    // The save runs only after the expanded broadcast, so receivers see EXPANDED
                    // followed by a separate saved or error broadcast.
                    if (persist) {
                        savePlaylist(expandedPlaylist, newFilename);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);

                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);

                // If nothing has been loaded or expanded yet this is null, and savePlaylist
                // answers with ERROR_SAVING.
                final Playlist currentPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel requests are handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough; every other outcome returns
     * null and leaves its reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }

                final long diffMillis = now - loader.timestamp;

                // Example: maxAgeMillis is one day and the stored timestamp is two days old, so
                // diffMillis is larger and the result is STALE with no playlist; a timestamp in
                // the future gives a negative diffMillis and is also treated as stale.
                if (maxAgeMillis > 0L && (diffMillis < 0 || diffMillis > maxAgeMillis)) {
                    setStatus(STALE);
                } else {
                    playlist = loader.createPlaylist(this);
                    setStatus(FRESH);
                    // AudioService is told about a fresh playlist here, before onHandleIntent
                    // stores it as current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught first because it is a subclass of IOException; a
                // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // On invalid input the error broadcast carries the filename when there is one, so
        // receivers can tell which save failed.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);

            broadcastError(filename, null);
            return;
        }

        setStatus(SAVING);

        // The save goes through a loader built from the playlist, which also replaces the field
        // that onDestroy and cancel requests act on.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(SAVED);

            final Intent outgoing = new Intent();
            outgoing.setAction(BROADCAST_PLAYLIST_SAVED);
            outgoing.addCategory(Intent.CATEGORY_DEFAULT);
            outgoing.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(outgoing);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Convenience method.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // commit writes synchronously, so the new status is stored before the worker goes on and
        // before getStatus callers can read it.
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_PROPERTY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status the service last stored and falls back to UNKNOWN when none has been stored
     * yet; a stored name that is not a PlaylistStatus constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCES_PROPERTY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_PROPERTY_STATUS, UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == EXPANDING;
    }

    /**
     * Expanding counts as loading here, so callers treat both as a playlist being prepared.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == LOADING || status == EXPANDING;
    }

    /**
     * Saving and expanding count as busy, but loading does not.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio505109_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The product is 0, so the maxAgeMillis > 0 check in loadPlaylist skips the staleness test
        // for loads started through this factory.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS * 0L);
        return intent;
    }

    /**
     * Every error broadcast carries the current status name, plus the filename or playlist id only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent outgoing = new Intent();
        outgoing.setAction(BROADCAST_ERROR);
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        outgoing.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            outgoing.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            outgoing.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(outgoing);
    }

    public static final String EXTRA_FILENAME = "com.mivorio.dev794332.app945861.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app945861.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS = "com.mivorio.dev794332.app945861.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app945861.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app945861.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app945861.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app945861.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app945861.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // If true, the expanded playlist will be saved (needs to be used in conjunction with EXTRA_FILENAME)
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app945861.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFERENCES_FILE = "com.mivorio.dev794332.app945861.Audio505109.PlaylistManager";
    private static final String PREFERENCES_PROPERTY_STATUS = "STATUS";

    /**
     * Action and broadcast names are built from getActionPrefix during static initialisation, so
     * all of them share one namespace.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Kept as a method so the static constants above can be built from it while the class
     * initialises.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev794332.app945861.Audio505109.PlaylistManager.";
    }
}
