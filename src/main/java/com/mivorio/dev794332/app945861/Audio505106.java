/*
 * Runs one playlist screen: it builds or loads a Playlist of audio tracks from resource arrays,
 * shows it in a RecyclerView, and forwards play, pause, seek, shuffle and repeat requests to a
 * bound AudioService. onStart binds the playback and cache services and registers four local
 * broadcast receivers, and onStop saves the list, unbinds and unregisters them, so service calls
 * only take effect between those two callbacks. An expandable list is not built in place: it goes
 * through Audio505106_PlaylistManager, whose load, expand and save results return as broadcasts to
 * PlaylistManagerReceiver, which swaps in the new list and hands it to the service. Context menu
 * entries set ringtone, notification or alarm sounds through SetRingtoneService after permission
 * checks, share text, or open a track info dialog filled by background loaders. CacheSyncTask
 * reconciles each track's cache and playback marks with files on disk whenever the cache or the
 * player changes.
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

/**
 * The activity is its own click, item-click and context-menu listener, which is why
 * refreshPlaylistAdapter passes this three times when it creates the PlaylistAdapter.
 */
public class Audio505106 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers one only when the field is null, and onStop unregisters it and sets the field
     * back to null, so a second onStart never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Obtained first thing in onCreate because onStart registers every receiver with it;
     * LocalBroadcastManager delivers only broadcasts sent through it inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    protected boolean isParentReachable() {
        return sMivorioHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflated by onCreateDialog for dialog 2 and then reused; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view, so it stays null until the info dialog has been
     * created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog: captured from the live view in
     * onSaveInstanceState, read back from the bundle in onCreate, reset to 0 by loadTrackInfo for
     * a fresh lookup, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the info dialog's content. loadTrackInfo fills them on the UI
     * thread, onPrepareDialog hides any section whose string is null or empty, and all of them go
     * through the saved bundle so a recreated activity can show the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. The context menu sets it before showDialog(3), and
     * every loader outcome clears it. A value restored from the bundle arrives with no
     * pendingTask, and applyLoadedPlaylist treats that pair as a lookup to restart.
     */
    AudioItem pendingTrackItem;
    /**
     * The running loader for that lookup, kept so cancelling progress dialog 3 or onDestroy can
     * call cancel(true) on it.
     */
    MetadataTask pendingTask;
    /**
     * Written in onStreamInfoFailed and read by hasNewStatus; volatile so a write made on any
     * thread, such as from a loader callback, is seen by the next read. It is saved under the
     * bundle key LastBad7Html.
     */
    volatile String lastFailedStreamUrl;

    /**
     * True when Playlist.isExpandable reports that the track arrays need the manager service. Then
     * the list is loaded, expanded and saved through Audio505106_PlaylistManager instead of being
     * built in onCreate, and onRestart and onStop act on that service.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is started as soon as both the playlist and the service exist;
     * refreshPlaylistAdapter and onServiceConnected each check it, and onCreate starts it as
     * false.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /* Shuffle preferences */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /* Repeat preferences */
    private static final String REPEAT_MODE= "REPEAT_MODE";

    /* BEGIN - Playlist */
    protected RecyclerView recyclerView;
    /**
     * Also supplies the first fully visible row that savePlaylistState stores and
     * refreshPlaylistAdapter scrolls back to.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu holds the refresh item, that is when needsRefresh was
     * true at the last onCreateOptionsMenu; startRefreshAnimation and stopRefreshAnimation act on
     * it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
     * it once refreshMenuItem is found. It is saved in the bundle so an expansion running across
     * recreation keeps its spinner.
     */
    private boolean startProgressPending;
    /**
     * Decides whether the refresh item stays in the options menu; it follows playlistExpandable,
     * since only an expandable list can be rebuilt by the manager.
     */
    private boolean needsRefresh;
    /**
     * The list shown by the adapter. It is replaced as a whole by the manager broadcasts, and by
     * the service's own instance in onServiceConnected when both describe the same playlist, so
     * code must read this field again rather than keep an older reference.
     */
    private Playlist playlist;

    private CacheStatusSource cacheStatusSource;

    /* Set while the track info dialog is showing and cleared when it is dismissed */
    boolean showingTrackInfo;

    /* Player controls and info */
    private TextView timeCurrentView, timeTotalView, trackTitleView;
    /**
     * Looked up again on every updatePlayerUi call and dropped in onStop, so after a restart the
     * current view is used.
     */
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle and compared against the
     * no-track string to decide whether a newer title may replace it.
     */
    private String statusText;
    /**
     * cacheBound and audioCacheService are set in cacheConnection's onServiceConnected and cleared
     * in onStop; every call through audioCacheService is guarded by a null check or replaced by an
     * intent to the cache service.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Read again from PodcastPreferences on every onStart, so a preference change made elsewhere
     * applies on return.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 until onCreate resolves it with AppUtils.getAppNameRes.
     */
    int appNameRes = -1;
    /**
     * pendingRequestCode and pendingTrackIndex carry a sound request across the permission prompt
     * and the system settings screen; requestRingtonePermission describes their values.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Last toolbar swatch colour other than white, painted onto the controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * At most one CacheSyncTask is referenced: a new cache broadcast cancels the previous task
     * before starting another, and onStop cancels and drops it.
     */
    private CacheSyncTask infoTask;

    /**
     * Created once by showToast and reused, so a new message replaces the text of a toast already
     * showing instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Tints for the player controls, replaced in applyToolbarColors from the toolbar theme. The
     * indicator updates use activeColor for an enabled shuffle or repeat mode and inactiveColor
     * for off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBinding is true from the bindService call until onStop, and serviceBound becomes true
     * in onServiceConnected. onStart binds only when both are false, which keeps a second bind
     * from starting while the first is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Each menu flag gates both adding its context-menu entry in onBuildContextMenu and acting on
     * the selection in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Keeps the share item in the action bar; when false the item is removed from the options menu
     * altogether.
     */
    private boolean shareActionVisible = true;
    /**
     * Flipped on every timeBlinker tick, so the current-time text alternates between visible and
     * invisible while paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created when the activity object is constructed, on the main thread, so runnables posted to
     * it from loader callbacks run on the UI thread where dialogs and views may be touched.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display as read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is used once:
     * whichever of refreshPlaylistAdapter and onServiceConnected first sees both a playlist and a
     * service resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Static, so one helper object is shared by every instance of this activity.
     */
    private static MivorioActivity.MivorioHelper sMivorioHelper = new MivorioActivity.MivorioHelper();

    /* **************************************************************************
     * lifecycle methods
     * **************************************************************************
     */

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio505106_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all the receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio505106_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps whatever id its own layout gives it instead
            // of taking an id from the stub.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                // The stub was not inflated, so there is no control bar
                stub.setVisibility(View.GONE);
            }
        }

        // The null checks let these lookups share their fields with updatePlayPauseButtons, which
        // fills the same fields lazily if they are still empty.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        /* BEGIN - Playlist */
        // Set up the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so RecyclerView may skip laying
        // itself out again on the many notifyDataSetChanged calls this class makes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; only used to build the fallback share text with the app
        // name.
        if (appNameRes == -1) {
            appNameRes = AppUtils.getAppNameRes(this);
        }

        // These two flags record whether the saved state held a track-info lookup or an open info
        // dialog; either one changes the maximum age of the playlist load below.
        boolean restoredPendingTrack = false;
        boolean restoredShowingTrackInfo = false;

        if (savedInstanceState != null) {
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;

            // Restoring the last failed stream URL keeps hasNewStatus from fetching the same
            // stream's status again after recreation.
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");

            // A lookup restored here has no loader behind it; applyLoadedPlaylist restarts it once
            // the list is back.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoredPendingTrack = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Showing the saved title through setTrackTitle puts it on screen before the
                // playback service connects.
                setTrackTitle(statusText);
            }

            // These three flags keep the refresh item and its spinner consistent across recreation
            // without asking the manager again.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        /* Check if the intent contains a song index */
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play; any index of 0 or more is played once the list and service
            // are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // Initialize playlist
        if (!Audio505106_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only started when the manager is not already loading or expanding; a request in
            // progress will deliver its own broadcast instead.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio505106_track_types,
                    R.array.Audio505106_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, one day, sent as the
                // MAX_AGE_MILLISECS extra of the load request.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoredPendingTrack || restoredShowingTrackInfo) {
                    // When track info was open or being fetched before recreation, the load
                    // request carries a maximum age of 0 instead of one day.
                    maxAgeMillis = 0;
                }
                requestPlaylistLoad(maxAgeMillis);
            }
            else {
                // A non-expandable list is built here directly from the resource arrays, with the
                // stored shuffle and repeat modes and this class name, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio505106/playlist_945861_794332_505106";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                          R.array.Audio505106_track_files,
                          R.array.Audio505106_track_titles,
                          R.array.Audio505106_track_descriptions,
                          R.array.Audio505106_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // After recreation the saved playlistExpandable is kept; only a fresh start asks
            // isExpandable again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio505106_track_types,
                        R.array.Audio505106_track_files);
                needsRefresh = playlistExpandable;
            }
            // An expansion already running keeps the refresh spinner; it stops on
            // PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
            if (Audio505106_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        /* END - Playlist */

        /* Control the streaming music volume with the hardware volume buttons */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ads for this activity
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.Slot.CONTENT);

        // Get the intial display rotation
        Display currentDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation reports the screen's quarter-turn rotation; it is only stored when a display
        // object exists.
        if (currentDisplay != null) {
            displayRotation = currentDisplay.getRotation();
        }

        // White here means no swatch yet, so applyToolbarColors takes its colours from the toolbar
        // theme.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Color.WHITE makes the active colour the contrast colour of the toolbar theme's primary
     * colour; any other value is used as given. The inactive colour is then derived from the
     * primary and active colours. If the theme attribute resolves to 0 the fields keep their
     * earlier values, 0xdfffffff at first. Play, pause, prev, next and the time and title texts
     * get the active tint; shuffle and repeat start inactive until their update methods run.
     */
    private void applyToolbarColors(final int bkColor)
    {
        if (bkColor == Color.WHITE) {
            final int themeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int primaryColor = ThemeUtils.getPrimaryColor(this, themeId);
                activeColor = ThemeUtils.getContrastColor(primaryColor);
            }
        }
        else {
            activeColor = bkColor;
        }
        inactiveColor = activeColor;
        final int themeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int primaryColor = ThemeUtils.getPrimaryColor(this, themeId);
            inactiveColor = ThemeUtils.getInactiveColor(primaryColor, activeColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevImage =(ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * A white background counts as no swatch, so the controls bar keeps its current colour; the
     * text colour always goes through applyToolbarColors, where white again means a theme-derived
     * colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int bkColor, final int textColor)
    {
        if (bkColor != Color.WHITE) {
            toolbarColor = bkColor;
            LinearLayout toolbar = (LinearLayout)findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        /* Refresh the player type */
        playerType = PodcastPreferences.getPlayerType(this);

        /* Start the playback service and bind to it */
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START intent with PLAYER_TYPE 0 is what the service's onBind receives;
            // BIND_AUTO_CREATE creates the service when needed, and the result comes back in
            // playbackConnection.
            Intent startIntent = new Intent("com.mivorio.dev794332.app945861.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev794332.app945861.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        /* Listen to change events from the playback service */
        if (audioServiceReceiver == null) {
            // The service's state, title, position, track and error broadcasts all go to
            // AudioServiceReceiver, which ignores them unless the service plays this list.
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app945861.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app945861.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app945861.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app945861.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app945861.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app945861.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app945861.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Results of the manager's load, expand and save requests, including failures, come
            // back through this receiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app945861.Audio505106.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app945861.Audio505106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app945861.Audio505106.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app945861.Audio505106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app945861.Audio505106.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (!cacheBound) {
            // Skipped while already bound; cacheConnection chooses the cache files once the
            // connection arrives.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app945861.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev794332.app945861.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Until playbackConnection reports the service, this draws the idle controls;
        // onServiceConnected draws them again with real values.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning from the stopped state refreshes an expandable list from the manager's status:
        // EXPANDED runs a new expansion, SAVED reloads the saved file with a one-day maximum age,
        // and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio505106_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, so the scroll position and current track are written whenever the
        // activity leaves the foreground.
        savePlaylistState();

        // Cleared here, so it only reads true between onRetainCustomNonConfigurationInstance and
        // the next onPause.
        retainingConfig = false;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout once the base class reports the delayed
        // ad load.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.Slot.CONTENT);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A save is not requested while the manager is saving or expanding; an expansion started
        // by expandPlaylist saves its own result.
        if (playlistExpandable && !Audio505106_PlaylistManager.isSavingOrExpanding(this)) {
            requestPlaylistSave();
        }

        // The cache sync reads the service fields that are about to be cleared, so it is cancelled
        // first.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Unbinding also clears serviceBinding, so the next onStart binds again. A bind still
        // pending is undone too.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing audioCacheService makes later menu actions fall back to intents sent to the
        // cache service.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping these cached views makes the next updatePlayerUi and setTrackTitle look them up
        // again after a restart.
        trackTitleView = null;
        seekBar = null;

        // The spinner is stopped here; onCreateOptionsMenu or startRefreshAnimation restart it if
        // an expansion is still running when the activity returns.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info loader and drops the references to the pending item and the
        // service before the activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets the flag, then returns whatever the base class retains, so nothing extra of this
        // class is carried across.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a lookup still in progress is saved; onCreate treats its presence as a reason to
        // send a playlist load with a maximum age of 0.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedStreamUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while the info dialog is showing;
        // otherwise no TrackInfoScrollY is written and onCreate reads it back as 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // These three flags let onCreate restore the refresh item and its spinner without asking
        // the manager.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio505106_PlaylistManager to rebuild the list from the track resource arrays. The
     * seed playlist goes through setLoadedPlaylist before the service starts, since it is not
     * part of the intent. The manager saves to Audio505106_playlist.json after expanding and
     * reports back with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent listIntent = new Intent("com.mivorio.dev794332.app945861.Audio505106.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio505106_PlaylistManager.class);
        // The seed list is built without addTracks and carries the folder, source, current modes
        // and this class name; the track arrays travel as resource ids in the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio505106/playlist_945861_794332_505106";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio505106_PlaylistManager.setLoadedPlaylist(expander.build());
        listIntent.putExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.FILES_RES_ID", R.array.Audio505106_track_files);
        listIntent.putExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio505106_track_titles);
        listIntent.putExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio505106_track_descriptions);
        listIntent.putExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio505106_track_types);
        listIntent.putExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.FILENAME", "Audio505106_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the manager writes the expanded list itself, which is why
        // onStop skips its own save while an expansion runs.
        listIntent.putExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(listIntent);
        // Before the menu exists this only sets startProgressPending, and onCreateOptionsMenu
        // starts the spinner later.
        startRefreshAnimation();
    }

    /* **************************************************************************
     * Playlist methods
     * **************************************************************************
     */
    private void refreshPlaylistAdapter() {
        // Handle case where view is not ready yet
        if (recyclerView == null) {
            return;
        }

        /* Create the adapter or hand it the current playlist */
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as its three listeners and the
            // row layout for this screen; later calls hand the existing adapter the current
            // playlist reference, which may still be null.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio505106));
        }
        else {
            PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (plAdapter != null) {
                plAdapter.setPlaylist(playlist);
            }
        }

        // The row comes from this activity's own preferences via getPreferences, a file separate
        // from getPrefs(), where savePlaylistState stored the first fully visible row, 0 when
        // none.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play only runs when both the playlist and service exist; otherwise the request
        // waits for onServiceConnected. A track starts when the service is stopped, or paused on a
        // different playlist, so a paused session of this same list is left alone. Example: with
        // AutoPlayTrack 2 and the service paused on this list, nothing plays but autoPlayTrack is
        // still reset to -1.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            }
            else {
                // With nothing to auto-play the method returns here, leaving autoPlayPending as it
                // is.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Moves the local current index first, then acts only when the adapter yields an item and the
     * service exists: the service receives the whole playlist and a play intent carrying
     * TRACK_INDEX. retryCount and auto-resume are reset before every track started this way.
     */
    private void playTrack(int trackPosition) {
        /* Play the selected track */
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }
        PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (plAdapter != null ? plAdapter.getItem(trackPosition) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            /* Prepare and play the track */
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev794332.app945861.extra.TRACK_INDEX", trackPosition);
            startService(playIntent);

            /* Look up the track title view again */
            trackTitleView = null;

            // Bind to the playback service if not bound yet
            if (!serviceBound) {
                // Binding with the play intent ends in onServiceConnected, which refreshes the UI;
                // when already bound the UI is refreshed directly below.
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Named file holding the shuffle and repeat mode names under the PLAYLIST_MODE and REPEAT_MODE
     * keys, separate from the getPreferences file that holds the list position and current track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev794332.app945861.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and stores the
     * enum name with commit, which writes synchronously. A non-empty desc is shown as a toast; the
     * options menu passes null so its changes show none.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String desc) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (desc != null && desc.length() > 0) {
            showToast(desc);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles this playlist. The service's list is reshuffled too, unless
     * hasSameOrder reports it as this playlist, so the same list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String desc) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // playingCurrent records whether the service's list has the same order as this one after
        // the local shuffle above, in which case it is not shuffled again.
        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        boolean playingCurrent = ((serviceList != null) && (playlist != null) && serviceList.hasSameOrder(playlist));
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (!playingCurrent) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (desc != null && desc.length() > 0) {
            showToast(desc);
        }
    }

    /**
     * The stored name wins over the playlist's own field: the default string is OFF's name and
     * valueOf converts it, so the later fallbacks to the playlist, then the service, then OFF only
     * apply while mode is still null, for example when getPrefs returned null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // valueOf throws IllegalArgumentException unless the stored string names a RepeatMode
            // constant, so only mode.name() values may be written under REPEAT_MODE.
            mode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default name under PLAYLIST_MODE;
     * valueOf likewise needs a ShuffleMode constant name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the list position and, when a playlist exists, its player state name and current
     * index. It runs from onPause and before a manual refresh, and writes nothing while
     * layoutManager is null.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Save the current first item
            int currScroll = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example a single row taller
            // than the list; 0 is stored instead.
            if (currScroll == RecyclerView.NO_POSITION) {
                currScroll = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Read back by refreshPlaylistAdapter, which scrolls to this row when the
                    // adapter is set up.
                    editor.putInt("listIndex", currScroll);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /* **************************************************************************
     * OPTIONS menu methods
     * **************************************************************************
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource file
        MenuInflater menuInflater = getMenuInflater();
        // The menu is inflated in full first; items this screen does not want are then removed
        // rather than never added.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Customize the share action item
        if (shareActionVisible) {
            // When shareActionVisible is false the else branch removes the share item, so
            // onOptionsItemSelected only sees share when it is visible.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh menu item if a refresh action is needed, and start its
        // animation if that was requested before the menu existed
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and the trimmed menu; the third argument is passed as
        // false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the checked sub-items always follow the stored
     * modes read through getShuffleMode and getRepeatMode, not the playlist's own fields.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // SEQUENTIAL checks the off item; every other shuffle mode checks the on item.
                MenuItem selectedItem = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? shuffleMenu.findItem(R.id.shuffle_mode_off) : shuffleMenu.findItem(R.id.shuffle_mode_on));
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int resId;
                // An unknown repeat mode checks the off item, matching updateRepeatIndicator's
                // default.
                switch (getRepeatMode()) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                }
                MenuItem selectedItem = repeatMenu.findItem(resId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry only shows a toast; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // A manual refresh stores the list position first, then expands; the spinner runs
            // until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            // The shuffle cases leave handled false, so the item is also passed to the base class
            // afterwards.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes are handled only with a playlist; without one handled stays false and
            // the item goes to the base class.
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
            // Share text prefers the service's now-playing text while a track is prepared,
            // skipping the no-track string, and appends the URI of a remote track after a space.
            // Without a prepared track it uses the local current track. Example: a prepared remote
            // track with text A - B at uri U gives listening_to for A - B, then a space and U.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String artistAndTitle = audioService.getNowPlayingText();
                    if ((artistAndTitle != null) && (artistAndTitle.length() > 0) && !artistAndTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, artistAndTitle);
                    }

                    AudioItem currAudioItem = audioService.getCurrentItem();
                    if ((currAudioItem != null) && currAudioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currAudioItem.uri;
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        shareText = buildNowPlayingText(playlist.getCurrentTrack());
                    }
                }
                // An empty result falls back to listening_to with the app name, so the share
                // intent never carries empty text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
        }

        // Anything this switch did not mark handled goes to the base class.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * True only when the service exists and its list is the same as the local one per
     * isSamePlaylist. updatePlayerUi, updatePlayPauseButtons, the seek listener and
     * AudioServiceReceiver gate on it, so playback of a different list is not shown here.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist( audioService.getPlaylist());
    }

    /* **************************************************************************
     * CONTEXT menu methods
     * **************************************************************************
     */
    @Override
    public final void onBuildContextMenu(ContextMenu menu, int position) {
        // Each entry's group id picks the action and its item id carries the track position;
        // onContextItemSelected reads them back in that order. Group 6 opens track info, 1 to 3
        // set sounds, 4 shares, and the ringtone entry also needs isPhone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getTrack(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (isPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // Valid positions start at 0, so an item id of -1 is left to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 first need permission to write system settings. With it, the storage
            // permission check follows; without it, the user is asked to open the system settings
            // screen, and onActivityResult picks the request up on return.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares the chosen row's text, which is not necessarily the playing track; a missing
            // item or playlist shows an error toast and no intent is started.
            case 4:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getTrack(position);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Stores the item and shows progress dialog 3; onPrepareDialog starts the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getTrack(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Only remote, non-live tracks are handled. A play intent for this position and
            // playlist, and a load intent for the saved playlist file, are each wrapped in a
            // PendingIntent with its own request code from RequestCodes.next. The play
            // PendingIntent goes to enqueueDownload with the URI, or, without a bound cache
            // service, out as a DOWNLOAD intent with AUTOPLAY true.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getTrack(position);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {

                            // Get a unique request code
                            int requestCode = RequestCodes.next();

                            // Create the auto-play intent for the playback service, including the track title
                            Playlist itemPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev794332.app945861.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev794332.app945861.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev794332.app945861.extra.PLAYER_TYPE", 0);
                            if (itemPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev794332.app945861.extra.PLAYLIST_ID", itemPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev794332.app945861.extra.PLAYLIST_MANAGER_PREFIX", Audio505106_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && (!trackTitle.isEmpty())) {
                                playIntent.putExtra("com.mivorio.dev794332.app945861.extra.TITLE", trackTitle);
                            }
                            Intent listIntent = Audio505106_PlaylistManager.createLoadIntent(this, "Audio505106_playlist.json");
                            playIntent.putExtra("com.mivorio.dev794332.app945861.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), listIntent, 0));
                            // With flags 0 an existing PendingIntent with the same request code
                            // and matching intent would be returned; the fresh request code keeps
                            // each track's intent separate.
                            PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (intent != null) {
                                if (audioCacheService != null) {
                                    // Cache the intent and start downloading the file
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, intent);
                                }
                                else {
                                    // Ask the cache service to download the track
                                    Intent cacheIntent = new Intent("com.mivorio.dev794332.app945861.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev794332.app945861.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev794332.app945861.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev794332.app945861.extra.AUTOPLAY_INTENT", intent);
                                    startService(cacheIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Starts a download of a remote, non-live track without auto-play, directly or through
            // a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getTrack(position);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev794332.app945861.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev794332.app945861.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev794332.app945861.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getTrack(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Groups 14 and 15 both start playback at the chosen position.
            case 14:
                playTrack(position);
                break;
            case 15:
                playTrack(position);
                break;
            // Pause and stop only apply when the position is the service's current track in this
            // same playlist.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                }
                break;
            // When the row is the service's current track the service seeks to 0. In either branch
            // the cache item count under the playlist's cache key for this position is set to 0
            // while the cache service is bound, and the rows redraw whenever a change was made.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateItem = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemCount(playlist.getCacheKey(position), 0);
                        }
                        updateItem = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemCount(playlist.getCacheKey(position), 0);
                        updateItem = true;
                    }

                    if (updateItem) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getTrack(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev794332.app945861.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev794332.app945861.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group, even one whose inner checks did nothing, reports the item as
        // consumed.
        return true;
    }

    /**
     * Check/request runtime permission for writing a ringtone
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // The menu group (1 ringtone, 2 notification, 3 alarm) goes into pendingRequestCode and
        // the track index into pendingTrackIndex. This lets the flow resume after the
        // permission prompt or the system settings screen. -1 in either means nothing is pending;
        // 0 is a valid track index.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // The sound is set only once external storage write permission is granted; the request
        // code passed to the system is the menu group, which onRequestPermissionsResult maps back
        // to a sound type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the dialog's OK requests the permission with
            // pendingRequestCode, while its cancel button or dismissal clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio505106.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // The pending pair stays set here until onRequestPermissionsResult uses and clears
                // it.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }
        else {
            // Permission is already granted, so the sound is set at once and the pending pair
            // cleared.
            switch (requestCode) {
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; the cancel
     * listener covers dismissal with back.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cases 1 to 3 match the group numbers passed as request codes in
        // requestRingtonePermission. The track index is read from pendingTrackIndex, which
        // must still hold the value set before the prompt.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is cleared for every request code, including those passed on to the
        // base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending pair, then asks. OK opens the system screen for changing system settings
     * for this package with request code 50, which onActivityResult handles. The pair lives only
     * in fields that are not put in the saved bundle.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev794332.app945861"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Settings.System.canWrite exists from API 23; before that the permission is granted at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /* **************************************************************************
     * Track Info
     * **************************************************************************
     */
    private void loadTrackInfo(final AudioItem item, final StreamInfo info, final AudioItem tags) {
        // Clears the pending lookup at once, then on the UI thread removes progress dialog 3,
        // fills the dialog fields and shows dialog 2. The post lets loader callbacks call this
        // from any thread.
        pendingTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Fill in the track info fields
                    if ((info == null) || (info == StreamInfo.empty())) {
                        // Without stream info, or with the StreamInfo.empty() object itself
                        // (compared by reference), only the playlist title is used and the status
                        // section is emptied so it stays hidden.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A stream title is appended after a blank line, for example title Radio
                        // and stream title Song give Radio, an empty line, then Song.
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = (item.title + lineSeparator) + lineSeparator +
                                    info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String shoutcastStatus = "";
                        // The status text is five lines: online or offline by whether status is
                        // non-zero, current and unique listeners, peak, maximum, then bitrate with
                        // no trailing separator.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        shoutcastStatus += status;
                        String listenerStatus = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
                        shoutcastStatus += listenerStatus;
                        String peakStatus = getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                        shoutcastStatus += peakStatus;
                        String maxStatus = getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                        shoutcastStatus += maxStatus;
                        String bitrateStatus = getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcastStatus += bitrateStatus;

                        trackInfoShoutcast = shoutcastStatus;
                    }
                    // Artist, album and year come from the tags read from an asset or remote
                    // file; a live stream has none, so their sections stay hidden in dialog 2.
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    // The description always comes from the playlist item, whatever the loaders
                    // returned.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the info
                    showingTrackInfo = true;
                    // showingTrackInfo is set just before this, because onPrepareDialog only fills
                    // the view while it is true.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * True only for a non-null value that differs from lastFailedStreamUrl; null yields false.
     */
    private boolean hasNewStatus(String url) {
        boolean hasNewStatus;
        if ((url != null) && !url.equals(lastFailedStreamUrl)) {
            hasNewStatus = true;
        }
        else {
            hasNewStatus = false;
        }
        return hasNewStatus;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched; other
        // ids go to the base class.
        switch (id) {
            case 2:
                // Inflated without a parent because the AlertDialog hosts it; the reference is
                // kept so onPrepareDialog and onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so a later recreation
                            // does not reopen the info or save its scroll offset.
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the indeterminate progress stops a running loader and removes the
                // dialog, so the next showDialog(3) creates and prepares it afresh.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled again on every show, because managed dialogs are created once and
        // then reused.
        if (id == 2) {
            // Populate trackInfoView with the current track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the no-title text instead of an empty line.
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }

                // Each optional section is a heading, a divider and a text view, shown or hidden
                // together by whether its string is non-empty; the artist, album, year, status and
                // description blocks below all follow this pattern.
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // Restore the saved scroll position once the dialog is laid out
                        if (scrollView != null) {
                            // The scroll position is only restored when the description section
                            // has a text view to show.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }

        else if (id == 3) {
            // Try to get the status of the track that the user requested
            final AudioItem item = pendingTrackItem;
            if (item == null) {
                // With no item there is nothing to look up; the removal of dialog 3 is posted to
                // run after this prepare call returns.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                }
                return;
            }
            // A lookup restored before the playlist is back waits for it; applyLoadedPlaylist
            // runs it.
            if (playlist == null) {
                return;
            }

            if (item.trackType.isLiveStream()) {
                // Only load the stream status when it differs from the last one
                if (hasNewStatus(item.uri)) {
                    // The lookup stays pending until the loader calls back; its listener ends it
                    // either by loadTrackInfo or by the failure path.
                    pendingTrackItem = item;
                    StreamInfoLoader.LoadStreamInfoListener listener = new StreamInfoLoader.LoadStreamInfoListener() {
                        @Override
                        public void onStreamInfoLoaded(String url, StreamInfo streamInfo) {
                            loadTrackInfo(item, streamInfo, null);
                        }

                        @Override
                        public void onStreamInfoFailed(String url) {
                            // A failed status fetch is recorded, so the next lookup of this stream
                            // opens dialog 2 without fetching; this one ends with a toast.
                            lastFailedStreamUrl = url;
                            pendingTask = null;
                            pendingTrackItem = null;
                            uiHandler.post(new UnableToGetTrackInfoRunnable(Audio505106.this));
                        }
                    };
                    // The loader is kept in pendingTask so cancelling dialog 3 or onDestroy can
                    // stop it.
                    StreamInfoLoader loader = new StreamInfoLoader(listener);
                    pendingTask = loader;
                    loader.execute(new String[]{item.uri});
                }

                // Otherwise show the track info without the stream status
                else {
                    // A stream whose last status fetch failed opens dialog 2 with the empty
                    // status, so the status section is hidden.
                    loadTrackInfo(item, StreamInfo.empty(), null);
                }
            }
            else {
                // Non-live tracks have their tags read: assets through AssetInfoLoader on the
                // asset's file descriptor, other URIs through MetadataLoader.
                pendingTrackItem = item;
                AudioLoaderListener listener = new AudioLoaderListener() {
                    @Override
                    public void onLoadFailed(String url) {
                        // A failed metadata read shows the item's own title and description.
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new TrackInfoFallbackRunnable(Audio505106.this, item));
                        }
                    }

                    @Override
                    public void onLoaded(String url, AudioItem loadedItem) {
                        // Title and description come from the playlist's item, the rest from the
                        // tags read.
                        loadTrackInfo(item, StreamInfo.empty(), loadedItem);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
                    pendingTask = assetLoader;
                    try {
                        String filename = item.uri;
                        // Assets live under the playlist folder, for example folder F and uri
                        // t.mp3 open F/t.mp3; a null or empty folder leaves the uri as it is.
                        String assetsFolder = playlist.folder;
                        String fromFileName = filename;
                        if ((assetsFolder != null) && !"".equals(assetsFolder)) {
                            fromFileName = assetsFolder + "/" + fromFileName;
                        }

                        // openFd throws IOException for a missing asset or one stored compressed.
                        // The catch then undoes the pending lookup and shows the item's own
                        // title and description.
                        AssetFileDescriptor assetInfo = getAssets().openFd(fromFileName);
                        assetLoader.execute(new AssetFileDescriptor[]{assetInfo});
                    } catch (IOException e) {
                        pendingTask = null;
                        pendingTrackItem = null;
                        e.printStackTrace();
                        if (uiHandler != null) {
                            uiHandler.post(new TrackInfoFallbackRunnable(Audio505106.this, item));
                        }
                        return;
                    }
                }
                else {
                    // Remote or file URIs are handed to MetadataLoader as a single-element array.
                    MetadataLoader metadataLoader = new MetadataLoader(listener);
                    pendingTask = metadataLoader;
                    metadataLoader.execute(new String[]{ item.uri });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the request code used when opening the system settings screen in
            // requestWriteSettingsPermission. With the permission now granted, a stored request
            // resumes through requestRingtonePermission; without it the pending pair is dropped.
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // The base class still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone() {
        // A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // Devices without a phone radio report PHONE_TYPE_NONE
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Requires mounted external storage, a playlist, a valid index and a non-live track, and shows
     * its own toast for each failure. SetRingtoneService receives the item, the playlist folder
     * and the RingtoneManager type; its results come back to SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int type) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getTrack(trackIndex);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // Only a phone ringtone needs telephony; notification and alarm sounds are
                        // allowed on any device.
                        if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            // Start the service that sets the sound
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev794332.app945861.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev794332.app945861.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev794332.app945861.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by this class; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Builds title (author, composer, year) from the non-empty parts, comma separated, or the bare
     * title when none are set, and appends the URI of a remote item after a space. An untitled
     * item uses its URI. Example: a local item with title T, author A, no composer and year Y
     * gives T (A, Y).
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String statusText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAuthor = audioItem.author;
                String trackComposer = audioItem.composer;
                String trackYear = audioItem.year;
                boolean hasAuthor = ((trackAuthor != null) && (trackAuthor.length() > 0));
                boolean hasComposer = ((trackComposer != null) && (trackComposer.length() > 0));
                boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));
                if (hasAuthor || hasComposer || hasYear) {
                    statusText = trackTitle + " (";
                    if (hasAuthor) {
                        statusText += trackAuthor;
                        if (hasComposer) {
                            statusText += ", " + trackComposer;
                            if (hasYear) {
                                statusText += ", " + trackYear;
                            }
                        }
                        else if (hasYear) {
                            statusText += ", " + trackYear;
                        }
                    }
                    else if (hasComposer) {
                        statusText += trackComposer;
                        if (hasYear) {
                            statusText += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        statusText += trackYear;
                    }
                    statusText += ")";
                }
                else {
                    statusText = trackTitle;
                }
                if (audioItem.isRemote()) {
                    if (statusText.length() > 0) {
                        statusText += " ";
                    }
                    statusText += audioItem.uri;
                }
            }
            else {
                String trackPath = audioItem.uri;
                if ((trackPath != null) && (trackPath.length() > 0)) {
                    statusText = audioItem.uri;
                }
                else {
                    statusText = "";
                }
            }
        }

        // The result always goes through listening_to, even when the text built above is empty or
        // the item is null.
        statusText = getString(R.string.listening_to, statusText);
        return statusText;
    }

    /* **************************************************************************
     * View.OnClickListener methods
     * **************************************************************************
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    /* Start the playback service */
                    audioService.setPlaylist(playlist);
                    // Play hands the local playlist to the service and resumes at its current
                    // index, or 0 without a playlist.
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev794332.app945861.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev794332.app945861.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }

            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service while it plays this list; otherwise only the
                // local current index moves and the rows redraw.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // Replaces the refresh item's view with a progress layout; with no item yet it only sets
        // startProgressPending for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            // Start the animation
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    /**
     * Restores the plain refresh icon by clearing the action view, and drops any pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressPending = false;
    }

    /* **************************************************************************
     * Playback controls
     * **************************************************************************
     */

    private void updatePlayerUi() {
        // Does nothing when the layout has no seek bar. If the service is missing or plays another
        // list, the controls reset to 0:00 and the no-track title. Otherwise the bar spans the
        // duration, the time texts follow position and duration, and -1 for either shows 0:00.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeText();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when the view was dropped, nothing was shown yet
                    // or the no-track text is showing, so a title set by a broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // While playing, this starts the one-second progress loop in
                        // progressUpdater.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set on each call. Only user drags seek, and only while this list
                // is playing, but the time text follows the drag whenever the service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference is read for the service object.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null) {
                // A paused session of this list restarts the blinking time text, as the Paused
                // broadcast would.
                if (isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            // Reconciles the two lists: an empty or missing service list receives the local one,
            // while a matching service list replaces the local reference, so both sides then share
            // one object and its current index.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.getTrackCount() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    // Update playlist adapter
                    PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (plAdapter != null) {
                        plAdapter.setPlaylist(serviceList);
                    }
                }
                // Pending auto-play runs here when the service connects after the playlist was
                // ready, under the same rule as in refreshPlaylistAdapter.
                if (autoPlayTrack >= 0) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // A merge load of audio_cache.dat is started before Audio505106_cache.dat is selected;
            // the two calls run in that order on every connection.
            audioCacheService.startMergeLoad("audio_cache.dat");
            audioCacheService.selectCache("Audio505106_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatusSource = null;
        }
    };

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself each second only while the service is playing, so a pause or stop
            // ends the loop at the next tick. A position of -1 still goes to the seek bar, with
            // 0:00 as its text.
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only while the service plays this list.
        boolean playing = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE only applies the active tint and keeps the current drawable; every other
            // mode sets the shuffle icon with the inactive tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK shows the repeat-one icon; ALL_TRACKS keeps the plain icon, and its
                // final SRC_IN call with activeColor is the filter left in place.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // An empty or null message shows nothing; otherwise the single reused toast gets the
            // new text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager to load Audio505106_playlist.json with the given maximum age in
     * milliseconds; the outcome arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, which triggers an
     * expansion, or ERROR.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev794332.app945861.Audio505106.PlaylistManager.action.LOAD",
                null, this, Audio505106_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.FILENAME", "Audio505106_playlist.json");
        loadIntent.putExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The list to write goes through setLoadedPlaylist before the service starts, since it is not
     * part of the intent.
     */
    private void requestPlaylistSave() {
        Intent saveIntent = new Intent("com.mivorio.dev794332.app945861.Audio505106.PlaylistManager.action.SAVE",
                null, this, Audio505106_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.FILENAME", "Audio505106_playlist.json");
        Audio505106_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Registered between onStart and onStop; LocalBroadcastManager delivers to it on the main
     * thread, so it may touch views and fields directly.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Points the service at a freshly loaded or expanded list. Callers assign the new list to
         * playlist first, so the matches check asks whether the service already holds this exact
         * list. If it does not, the lists must match, or the method returns without touching the
         * service. When they match, the service's current track is carried over so the new list
         * selects the same entry. When the service has no list yet, the new list is handed over as
         * it is.
         */
        private void applyLoadedPlaylist(Playlist loadedPlaylist) {
            // A track-info lookup restored before the list was back starts now, in a new
            // progress dialog.
            if ((pendingTrackItem != null) && (pendingTask == null)) {
                removeDialog(3);
                showDialog(3);
            }
            if ((audioService != null) && (loadedPlaylist != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null) {
                    Playlist.synchronize();

                    // Unless the service already uses this list, carry the current track
                    // over from the service list when both lists are the same
                    if (!serviceList.matches(playlist)) {
                        if (!serviceList.isSamePlaylist(loadedPlaylist)) {
                            return;
                        }

                        // Try to get the current track by position so that duplicate
                        // songs in the list are handled
                        int curIndex = serviceList.getCurrentIndex();
                        // The service's index is trusted only if its track is the same as the
                        // service's current item; otherwise the current item is searched in the
                        // new list by identity, then by URI. Example: service index 4 holds a
                        // different track than the one playing, which sits at 6 in the new list,
                        // so 6 becomes the new current index.
                        if ((curIndex == -1) || !AudioItem.isSame(serviceList.getTrack(curIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                curIndex = loadedPlaylist.indexOf(currentItem);
                                if (curIndex == -1) {
                                    curIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                                }
                            }
                            else {
                                curIndex = -1;
                            }
                        }

                        // Select the new list item specified by the old index
                        if (loadedPlaylist.isValidIndex(curIndex)) {
                            loadedPlaylist.setCurrentIndex(curIndex);
                        }
                    }
                    // The new list takes over the service's playback state, so its rows show the
                    // right marks.
                    loadedPlaylist.playerState = audioService.getState();
                }

                // Update the service to use the new list
                audioService.setPlaylist(loadedPlaylist);
                // Reset so the new list starts without earlier retry attempts.
                audioService.retryCount = 0;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An ERROR with a status only stops the spinner for expansion errors; load and save
            // errors end here with no action. An ERROR without a status falls through to the
            // checks below, none of which match it.
            if ("com.mivorio.dev794332.app945861.Audio505106.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf requires the STATUS extra to name a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                    return;
                }
            }

            // No saved list could be loaded, so the list is built by expansion.
            if ("com.mivorio.dev794332.app945861.Audio505106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev794332.app945861.Audio505106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service takes the new list only if it
                // had none or held the same playlist as the old local list.
                boolean updateAudioService = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read from preferences before the swap and stamped onto the new list,
                // so a loaded file does not override the modes chosen on this screen.
                Playlist.RepeatMode saveCurrentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveCurrentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio505106_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = saveCurrentRepeatMode;
                    playlist.shuffleMode = saveCurrentShuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back at once through requestPlaylistSave.
                    requestPlaylistSave();
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // The controls are redrawn, and the time blinks again if this list is paused.
                    updatePlayerUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
                return;
            }

            // Same swap as for a load, without the save, because the manager already saves after
            // expanding; the spinner stops whether or not a list came back.
            if ("com.mivorio.dev794332.app945861.Audio505106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateAudioService = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode saveCurrentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveCurrentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio505106_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = saveCurrentRepeatMode;
                    playlist.shuffleMode = saveCurrentShuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }

            if ("com.mivorio.dev794332.app945861.Audio505106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action required here
                return;
            }
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible. Ticking starts on
     * Paused and stops in showTimeText, which also leaves the time visible.
     */
    private TimeBlinker timeBlinker = new TimeBlinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private void setTotalTimeText(String text) {
        // The total and current time views are looked up on first use and kept.
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String message) {
        // statusText always receives the message, even without a view, so it can be saved and
        // compared with the no-track string later.
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private void showTimeText() {
        if (timeBlinker != null) {
            // Only acts once the current-time view has been found, which setCurrentTimeText does
            // on first use.
            if (timeCurrentView != null) {
                timeBlinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /* **************************************************************************
     * Audio cache
     * **************************************************************************
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache change redraws the rows at once and brings their cache states up to date.
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            if (infoTask != null) {
                infoTask.cancel(true);
            }
            // owner is set before execute because doInBackground reads every field through it.
            infoTask = new CacheSyncTask();
            infoTask.owner = Audio505106.this;
            infoTask.execute();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a different playlist are ignored entirely.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev794332.app945861.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.STATE");
                // valueOf requires the STATE extra to name a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the bar and time, shows play, and clears the title unless it
                    // already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTimeText();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused swaps to the play button and starts the blinking time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    // Preparing shows pause early with the new title and a time of 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing goes through updatePlayerUi, which also restarts the one-second
                    // progress loop.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        showTimeText();
                        break;
                }

                // Update the playlist adapter as the current track might have changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the rows, since the playing row may have changed.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The rows' playing and paused marks follow the player through the cache sync.
                audioCacheServiceReceiver.onReceive(context, intent);
            } else if ("com.mivorio.dev794332.app945861.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is only updated once it has been looked up.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev794332.app945861.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev794332.app945861.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. With the service stopped and a real
                // title showing, a non-empty text is replaced by an empty one, so a stopped player
                // shows no title.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev794332.app945861.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev794332.app945861.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title text.
                String errorText = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Synchronizes the cache states of the playlist tracks with the cached files
     * and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by its creator before execute; the task reads the activity's fields through it from
         * the background thread.
         */
        Audio505106 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            final Audio505106 thisOwner = owner;
            boolean dataChanged = false;
            // Without a playlist or a bound cache service the task does nothing and reports no
            // change.
            if ((thisOwner.playlist == null) || (thisOwner.audioCacheService == null)) {
                // Nothing to synchronize without a playlist and the cache service
            } else {
                // The caching and queuing settings are read once per run.
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean enableQueuing = CacheSettings.isQueuingEnabled();
                final AudioService thisAudioService = thisOwner.audioService;
                if (thisAudioService != null) {
                    // Determine the current audio item
                    final Playlist thisPlaylist = thisOwner.playlist;
                    boolean playingThisList = thisPlaylist.isSamePlaylist(thisAudioService.getPlaylist());
                    // When the service plays another list, each track is compared with
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currItem = (playingThisList ? thisAudioService.getCurrentItem() : AudioItem.empty());

                    // Go through the list caching and queueing tracks
                    int count = thisPlaylist.getTrackCount();
                    // The loop checks isCancelled on each pass, so a newer sync started by the
                    // receiver ends this one early.
                    for (int i = 0; (i < count) && !isCancelled(); i ++) {
                        AudioItem item = thisPlaylist.getTrack(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean current = item.isSameTrack(currItem);

                        // Check and update the caching setting
                        if (thisOwner.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = thisOwner.audioCacheService.getItem(uri);
                            // A cached flag is kept only when caching is enabled and the named
                            // file exists under the cache path; otherwise the flag is cleared.
                            // Example: with caching disabled, every cached flag in the list is
                            // cleared.
                            if (cacheItem.cached) {
                                boolean notCachedAnymore;
                                if (cachingEnabled && (cacheItem.fileName != null) &&
                                     (cacheItem.fileName.length() > 0)) {
                                    String fileLocation = thisOwner.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                    File file = new File(fileLocation);
                                    if (file.exists()) {
                                        notCachedAnymore = false;
                                    }
                                    else {
                                        notCachedAnymore = true;
                                    }
                                }
                                else {
                                    notCachedAnymore = true;
                                }
                                if (notCachedAnymore) {
                                    thisOwner.audioCacheService.setItemFlag(uri, false);
                                    dataChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                // A DOWNLOADED item becomes cached when caching is on and its file
                                // exists, and drops to NONE otherwise; dataChanged is set in both
                                // cases.
                                boolean notDownloaded;
                                if (cachingEnabled && (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0)) {
                                    String fileLocation = thisOwner.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                    File file = new File(fileLocation);
                                    if (file.exists()) {
                                        notDownloaded = false;
                                    }
                                    else {
                                        notDownloaded = true;
                                    }
                                }
                                else {
                                    notDownloaded = true;
                                }
                                if (notDownloaded) {
                                    thisOwner.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                }
                                else {
                                    thisOwner.audioCacheService.setItemFlag(uri, true);
                                }
                                dataChanged = true;
                            }
                            // state is read before the playing marks are updated below, so those
                            // updates do not affect the checks here.
                            CacheItem.CacheItemState state = cacheItem.state;

                            // Queued remote tracks are passed to download again while queuing
                            // is enabled; live streams are skipped.
                            if (enableQueuing && (state == CacheItem.CacheItemState.QUEUED)) {
                                // Queued remote tracks are passed to download again while queuing
                                // is enabled.
                                if (item.isRemote() && !item.trackType.isLiveStream()) {
                                    // Queue the track to be downloaded
                                    thisOwner.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheItemState.PLAYING) ||
                                    (state == CacheItem.CacheItemState.STREAMING)) {
                                // A PLAYING or STREAMING mark on any track other than the
                                // service's current track of this list is reset to STOPPED.
                                if (!playingThisList || !current) {
                                    // Reset a playing state that is no longer valid
                                    thisOwner.audioCacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }

                        // Check and update the playing/streaming setting
                        if (playingThisList && current) {
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other state its mark is left as it is.
                            if (thisAudioService.isPlaying()) {
                                if (thisAudioService.isStreaming()) {
                                    thisOwner.audioCacheService.setItemState(uri, CacheItem.CacheItemState.STREAMING);
                                }
                                else {
                                    thisOwner.audioCacheService.setItemState(uri, CacheItem.CacheItemState.PLAYING);
                                }
                                dataChanged = true;
                            }
                            else if (thisAudioService.isPaused()) {
                                thisOwner.audioCacheService.setItemState(uri, CacheItem.CacheItemState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Sync up the cache service states and this list
                    int count = thisOwner.playlist.getTrackCount();
                    // Without a playback service only file presence is checked; playback marks are
                    // left untouched.
                    for (int i = 0; (i < count) && !isCancelled(); i ++) {
                        // If the song is not cached anymore, make sure the service knows
                        AudioItem item = thisOwner.playlist.getTrack(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        // Check and update the caching setting
                        if (thisOwner.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = thisOwner.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean notCachedAnymore;
                                if (cachingEnabled && (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0)) {
                                    String fileLocation = thisOwner.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                    File file = new File(fileLocation);
                                    if (file.exists()) {
                                        notCachedAnymore = false;
                                    }
                                    else {
                                        notCachedAnymore = true;
                                    }
                                }
                                else {
                                    notCachedAnymore = true;
                                }
                                if (notCachedAnymore) {
                                    // File no longer exists, so notify the cache service
                                    thisOwner.audioCacheService.setItemFlag(uri, false);
                                    dataChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                boolean notDownloaded;
                                if (cachingEnabled && (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0)) {
                                    String fileLocation = thisOwner.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                    File file = new File(fileLocation);
                                    if (file.exists()) {
                                        notDownloaded = false;
                                    }
                                    else {
                                        notDownloaded = true;
                                    }
                                }
                                else {
                                    notDownloaded = true;
                                }
                                if (notDownloaded) {
                                    thisOwner.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                }
                                else {
                                    thisOwner.audioCacheService.setItemFlag(uri, true);
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            // Returned boxed as a Boolean, which onPostExecute unboxes.
            return dataChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean dataChanged = (Boolean)result;

            // Rows redraw only for a run that was not cancelled, changed something and still has a
            // list view.
            if (!isCancelled() && dataChanged && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both ringtone results are received and left without action; the receiver is still
            // registered and unregistered with the others.
            if ("com.mivorio.dev794332.app945861.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev794332.app945861.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
