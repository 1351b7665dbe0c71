/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and records progress as a status in private shared
 * preferences. A load reads a file through Playlist.PlaylistLoader and keeps the result only if it
 * is fresh enough. An expand builds a larger playlist from the static lastPlaylist plus four
 * string-array resources through Playlist.PlaylistExpander, and may then save it. A save writes
 * lastPlaylist to a file. Cancel requests are handled in onStartCommand on the main thread, which
 * flags the running loader or expander so the worker thread can notice.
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

public class Audio505108_PlaylistManager extends IntentService {

	private final static String action_prefix = "com.mivorio.dev794332.app945861.Audio505108.PlaylistManager.";
	private final static String extra_prefix = "com.mivorio.dev794332.app945861.PlaylistManager.";
	/**
	 * Name of the preferences file that holds the single "STATUS" key, written by setStatus and
	 * read by getStatus.
	 */
	private final static String prefs_name = "com.mivorio.dev794332.app945861.Audio505108.PlaylistManager";
	
	private final static String ACTION_CANCEL = action_prefix + "action.CANCEL";
	private final static String ACTION_LOAD = action_prefix + "action.LOAD";
	private final static String ACTION_EXPAND = action_prefix + "action.EXPAND";
	private final static String ACTION_SAVE = action_prefix + "action.SAVE";
	
	private final static String BROADCAST_PLAYLIST_LOADED = action_prefix + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = action_prefix + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = action_prefix + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = action_prefix + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_ERROR = action_prefix + "broadcast.ERROR";
	
	private final static String EXTRA_FILENAME = extra_prefix + "extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = extra_prefix + "extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_PLAYLIST_ID = extra_prefix + "extra.PLAYLIST_ID";
	private final static String EXTRA_STATUS = extra_prefix + "extra.STATUS";
	private final static String EXTRA_FILES_RES_ID = extra_prefix + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = extra_prefix + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = extra_prefix + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = extra_prefix + "extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = extra_prefix + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread. reader is replaced for every load and also for every save.
	 */
	private volatile Playlist.PlaylistLoader reader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives each service instance; expand and save both take their
	 * input from here.
	 */
	private static Playlist lastPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio505108_PlaylistManager() {
		super("Audio505108_PlaylistManager");
	}
	
	static void setLastPlaylist(Playlist p) {
		lastPlaylist = p;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone so the write is not marked
		// cancelled; a pending or running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (reader != null && (reader.isPending() || reader.isRunning()) ) {
				reader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so a cancel reaches a load or expand that is
		// still inside onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (reader != null) {
				reader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) 
			return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null); 
				return;
			}
			
			Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
			
			// The loader and expander only flag cancellation, so it is checked after loadPlaylist
			// returns; a cancelled load sends an error broadcast carrying CANCELLED_LOADING
			// instead of a loaded or not-loaded broadcast.
			if (cancelled || (reader != null && reader.isCancelled()) ||
					(expander != null && expander.isCancelled()) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null); 
				return;
			}

			if (p != null) {
				broadcastPlaylistLoaded(p, filename);
			} else {
				// The broadcast carries whatever status loadPlaylist left, for example STALE or
				// NOT_FOUND, so receivers can tell why nothing was loaded.
				broadcastPlaylistNotLoaded(filename);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The static field is read once, so the rest of the expansion works on one source even
			// if setLastPlaylist runs meanwhile.
			Playlist source = lastPlaylist;
			String sourceId = null;
			if (source != null) {
				sourceId = source.id; // for error broadcast
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Each resource id falls back to 0 when its extra is missing, so callers need to
			// supply all four.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs both a non-empty filename and the flag. For example, a filename of ""
			// gives false whatever the flag says. A null filename passes this test, but
			// savePlaylist then rejects it and reports ERROR_SAVING.
			boolean save = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
			
			Playlist p = null;
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id); 
				return;
			} else if (source != null) {
				
				Resources res = this.getResources();
				
				if (res != null) {
					
					// The expander copies the source's id, title, folder, owner, shuffle mode and
					// URL parts, so the expanded playlist keeps the source's identity.
					expander = new Playlist.PlaylistExpander(source.id, source.title);
					expander.folder = source.folder;
					expander.ownerClassName = source.ownerClassName;
					expander.shuffleMode = source.shuffleMode;
					
					if (expander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] tracktypes = res.getStringArray(trackTypesResId);
						expander.baseUrl = source.baseUrl;
						expander.extension = source.extension;
						expander.prefix = source.prefix;
						expander.suffix = source.suffix;
						// The four arrays are passed side by side to addTracks, and build produces
						// the expanded playlist.
						p = expander.addTracks(files, titles, descriptions, tracktypes).build();
					}
				}
			}

			// A cancel that arrived during addTracks or build is caught here, before anything is
			// published.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourceId); 
				return;
			}
			
			if (p != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService, the broadcast and lastPlaylist get the expanded playlist.
				AudioService.onPlaylistExpanded(p);
				
				broadcastPlaylistExpanded(p);
				
				// savePlaylist sends its own saved or error broadcast, which follows the expanded
				// broadcast.
				if (save) {
					savePlaylist(p, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourceId); 
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever lastPlaylist holds now; if it is null, the request ends with
			// ERROR_SAVING and an error broadcast.
			final Playlist source = lastPlaylist;
			savePlaylist(source, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
		
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh enough; AudioService is told before the playlist is returned. The status ends as
	 * FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING when the loader reports failure
	 * or cancellation without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist p = null;

		reader = new Playlist.PlaylistLoader();
		if (reader != null) {
			try {
				// now is read before the load, so the age is measured from the start of the
				// request.
				final long now = System.currentTimeMillis();
				
				/*
				 * maxAgeMilliSecs == 0 indicates we will load regardless of age.
				 * Otherwise, only load if playlist file date stamp indicates
				 * file is fresh.
				 */
				reader.load(this, filename);

				if (!reader.isCancelled() && !reader.hasFailed()) {
					// Example with maxAge 86400000: a file stamped one hour ago has an age of
					// 3600000, which is within the limit, so it is FRESH. A file stamped two days
					// ago is STALE. A timestamp in the future gives a negative age, which is STALE
					// unless maxAge is 0 or less.
					long ageInMilliSecs = now - reader.timestamp;
					if (maxAgeMilliSecs <= 0 || 
							(ageInMilliSecs >= 0 && ageInMilliSecs <= maxAgeMilliSecs )) {
						p = reader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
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
	
	/**
	 * Invalid arguments and IOExceptions both fall through to ERROR_SAVING and an error broadcast
	 * carrying the filename; only a successful save returns early.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing reader means a later cancel marks this saving loader, while onDestroy
			// skips it as long as the status is SAVING.
			reader = new Playlist.PlaylistLoader(p);
			if (reader == null) return;
			try {
				reader.save(this, filename);
				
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
	 * commit writes synchronously, so getStatus called from elsewhere sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences settings = this.getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored; valueOf throws if the stored name matches no
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent something = new Intent(ACTION_LOAD, null, context, Audio505108_PlaylistManager.class);
		something.putExtra(EXTRA_FILENAME, filename);
		something.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return something;
	}

	private void broadcastPlaylistLoaded(Playlist p, String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// lastPlaylist is set before sending, so receivers that call getLastPlaylist get the
		// playlist this broadcast names.
		lastPlaylist = p;
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED); 
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(Playlist p) {
		if (p != null ) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, lastPlaylist is replaced before the broadcast goes out.
			lastPlaylist = p;
			i.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	/**
	 * Always carries the current status; the filename and playlist id are added only when
	 * non-null, so receivers must allow for missing extras.
	 */
	private void broadcastError(String filename, String playlistId) {
			Intent i = new Intent();
			i.setAction(BROADCAST_ERROR); 
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_STATUS, status.name());
			if (filename != null ) {
				i.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null ) {
				i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * All the command and broadcast actions above start with this prefix.
	 */
	public static String getActionPrefix() {
		return action_prefix;
	}
}
