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
 * Audio505105_PlaylistManager is an IntentService responsible for loading, expanding and
 * saving playlists. The work involved in operations such as expanding a playlist takes
 * place in a background thread, which allows the interface (UI) to stay responsive to the user.
 *
 * This IntentService uses Intent "actions" (LOAD, EXPAND, SAVE and CANCEL) to receive
 * requests, and informs activities of the results through locally broadcast intents
 * (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED and ERROR).
 * Activities can receive these broadcast intents if they register the appropriate
 * BroadcastReceiver(s).
 */
public class Audio505105_PlaylistManager extends IntentService
{
    /**
     * Name of the preferences used by this playlist manager to persist its status.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev794332.app945861.Audio505105.PlaylistManager";

    /**
     * Actions and broadcasts share this prefix, which includes "Audio505105"; the EXTRA_ keys do
     * not. For example, ACTION_LOAD is
     * "com.mivorio.dev794332.app945861.Audio505105.PlaylistManager.action.LOAD". The method reads
     * no static fields, so the static initializers below can call it before any field is set.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev794332.app945861.Audio505105" + ".PlaylistManager.";
    }

    
    // The actions sent in intents that can be responded to by this IntentService.

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";



    // Actions sent in intents broadcast by this IntentService.

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =  getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";


    // Extra components that can come with an intent. Unlike the actions, their
    // prefix does not include the "Audio505105" part.

    public static final String EXTRA_PREFIX = "com.mivorio.dev794332.app945861.PlaylistManager.extra";

    // The current PlaylistStatus of this manager
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

    // The id of the playlist that an intent refers to
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";


    // the filename of a playlist
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";


    // The maximum number of milliseconds a playlist cache file can be and still be
    // considered "fresh".
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";


    // If true, any playlist that gets expanded will be automatically saved to
    // a cached file.
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    /**
     * The current playlist. This static variable allows the last loaded and expanded
     * playlist to be kept available to other components in this APK. Loading or expanding
     * another playlist will replace this current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Used to store the current status of the PlaylistManager in a manner that
     * can be communicated to other objects having a valid context (such as
     * activities) even after this PlaylistManager has completed its running state.
     *
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Set in onCreate(). Every result goes out through it, so only receivers registered with
     * LocalBroadcastManager in this process get the broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The playlist loader currently being used by this PlaylistManager.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * The playlist expander currently being used by this PlaylistManager.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;


    /**
     * cancelled is set to true when ACTION_CANCEL intent is sent,
     * to indicate that the current
     * operation was cancelled. This variable may be checked by the thread
     * handling an intent as a hint for wrapping up the work.
     */
    private volatile boolean cancelled;

    /**
     * IntentService needs a no-argument constructor. The name given here names its worker thread.
     */
    public Audio505105_PlaylistManager()
    {
        super("Audio505105_PlaylistManager");
    }



    /**
     * Sets the current playlist.
     *
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Shared by all instances and kept after the service stops. LOAD and EXPAND write it from
        // the worker thread.
        currentPlaylist = playlist;
    }


    /**
     * Gets the current playlist.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }



    @Override
    public void onCreate()
    {
        super.onCreate();

        // Done here rather than in the constructor because the service has no context attached
        // until onCreate().
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            // If a save operation is underway, we don't attempt to cancel the loader
            // in order to minimize the chances of leaving a partially written file.
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            {
                // The loader is stopped by setting its state to CANCELLED, the same signal
                // onStartCommand() sends on CANCEL.
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, even while a save is running.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    /**
     * A CANCEL intent is handled here, as soon as it arrives, rather than queued
     * behind the intent currently being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand() runs on the main thread, so CANCEL takes effect while onHandleIntent()
        // is still busy on the worker thread.
        if (intent != null)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                // Set before the workers are stopped, so the check after loadPlaylist() sees the
                // cancel even if loading had already finished.
                cancelled = true;

                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if (playlistExpander != null) playlistExpander.cancel();

                // stopSelf() without a start id stops the service even with intents still queued.
                // onDestroy() then stops any remaining work.
                stopSelf();
            }

        }

        // Passing CANCEL to super still queues it; onHandleIntent() then does nothing for it.
        return super.onStartCommand(intent,flags,startId);
    }


    /**
     * Handles the intents sent to this IntentService:
     * <ul>
     * <li>LOAD - loads a playlist from the cached file named by EXTRA_FILENAME, unless it is
     * older than EXTRA_MAX_AGE_MILLISECS.</li>
     * <li>EXPAND - expands the current playlist using the string array resources given in
     * the intent extras, and saves it if EXTRA_SAVE_AFTER_EXPANDING is set.</li>
     * <li>SAVE - saves the current playlist to the file named by EXTRA_FILENAME.</li>
     * <li>CANCEL - handled in onStartCommand().</li>
     * </ul>
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // If a load intent
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The default maximum age is one day.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename goes straight to ERROR_LOADING and never creates a
                // loader.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Checked after loading, because loadPlaylist() returns null both for a
                    // cancelled load and for a missing or stale cache.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                    else
                    {
                        // If a playlist was successfully loaded (it may not if there is no cached
                        // playlist file available), then broadcast the loaded playlist to
                        // all BroadcastReceivers registered for the PLAYLIST_LOADED intent
                        // action.
                        //
                        // If no playlist is available, then broadcast an intent showing that it
                        // was not loaded.
                        if (playlist == null)
                        {
                            Intent intent2 = new Intent();
                            intent2.setAction(Audio505105_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);

                            // Receivers learn why nothing was loaded from this status: STALE,
                            // NOT_FOUND or ERROR_LOADING. It stays LOADING when the loader
                            // reported failure without throwing.
                            intent2.putExtra(Audio505105_PlaylistManager.EXTRA_STATUS, status.name());
                            intent2.putExtra(Audio505105_PlaylistManager.EXTRA_FILENAME, filename);

                            this.broadcastManager.sendBroadcast(intent2);
                        }
                        else
                        {
                            Intent intent2 = new Intent();
                            intent2.setAction(Audio505105_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so a receiver calling
                            // getCurrentPlaylist() gets the playlist just loaded.
                            setCurrentPlaylist(playlist);

                            intent2.putExtra(Audio505105_PlaylistManager.EXTRA_FILENAME,filename);
                            // Unlike NOT_LOADED, this broadcast carries no STATUS extra.
                            intent2.putExtra(Audio505105_PlaylistManager.EXTRA_PLAYLIST_ID,playlist.id);
                            this.broadcastManager.sendBroadcast(intent2);
                        }
                    }
                }
                else
                {
                    // The filename parameter was missing.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename,null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist sourcePlaylist = getCurrentPlaylist();

                if (sourcePlaylist != null)
                {
                    // Kept so the cancel and error broadcasts below can name the playlist even
                    // when no expanded playlist exists.
                    String playlistId = sourcePlaylist.id;

                    Playlist playlist = null;

                    // We will need the resources in order to resolve the resource ID's passed in
                    // the intent.
                    Resources resources = null;

                    int filesResourceId = 0;
                    int titlesResourceId = 0;
                    int descriptionsResourceId = 0;
                    int trackTypesResourceId = 0;

                    boolean saveAfterExpanding = false;
                    String filename = null;

                    // A missing extra defaults to 0, which is not a valid resource id.
                    // getStringArray() then throws Resources.NotFoundException, and nothing in
                    // this method catches it.
                    filesResourceId = intent.getIntExtra(EXTRA_PREFIX + ".FILES_RES_ID", 0);
                    titlesResourceId = intent.getIntExtra(EXTRA_PREFIX + ".TITLES_RES_ID", 0);
                    descriptionsResourceId = intent.getIntExtra(EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID", 0);
                    trackTypesResourceId = intent.getIntExtra(EXTRA_PREFIX + ".TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist() then rejects it and
                    // broadcasts ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                        saveAfterExpanding = true;

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // An ERROR intent is broadcast with a status indicating that expanding
                        // was cancelled.
                        broadcastError(null,sourcePlaylist.id);

                        // The expand step is skipped.
                        return;
                    }
                    else
                    {
                        resources = getResources();

                        // If we have the resources necessary to load the string arrays
                        // specified in intent extras, then expand the playlist.
                        if (resources != null)
                        {
                            // Assigned to the field before preparing, so a CANCEL or onDestroy()
                            // arriving during expansion reaches this expander.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id,sourcePlaylist.title);

                            if (playlistExpander != null)
                            {
                                String[] trackNames  = resources.getStringArray(filesResourceId);
                                String[] trackTitles = resources.getStringArray(titlesResourceId);
                                String[] trackDescs  = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes  = resources.getStringArray(trackTypesResourceId);

                                playlistExpander.baseUrl = sourcePlaylist.baseUrl;
                                playlistExpander.streamUrl = sourcePlaylist.streamUrl;
                                playlistExpander.artwork = sourcePlaylist.artwork;
                                playlistExpander.folder = sourcePlaylist.folder;
                                playlistExpander.ownerClassName = sourcePlaylist.ownerClassName;
                                playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
                                playlistExpander.defaultTrackType = sourcePlaylist.defaultTrackType;

                                playlist = playlistExpander.addTracks(trackNames, trackTitles, trackDescs, trackTypes).build();
                            }
                        }
                    }

                    // Tested before the null check on playlist, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // An ERROR intent is broadcast with a status indicating that expanding
                        // was cancelled.
                        broadcastError(null,playlistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is given the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);

                            // If a playlist was expanded, broadcast an intent reporting
                            // that to interested listeners.
                            Intent intent2 = new Intent();
                            intent2.setAction(Audio505105_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as with PLAYLIST_LOADED.
                            setCurrentPlaylist(playlist);
                            intent2.putExtra(Audio505105_PlaylistManager.EXTRA_PLAYLIST_ID,playlist.id);
                            this.broadcastManager.sendBroadcast(intent2);

                            // The expanded playlist is saved if the EXPAND intent has the
                            // SAVE_AFTER_EXPANDING extra set to true.
                            if (saveAfterExpanding)
                                savePlaylist(playlist, filename);

                        }
                        else
                        {
                            // If a playlist was not expanded, broadcast an intent so
                            // interested listeners can detect that no playlist expansion
                            // has occurred.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    // There is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // If there is no current playlist or no usable filename, this ends in ERROR_SAVING
                // inside savePlaylist().
                setStatus(PlaylistStatus.SAVING);

                // The argument passed through the intent defines a filename in which
                // internal storage the playlist information is to be saved in.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = getCurrentPlaylist();

                savePlaylist(playlist,filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // There is intentionally no logic here because cancelling is
                // handled in onStartCommand().
            }
        }
    }

    
    /**
     * This method accepts a filename that playlist information is to be loaded from.
     * Returns null if the playlist could not be loaded, the loading was cancelled or
     * the cached file is older than the given maximum age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before loading, so a slow load does not add to the measured
                // age of the cache.
                long now = System.currentTimeMillis();

                playlistLoader.load(this,filename);

                // if loading was cancelled or failed, return null
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                {
                    playlist = null;
                }
                else
                {
                    // If the cache file for the playlist data is too old, we will not proceed.
                    // A maximum age of zero or less means it is never too old.
                    long age = now - playlistLoader.timestamp;
                    // A negative age (a timestamp later than now) counts as stale. Example: with a
                    // maximum of 86400000 and a file saved 90000000 ms ago, age exceeds the
                    // maximum and the result is STALE. createLoadIntent() sends 0, so that cache
                    // is never stale.
                    if (maxAgeMilliseconds > 0L  && (age < 0 || age > maxAgeMilliseconds))
                    {
                        playlist = null;
                    
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // AudioService is told of the new playlist before onHandleIntent() sends
                        // the PLAYLIST_LOADED broadcast.
                        playlist = this.playlistLoader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);


                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // If no file exists whose absolute path is constructed from the filename,
                // return null.
                playlist = null;
                
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                playlist = null;
                
                setStatus(PlaylistStatus.ERROR_LOADING);
            }	           
        }
        
        return playlist;
        
    }

    /**
     * This method accepts a filename and a playlist. If the playlist information
     * is available, it is written to internal storage with the filename provided.
     * Otherwise an error is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips SAVING and goes straight to
        // ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename))
        {
        	setStatus(PlaylistStatus.SAVING);

            // The PlaylistLoader class is used to handle saving tasks.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null)
            {
                return;
            }

            try
            {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent2 = new Intent();

                intent2.setAction(Audio505105_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);

                intent2.putExtra(Audio505105_PlaylistManager.EXTRA_FILENAME, filename);

                this.broadcastManager.sendBroadcast(intent2);
                
            	// This return skips the error path below; an IOException falls through to it.
            	return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        
        setStatus(PlaylistStatus.ERROR_SAVING);

        // An ERROR intent is broadcast with a status indicating there was a problem
        // writing (saving) the playlist to file.
        broadcastError(filename, null);
            
    }

    
    /**
     * Sets the shared preferences status string to the value given. This status
     * is persisted and accessible from outside of any instance of this PlaylistManager.
     * 
     * @param status the status to set
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is updated first for onDestroy() on the main thread. The preferences copy lets
        // getStatus() read it from any context. commit() writes synchronously, so the stored
        // status is current before any broadcast that follows.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit(); 
            
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    /**
     * Retrieves the status string set previously by this class and stored in
     * shared preferences. If none was set, UNKNOWN is returned as the default
     * value.  This status is persisted and accessible from outside of any
     * instance of this PlaylistManager.
     * 
     * @param ctx the context to use when getting the shared preferences.
     * @return the status
     */
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        
        // Before the first setStatus() call, this returns UNKNOWN.
        if (prefs != null && prefs.contains("STATUS"))
        {
            // valueOf() throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    
    /**
     * This method gets the status from the shared preferences and
     * compares it to determine if this PlaylistManager is busy expanding
     * a playlist, without having to directly interface with this PlaylistManager
     * by invoking intents.
     *
     * @param ctx the ContextWrapper to use from getting the shared preferences
     * @return true if this PlaylistManager is busy expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    
    /**
     * This method gets the status from the shared preferences and
     * compares it to determine if this PlaylistManager is busy loading or expanding
     * a playlist, without having to directly interface with this PlaylistManager
     * by invoking intents.
     *
     * @param ctx the ContextWrapper to use from getting the shared preferences
     * @return true if this PlaylistManager is busy loading or expanding a playlist.
     */
    static boolean isBusy(ContextWrapper ctx)
    {
        // SAVING does not count as busy here; isSavingOrExpanding() covers it.
        PlaylistStatus status = getStatus(ctx);


        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    
    /**
     * This method gets the status from the shared preferences and
     * compares it to determine if this PlaylistManager is busy saving or expanding
     * a playlist, without having to directly interface with this PlaylistManager
     * by invoking intents.
     *
     * @param ctx the ContextWrapper to use from getting the shared preferences
     * @return true if this PlaylistManager is busy saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context ctx, String filename)
    {
        // The explicit class makes this intent start only this service; the data Uri is null.
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio505105_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero value means the cache is never considered stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    /**
     * Convenience method that broadcasts an intent with its action set to
     * BROADCAST_ERROR. If either argument is not null, an additional intent extra is added
     * that refers to either the original filename being handled or the playlistId
     * of the associated playlist. As well, each intent includes the current status of this service.
     *
     * @param filename the filename associated with an intent being handled when a
     *                 broadcast of this method occurs.
     * @param playlistId the playlistId associated with an intent being handled when a
     *                  broadcast of this method occurs.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // This is the status at the time of the call, so callers set the status before calling
        // this method.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }


}
