/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle, repeat and seek
 * controls, and plays them through a bound AudioService while a bound AudioCacheService tracks
 * download and play state per track. The playlist is built straight from resource arrays, or, when
 * it is expandable, comes from Audio505107_PlaylistManager, which answers by local broadcast and
 * hands the list over through its static current playlist. onStart binds both services and
 * registers four receivers; onStop saves, cancels, unregisters and unbinds, so all service and
 * broadcast work happens between those two calls. Ringtone actions pass a write-settings then
 * storage permission chain, and track info loads behind managed dialogs 2 and 3.
 */
package com.mivorio.dev794332.app945861;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The activity is the click listener for the player buttons and also the adapter's item-click and
 * context-menu listener, so the PlaylistAdapter built in refreshPlaylistView receives this
 * activity three times.
 */
public class Audio505107 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance shares one helper. It is consulted only in isParentReachable,
     * always with the fixed argument "material".
     */
    private static MivorioActivity.MivorioHelper parentChecker = new MivorioActivity.MivorioHelper();

    /**
     * Toolbar swatch colour. onToolbarSwatchReady stores it only when the swatch is not white,
     * then paints the music controls bar with it.
     */
    private int mToolbarColor;

    /**
     * Feature switches for the track context menu. Each one gates both adding its entry in
     * onBuildContextMenu and acting on that entry in onContextItemSelected. Nothing in this class
     * assigns them after initialisation.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with an icon
     * or removed from the options menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Playlist shown in the list. onCreate replaces it with the resource-built playlist, and
     * PlaylistManagerReceiver with the manager's playlist. onServiceConnected replaces it with the
     * service's own instance when both describe the same playlist, and from then on the two sides
     * share one object.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved in
     * the bundle and compared with the no_track string to decide whether newer texts may overwrite
     * it.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected. It stays null until the first connection, and
     * most controls do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * serviceBound is set on connection and bindingInProgress just before bindService. onStart
     * therefore skips a second bind while one is pending or established, and onStop unbinds in
     * either case.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * Each receiver field is null while its receiver is unregistered. onStart registers a receiver
     * only when its field is null, and onStop unregisters it and sets the field back to null, so
     * each receiver is registered at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound becomes true only inside cacheConnection.onServiceConnected. onStop nulls
     * cacheService, which sends the context-menu cache actions down their startService fallback
     * until the service binds again.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Created in onCreate. Every receiver here registers through it, so they only hear broadcasts
     * sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created together with the activity, so it posts to the thread that built the activity.
     * Loader callbacks use it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();

    // Track info support
    int trackInfoScrollY;
    /**
     * setTrackInfo fills these texts and onPrepareDialog case 2 displays them. onSaveInstanceState
     * and onCreate carry them over a recreation, so the metadata dialog can be shown again without
     * a new fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set when the track info entry is chosen and
     * stays non-null until a loader callback, a failure or a cancel clears it. It is saved as
     * "GettingTrackInfo" so a recreated activity resumes the fetch.
     */
    AudioItem pendingItem;

    /**
     * The running track info loader, or null when none runs. mergePlaylist treats a set
     * pendingItem with this field null as a fetch that still has to be started.
     */
    MetadataTask metadataTask;
    /**
     * Compared in isNewTrack and kept across recreation.
     */
    volatile String lastFailedStreamUrl;

    /**
     * True when Playlist.isExpandable reports the resource arrays as expandable. Such playlists go
     * through the playlist manager to be loaded, saved and expanded; they show the refresh action
     * and are refreshed in onRestart. Other playlists are built at once in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * When true, refreshPlaylistView or onServiceConnected plays index 0 and then clears the flag.
     * onCreate resets it to false.
     */
    private boolean startFromFirst;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and reset in
     * onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar refresh item when the menu kept it, otherwise null. startRefreshAction attaches
     * a progress view to it; when it is null, the request waits in startProgressWhenReady until
     * onCreateOptionsMenu runs.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set whenever the playlist is expandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * At most one sync task is referenced at a time. AudioCacheServiceReceiver cancels the
     * previous task before starting another, and onStop cancels the task and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True from the moment loadTrackInfo shows the metadata dialog until it is closed with OK or
     * cancelled. While it is true at recreation, onCreate asks the manager to load with a max age
     * of 0 instead of a day.
     */
    boolean showingTrackInfo;

    /**
     * -1 until onCreate resolves it once through AppUtils. It supplies the app name for share
     * texts that have no track title.
     */
    int appNameRes = -1;

    /**
     * -1 means no permission request is pending. pendingTrackIndex holds the track index for
     * that request.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Brings the cache service's per-track states in line with the playlist and the player off the
     * main thread, then redraws the list if anything changed. The activity field must be set
     * before execute, as AudioCacheServiceReceiver does. The task reads the activity's fields
     * directly rather than copies of them.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        Audio505107 activity;

        @Override
        protected Boolean doInBackground(Object... args) {
            Playlist currentPlaylist = activity.playlist;
            boolean syncOccurred = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, so the
            // run reports no change.
            if (currentPlaylist == null || activity.cacheService == null) {
                return syncOccurred;
            }

            // Both settings are read once per run, so a setting changed during a run takes effect
            // on the next sync.
            boolean keepCached = CacheSettings.isCachingEnabled();
            boolean resumeQueued = CacheSettings.isQueuingEnabled();
            // With a service reference, play states are reconciled as well. The else branch
            // further down handles only sticky and downloaded items.
            if (activity.audioService != null) {
                // Playlist is either playing or loaded, get current track
                boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service holds a different playlist, an empty placeholder stands in for
                // the current track. The play-state update further down also requires playing, so
                // in that case no track of this list gets the service's state.
                AudioItem currentTrack = playing ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = activity.playlist.getTrackCount();
                // isCancelled is checked for each track, so cancel(true) from onStop or from a
                // newer cache broadcast ends the loop at the next track.
                for(int index = 0; index < trackCount; index++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getTrack(index);
                    if(item == null) {
                        continue;
                    }

                    final String itemUri = item.uri;
                    boolean isCurrentTrack = item.isSameTrack(currentTrack);
                    // Only tracks the cache service knows get their sticky flag and downloaded
                    // state reconciled. Example: caching is switched off and a track is flagged
                    // cached, so the flag is cleared and the run counts as a change.
                    if (activity.cacheService.isCached(itemUri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                        if (cacheItem.cached) {
                            // Sticky items stay sticky only while the cached file is kept
                            if (!(keepCached && isCachedFileAvailable(activity, cacheItem.fileName))) {
                                activity.cacheService.setItemFlag(itemUri, false);
                                syncOccurred = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                            // A downloaded but unflagged item becomes sticky when caching is on
                            // and its file exists; otherwise its state drops to NONE. Either way
                            // the list is redrawn afterwards.
                            if (keepCached && isCachedFileAvailable(activity, cacheItem.fileName)) {
                                // File is still cached, make it sticky
                                activity.cacheService.setItemFlag(itemUri, true);
                            } else {
                                // No longer cached, reset status to NONE
                                activity.cacheService.setItemState(itemUri, CacheItem.CacheItemState.NONE);
                            }
                            syncOccurred = true;
                        }

                        // Uses the state of the CacheItem fetched above.
                        CacheItem.CacheItemState itemState = cacheItem.state;
                        // Queued items are resumed only when queuing is enabled, and only for
                        // remote tracks that are not live streams. Resuming a download does not by
                        // itself trigger a redraw.
                        if (resumeQueued && itemState == CacheItem.CacheItemState.QUEUED) {
                            if (item.isRemote() && !item.trackType.isLiveStream()) {
                                activity.cacheService.download(item.uri);
                            }
                        } else if (itemState == CacheItem.CacheItemState.PLAYING
                                || itemState == CacheItem.CacheItemState.STREAMING) {
                            // Items marked as playing that are not the current track are stopped
                            if (!playing || !isCurrentTrack) {
                                activity.cacheService.setItemState(itemUri, CacheItem.CacheItemState.STOPPED);
                                syncOccurred = true;
                            }
                        }
                    }

                    // Runs for every track of the service's playlist, cached or not, so the
                    // current track takes the service's state: STREAMING or PLAYING while playing,
                    // PAUSED while paused. A stopped service leaves the state as it is. While the
                    // service plays, each run reports a change and so redraws the list.
                    if (playing && isCurrentTrack) {
                        // Set the current track to the service's playback state
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemState(itemUri, CacheItem.CacheItemState.STREAMING);
                            } else {
                                activity.cacheService.setItemState(itemUri, CacheItem.CacheItemState.PLAYING);
                            }
                            syncOccurred = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemState(itemUri, CacheItem.CacheItemState.PAUSED);
                            syncOccurred = true;
                        }
                    }
                }
            } else {
                // No current track, just get list
                int trackCount = activity.playlist.getTrackCount();
                // The same sticky and downloaded reconciliation as above, without play states or
                // queue resumption, because there is no service to compare with.
                for(int index = 0; index < trackCount; index++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getTrack(index);
                    if(item == null) {
                        continue;
                    }

                    final String itemUri = item.uri;
                    if (activity.cacheService.isCached(itemUri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                        if (cacheItem.cached) {
                            // Sticky items stay sticky only while the cached file is kept
                            if (!(keepCached && isCachedFileAvailable(activity, cacheItem.fileName))) {
                                activity.cacheService.setItemFlag(itemUri, false);
                                syncOccurred = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                            if (keepCached && isCachedFileAvailable(activity, cacheItem.fileName)) {
                                // File is still cached, make it sticky
                                activity.cacheService.setItemFlag(itemUri, true);
                            } else {
                                // No longer cached, reset status to NONE
                                activity.cacheService.setItemState(itemUri, CacheItem.CacheItemState.NONE);
                            }
                            syncOccurred = true;
                        }
                    }
                }
            }
            return syncOccurred;
        }

        @Override
        protected void onPostExecute(Boolean syncOccurred) {
            // A run cancelled after its background work has finished leaves the list as it is.
            if (isCancelled()) {
                return;
            }

            // A single notifyDataSetChanged covers the whole batch of state changes.
            if (syncOccurred && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing is undone on cancel: state changes already sent to the cache service stay in
         * place.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * True only when the cache service is bound, the file name is non-empty and a file exists at
     * the path the service builds for that name. Example: a null or empty fileName returns false
     * without touching the disk.
     */
    private static boolean isCachedFileAvailable(Audio505107 activity, String fileName) {
        return activity.cacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Delegates to the shared helper, passing this activity and the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * The candidate parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio505107_activity_title);
    }

    /**
     * Uses the audio_main layout. onCreate uses its recycler without a null check; its other views
     * are looked up with null checks.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Empty body, so the superclass's version of this callback is not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Content view of the metadata dialog. onCreateDialog case 2 creates it, and onPrepareDialog
     * and onSaveInstanceState read it. It is null until that dialog is first created.
     */
    private View mTrackInfoView;

    /**
     * Wires the controls and the list and restores saved state. It then gets a playlist: from the
     * playlist manager when the manager is busy or the playlist is expandable, otherwise by
     * building it from resource arrays at once. Binding the services and registering receivers is
     * left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio505107_activity_title);

        // The controls are inflated from music_controls in place of the stub. NO_ID lets the
        // inflated root keep the id from its own layout instead of being given a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Wire up the music controls
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        // Each control routes its clicks to onClick. A missing view is skipped, so a layout
        // without some of these controls still works.
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list is used below without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1, so an earlier value is kept.
        if (appNameRes == -1) {
            appNameRes = AppUtils.getAppNameRes(this);
        }

        // True when the saved state carries an item whose info was still being fetched. The
        // restored loading dialog then restarts the fetch through onPrepareDialog, or through
        // mergePlaylist once a playlist exists.
        boolean gettingMetadata = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
            if ((pendingItem = savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
                gettingMetadata = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status goes back into the title at once, before any service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            // Restores the refresh spinner and menu flags, so a spinner that was pending before
            // recreation appears once the new menu is built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack defaults to -1, meaning no request. A non-negative index is consumed by
        // whichever of refreshPlaylistView or onServiceConnected first sees both a playlist and
        // the service.
        Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        startFromFirst = false;

        // Build the playlist unless the playlist manager is already loading or expanding it
        if(!Audio505107_PlaylistManager.isLoadingOrExpanding(this)) {
            // Reached when the manager is neither loading nor expanding, so this activity starts
            // the playlist itself: by a manager load when the playlist is expandable, or by
            // building it here otherwise.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio505107_track_types,
                    R.array.Audio505107_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 when a track info dialog is open or a fetch is pending at
                // recreation, and 86400000 otherwise. On a fresh launch both flags are false, so
                // 86400000 is passed.
                loadPlaylist((!showingTrackInfo && !gettingMetadata) ? 86400000 : 0); // 1 day
            } else {
                // For a non-expandable playlist, it is built synchronously from the files, titles,
                // descriptions and types arrays under the fixed asset folder. Its modes come from
                // the shared preferences, and it is bound to the list at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio505107/playlist_945861_794332_505107";
                Playlist.PlaylistExpander builder = expander.addTracks(this,
                        R.array.Audio505107_track_files,
                        R.array.Audio505107_track_titles,
                        R.array.Audio505107_track_descriptions,
                        R.array.Audio505107_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // Here the manager's own load or expansion is left to finish, and its broadcast
            // delivers the playlist once onStart has registered the receiver. Expandability is
            // computed only on a fresh start; after recreation the restored flags are kept.
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio505107_track_types,
                        R.array.Audio505107_track_files);
            }
            // While the manager is expanding, the spinner is requested. Before the menu exists,
            // this only sets startProgressWhenReady.
            if(Audio505107_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats this for the same
        // slot.
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Slot.CONTENT);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // White tells applyToolbarColors to derive the accent colour from the toolbar theme.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Tints used until applyToolbarColors computes the accent and secondary colours.
     * updateShuffleIcon and updateRepeatIcon read these fields too, so icons drawn before that use
     * these initial values.
     */
    private int mAccentColor = 0xdfffffff;

    private int mSecondaryColor = 0xdfffffff;

    /**
     * Sets mAccentColor and mSecondaryColor and tints the controls with them. Color.WHITE means
     * the accent is derived as the contrast colour of the toolbar theme's primary colour; any
     * other value is used as it is. Example: white with a resolvable theme gives that contrast
     * colour, while white with no resolvable theme keeps the previous accent.
     */
    private void applyToolbarColors(int color) {
        if (Color.WHITE == color) {
            int themeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int primaryColor = ThemeUtils.getPrimaryColor(this, themeId);
                mAccentColor = ThemeUtils.getContrastColor(primaryColor);
            }
        } else {
            mAccentColor = color;
        }

        // Set secondary icon color based upon the toolbar theme (light or dark)
        mSecondaryColor = mAccentColor;
        // Secondary starts equal to the accent. When the theme resolves, it becomes the inactive
        // variant of the accent against the primary colour, so it must be computed after the
        // accent.
        int themeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            mSecondaryColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getPrimaryColor(this, themeId), mAccentColor);
        }

        // Play, pause, previous, next, the title and both times get the accent colour. Shuffle and
        // repeat get the secondary colour until updateShuffleIcon or updateRepeatIcon retints them
        // for their current mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(mAccentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(mAccentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(mAccentColor);
        }
    }

    /**
     * A white swatch leaves the controls bar background untouched; any other swatch colour is
     * stored and painted onto the bar. The secondary text colour then goes to applyToolbarColors,
     * where white again means deriving the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int selectedColor, int secondaryTextColor) {

        if (Color.WHITE != selectedColor) {
            mToolbarColor = selectedColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(linearLayout != null) {
                linearLayout.setBackgroundColor(mToolbarColor);
            }
        }
        applyToolbarColors(secondaryTextColor);
    }

    /**
     * Binds both services and registers the four local receivers, each only when that has not
     * already been done, and then draws the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Connect to service
        if(!serviceBound && !bindingInProgress) {
            // The flag is set before bindService, so another onStart before the connection arrives
            // does not bind twice. BIND_AUTO_CREATE creates the service if it is not running.
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev794332.app945861.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev794332.app945861.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Service broadcasts for state, now-playing text, position, track change and errors. The
        // receiver ignores all of them unless the service is playing this playlist.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app945861.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app945861.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app945861.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app945861.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app945861.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app945861.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app945861.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Results of the manager's load, save and expand requests, through which the playlist
        // reaches this activity.
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev794332.app945861.Audio505107.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app945861.Audio505107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app945861.Audio505107.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app945861.Audio505107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app945861.Audio505107.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The cache service is bound through its own connection. On connect, that connection loads
        // and selects the cache files.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Cache status and load broadcasts trigger a redraw and a fresh CacheSyncTask.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app945861.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev794332.app945861.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        // Draws the controls from the service reference held at this moment. onServiceConnected
        // redraws them once the binding completes.
        updatePlaybackUi();
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status from the manager
     * triggers a new expansion, a SAVED status a load with the same max age as onCreate, and any
     * other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(!playlistExpandable) {
            return;
        }

        // Ads are refreshed only on this path, after the early return for non-expandable
        // playlists.
        AdManager.refresh();

        PlaylistStatus status = Audio505107_PlaylistManager.readStatus(this);
        if(status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if(status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * The list position and player state are written on every pause, so refreshPlaylistView can
     * scroll back to the saved row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();
        retainingConfig = false;
    }

    /**
     * Reloads the content ad into the same slot that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Slot.CONTENT);
    }

    /**
     * Undoes onStart. It saves an expandable playlist, cancels the sync task, unbinds both
     * services, unregisters the receivers, drops the cached title and seek bar views and clears
     * the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if(playlistExpandable
                && !Audio505107_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the sync loop at its next track, and a cancelled AsyncTask does not run
        // onPostExecute, so the list of a stopped activity is not redrawn.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindingInProgress is reset too, otherwise the next onStart would skip binding. A bind
        // still pending is undone too.
        if(serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // With cacheService nulled, the context-menu cache actions fall back to sending intents to
        // AudioCacheService until it binds again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Nulling these views makes later updates look them up again. A null seekBar also ends the
        // progressUpdater chain, and a null titleView lets the next updatePlaybackUi refresh the
        // title.
        titleView = null;
        seekBar = null;
        stopRefreshAction();
    }

    /**
     * Cancels a running track info loader and clears pendingItem. If state was saved before
     * destruction, the bundle still carries pendingItem, and a recreated activity resumes the
     * fetch from there.
     */
    @Override
    protected void onDestroy() {
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The scroll position is captured only while the
     * metadata dialog is showing; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle undoBundle) {
        super.onSaveInstanceState(undoBundle);

        if(pendingItem != null) {
            undoBundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Written even when null, and then restored as null.
        undoBundle.putString("LastBad7Html", lastFailedStreamUrl);
        undoBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if(showingTrackInfo && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                undoBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        undoBundle.putString("TrackInfoTitle", trackInfoTitle);
        undoBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        undoBundle.putString("TrackInfoArtist", trackInfoArtist);
        undoBundle.putString("TrackInfoYear", trackInfoYear);
        undoBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        undoBundle.putString("TrackInfoDescription", trackInfoDescription);
        undoBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        undoBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        undoBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        undoBundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle undoBundle) {
        super.onRestoreInstanceState(undoBundle);

    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and to save it to
     * Audio505107_playlist.json afterwards. The manager first gets a playlist carrying only
     * folder, source, modes and owner, because no addTracks call is made here. The result comes
     * back as PLAYLIST_EXPANDED, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app945861.Audio505107.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio505107_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio505107/playlist_945861_794332_505107";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio505107_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio505107_track_files);
        intent.putExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio505107_track_titles);
        intent.putExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio505107_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio505107_track_types);
        intent.putExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.FILENAME", "Audio505107_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAction();
    }

    /**
     * Updates the current playlist view object
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as all three listeners. Later
        // calls swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio505107));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row savePreferences stored, defaulting to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both a playlist and a service. Without them the requests stay pending for
        // onServiceConnected.
        if (playlist != null
                && audioService != null) {

            // Plays the requested track only when the service is stopped, or paused on a different
            // playlist; sameTrack is true when the two playlists match. Example: autoPlayTrack 2
            // with a stopped service plays index 2, while a service paused on this same playlist
            // plays nothing. autoPlayTrack is cleared in both cases.
            if (autoPlayTrack >= 0) {
                boolean sameTrack = false;
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    sameTrack = true;
                }

                boolean isStopped = audioService.isStopped();
                boolean shouldPlay = isStopped || (audioService.isPaused() && !sameTrack);
                if (shouldPlay) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startFromFirst) {
                boolean sameTrack = false;
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    sameTrack = true;
                }

                boolean isStopped = audioService.isStopped();
                boolean shouldPlay = isStopped || (audioService.isPaused() && !sameTrack);
                if (shouldPlay) {
                    playTrackAt(0);
                }
            } else {
                // With no autoplay request this returns before clearing startFromFirst, which is
                // already false.
                return;
            }
            startFromFirst = false;
        }
    }

    /**
     * Called when a user selects an item in the playlist view
     */
    @Override
    public final void onItemClicked(int index) {
        // Negative positions such as -1 are ignored.
        if(index < 0) {
            return;
        }

        playTrackAt(index);
    }

    private int autoPlayTrack = -1;

    /**
     * Moves the playlist cursor even without a service. If the adapter has the item and the
     * service is known, it hands the playlist to the service and sends a play intent with the
     * index. Nulling titleView makes updatePlaybackUi overwrite the title with the new now-playing
     * text. When the activity is not bound, the same intent is used to bind again.
     */
    private void playTrackAt(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if(item != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            // retryCount is reset and auto-resume switched off before each play the user starts.
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app945861.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if(!serviceBound) {
                bindingInProgress = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes. It is separate from the
     * activity-private getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_DEFAULT_PREFS, MODE_PRIVATE);
    }

    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

    /**
     * Applies a repeat mode to the service, the playlist, the icon and the preferences, writing
     * synchronously with commit. A non-empty message is shown as a toast: the toolbar button
     * passes one, while the menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(REPEAT_MODE_PREF, mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the activity's playlist and reshuffles it, then does the same on the
     * service's playlist. The service's list is reshuffled only when its order differs from the
     * activity's. After onServiceConnected both are one object, so the first shuffle has already
     * reordered it and a second shuffle is skipped. SEQUENTIAL only sets the mode and reorders
     * nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceOriginal = null;
        if (audioService != null) {
            serviceOriginal = audioService.getPlaylist();
        }

        if (serviceOriginal != null) {
            serviceOriginal.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameList = false;
                if (playlist != null) {
                    sameList = serviceOriginal.hasSameOrder(playlist);
                }
                if (!sameList) {
                    serviceOriginal.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_MODE_PREF, mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the mode from preferences, defaulting to the name of OFF. A non-null preferences
     * object therefore always yields a value, and the playlist and service fallbacks apply only
     * when getPrefs returns null. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode prefModeValue = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefModeValue = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF,
                    Playlist.RepeatMode.OFF.name()));
        }

        if (prefModeValue != null) {
            return prefModeValue;
        }

        if (playlist != null) {
            return playlist.repeatMode;
        }

        if (audioService != null) {
            return audioService.getRepeatMode();
        }

        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode prefModeValue = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefModeValue = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (prefModeValue != null) {
            return prefModeValue;
        }

        if (playlist != null) {
            return playlist.shuffleMode;
        }

        if (audioService != null) {
            return audioService.getShuffleMode();
        }

        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Saves the list position and the playlist's state
     */
    private void savePreferences() {
        // NO_POSITION, for example on an empty list or when no row fits fully on screen, is stored
        // as 0.
        if(layoutManager != null) {
            // Uses library function to get first completely visible item
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current index are stored only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the list options menu, then pins or removes share and keeps or removes refresh. A
     * spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem must be captured before startRefreshAction, which needs it to attach the
        // progress view.
        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes, as read from preferences by
     * getShuffleMode and getRepeatMode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                Playlist.ShuffleMode mode = getShuffleMode();
                // Use current shuffle mode to check appropriate item
                MenuItem check = submenu.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts at the off entry, so a mode without a case still checks it.
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem check = submenu.findItem(checkedId);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu item clicks
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                // The share text is chosen in this order: the service's now-playing text plus the
                // remote URI, then the playlist's current track through getNowPlayingText, then
                // the app name. Example: a remote track titled Song gives listening_to with Song,
                // followed by a space and the URI.
                String message = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to,
                                currentTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = getNowPlayingText(playlist.getCurrentTrack());
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;

            // Shows the no_current_track toast whatever the current state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle choices leave handled false, so the superclass also receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat choices are ignored without a playlist, and in that case they also reach
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The list position is saved before the expansion replaces the playlist, so
            // refreshPlaylistView can restore it.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service exists and holds the playlist shown here. It gates the broadcast
     * handling, the previous and next routing, and seeking.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The group id selects the action and the item id carries the track index;
     * onContextItemSelected reads both back. An invalid index adds nothing. A null track gets a
     * generic header and no track info entry.
     */
    @Override
    public final void onBuildContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem item = playlist.getTrack(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, // track info
                        index, // item index
                        0, // order within group
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone type, matching the check in
            // setRingtone.
            if (ringtoneMenuEnabled
                    && isPhoneCapable()) {
                menu.add(1, // ringtone
                        index, // item index
                        0, // order within group
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, // notification
                        index, // item index
                        0, // order within group
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, // alarm
                        index, // item index
                        0, // order within group
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, // share
                        index, // item index
                        0, // order within group
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The menu item id is the track index and the group id is the action. An id of -1 or an
     * unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;
        int trackIndex = item.getItemId();
        if(trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {

            // Ringtone, notification and alarm first need write-settings access from API 23 on,
            // then storage permission. Example: choosing ringtone on track 4 without write access
            // calls requestSettingsPermission(1, 4). After the settings screen, onActivityResult
            // calls requestStoragePermission(1, 4), which ends in setRingtone(4, TYPE_RINGTONE).
            case 1: { // ringtone

                handled = true;
                if(ringtoneMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(1, trackIndex);
                        break;
                    }

                    requestStoragePermission(1, trackIndex);
                }
                break;
            }

            case 2: { // notification

                handled = true;
                if(notificationMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(2, trackIndex);
                        break;
                    }

                    requestStoragePermission(2, trackIndex);
                }
                break;
            }

            case 3: { // alarm

                handled = true;
                if(alarmMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(3, trackIndex);
                        break;
                    }

                    requestStoragePermission(3, trackIndex);
                }
                break;
            }

            // Shares text for the chosen track rather than the playing one. A missing playlist or
            // track shows a toast and starts nothing.
            case 4: { // share

                handled = true;
                if(shareMenuEnabled) {
                    String message = "";
                    Intent intent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem currentItem = playlist.getTrack(trackIndex);
                        if (currentItem != null) {
                            message = getNowPlayingText(currentItem);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Stores the item and opens loading dialog 3. onPrepareDialog then starts the fetch,
            // and a loader callback later swaps in metadata dialog 2.
            case 6: { // Track info

                handled = true;
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getTrack(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Downloads the track and plays it when ready; only remote tracks that are not live
            // streams qualify. The play intent for AudioService carries the index, player type,
            // playlist id, manager prefix and title. It also carries a pending intent that reloads
            // the saved playlist, and it is itself wrapped in a PendingIntent handed to the cache.
            case 11: { // Download, then play

                handled = true;
                if (playlist != null) {
                    AudioItem currentItem = playlist.getTrack(trackIndex);
                    if (currentItem != null && currentItem.isRemote() && !currentItem.trackType.isLiveStream()) {
                        // Separate request codes from RequestCodes.next keep the system from
                        // matching the two PendingIntents to one existing intent.
                        int pendingId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String name = currentItem.title;
                        Intent pendingIntent = new Intent("com.mivorio.dev794332.app945861.audio.action.PLAY",
                                null, this, AudioService.class);
                        pendingIntent.putExtra("com.mivorio.dev794332.app945861.extra.TRACK_INDEX", trackIndex);
                        pendingIntent.putExtra("com.mivorio.dev794332.app945861.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            pendingIntent.putExtra("com.mivorio.dev794332.app945861.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        pendingIntent.putExtra("com.mivorio.dev794332.app945861.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio505107_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            pendingIntent.putExtra("com.mivorio.dev794332.app945861.extra.TITLE", name);
                        }

                        Intent playlistLoadIntent = Audio505107_PlaylistManager.createLoadIntent(this,
                                "Audio505107_playlist.json");
                        pendingIntent.putExtra("com.mivorio.dev794332.app945861.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent startPendingIntent = PendingIntent.getService(
                                this, pendingId, pendingIntent, 0);
                        if (startPendingIntent != null) {
                            // A bound cache queues the download directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same pending intent to the
                            // service.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(currentItem.uri,
                                        false, true, startPendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev794332.app945861.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev794332.app945861.extra.FROM_URI",
                                        currentItem.uri);
                                intent.putExtra("com.mivorio.dev794332.app945861.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev794332.app945861.extra.AUTOPLAY_INTENT",
                                        startPendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Same eligibility as the previous case, but the download starts without autoplay.
            case 12: { // Download without playing

                handled = true;
                if (playlist != null) {
                    AudioItem currentItem = playlist.getTrack(trackIndex);
                    if (currentItem != null && currentItem.isRemote() && !currentItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(currentItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev794332.app945861.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev794332.app945861.extra.FROM_URI", currentItem.uri);
                            intent.putExtra("com.mivorio.dev794332.app945861.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancels the track's download; nothing happens unless the cache service is bound.
            case 13: {
                handled = true;
                if (cacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getTrack(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Plays the chosen track through playTrackAt, as group 15 does.
            case 14: {
                handled = true;

                playTrackAt(trackIndex);
                break;
            }

            case 15: { // Play song
                handled = true;

                playTrackAt(trackIndex);
                break;
            }

            // Pause and stop act only when the chosen track is the service's current track in this
            // playlist; other rows are ignored.
            case 16: { // Pause song

                handled = true;
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            }

            case 17: { // Stop song

                handled = true;
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            }

            // For the playing track, it seeks to 0 and resets the track's count in the cache. For
            // any other track it only resets the count, which needs the cache service. The list is
            // redrawn only when something changed.
            case 18: { // Rewind song

                handled = true;
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        // Immediately seek back to the start
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemCount(playlist.getCacheKey(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemCount(playlist.getCacheKey(trackIndex), 0);
                        changed = true;
                    }

                    if(changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the stored file through the bound cache, or by a DELETE intent when the
            // cache is not bound.
            case 19: { // Delete stored file

                handled = true;
                if (playlist != null) {
                    AudioItem currentItem = playlist.getTrack(trackIndex);
                    if (currentItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(currentItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev794332.app945861.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev794332.app945861.extra.FROM_URI", currentItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Final step before a ringtone is set: receiverId (1 ringtone, 2 notification, 3 alarm)
     * doubles as the permission request code, and trackIndex is parked in pendingTrackIndex
     * until the permission result arrives.
     */
    private void requestStoragePermission(final int receiverId, final int trackIndex) {
        permissionRequestCode = receiverId;
        pendingTrackIndex = trackIndex; // Track index is used in single item selected case
        // Without storage permission, the request goes out directly or after a rationale dialog,
        // and onRequestPermissionsResult continues with the stored index. With permission already
        // granted, the ringtone is set now and the pending state is cleared.
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // again once the user confirms.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int result) {
                                switch (result) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads permissionRequestCode at click time, so it holds
                                        // the code stored above unless another request has
                                        // replaced it meanwhile.
                                        ActivityCompat.requestPermissions(
                                                Audio505107.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    // Declining clears the pending request, so a later result does
                                    // not act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        receiverId);
            }
        } else {
            // The stored code picks the ringtone type; codes other than 1 to 3 set nothing.
            switch (permissionRequestCode) {

                case 1: {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button value. The cancel
     * listener covers back presses and outside touches, which reach neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1 to 3 match the receiver ids used as request codes, and a grant sets the ringtone for
     * the stored index. The pending state is cleared after every result, including codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {

            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending request. After confirmation it opens the system write-settings screen for
     * this package with request code 50, which onActivityResult matches to continue the chain.
     * Declining or cancelling clears the pending request.
     */
    private void requestSettingsPermission(final int receiverId, final int trackIndex) {
        permissionRequestCode = receiverId;
        pendingTrackIndex = trackIndex; // Track index is used in single item selected case
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int result) {
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev794332.app945861"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 no runtime check applies and the method returns true; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called from loader callbacks. It clears metadataTask and pendingItem at once, so
     * mergePlaylist does not restart the fetch. It then posts the dialog swap to the handler: the
     * loading dialog is removed, the fields are filled, scrolling starts at the top and metadata
     * dialog 2 is shown.
     */
    private void loadTrackInfo(final AudioItem item, final StreamInfo info, final AudioItem tags) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info, tags);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2 /*METADATA_DIALOG_ID*/);
                }
            });
        }
    }

    /**
     * Fills the track info fields for dialog 2. Example: item title A and stream title B give A,
     * two line separators, then B; with an empty stream title only A remains. The status text then
     * lists listeners, peak, maximum and bitrate, each on its own line.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info, AudioItem tags) {
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title
                        + lineSeparator + lineSeparator + info.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }

            String resultFound = getString(R.string.metadata_status_online);
            // A status of 0 is shown as offline. Any other value shows online.
            if (info.status == 0) {
                resultFound = getString(R.string.metadata_status_offline);
            }
            trackInfoShoutcast = resultFound
                    + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.uniqueListeners)
                    + lineSeparator + getString(R.string.metadata_peak_listeners,
                    info.peakListeners)
                    + lineSeparator + getString(R.string.metadata_max_listeners,
                    info.maxListeners)
                    + lineSeparator + getString(R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            // Without stream info the status text is empty, which hides its section in
            // onPrepareDialog.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are the tags read from an asset or remote file. A live stream
        // has none, so they are blanked and their dialog sections are hidden.
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * False for null or for the value recorded in lastFailedStreamUrl. Callers pass the item URI,
     * and false makes the dialog skip the network fetch.
     */
    private boolean isNewTrack(String url) {
        if (url == null || url.equals(lastFailedStreamUrl)) {
            return false;
        }

        return true;
    }

    /**
     * Managed dialogs: 2 shows track info and 3 shows progress while it loads. The activity
     * creates each one once and prepares it again on every showDialog, until removeDialog discards
     * it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog = null;
        switch (id) {
            case 2 /*METADATA_DIALOG_ID*/:
                // The inflated view is kept in mTrackInfoView. onPrepareDialog fills it, and
                // onSaveInstanceState reads the scroll position from it.
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int result) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3 /*LOADING_DIALOG_ID*/:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Backing out of the loading dialog cancels the loader and removes the dialog, so
                // the next request creates it anew. With no loader running, the dialog is only
                // cancelled.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3 /*LOADING_DIALOG_ID*/);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Case 2 fills the track info view. Case 3 starts the fetch for pendingItem each time the
     * loading dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2 /*METADATA_DIALOG_ID*/:
                // Nothing is filled unless showingTrackInfo is set and the view exists.
                if (!showingTrackInfo || mTrackInfoView == null) {
                    break;
                }
                TextView titleText = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // The artist, album, year, status and description sections follow one rule. With a
                // non-empty value, the heading, divider line and text are shown with that value;
                // otherwise all three are set to GONE, so empty sections take no space.
                View heading = mTrackInfoView.findViewById(R.id.artist_heading);
                View line = mTrackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = mTrackInfoView.findViewById(R.id.album_heading);
                line = mTrackInfoView.findViewById(R.id.album_line);
                textView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = mTrackInfoView.findViewById(R.id.year_heading);
                line = mTrackInfoView.findViewById(R.id.year_line);
                textView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                line = mTrackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = mTrackInfoView.findViewById(R.id.description_heading);
                line = mTrackInfoView.findViewById(R.id.description_line);
                textView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll position is applied in a posted runnable, after the
                        // dialog has laid out its content. It is restored only when a description
                        // exists.
                        final ScrollView scrollView = (ScrollView)
                                mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3 /*LOADING_DIALOG_ID*/:
                // With no pending item, the dialog is removed through a post rather than inside
                // this prepare callback.
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3 /*LOADING_DIALOG_ID*/);
                            }
                        });
                    }
                    break;
                }
                // A fetch restored before the playlist is back waits for it; mergePlaylist starts
                // it.
                if (playlist == null) {
                    break;
                }
                // Live streams load stream info by URI. A URI that failed before opens the dialog
                // at once, without a new request.
                if (item.trackType.isLiveStream()) {
                    // A URI recorded in lastFailedStreamUrl is not fetched again. The dialog opens with
                    // an empty StreamInfo, which shows just title and description.
                    if (!isNewTrack(item.uri)) {
                        loadTrackInfo(item, StreamInfo.empty(), null);
                        break;
                    }
                    // pendingItem is set again, so a recreation during the fetch saves it.
                    pendingItem = item;

                    StreamInfoLoader.LoadStreamInfoListener listener =
                            new StreamInfoLoader.LoadStreamInfoListener() {
                                @Override
                                public void onStreamInfoLoaded(String url, StreamInfo streamInfo) {
                                    loadTrackInfo(item, streamInfo, null);
                                }

                                @Override
                                public void onStreamInfoFailed(String url) {
                                    // The failed stream is recorded, so the next request opens
                                    // the dialog without fetching; this one ends with a toast.
                                    lastFailedStreamUrl = url;
                                    metadataTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Audio505107UnableToGetTrackInfoRunnable(Audio505107.this));
                                    }
                                }
                            };

                    StreamInfoLoader streamTask = new StreamInfoLoader(listener);
                    // metadataTask holds the loader so that onDestroy and the loading dialog's
                    // cancel can stop it.
                    metadataTask = streamTask;
                    streamTask.execute(new String[]{item.uri});

                    break;
                } else {
                    pendingItem = item;

                    AudioLoaderListener listener =
                            new AudioLoaderListener() {
                                @Override
                                public void onLoaded(String url, AudioItem loadedItem) {
                                    loadTrackInfo(item, StreamInfo.empty(), loadedItem);
                                }

                                @Override
                                public void onLoadFailed(String url) {
                                    // The item's own title and description are shown.
                                    metadataTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Audio505107TrackInfoFallbackRunnable(Audio505107.this, item));
                                    }
                                }
                            };

                    // Asset tracks are read through an AssetFileDescriptor, and the path is the
                    // playlist folder plus the URI. Example: folder
                    // Audio505107/playlist_945861_794332_505107 and URI a.mp3 open
                    // Audio505107/playlist_945861_794332_505107/a.mp3. A null or empty folder
                    // leaves the URI as it is.
                    if (item.isAsset()) {
                        AssetInfoLoader loader = new AssetInfoLoader(listener);
                        metadataTask = loader;
                        try {
                            String filepath = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filepath = folder + '/' + filepath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filepath);
                            loader.execute(new AssetFileDescriptor[]{afd});
                        } catch(IOException e) {
                            // A missing asset ends the fetch the same way as a loader failure.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio505107TrackInfoFallbackRunnable(Audio505107.this, item));
                            }
                        }
                        break;
                    }

                    // All other tracks are read by MetadataLoader from their URI.
                    MetadataLoader fileTask = new MetadataLoader(listener);
                    metadataTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                }

                break;
        }
    }

    /**
     * Request code 50 comes back from the write-settings screen. If access is still missing, the
     * pending request is dropped; otherwise the stored receiver id and index continue into the
     * storage step. Every result still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            } else if (permissionRequestCode != -1
                    && pendingTrackIndex != -1) {
                requestStoragePermission(permissionRequestCode, pendingTrackIndex);
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Used to hide the ringtone entry and to refuse ringtones in setRingtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            // Assume phone capability when it cannot be determined
            return true;
        }
        int phoneType = telephonyManager.getPhoneType();
        // PHONE_TYPE_NONE, as on devices without telephony, means the device is not phone capable.
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index is
     * valid, the track is not a live stream and, for ringtones, that the device is phone capable.
     * Each failure shows a toast and stops. Otherwise SetRingtoneService gets the item, the folder
     * and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getTrack(index);
        }
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if(item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneCapable()
                && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev794332.app945861.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev794332.app945861.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev794332.app945861.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to labels for toasts, and any other type throws. The
     * default label comes first, but it is taken only when no case matches.
     */
    private String getRingtoneLabel(int ringtoneType) {
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

        }
    }

    /**
     * Builds the share text for one item and wraps it in listening_to. Whichever of artist, album
     * and year are present go in parentheses, joined by commas, and remote items add a space and
     * the URI. Example: title Song with artist Band and album Live gives Song (Band, Live). A
     * remote item without a title gives just its URI, and a null item gives the template with an
     * empty argument.
     */
    private String getNowPlayingText(AudioItem item) {
        String message = "";
        if (item != null) {
            String currentTitle = item.title;
            if (currentTitle != null && currentTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    currentTitle = currentTitle + " (";
                    if (hasArtist) {
                        currentTitle = currentTitle + artist;
                        if (hasAlbum) {
                            currentTitle = currentTitle + ", " + album;
                        }
                        if (hasYear) {
                            currentTitle = currentTitle + ", " + year;
                        }
                    } else if (hasAlbum) {
                        currentTitle = currentTitle + album;
                        if (hasYear) {
                            currentTitle = currentTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        currentTitle = currentTitle + year;
                    }
                    currentTitle = currentTitle + ")";
                }
                if (item.isRemote()) {
                    if (currentTitle.length() > 0) {
                        currentTitle = currentTitle + " ";
                    }
                    currentTitle = currentTitle + item.uri;
                }
                message = currentTitle;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    message = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, message);
    }

    // Player controls support

    @Override
    public void onClick(View view) {
        // Null views are ignored.
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the activity's playlist to the service and starts at its current index, or at
        // 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev794332.app945861.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev794332.app945861.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only while it plays this playlist. Otherwise
            // only the local cursor moves and the list is redrawn to show it; without a playlist a
            // toast is shown instead.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles from OFF to ONE_TRACK
            // to ALL_TRACKS and back to OFF, and each step shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!"com.mivorio.dev794332.app945861.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev794332.app945861.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Name of the preferences file opened by getPrefs.
     */
    private static final String AUDIO_DEFAULT_PREFS = "com.mivorio.dev794332.app945861.AudioActivity";

    /**
     * Receives the manager's results. LOADED and EXPANDED adopt the manager's static playlist, and
     * NOT_LOADED falls back to an expansion. SAVED needs nothing, and ERROR acts only for a failed
     * expansion, by stopping the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev794332.app945861.Audio505107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service only if it holds no other playlist
                boolean setCurrentTrack = true;
                // The check runs before playlist is reassigned, so it compares against the
                // previous playlist. With no service the flag stays false, and the setPlaylist
                // call below is skipped.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    setCurrentTrack = false;
                }
                // The modes come from preferences and override whatever modes the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio505107_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist restarts a pending track info fetch and aligns the current
                    // index with the service before the list is redrawn.
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the adopted playlist back through the manager.
                    savePlaylist();
                    if (setCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    // A service paused on this playlist starts the time blinking, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if("com.mivorio.dev794332.app945861.Audio505107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When nothing was loaded, the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if("com.mivorio.dev794332.app945861.Audio505107.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Hand the playlist to the service only if it holds no other playlist
                boolean setCurrentTrack = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    setCurrentTrack = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio505107_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (setCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshAction();
            } else if("com.mivorio.dev794332.app945861.Audio505107.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if("com.mivorio.dev794332.app945861.Audio505107.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.STATUS");
                // The status extra is parsed with valueOf, so an unknown name throws; a missing
                // extra is skipped.
                PlaylistStatus stat = status == null ? null : PlaylistStatus.valueOf(status);
                if(stat != null) {
                    switch(stat) {
                        case ERROR_SAVING: {
                            break;
                        }

                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopRefreshAction();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Aligns a new playlist with the service. First, a pending track info fetch without a loader
     * is restarted by showing dialog 3 again. If the service holds a different playlist, it is
     * left alone and this method returns. If it holds the same one, the new list takes over its
     * current track and player state before being handed to the service.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        // A track info fetch restored before the list was back starts now, in a new loading
        // dialog.
        if (pendingItem != null && metadataTask == null) {
            removeDialog(3 /*LOADING_DIALOG_ID*/);
            showDialog(3 /*LOADING_DIALOG_ID*/);
        }
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.synchronize();
                // Both callers have already assigned newPlaylist to playlist, so this compares the
                // service's list with the new one.
                if(!servicePlaylist.matches(playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its track is the one playing. Otherwise
                    // the playing item is looked up in the new list, first as an item and then by
                    // URI. Example: service index -1 with the item found by URI at 5 gives index
                    // 5; if the item is found nowhere, the index stays -1 and the current index is
                    // not set.
                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                    if(newTrackIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getTrack(newTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentAudio = audioService.getCurrentItem();
                        if (currentAudio != null) {
                            newTrackIndex = newPlaylist.indexOf(currentAudio);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(currentAudio.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The player state is copied whether the service's list matched or was only the
                // same playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Shows the progress view on the refresh item. Before the menu exists, it sets
     * startProgressWhenReady for onCreateOptionsMenu instead.
     */
    private void startRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the progress view and any deferred start.
     */
    private void stopRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Playback service connection. On connect it stores the service, redraws the controls and
     * blinks the time if the service is paused on this playlist. It then syncs the playlists in
     * one direction or the other and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            // Sync with the audio service playlist
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that describes the same playlist replaces the
                // activity's own, so both sides and the adapter share one instance. An empty or
                // missing service playlist is replaced by the activity's playlist.
                if(servicePlaylist != null && servicePlaylist.getTrackCount() != 0) {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // Autoplay requested by the intent wins over startFromFirst. Both are cleared once
                // used. The track plays only when the service is stopped, or paused on a
                // different playlist.
                if (autoPlayTrack >= 0) {
                    boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameTrack)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startFromFirst = false;
                } else if (startFromFirst) {
                    // Unlike autoplay, startFromFirst plays index 0 without checking the service
                    // state.
                    playTrackAt(0);
                    startFromFirst = false;
                }
            }

            // The icons are redrawn from the modes stored in preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Views are looked up on first use and cached. onStop nulls titleView and seekBar so they are
     * looked up again.
     */
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Redraws the controls. While the service plays this playlist, the seek bar is enabled and
     * shows duration and position, and the title is refreshed when allowed. A one-second ticker
     * starts if the service is playing, and a seek listener is attached. Otherwise everything
     * resets to the idle state and the list is redrawn.
     */
    private void updatePlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null
                    && isPlayingPlaylist()) { // Get current track position, duration, title, etc

                seekBar.setEnabled(true);
                if(audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no title view is cached, no status exists
                    // or the status shows no_track. An error text from the service therefore stays
                    // until one of these holds.
                    if(titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    // -1 from the service means no position yet and is shown as 0:00; a duration
                    // of -1 also shows 0:00.
                    int currentPosition = audioService.getCurrentPosition();
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if(audioService.isPlaying()) {
                        // Starts the progressUpdater chain, which reposts itself every 1000 ms
                        // while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else { // Set up for track information, but not playing
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each redraw. Only user drags seek,
                // and only while this playlist plays; the time label follows the drag in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser
                                && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {} // We don't care
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {} // We don't care
                });

                // setPlayPauseVisible checks again that this playlist is the one playing.
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitleText(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load Audio505107_playlist.json, passing checkAge as the max age in
     * milliseconds. The answer arrives as a broadcast handled in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long checkAge) {
        Intent intent = new Intent(
                "com.mivorio.dev794332.app945861.Audio505107.PlaylistManager.action.LOAD", null, this,
                Audio505107_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.FILENAME", "Audio505107_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.MAX_AGE_MILLISECS", checkAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist is first handed over through the
     * manager's static current playlist. These two steps must stay in this order.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev794332.app945861.Audio505107.PlaylistManager.action.SAVE", null, this,
                Audio505107_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.FILENAME", "Audio505107_playlist.json");
        Audio505107_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows pause and hides play only when isPlaying is true and the service plays this playlist;
     * in every other case play is shown. Example: the Preparing state passes true, so pause
     * appears before any sound starts.
     */
    private void setPlayPauseVisible(boolean isPlaying) {

        boolean playerSourceIsPlaying = isPlaying && isPlayingPlaylist();
        if(mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (playerSourceIsPlaying) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if(mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (playerSourceIsPlaying) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes set the shuffle drawable with the secondary tint. SHUFFLE only
     * switches the tint to the accent colour and keeps the drawable already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }

        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                button.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * OFF and unknown modes show the repeat drawable with the secondary tint. ONE_TRACK shows the
     * repeat-one drawable and ALL_TRACKS the repeat drawable, and both end with the accent tint
     * because the last setColorFilter call decides the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img == null) {
            return;
        }

        switch (mode) {
            case OFF:
                img.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                img.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                img.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                img.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                img.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                img.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * One Toast instance is created on first use and reused, with its text replaced before each
     * show.
     */
    private Toast toast = null;

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found, so saved state and later
     * comparisons still see the text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Blink phase, flipped by each blink tick.
     */
    private boolean textBlinkVisible = false;

    /**
     * Stops the blinker and forces the time visible, so stopping does not leave it hidden
     * mid-blink. Without a cached time view nothing happens.
     */
    private void resetBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current time label between VISIBLE and INVISIBLE. INVISIBLE keeps the
     * label's space, so the controls do not shift while it blinks. Blinking starts on pause and is
     * stopped by resetBlink.
     */
    private TimeBlinker blinkHelper = new TimeBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (textBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the time label each second while the service plays. It stops
     * reposting once playback ends, the service reference is null or onStop has dropped the seek
     * bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService == null) {
                return;
            }
            if(seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Redraws the rows at once with the current cache states, then replaces any running sync task
     * with a fresh one tied to this activity.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache change redraws the rows at once and brings their cache states up to date.
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio505107.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Handles playback broadcasts only while the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingPlaylist()) {
                return;
            } else if("com.mivorio.dev794332.app945861.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.STATE");

                // The state extra is an enum name parsed with valueOf.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch(playbackState) {
                    // Preparing already shows pause and resets the position to 0:00, so the
                    // controls react before playback begins.
                    case Preparing: {
                        if(audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // Playing runs the full redraw, which also starts the progress ticker.
                    case Playing: {
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        resetBlink();
                        break;
                    }

                    // Paused shows play and starts blinking the time.
                    case Paused: {
                        setPlayPauseVisible(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }

                    // Stopped resets the position and the buttons, and blanks the title unless it
                    // already shows no_track.
                    case Stopped: {
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }

                    default:
                        break;
                }
                // The list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The rows' playing and paused marks follow the player through the cache sync.
                cacheServiceReceiver.onReceive(context, intent);
            } else if("com.mivorio.dev794332.app945861.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the seek bar without waiting for the ticker; a missing
                // extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev794332.app945861.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.mivorio.dev794332.app945861.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. Example: the service sends a text while stopped
                // and the title shows something other than no_track, so the title is blanked
                // instead.
                String message = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    message = ""; // Ensure blanking out the text when stopped
                }

                setTitleText(message);
            } else if("com.mivorio.dev794332.app945861.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev794332.app945861.broadcast.ERROR".equals(action)) {
                // Error texts replace the title. Through statusText they stay until
                // updatePlaybackUi is allowed to overwrite them.
                String errorText = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.ERROR_MESSAGE");
                if(errorText != null) {
                    setTitleText(errorText);
                }
            }
        }
    }

    /**
     * On connect, the cache service starts merging audio_cache.dat and then selects
     * Audio505107_cache.dat, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.startMergeLoad("audio_cache.dat");
            cacheService.selectCache("Audio505107_cache.dat");
        }

        // Disconnect clears cacheBound and cacheStatusSource but keeps the cacheService reference
        // until onStop.
        @Override
        public void onServiceDisconnected(ComponentName name) {

            cacheBound = false;

            cacheStatusSource = null;
        }
    };

    private CacheStatusSource cacheStatusSource;

    /**
     * Activity type reported for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

}
