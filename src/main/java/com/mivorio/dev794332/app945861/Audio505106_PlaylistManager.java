/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It reports each
 * outcome through local broadcasts and writes a status name to private SharedPreferences, which
 * other components read through the static getStatus helpers. A load reads a file with
 * PlaylistLoader and, if it is not too old, publishes it as the static loadedPlaylist. An expand
 * takes that playlist, adds tracks from four string-array resources with PlaylistExpander,
 * replaces loadedPlaylist with the result and can then save it. A cancel is handled in
 * onStartCommand on the main thread, so it can reach a load or expand that is already running.
 */
package com.mivorio.dev794332.app945861;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev794332.app945861.Playlist.PlaylistExpander;
import com.mivorio.dev794332.app945861.Playlist.PlaylistLoader;
import com.mivorio.dev794332.app945861.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio505106_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev794332.app945861.Audio505106.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev794332.app945861.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app945861.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev794332.app945861.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app945861.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app945861.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app945861.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app945861.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app945861.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app945861.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the SharedPreferences file that holds the status across instances and processes of
	 * this service.
	 */
	public static final String PLAYLIST_MANAGER = "com.mivorio.dev794332.app945861.Audio505106.PlaylistManager";
	private static final String STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * It is only ever set to true, so it stays set for later intents handled by the same instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	/**
	 * In-memory copy of the status; setStatus mirrors every change to SharedPreferences, and the
	 * broadcasts send this copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a single service instance. The load and expand broadcasts and
	 * setLoadedPlaylist write it; EXPAND and SAVE read it as their input.
	 */
	private static Playlist loadedPlaylist;

	static void setLoadedPlaylist(Playlist playlist)
	{
		Audio505106_PlaylistManager.loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	public Audio505106_PlaylistManager() {
		super("Audio505106_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save also lives in the loader field, so it is left to finish. Otherwise a
		// pending or running load is cancelled through its state, and a pending or running
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = LoadState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with an earlier intent. The cancel intent is still passed
		// to super, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
            if (loader != null)
                loader.state = LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
	
				// Defaults to one day, 24*60*60*1000 = 86,400,000 ms. createLoadIntent passes 0,
				// which turns off the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
	
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	
				// A cancel can arrive while loadPlaylist is running, so the flags are checked only
				// after it returns.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
	
				// A null playlist means the file was stale, missing, unreadable, or the loader
				// failed. The NOT_LOADED broadcast carries the status set by loadPlaylist so
				// receivers can tell these cases apart.
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once into a local, so a concurrent replacement cannot
				// change the input partway through.
				Playlist playlist = null, localPlaylist = Audio505106_PlaylistManager.loadedPlaylist;
	
				if (localPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
	
				String localPlaylistId = localPlaylist.id;
				// Each resource id defaults to 0, and getStringArray(0) throws
				// Resources.NotFoundException, so all four extras must be supplied.
				int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean saveAfterExpanding = false;
	
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename is null and passes this test. savePlaylist later rejects it
				// and broadcasts ERROR_SAVING.
				if (!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
				if (!cancelled)
				{
					if (localPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new PlaylistExpander(localPlaylist.id, localPlaylist.title);
							if (expander != null)
							{
								String[] filenames = resources.getStringArray(filenamesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
	
								expander.description = localPlaylist.description;
								expander.author = localPlaylist.author;
								expander.artwork = localPlaylist.artwork;
								expander.folder = localPlaylist.folder;
								expander.ownerClassName = localPlaylist.ownerClassName;
								expander.shuffleMode = localPlaylist.shuffleMode;
								expander.link = localPlaylist.link;
	
								// The four arrays are passed to addTracks together; the metadata
								// copied above carries over from the loaded playlist.
								playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, localPlaylist.id);
					return;
				}
	
				// The expander may be cancelled from onStartCommand or onDestroy while build runs.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, localPlaylistId);
					return;
				}
	
				if (playlist != null)
				{
					// broadcastPlaylistExpanded also makes the expanded playlist the new
					// loadedPlaylist, so a later SAVE writes it.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
	
					broadcastPlaylistExpanded(playlist);
	
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, localPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever loadedPlaylist currently holds; savePlaylist handles a null
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio505106_PlaylistManager.loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
	
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh, and sets a status for each
	 * outcome. The time is taken before the load. With now = 10,000 and timestamp = 4,000, the age
	 * is 6,000: a max age of 5,000 gives STALE, and a max age of 0 skips the check. A negative
	 * age, meaning a timestamp in the future, counts as stale whenever the check is on.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader == null)
			return playlist;
		try {	
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			// On cancel or failure the status is left as LOADING and null is returned;
			// onHandleIntent then checks the cancel flags.
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;

			long age = now - loader.timestamp;

			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
				setStatus(PlaylistStatus.STALE);
			else
			{
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Success sets SAVED, broadcasts, and returns. A null playlist, null or empty filename, or
	 * IOException falls through to ERROR_SAVING, and the broadcast carries the filename. The new
	 * loader replaces the field, so onDestroy treats it as the active loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component right afterwards
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains(STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Max age 0 means the loaded file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio505106_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * The status extra is the in-memory status at send time. The filename and playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * loadedPlaylist is set before sending, so receivers can fetch the playlist through
	 * getLoadedPlaylist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio505106_PlaylistManager.loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Like the loaded broadcast, it replaces loadedPlaylist before sending so receivers see the
	 * expanded playlist.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio505106_PlaylistManager.loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Prefix shared by the actions and broadcasts; the extras use a different prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
