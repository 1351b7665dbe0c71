/*
 * Runs playlist work in the background: it loads a saved playlist from a file, expands the current
 * playlist with tracks read from string-array resources, and saves a playlist back to a file,
 * reporting each outcome by local broadcast. Commands arrive as intents. onStartCommand acts on
 * cancel at once on the main thread, while onHandleIntent runs load, expand and save one at a time
 * on the worker thread. The static currentPlaylist links the commands: a successful load or expand
 * replaces it, and expand and save read it. Each step records a PlaylistStatus both in a field and
 * in a private preferences file, so other components can poll progress through readStatus and its
 * helpers.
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
 * Because IntentService queues intents, a load, expand or save runs to completion before the next
 * queued intent is handled. For that reason cancellation cannot wait in the queue and is handled
 * in onStartCommand instead.
 */
public class Audio505107_PlaylistManager extends IntentService {
	
	// Commands we accept
    private static final String ACTION_LOAD = "com.mivorio.dev794332.app945861.Audio505107.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev794332.app945861.Audio505107.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev794332.app945861.Audio505107.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev794332.app945861.Audio505107.PlaylistManager.action.CANCEL";
    
	// Command parameters
    private static final String EXTRA_FILENAME = "com.mivorio.dev794332.app945861.PlaylistManager.extra.FILENAME";
    /**
     * When this extra is absent, the load uses a 24-hour limit. A value of zero or less turns the
     * age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app945861.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app945861.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app945861.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app945861.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app945861.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app945861.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app945861.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev794332.app945861.PlaylistManager.extra.STATUS";
    
    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev794332.app945861.Audio505107.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Every action and broadcast string begins with the value returned by getActionPrefix. The
     * extra keys use a different prefix.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev794332.app945861.Audio505107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev794332.app945861.Audio505107.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev794332.app945861.Audio505107.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev794332.app945861.Audio505107.PlaylistManager.broadcast.ERROR";
    
    // Internal
    private static final String PREF_FILE = "com.mivorio.dev794332.app945861.Audio505107.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    
	/**
	 * The fields loader, expander, status and cancelled are volatile because the worker thread
	 * writes them while onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Only onStartCommand sets this flag, and this class never clears it. A load or expand handled
	 * later by the same service instance therefore ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	

	// The Activity or Service that created this manager
	// can get its currently managed playlist through this
	// field. May be null if no playlist is currently managed.
	private static Playlist currentPlaylist;
	
	/**
	 * A caller can publish a playlist here for a later ACTION_EXPAND or ACTION_SAVE, since both
	 * read this field rather than an intent extra.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio505107_PlaylistManager() {
		super("Audio505107_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Broadcasts go only to receivers inside this app's process. Every onHandleIntent path
		// depends on this instance being set here.
		broadcastManager = LocalBroadcastManager.getInstance(Audio505107_PlaylistManager.this);
	}

	@Override
	public void onDestroy() {
		// No point trying to cancel saving
		if(PlaylistStatus.SAVING != status) {
			// A loader that is still pending or running is marked cancelled directly through its
			// state. The expander below is cancelled even while a save is in progress.
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// A cancel arrives here before any earlier queued command has finished, so it can stop
			// the load or expand that is running now. The intent is still passed to super, so it
			// is also queued, and onHandleIntent later ignores it.
			if(action != null && ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86,400,000 ms, which is 24 × 60 × 60 × 1000.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 24 hours
				Playlist playlist = null;
				// A null or empty filename never reaches the loader. It ends as ERROR_LOADING and
				// an error broadcast that carries no filename extra when the name was null.
				if(filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// This check comes after loading. A playlist that loadPlaylist has already handed
				// to AudioService is still reported as CANCELLED_LOADING if a cancel arrived
				// meanwhile.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					// The status extra tells listeners why no playlist was returned: STALE,
					// NOT_FOUND or ERROR_LOADING. It stays LOADING when the loader was cancelled
					// or failed without throwing.
					Intent broadcastIntent = new Intent();
      		    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      		    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      		    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	      		    broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;
				Playlist expandedPlaylist = null;
				if(playlistToExpand != null) {
					String playlistToExpandId = playlistToExpand.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so the save can still be attempted.
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// This is the only cancellation check before the resource arrays are read and
					// the tracks are built.
					if(cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else {
						final Resources resources = getResources();
						if(playlistToExpand != null && resources != null) {
							// The new expander starts from the current playlist's id and title.
							// The fields copied below carry its metadata into the expanded
							// playlist, and the four resource arrays supply the tracks.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if(expander != null) {
								expander.author = playlistToExpand.author;
								expander.artwork = playlistToExpand.artwork;
								expander.folder = playlistToExpand.folder;
								expander.ownerClassName = playlistToExpand.ownerClassName;
								expander.shuffleMode = playlistToExpand.shuffleMode;
								expander.description = playlistToExpand.description;
								expander.link = playlistToExpand.link;
								final String[] playlistData = resources.getStringArray(filesResId);
								final String[] playlistTitles = resources.getStringArray(titlesResId);
								final String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
								final String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
								expandedPlaylist = expander.addTracks(playlistData, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expand is never
					// published even if build() returned a playlist.
					if(expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandId);
						return;
					}
					else if(expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. currentPlaylist is only
						// replaced with it below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						// The save runs after the EXPANDED broadcast, so listeners receive
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor a playlist id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// If currentPlaylist is null, savePlaylist reports ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// We handle this as soon as the intent comes in
				// through onStartCommand(), so we don't *do* anything here
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loads without cancellation or failure and is fresh
	 * enough. In every other case it returns null and leaves the reason in status. The loader is
	 * stored in the field so that a cancel can reach it while load() runs.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The current time is captured before load(), so the time spent reading the file
				// does not count toward its age.
				long nowMillis =  System.currentTimeMillis();
				loader.load(Audio505107_PlaylistManager.this, filename);
				// A cancelled or failed load leaves status unchanged (LOADING) and returns null.
				if(loader.isCancelled() || loader.hasFailed()) {
				}
				else {
					long fileAgeMillis = nowMillis - loader.timestamp;
					// Example: maxAgeMillis is 86,400,000 and the file was stamped 90,000,000 ms
					// before nowMillis, so 90,000,000 > 86,400,000 and the file is STALE. A
					// timestamp later than nowMillis gives a negative age and is also treated as
					// stale.
					if(maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.createPlaylist(Audio505107_PlaylistManager.this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Success sets SAVED, broadcasts, and returns early. A null playlist, a null or empty name, or
	 * an IOException falls through to the ERROR_SAVING report at the end. While status is SAVING,
	 * onDestroy does not cancel the loader created here.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		try {
			if(playlist != null && fileName != null && !"".equals(fileName)) {
				updateStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);
				if(loader != null) {
					loader.save(Audio505107_PlaylistManager.this, fileName);
					updateStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);	
					return;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit() writes synchronously on the worker thread, so a component calling readStatus right
	 * after this call already sees the new value.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(PREF_KEY_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been recorded yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = false;
		PlaylistStatus status = readStatus(context);
		if(PlaylistStatus.EXPANDING == status) {
			isExpanding = true;
		}
		return isExpanding;
	}
	
	/**
	 * Callers can use this to tell whether the playlist is still being read or built.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = readStatus(context);
		if(PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status) {
			isLoadingOrExpanding = true;
		}
		return isLoadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean isSavingOrExpanding = false;
		PlaylistStatus status = readStatus(context);
		if(PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status) {
			isSavingOrExpanding = true;
		}
		return isSavingOrExpanding;
	}

	/**
	 * The max age of 0 switches off the staleness check, so a load started with this intent
	 * accepts the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio505107_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * The status extra is whatever the field holds right now, so every caller sets the status
	 * first and broadcasts after.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name()); 
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent); 
	}

	/**
	 * The returned value ends with a dot and begins every action and broadcast name above. A
	 * receiver can use it to match all of them.
	 */
	static public String getActionPrefix() {
		return "com.mivorio.dev794332.app945861.Audio505107.PlaylistManager.";
	}
}
