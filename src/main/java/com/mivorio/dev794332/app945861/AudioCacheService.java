/*
 * Keeps one in-memory AudioCacheMap as the current cache and drives its downloads, saves and loads
 * by starting worker services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater) and reacting to the local broadcasts they send back through four inner
 * receivers. The receivers and public methods share state: currentCache and currentFilename decide
 * which results apply; savingFile and loadingFile stop duplicate saves and loads; and
 * lastChangeTime against lastSaveTime decides whether the cache needs saving. pendingDownloads and
 * activeDownloads keep the service in the foreground until the last download it counted ends, and
 * then a changed cache is saved. A static registry maps cache filenames to maps, so other
 * components can reach a map by its filename. onCreate must run before anything broadcasts,
 * because it sets up the broadcast manager and registers the receivers.
 */
package com.mivorio.dev794332.app945861;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, through the action intents in onStartCommand, and as a bound
 * one through ServiceBinder. Results from its workers arrive only through the local broadcast
 * receivers registered in onCreate.
 */
public class AudioCacheService extends Service implements CacheStatusSource {

	//region Static

	//Tracks all of the cache maps that have been created
	// keyed by its filename, so that components can
	// reference an existing one by its filename
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Add or replace an AudioCacheMap with the given key, or
	 * remove one if value is null.
	 * @param key Key representing the given AudioCacheMap
	 * @param value An AudioCacheMap or null to remove
	 */
	public static void registerMap(String key, AudioCacheMap value) {
		// A null or empty key does nothing at all, so it neither stores nor removes a map.
		if (key == null || key.length() <= 0) return;
		// The registry is created on the first registration that has a usable key. Until then,
		// getMap returns null for every key.
		if (null == cacheMaps) cacheMaps = new ConcurrentHashMap<>();
		// ConcurrentHashMap rejects null values, so a null value is turned into a removal instead
		// of being stored.
		if (value != null) cacheMaps.put(key, value);
		else cacheMaps.remove(key);
	}

	/**
	 * Find map by its key
	 * @param key Key to look for
	 * @return AudioCacheMap with the given key, or null if none
	 */
	public static AudioCacheMap getMap(String key) {
		// Null and empty keys never match, and neither does any key before the first registerMap
		// call.
		if (key == null || key.length() <= 0) return null;
		return cacheMaps != null ? cacheMaps.get(key) : null;
	}

	/**
	 * The kept download of the key in the cache that a page selects, its "<page>_cache.dat", or
	 * null when that cache holds none.
	 * @param page The page's class name, simple or full
	 */
	public static String getKeptPath(String page, String key) {
		// The part after the last '.' names the cache. For example, "a.b.Player" gives
		// "Player_cache.dat". For a simple name such as "Player", lastIndexOf returns -1, so the
		// substring starts at 0 and keeps the whole name.
		AudioCacheMap map = page == null ? null : getMap(page.substring(page.lastIndexOf('.') + 1) + "_cache.dat");
		// The path is returned only when the registered map flags the key as downloaded. Whether
		// the file still exists on disk is not checked here.
		return map != null && map.isDownloaded(key) ? map.getPath(key) : null;
	}

	//endregion

	//region Members

	//Keeps track of the file name of a cache that is
	// being saved.  If there's a pending load for a
	// different file name, it will wait until the save
	// is complete to start loading
	private String savingFile;
	//Keeps track of the file name of a cache that is
	// being loaded, so that the same file is not
	// loaded twice at the same time
	private String loadingFile;

	//Keeps track of when the primary cache was last saved
	// to disk. If it was before the most recent cache item
	// change, the current map needs to be saved
	private long lastSaveTime;
	//Keeps track of when the most recent change to the
	// current cache was made
	private long lastChangeTime;

	//Keys of the files that are currently in the process of being downloaded
	private Set<String> pendingDownloads;
	//Keep track of how many downloads are currently active so
	// that the foreground notification is only removed when the
	// last one is complete
	private int activeDownloads;

	//Received dynamically to be notified of downloads coming and going
	private FileDownloaderReceiver downloaderReceiver;
	//Received dynamically to be notified of saves succeeding or failing
	private AudioCacheSaverReceiver saverReceiver;
	//Received dynamically to be notified of loads succeeding or failing
	private AudioCacheLoaderReceiver loaderReceiver;

	//Keeps track of the file name that should be loaded after a
	// pending save is completed
	private String pendingLoadFilename = "";

	//Keeps track of which file is current for the cache
	private String currentFilename = "";
	//Keeps track of which cache is current for this service
	AudioCacheMap currentCache;

	//Optional listener registered to receive status change notifications
	private CacheStatusSource.CacheStatusListener externalStatusListener;
	//Reference to the internal method to receive status change notifications
	// to broadcast locally and send to the external status listener
	private CacheStatusSource.CacheStatusListener internalStatusListener;

	//Single reusable NotificationCompat.Builder to be used
	// when building notifications for file downloads
	private NotificationCompat.Builder notificationBuilder;

	//Received dynamically to be notified of cache updates succeeding or failing
	private AudioCacheUpdaterReceiver updaterReceiver;

	// For displaying status in a notification while downloads are in progress
	private NotificationManager notificationManager;

	// Callback used by the AudioCacheMap to report the result
	// of deleting a file
	private AudioCacheMap.AudioCacheDeleteCallback deleteCallback = new AudioCacheMap.AudioCacheDeleteCallback() {
		// Every map this service creates gets this callback, and so does every map it adopts from
		// the registry. Delete results from any of them therefore become DELETED or ERROR
		// broadcasts.
		@Override
		public final void onFileDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				// A failed delete reports the key in FILE and the formatted message with the file
				// path in ERROR_MESSAGE.
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	//endregion

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for
		 * downloads that belong to a cache file other than the current one. A result releases one
		 * active-download slot only if its key is still in pendingDownloads.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev794332.app945861.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.PATH");
					// The autoplay flag and PendingIntent come from the extras copied out of the
					// original downloader broadcast when the update was forwarded.
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app945861.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app945861.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								// A cancelled PendingIntent is ignored, so autoplay failing never
								// blocks the bookkeeping below.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
								//no action
							}
						}
					}

					// Keys that are not pending still get a DOWNLOADED broadcast, but they leave
					// the counter alone.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								// The set is dropped once empty. addPending recreates it, and
								// isPending treats null as empty.
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						// With two counted downloads, the first result brings the count to 1 and
						// the notification stays. The second brings it to 0, which saves the cache
						// if it changed and removes the foreground notification.
						activeDownloads--;
						// The count is clamped at 0 so that extra results cannot push it negative.
						// A negative count would make a later download's end stop the foreground
						// early.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.mivorio.dev794332.app945861.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.mivorio.dev794332.app945861.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Receives progress and results from FileDownloader. A broadcast applies to the current map
	 * when its cache filename equals currentFilename ("matched") or when the current map already
	 * contains the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheName = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.AUDIO_CACHE_FILENAME");
			// A broadcast with no cache filename never counts as matched.
			boolean matched = cacheName != null && cacheName.equals(currentFilename);
			if ("com.mivorio.dev794332.app945861.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.FROM_URI");
				// A key that is already pending stays a single entry, because pendingDownloads is
				// a set.
				if (uri != null && uri.length() > 0&& (matched || currentCache.contains(uri))) {
					String path = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.TO_PATH");
					currentCache.setState(uri, CacheItem.CacheItemState.DOWNLOADING);
					addPending(uri);
					broadcastDownloading(uri, path);
				}
			}
			if ("com.mivorio.dev794332.app945861.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					// Both the downloaded flag and the state are updated, so isDownloaded and
					// getState agree after a successful download.
					if (matched || currentCache.contains(uri)) {
						String path = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.TO_PATH");
						currentCache.setDownloaded(uri, true);
						currentCache.setState(uri, CacheItem.CacheItemState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app945861.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app945861.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ex) {
									//no action
								}
							}
						}
						// This must be read before the key is removed below, because afterwards
						// isPending would always return false.
						boolean performAction = matched || isPending(uri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Listeners are told about the download even when no active slot is
						// released for it.
						broadcastDownloaded(uri, path);
						if (performAction) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}

					// This runs even when the current map also held the URI. A download named for
					// another cache file can therefore update both this map and, through the
					// updater, that file.
					if (!matched) {
						// The download belongs to another cache file, so let the updater record it there
						String filePath = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.TO_PATH");
						// A null or empty cache name, URI or path forwards nothing, so a broadcast
						// without a cache filename only affects the current map.
						if (cacheName != null && !cacheName.isEmpty() && uri != null && !uri.isEmpty() && filePath != null && !filePath.isEmpty()) {
							// Every extra of the downloader broadcast, including the autoplay
							// ones, is copied first. The filename, key and path are then set under
							// the names the updater receiver reads.
							Intent updateIntent = new Intent("com.mivorio.dev794332.app945861.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.mivorio.dev794332.app945861.extra.AUDIO_CACHE_FILENAME", cacheName);
							updateIntent.putExtra("com.mivorio.dev794332.app945861.extra.KEY", uri);
							updateIntent.putExtra("com.mivorio.dev794332.app945861.extra.PATH", filePath);
							// ContextCompat calls startForegroundService on API 26 and above and
							// startService below that.
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if ("com.mivorio.dev794332.app945861.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Progress only refreshes the notification. It changes no cache state and no
				// counter.
				String uri = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (matched || currentCache.contains(uri))) {
					long progress = intent.getLongExtra("com.mivorio.dev794332.app945861.extra.PROGRESS_BYTES", 0);
					// A missing extra defaults to 0. Both values are cast to int below, so byte
					// counts above Integer.MAX_VALUE wrap.
					long total = intent.getLongExtra("com.mivorio.dev794332.app945861.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.TO_PATH");
					// "/x/audio/track.mp3" becomes "track.mp3", and "a\\b.mp3" falls back to the
					// backslash and becomes "b.mp3". A path with no separator is kept as it is,
					// and null becomes "".
					int slashIndex = path != null ? path.lastIndexOf('/') : -1;
					if (slashIndex < 0 && path != null) slashIndex = path.lastIndexOf('\\');
					if (slashIndex >= 0) {
						path = path.substring(slashIndex + 1);
					}
					else if (path == null) {
						path = "";
					}

					// The builder is shared, so each update overwrites the content text and
					// progress of the one before.
					Notification notification = getNotificationBuilder()
								.setContentText(path)
								.setProgress((int) total, (int) progress, false)
								.build();
					// This is the same id that was passed to startForeground, so the foreground
					// notification is replaced in place instead of a second one appearing.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.mivorio.dev794332.app945861.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// The state becomes CANCELLED whenever the URI applies. The slot is released only
				// for matched or pending URIs.
				String uri = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (matched || currentCache.contains(uri)) {
						currentCache.setState(uri, CacheItem.CacheItemState.CANCELLED);
						boolean performAction = matched || isPending(uri);
						if (performAction) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev794332.app945861.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (matched || currentCache.contains(uri)) {
						// The ERROR state is set before broadcasting, so listeners that query the
						// item already see it.
						currentCache.setState(uri, CacheItem.CacheItemState.ERROR);
						String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							// This overload puts the message in the FILE extra. broadcastErrorFor
							// puts it in ERROR_MESSAGE instead.
							broadcastError(errorMessage);
						}
						else {
							broadcastError();
						}
						// As with CANCELLED, only matched or pending downloads release an active
						// slot.
						boolean performAction = matched || isPending(uri);
						if (performAction) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of load. Plain loads come from startLoad and are guarded by loadingFile.
	 * Merge loads come from startMergeLoad and carry MERGE_AND_DELETE.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev794332.app945861.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app945861.extra.MERGE_AND_DELETE", false);
					// For a merge load, the loaded map is found in the registry by its filename
					// and merged with the current map. It then becomes current under
					// currentFilename, and its source file is deleted and recorded as not found.
					if (mergeAndDelete) {
						// A merge of the file that is already current is ignored.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap map = getMap(filename);
							if (null != map) {
								map.deleteListener = deleteCallback;
								map.statusListener = internalStatusListener;
								// merge is called on the loaded map with the current one as its
								// argument, and the loaded map object is the one kept as current.
								if (map != currentCache && currentCache != null) {
									map.merge(currentCache);
								}
								currentCache = map;
								// The merged map is registered under the current filename, so
								// getMap and later saves of that name use it.
								registerMap(currentFilename, currentCache);
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									// The delete runs on a background task and its result is
									// ignored. The file is marked not found whether or not the
									// delete succeeds.
									new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public final void onComplete(boolean success) {
											// no action required
										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								// Bumping the change time makes isDirty true, so the merged map is
								// written on the next saveCurrentIfChanged.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
						// Merge loads never touch loadingFile or pendingLoadFilename.
						return;
					}
					// A plain load finishes here only if its file is still current. loadingFile is
					// cleared after selectFile, so if no map is registered for the name,
					// selectFile's startLoad sees the same name and does not start a second load.
					if (filename.equals(currentFilename)) {
						// copyToCurrent is true, so entries gathered in memory while the load ran
						// are merged into the loaded map rather than lost.
						selectFile(filename, true);
						// If startLoad had not already cleared the pending load for this file, it
						// is cleared here.
						if (filename.equals(pendingLoadFilename)) {
							pendingLoadFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev794332.app945861.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.FILENAME");
				// Only a cancel for the file being loaded is reported, which frees startLoad to
				// try that name again.
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.mivorio.dev794332.app945861.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app945861.extra.MERGE_AND_DELETE", false);
				// A merge file that is missing is recorded in preferences, so startMergeLoad skips
				// it from then on. No broadcast is sent.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev794332.app945861.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app945861.extra.MERGE_AND_DELETE", false);
				// Errors in merge loads are silent and do not mark the file. A later
				// startMergeLoad therefore tries that file again.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheSaver, but only for the name in savingFile. Success, cancel
	 * and error all clear savingFile and then start any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev794332.app945861.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// lastSaveTime moves only on success, so after a cancel or error the cache
					// stays dirty and is saved again later. It takes the time the save started,
					// so a change made while it ran is saved again too.
					lastSaveTime = intent.getLongExtra("com.mivorio.dev794332.app945861.extra.TIMESTAMP", 0);
					broadcastSaved(filename);
					// Clearing the name lets startSave accept the same filename again, because it
					// returns early while the name equals savingFile.
					savingFile = "";

					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoad(pendingLoadFilename);
						// startLoad clears the name itself when it starts the load. This reset
						// also covers the case where it returned early because that file was
						// already loading.
						pendingLoadFilename = "";
					}
				}
			}
			else if ("com.mivorio.dev794332.app945861.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";

					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoad(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if ("com.mivorio.dev794332.app945861.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";

					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoad(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * The map is created here so the public accessors have one before onCreate. The internal
	 * listener marks the cache as changed by stamping lastChangeTime, sends STATUS_CHANGE, and
	 * passes the change to the external listener if one is set. It is attached to the map only in
	 * onCreate.
	 */
	public AudioCacheService() {
		currentCache = new AudioCacheMap(deleteCallback);
		internalStatusListener = new CacheStatusSource.CacheStatusListener() {
			@Override
			public final void onStatusChanged(String key, CacheItem.CacheItemState state) {
				lastChangeTime = System.currentTimeMillis();

				//notify anyone who's listening
				broadcastStatusChange(key, state);

				//and pass it on to the external listener
				if (externalStatusListener != null) {
					externalStatusListener.onStatusChanged(key, state);
				}
			}
		};
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast method and receiver registration needs this manager, so it must be set
		// before anything below.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// The channel id "audio_cache" must match the one used by getNotificationBuilder. Channels
		// exist only from API 26, so older versions skip this.
		if (Build.VERSION.SDK_INT >= 26) {
			// Create the NotificationChannel, but only on API 26+ because
			// the NotificationChannel class is new and not in the support library
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			// Register the channel with the system
			notificationManager.createNotificationChannel(channel);
		}

		// A missing map, or one equal to AudioCacheMap.EMPTY, is replaced with a fresh map before
		// any receiver can use it.
		if (null == currentCache || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(deleteCallback);
		}
		// This is what makes status changes on the initial map mark the cache as dirty.
		currentCache.statusListener = internalStatusListener;

		// Each receiver is registered at most once for each service instance, and onDestroy
		// unregisters it.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev794332.app945861.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev794332.app945861.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev794332.app945861.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev794332.app945861.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev794332.app945861.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (null != downloaderReceiver) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.mivorio.dev794332.app945861.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev794332.app945861.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev794332.app945861.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (null != saverReceiver) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Starting with an empty name lets the first startSave for any real filename go
				// ahead.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev794332.app945861.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev794332.app945861.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.mivorio.dev794332.app945861.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev794332.app945861.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (null != loaderReceiver) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				// Likewise, the first startLoad is not blocked.
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev794332.app945861.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.mivorio.dev794332.app945861.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.mivorio.dev794332.app945861.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (null != updaterReceiver) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	/**
	 * Package-private and set only in onCreate. It is used by every broadcast method and by
	 * receiver registration.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Dispatches on the intent's action and returns START_NOT_STICKY, so the system does not
	 * recreate the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int id) {
	    String action = intent.getAction();
	    if (action.equals("com.mivorio.dev794332.app945861.AudioCache.action.START")) {
			// nothing to do
	    }
	    else if (action.equals("com.mivorio.dev794332.app945861.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.FILENAME");
			// An empty filename falls back to currentFilename. If both are empty, startSave
			// returns without doing anything.
			if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}
		    boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev794332.app945861.extra.ONLY_IF_CHANGED", false);
			// When ONLY_IF_CHANGED is absent or false, the cache is saved even if it has not
			// changed.
			if (!onlyIfChanged || isDirty()) {
				saveCache(filename);
			}
	    }
		else if (action.equals("com.mivorio.dev794332.app945861.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			// startLoad ignores empty names and the name that is already loading.
			startLoad(filename);
		}
		else if (action.equals("com.mivorio.dev794332.app945861.AudioCache.action.SET_ITEM")) {
			// not implemented
		}
		else if (action.equals("com.mivorio.dev794332.app945861.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev794332.app945861.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app945861.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app945861.extra.AUTOPLAY_INTENT");
			// The boolean returned by enqueueDownload is discarded here.
			enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
	    }
		else if (action.equals("com.mivorio.dev794332.app945861.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.FROM_URI");
			deleteCache(fromUri);
		}
	    return START_NOT_STICKY;
	}

	/**
	 * Called when the last counted download ends and from onDestroy. It saves under
	 * currentFilename only when the cache has changed since the last successful save.
	 */
	private void saveCurrentIfChanged() {
		if (!isDirty()) {
			return;
		}

		startSave(currentFilename, currentCache);
	}

	private void saveCache(String fileName) {
		startSave(fileName, currentCache);
	}

	/**
	 * Null or empty names and null maps are ignored.
	 */
	private void startSave(String fileName, AudioCacheMap map) {
		if (null == fileName || fileName.length() <= 0) return;
		if (null == map) return;

		// A second save of a file that is already saving is dropped, not queued. The cache stays
		// dirty, so a later saveCurrentIfChanged can still write it.
		if (fileName.equals(savingFile)) return;

		Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		// The map is registered under the file name before the saver is started, so the registry
		// holds it by that name when the saver runs.
		registerMap(fileName, map);
		saveIntent.putExtra("com.mivorio.dev794332.app945861.extra.FILENAME", fileName);
		// The saver sends this start time back in SAVED, and it becomes lastSaveTime. A change
		// made while the save runs then stays newer than the saved time.
		saveIntent.putExtra("com.mivorio.dev794332.app945861.extra.TIMESTAMP", System.currentTimeMillis());
		savingFile = fileName;
		android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
	}

    /**
     * loadingFile stops the same file from being loaded twice at once. Unlike the saver, the
     * loader is started with plain startService.
     */
    final void startLoad(String fileName) {
	    if (null == fileName || fileName.length() <= 0) return;

		if (fileName.equals(loadingFile)) return;

		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
	    loadIntent.putExtra("com.mivorio.dev794332.app945861.extra.FILENAME", fileName);
		loadingFile = fileName;
		startService(loadIntent);

		// Starting the load satisfies any pending load of the same name.
		if (fileName.equals(pendingLoadFilename)) {
			pendingLoadFilename = "";
		}
    }

	// Loads another cache file to merge it into the current one, unless it
	// is already known not to exist
	public final void startMergeLoad(String fileName) {
		// The preference "notfound_<name>" is written by markNotFound when an earlier merge load
		// found no file. The current file is never merge-loaded, and there is no guard against
		// starting the same merge twice.
		if (fileName.length() <= 0) return;

		boolean notFound = false;
		if (fileName.length() > 0) {
			SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (null != preferences) {
				notFound = preferences.getBoolean("notfound_" + fileName, false);
			}
		}
		if (!notFound && !fileName.equals(currentFilename)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.mivorio.dev794332.app945861.extra.FILENAME", fileName);
			loadIntent.putExtra("com.mivorio.dev794332.app945861.extra.MERGE_AND_DELETE", true);
			startService(loadIntent);
		}
	}

	/**
	 * If the registry has a map for the name, that map is adopted: the listeners are reattached
	 * and, if asked, the current map is merged into it. Otherwise a new empty map is registered
	 * and a load starts. When LOADED later arrives for that name, selectFile runs again with
	 * copyToCurrent set to true.
	 */
	private void selectFile(String fileName, boolean copyToCurrent) {
	    AudioCacheMap existing = getMap(fileName);
		if (null == existing) {
			currentCache = new AudioCacheMap(deleteCallback);
			currentCache.statusListener = internalStatusListener;
			registerMap(fileName, currentCache);
			startLoad(fileName);
		}
		else {
			existing.deleteListener = deleteCallback;
			existing.statusListener = internalStatusListener;
			if (copyToCurrent && null != currentCache && existing != currentCache) {
				existing.merge(currentCache);
			}
			currentCache = existing;
		}
		// This is set last in both branches, and the receivers compare incoming cache names
		// against it.
		currentFilename = fileName;
    }

	/**
	 * Selecting the file that is already current does nothing. On the first selection, when there
	 * is no current filename, the map built in memory so far is merged into the selected file's
	 * map. For example, with "A" current, selecting "B" registers and saves A's map as "A" and
	 * then selects "B" without merging.
	 */
	public final void selectCache(String fileName) {
	    if (fileName.length() > 0) {
			if (null != currentCache) {
				if (fileName.equals(currentFilename)) return;

				if (currentFilename == null || currentFilename.length() <= 0) {
					selectFile(fileName, true);
					return;
				}
				registerMap(currentFilename, currentCache);
				saveCache(currentFilename);
			}
			selectFile(fileName, false);
	    }
    }

    /**
     * For example, a change at 2000 after a save stamped 1500 is dirty. Before any change, both
     * values are 0, so the cache is clean.
     */
    private boolean isDirty() {
		return lastChangeTime > lastSaveTime;
	}

	private void addPending(String key) {
		// The set is created lazily, matching the way completion handlers drop it once it is
		// empty.
		if (null == pendingDownloads) pendingDownloads = new android.support.v4.util.ArraySet<>();

		pendingDownloads.add(key);
	}

	/**
	 * A null key or a missing set counts as not pending.
	 */
	final boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * Built once and reused for both foreground starts and progress updates. Ongoing and
	 * only-alert-once let progress updates change it without alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * A plain download that does not overwrite and does not autoplay.
	 */
	public final boolean download(String fromUri) {
	    return enqueueDownload(fromUri, false, false, null);
    }

	/**
	 * Returns true when the URI is already pending, when its file is already present, or when a
	 * download was started. Returns false for a null map, an empty URI or unavailable storage.
	 */
	public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A repeated request for a pending URI adds no count and no notification. isPending(null)
		// is false, so a null URI goes on and fails the check below.
		if (isPending(fromUri)) {
			return true;
		}

		// Every call past the pending check counts one active download and puts the service in the
		// foreground before the input is checked. A call that starts no download undoes both.
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		// The count is raised before the service enters the foreground, so every path after this
		// either keeps the slot or gives it back through endUnstartedDownload.
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);

		if (null == currentCache || null == fromUri || fromUri.length() <= 0) {
			endUnstartedDownload();
			return false;
		}
		// A flagged entry whose file is missing from disk falls through and is downloaded again.
		if (!overwrite && currentCache.isDownloaded(fromUri)) {
			String destinationPath = currentCache.getPath(fromUri);
			File existing = new File(destinationPath);
			if (existing.exists()) {
				// A file that is already present is reported with ALREADY_IN_CACHE instead of
				// DOWNLOADED, and its state is set to READY.
				currentCache.setState(fromUri, CacheItem.CacheItemState.READY);
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev794332.app945861.AudioCache.broadcast.ALREADY_IN_CACHE");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev794332.app945861.extra.FROM_URI", fromUri);
				broadcast.putExtra("com.mivorio.dev794332.app945861.extra.TO_PATH", destinationPath);
				broadcastManager.sendBroadcast(broadcast);
				endUnstartedDownload();
				return true;
			}
		}

		if (CacheSettings.isStorageAvailable()) {
			currentCache.setState(fromUri, CacheItem.CacheItemState.QUEUED);
			String path = currentCache.getDirectory();
			File f = new File(path);
			// The cache directory is created first so the downloader can write to the path it is
			// given.
			f.mkdirs();
			String destinationPath = currentCache.makePath(fromUri);
			// The path is stored in the map before the intent is built, and TO_PATH is read back
			// from the map.
			currentCache.setPath(fromUri, destinationPath);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.mivorio.dev794332.app945861.extra.FROM_URI", fromUri);
			intent.putExtra("com.mivorio.dev794332.app945861.extra.TO_PATH", currentCache.getPath(fromUri));
			intent.putExtra("com.mivorio.dev794332.app945861.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.mivorio.dev794332.app945861.extra.AUTOPLAY", autoplay);
			// The current cache name goes with the download, so FileDownloaderReceiver can tell
			// whether its results belong to a cache that is still selected.
			intent.putExtra("com.mivorio.dev794332.app945861.extra.AUDIO_CACHE_FILENAME", currentFilename);
			intent.putExtra("com.mivorio.dev794332.app945861.extra.TIMESTAMP", System.currentTimeMillis());
			if (null != autoplayIntent) {
				intent.putExtra("com.mivorio.dev794332.app945861.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			intent.putExtra("com.mivorio.dev794332.app945861.extra.OVERWRITE", false);
			ArrayList<String> unacceptable = new ArrayList<>();
			unacceptable.add("text/html");
			intent.putStringArrayListExtra("com.mivorio.dev794332.app945861.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
			startService(intent);
			// The URI is marked pending right away. When the DOWNLOADING broadcast adds it again,
			// the set keeps one entry.
			addPending(fromUri);
			return true;
		} else {
			endUnstartedDownload();
			return false;
		}
    }

	/**
	 * Gives back the slot taken by an enqueue that started no download. Unlike the completion
	 * paths, it does not save the cache.
	 */
	private void endUnstartedDownload() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			stopForeground(true);
		}
	}

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The state change and the freed slot come
     * later, from the downloader's CANCELLED broadcast.
     */
    public final void cancelDownload(String fromUri) {
	    if (null == currentCache || null == fromUri || fromUri.length() <= 0) return;

		CacheItem.CacheItemState state = currentCache.getState(fromUri);
	    if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
		    Intent intent = new Intent("com.mivorio.dev794332.app945861.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.mivorio.dev794332.app945861.extra.FROM_URI", fromUri);
			intent.putExtra("com.mivorio.dev794332.app945861.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.mivorio.dev794332.app945861.extra.AUDIO_CACHE_FILENAME", currentFilename);
			startService(intent);
	    }
    }

	public final boolean deleteCache(final String fromUri) {
	    // Returns false without changes for a null map, an empty URI, unavailable storage, or an
	    // item that is not flagged as downloaded.
	    if (null == currentCache || null == fromUri || fromUri.length() <= 0 || !CacheSettings.isStorageAvailable() || !currentCache.isDownloaded(fromUri)) {
			return false;
		}

	    final String toPath = currentCache.getPath(fromUri);
	    // An empty stored path still returns true, but nothing is changed.
	    if (null != toPath && toPath.length() > 0) {
			File f = new File(toPath);
			if (f.exists()) {
				FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
					@Override
					public final void onComplete(boolean success) {
						if (success) {
							// On success, the flag is cleared and the state reset to READY, so a
							// later enqueueDownload fetches the file again.
							currentCache.setDownloaded(fromUri, false);
							currentCache.setState(fromUri, CacheItem.CacheItemState.READY);
							broadcastDeleted(fromUri, toPath);
						}
						else {
							broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
						}
					}
				});
				task.execute(new String[]{toPath});
			}
			else {
				// If the file is already gone, the entry is reset at once and no DELETED broadcast
				// is sent.
				currentCache.setDownloaded(fromUri, false);
				currentCache.setState(fromUri, CacheItem.CacheItemState.READY);
			}
		}
		return true;
    }

	public final CacheItem getItem(String key) {
		if (null != currentCache) {
			return currentCache.getItem(key);
		}
		// After onDestroy nulls the map, an empty item is returned instead of null.
		return CacheItem.empty();
	}

	public final boolean isCached(String key) {
		if (null != currentCache) {
			return currentCache.contains(key);
		}
		return false;
	}

	public final boolean isInCache(String key) {
		if (null != currentCache) {
			return currentCache.isDownloaded(key);
		}
		return false;
	}

	public final void setItemFlag(String key, boolean isFlagged) {
		if (null != currentCache) {
			// The flag given here is the map's downloaded flag, the same one that isInCache and
			// enqueueDownload check.
			currentCache.setDownloaded(key, isFlagged);
		}
	}

	public final void setItemCount(String key, int newCount) {
		if (null != currentCache) {
			currentCache.setCount(key, newCount);
		}
	}

	public final void setItemState(String key, CacheItem.CacheItemState newState) {
		if (null != currentCache) {
			currentCache.setState(key, newState);
		}
	}

	public final String getCacheFilePath(String fileName) {
		// The name is resolved inside the current map's directory.
		return new File(currentCache.getDirectory(), fileName).getPath();
	}

	public final String getItemPath(String key) {
		if (null != currentCache) {
			return currentCache.getPath(key);
		}
		// With no map, an empty string is returned instead of null.
		return "";
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, so no worker result arrives while the service shuts down.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Resetting the name means the final save below is not skipped by a save that was
			// already running. Its result is no longer received.
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// A changed cache is saved under currentFilename. The save runs in AudioCacheSaver,
		// outside this service.
		saveCurrentIfChanged();

		// The listeners are detached so a map still held in the static registry no longer calls
		// back into this service.
		if (null != currentCache) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	/**
	 * The system calls this method when the user removes
	 * the app's task from the Recents screen.
	 */
	@Override
	public void onTaskRemoved(Intent intent) {
		// Only the default behaviour runs here, so downloads and state are not touched.
		super.onTaskRemoved(intent);
	}

	@Override
	public void onLowMemory() {
		// Only the default behaviour runs here, and the cache is not trimmed.
		super.onLowMemory();
	}

	//region Binder

	@Override
	public IBinder onBind(Intent intent) {
		// Each onBind call wraps this service in a new ServiceBinder.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again.
		return true;
	}

	//endregion

	//region Boilerplate

	final void broadcastDownloaded(String fromUri, String toPath) {
		// All these broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only
		// receivers in this process get them.
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev794332.app945861.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev794332.app945861.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev794332.app945861.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDownloading(String fromUri, String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev794332.app945861.AudioCache.broadcast.DOWNLOADING");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev794332.app945861.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev794332.app945861.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastLoaded(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev794332.app945861.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev794332.app945861.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastSaved(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev794332.app945861.AudioCache.broadcast.SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev794332.app945861.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastCancelled(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev794332.app945861.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev794332.app945861.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev794332.app945861.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev794332.app945861.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev794332.app945861.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastStatusChange(String key, CacheItem.CacheItemState cacheItemState) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev794332.app945861.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The state is sent as its enum constant name, so renaming a constant changes the value
		// that receivers see.
		broadcast.putExtra("com.mivorio.dev794332.app945861.extra.STATUS", cacheItemState.name());
		broadcast.putExtra("com.mivorio.dev794332.app945861.extra.FILE", key);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev794332.app945861.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// A generic error carries an empty FILE extra and no message.
		broadcast.putExtra("com.mivorio.dev794332.app945861.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastError(String message) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev794332.app945861.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev794332.app945861.extra.FILE", message);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * This is the only error broadcast that puts the key in FILE and the text in ERROR_MESSAGE.
	 */
	final void broadcastErrorFor(String key, String message) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev794332.app945861.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev794332.app945861.extra.ERROR_MESSAGE", message);
		broadcast.putExtra("com.mivorio.dev794332.app945861.extra.FILE", key);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Static so it needs only a Context. apply writes to disk in the background but updates the
	 * in-memory preferences at once, so startMergeLoad sees the flag immediately.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (null != preferences) {
				SharedPreferences.Editor editor = preferences.edit();
				if (null != editor) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	//endregion
}
