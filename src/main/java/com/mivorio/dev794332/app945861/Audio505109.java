/*
 * Shows a playlist of audio tracks and controls their playback through a bound AudioService, while
 * a bound AudioCacheService tracks which tracks are downloaded, queued or playing. The playlist is
 * either built at once from resource arrays or, when those arrays need expanding, loaded, expanded
 * and saved by Audio505109_PlaylistManager. The manager hands its result back through its static
 * current playlist and a local broadcast. Commands go to the player as intents; its state,
 * position, title and errors come back as local broadcasts that drive the seek bar, buttons and
 * row marks. Bindings and receivers are made in onStart and released in onStop, so cacheService is
 * null until its connection reports and again after onStop. A per-row context menu sets system
 * sounds after permission steps, shares tracks and shows track info fetched in the background
 * behind managed dialogs.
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
 * The activity is its own click listener for the player buttons, and PlaylistAdapter's item-click
 * and context-menu listener; refreshTrackList passes this into the adapter constructor for those
 * roles.
 */
public class Audio505109 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   /**
    * Parent class names come from the activity_000_classes string array resource, not from code.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio505109_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Reachability of the parent screen is delegated to the static helper shared by all instances,
    * with the "material" value.
    */
   @Override
   protected boolean isParentReachable() {
      return themeHelper.isParentReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * onCreate finds trackList and attaches layoutManager. savePlaybackState reads the first fully
    * visible row from layoutManager, and refreshTrackList scrolls back to it.
    */
   protected RecyclerView trackList;
   protected LinearLayoutManager layoutManager;
   /**
    * The local list shown in the rows. It is replaced by the manager's playlist on load or
    * expansion. In onServiceConnected it becomes the service's own object when both hold the same
    * playlist, so changes to it then reach the service's list too.
    */
   private Playlist playlist;
   /**
    * -1 means no request is pending. Type and row are set together before a permission dialog or
    * request, and cleared together after a grant, denial or cancel, so the later callbacks know
    * which sound to set for which row.
    */
   private int pendingRequestType = -1;
   private int pendingRequestIndex = -1;
   /**
    * True when the resource arrays need expanding by the playlist manager. In that case the list
    * is saved in onStop, refreshed in onRestart, and the refresh action is kept in the menu.
    */
   private boolean playlistExpandable;
   /**
    * Set when the activity is retained across a configuration change and cleared in onPause.
    */
   private boolean configChanging;
   /**
    * When set and there is no auto-play index, the next list refresh or service connection starts
    * row 0. Both of those clear it after one use.
    */
   private boolean resumeFromStart;
   /**
    * -1 until onCreate resolves the app name resource; the share fallbacks use it for their text.
    */
   int appNameRes = -1;
   private AudioServiceReceiver audioServiceReceiver;
   private LocalBroadcastManager broadcastManager;
   private PlaylistManagerReceiver playlistReceiver;
   private AudioCacheServiceReceiver cacheReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private MenuItem refreshMenuItem;
   private boolean refreshSpinning;
   private CacheStatusSource cacheStatusSource;
   private View trackInfoView;
   /**
    * Text for the info dialog, filled by fillTrackInfo and saved in instance state, so the dialog
    * shows the same text after recreation.
    */
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Scroll offset of the info dialog, saved while it shows and applied to the scroll view when
    * the description section is filled.
    */
   int trackInfoScrollY;
   /**
    * The track whose info is being fetched. It is non-null while a fetch runs or waits for the
    * playlist, and is saved under GettingTrackInfo.
    */
   AudioItem pendingTrack;
   /**
    * The running loader, kept so the progress dialog's cancel and onDestroy can stop it.
    */
   MetadataTask trackInfoTask;
   /**
    * Written by the stream loader's failure callback and read by isNewTrack; saved under
    * LastBad7Html.
    */
   volatile String lastFailedStreamUrl;
   boolean showingTrackInfo;
   /**
    * Last text given to setTrackTitle. It is compared with the no_track string to tell a real
    * title from the placeholder.
    */
   private String statusText;
   private static MivorioActivity.MivorioHelper themeHelper = new MivorioActivity.MivorioHelper();
   private PlayerType streamType = PlayerType.STREAM;
   /**
    * Whether the refresh menu item is kept; saved as NeedRefreshAction.
    */
   private boolean needsRefresh;
   /**
    * Created on first use and reused by showToast.
    */
   private Toast toast = null;
   /**
    * Colours for the control icons: the active one for enabled modes and the main buttons, the
    * inactive one for modes that are off.
    */
   private int activeTint;
   private int inactiveTint;

   /**
    * Builds the controls and the list, restores dialog, title and refresh state, then either
    * builds the playlist at once or asks the playlist manager for it. trackList and its layout
    * manager must be set before the playlist is built, because refreshTrackList puts the adapter
    * on trackList. Bindings and receivers are left to onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The local broadcast manager is fetched first, because onStart registers every receiver
      // through it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio505109_activity_title);
      // The controls are inflated from a stub. If inflate yields no view, the stub is hidden, and
      // the button lookups below return null, which their null checks allow.
      final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
      if (viewStub != null) {
         viewStub.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the id given in the inflated root's own layout.
         viewStub.setInflatedId(View.NO_ID);
         if (viewStub.inflate() == null) {
            viewStub.setVisibility(View.GONE);
         }
      }

      // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
      // prev, next, shuffle and repeat only need the listener.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }
      imageButton = (ImageButton) findViewById(R.id.next);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      trackList = (RecyclerView) findViewById(R.id.recycler);
      // Fixed size tells the RecyclerView that adapter changes do not alter its own size, which
      // suits the notifyDataSetChanged calls from the receivers.
      trackList.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      trackList.setLayoutManager(layoutManager);
      // The app name resource is resolved once per instance; -1 means it has not been looked up
      // yet.
      if (appNameRes == -1) {
         appNameRes = AppUtils.getAppNameRes(this);
      }

      // True when the info dialog was open, or an info fetch was still pending, at save time. It
      // decides below how fresh a saved playlist file must be.
      boolean wasShowingTrackInfo;
      if (savedInstanceState != null) {
         wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = wasShowingTrackInfo;
         // Keys are read exactly as onSaveInstanceState writes them; a change on one side must be
         // matched on the other.
         lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
         pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
         // A fetch still running at save time counts as an open dialog. The restored progress
         // dialog goes through onPrepareDialog, which starts the fetch again.
         if (pendingTrack != null) {
            wasShowingTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         // The saved title is written into the title view at once, so it shows before the service
         // connects.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         // Carries a spinner request that arrived before the menu existed; onCreateOptionsMenu
         // applies it.
         refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         wasShowingTrackInfo = false;
      }
      // AutoPlayTrack names a row to start once both list and service are ready; it is -1 when the
      // extra is absent.
      Intent intent = getIntent();
      if (intent != null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }
      resumeFromStart = false;
      // When the manager is not already loading, the arrays decide the path: expandable arrays go
      // through the manager, and other lists are built here synchronously.
      if (!Audio505109_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio505109_track_types,
         R.array.Audio505109_track_files);
         if (playlistExpandable) {
            needsRefresh = true;
            // The maximum age for the saved playlist file is 0 while the info dialog is open or
            // pending, and 86400000 ms otherwise. It is sent as MAX_AGE_MILLISECS. Example: a
            // fresh start gives 86400000, and recreation with the dialog up gives 0.
            long maxAcceptableAge = 0;
            if (!showingTrackInfo && !wasShowingTrackInfo) {
               maxAcceptableAge = 86400000L;
            }
            loadPlaylist(maxAcceptableAge);
         } else {
            // A list that needs no expanding is built in place. folder is later joined with a
            // track's uri to open assets for tag reading, and is passed to the ringtone service.
            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            playlistExpander.folder = "Audio505109/playlist_945861_794332_505109";
            // addTracks returns the expander to use from here on, so the result is reassigned.
            playlistExpander = playlistExpander.addTracks(this, R.array.Audio505109_track_files,
            R.array.Audio505109_track_titles,
            R.array.Audio505109_track_descriptions,
            R.array.Audio505109_track_types);
            playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            // Shuffle and repeat come from the player preferences, so the list starts with the
            // last chosen modes.
            playlistExpander.shuffleMode = getShuffleMode();
            playlistExpander.repeatMode = getRepeatMode();
            playlistExpander.ownerClassName = getClass().getName();
            playlist = playlistExpander.build();
            // No manager broadcast follows on this path, so the rows are shown now.
            refreshTrackList();
         }
      } else {
         // A load already in progress reports through PlaylistManagerReceiver. On a fresh start
         // the expandable flag is computed here; after recreation the restored value stands.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio505109_track_types,
            R.array.Audio505109_track_files);
            needsRefresh = playlistExpandable;
         }
         // An expansion still running shows the spinner, or records the request until the menu
         // exists.
         if (Audio505109_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }
      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadAd(
      this,
      (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Slot.CONTENT);
      // rotation stays -1 when no default display is returned.
      WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }
      // -1 makes applyThemeColors derive the tints from the toolbar theme.
      applyThemeColors(-1);

   }

   /**
    * A background of -1 means no swatch colour, so the controls keep their background. The text
    * colour is passed on, and -1 there also falls back to the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

      if (backgroundColor != -1) {
         toolbarSwatchColor = backgroundColor;
         LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(toolbarSwatchColor);
         }
      }
      applyThemeColors(textColor);
   }

   /**
    * Sets and applies activeTint and inactiveTint. With -1, the active tint is the contrast colour
    * of the toolbar theme's primary colour; if that theme attribute resolves to 0, activeTint
    * keeps its previous value. The inactive tint starts equal to the active one and is derived
    * from the primary colour when the theme resolves. Play, pause, prev, next and the texts take
    * the active tint. Shuffle and repeat start inactive until updateShuffleButton and
    * updateRepeatButton choose per mode.
    */
   private void applyThemeColors(int textColor) {
      if (textColor == -1) {
         int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            activeTint = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
         }
      } else {
         activeTint = textColor;
      }
      inactiveTint = activeTint;
      int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, toolbarTheme), activeTint);
      }
      ImageView playButtonImage = (ImageView) findViewById(R.id.play);
      if (playButtonImage != null) {
         playButtonImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseButtonImage = (ImageView) findViewById(R.id.pause);
      if (pauseButtonImage != null) {
         pauseButtonImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(activeTint);
      }
      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(activeTint);
      }
      ImageView prevButtonImage = (ImageView) findViewById(R.id.prev);
      if (prevButtonImage != null) {
         prevButtonImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextButtonImage = (ImageView) findViewById(R.id.next);
      if (nextButtonImage != null) {
         nextButtonImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffleButtonImage = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleButtonImage != null) {
         shuffleButtonImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatButtonImage = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatButtonImage != null) {
         repeatButtonImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
      }
      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(activeTint);
      }
   }

   /**
    * Binds the player and cache services and registers four local receivers, each step guarded by
    * its flag or field. The UI is refreshed at the end, which shows the no-track state until the
    * player connection reports.
    */
   @Override
   protected void onStart() {
      super.onStart();
      streamType = PodcastPreferences.getPlayerType(this);
      // serviceBinding marks a bind in flight, because serviceBound only turns true in
      // onServiceConnected.
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         // The START action is sent with PLAYER_TYPE 0; BIND_AUTO_CREATE creates the service when
         // it is not running.
         Intent intent = new Intent("com.mivorio.dev794332.app945861.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev794332.app945861.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }
      // Receivers are created only when null. onStop unregisters them and sets them back to null,
      // so the next onStart registers them again.
      if (audioServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app945861.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.mivorio.dev794332.app945861.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.mivorio.dev794332.app945861.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.mivorio.dev794332.app945861.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.mivorio.dev794332.app945861.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
         }
      }
      if (ringtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app945861.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.mivorio.dev794332.app945861.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
         }
      }
      if (playlistReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app945861.Audio505109.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.mivorio.dev794332.app945861.Audio505109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.mivorio.dev794332.app945861.Audio505109.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.mivorio.dev794332.app945861.Audio505109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.mivorio.dev794332.app945861.Audio505109.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
         }
      }
      // cacheBound turns true in cacheConnection's onServiceConnected, and false in onStop or on
      // disconnect.
      if (!cacheBound) {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }
      if (cacheReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app945861.AudioCache.broadcast.STATUS_CHANGE");
         intentFilter.addAction("com.mivorio.dev794332.app945861.AudioCache.broadcast.LOADED");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();
         broadcastManager.registerReceiver(cacheReceiver, intentFilter);
      }
      refreshPlayerUi();
   }

   /**
    * On return from the stopped state, an expandable playlist is brought up to date by the
    * manager's status. EXPANDED expands again, SAVED reloads the file with the 86400000 ms limit,
    * and any other status leaves the list as it is. The ad is refreshed only in the expandable
    * case.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus playlistStatus = Audio505109_PlaylistManager.getStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (playlistStatus == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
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
    * The list position and player state go to preferences on every pause, before the activity may
    * be stopped or destroyed.
    */
   @Override
   protected void onPause() {
      super.onPause();
      savePlaybackState();
      configChanging = false;
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Slot.CONTENT);
   }

   /**
    * Releases what onStart acquired. The playlist is saved first, unless isBusy reports the
    * manager busy.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (playlistExpandable) {
         if (!Audio505109_PlaylistManager.isBusy(this)) {
            savePlaylist();
         }
      }
      // A running cache pass is cancelled; the cache receiver starts a new one once broadcasts
      // arrive again.
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      // A bind still pending is undone too, so the next onStart binds again.
      if (serviceBound || serviceBinding) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // cacheService is dropped together with the binding, so the cache pass and the context
      // actions see null until the next connection.
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheService = null;
      }
      if (cacheReceiver != null) {
         broadcastManager.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }
      // The title and seek bar references are dropped, so setTrackTitle and the Stopped handler
      // look the views up again.
      trackTitleView = null;
      seekBar = null;
      stopRefreshAnimation();
   }

   /**
    * A running info fetch is cancelled and pendingTrack cleared, so nothing restarts the fetch.
    * The service reference is dropped before the superclass runs.
    */
   @Override
   protected void onDestroy() {
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrack = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Marks that the activity is being retained across a configuration change; onPause clears the
    * flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes the keys that onCreate reads back. pendingTrack goes in only while a fetch waits. The
    * info dialog's scroll position is read from the live view and stored only while that dialog
    * shows.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (pendingTrack != null) {
         outState.putParcelable("GettingTrackInfo", pendingTrack);
      }
      outState.putString("LastBad7Html", lastFailedStreamUrl);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null) {
            trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
      outState.putBoolean("NeedRefreshAction", needsRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Asks the playlist manager service to expand the resource arrays into a full playlist. The
    * manager's current playlist is first set to a template built here with folder, source, modes
    * and owner but no added tracks. The intent then carries the four array ids and the file name.
    * SAVE_AFTER_EXPANDING asks the manager to save the result. The outcome arrives as
    * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the spinner started here.
    */
   private void expandPlaylist() {
      Intent service = new Intent("com.mivorio.dev794332.app945861.Audio505109.PlaylistManager.action.EXPAND",
         null, this.getApplicationContext(), Audio505109_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.folder = "Audio505109/playlist_945861_794332_505109";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.ownerClassName = this.getClass().getName();
      Playlist playlist = expander.build();
      Audio505109_PlaylistManager.setCurrentPlaylist(playlist);
      service.putExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.FILES_RES_ID", R.array.Audio505109_track_files);
      service.putExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio505109_track_titles);
      service.putExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio505109_track_descriptions);
      service.putExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio505109_track_types);
      service.putExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.FILENAME", "Audio505109_playlist.json");
      service.putExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(service);
      startRefreshAnimation();
   }

   /**
    * Shows the current playlist in the rows, restores the scroll position, then performs a one-off
    * auto-play. On the first call the adapter is created; afterwards it only gets the new
    * playlist. The "listIndex" stored by savePlaybackState is scrolled to, 0 by default. Returns
    * at once when trackList is null.
    */
   private void refreshTrackList() {
      int firstCompletelyVisibleItemPosition = 0;
      if (trackList == null) {
         return;
      }
      boolean playlistsAreEqual = false;
      if (trackList.getAdapter() == null) {
         trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio505109));
      } else {
         final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         firstCompletelyVisibleItemPosition = prefs.getInt("listIndex", firstCompletelyVisibleItemPosition);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(firstCompletelyVisibleItemPosition);
         }
      }
      // Auto-play needs both a list and a connected service; otherwise the flags stay for
      // onServiceConnected.
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||, so playback starts when the service is stopped, or is
            // paused on a different playlist. Example: with autoPlayTrack 2 and the service paused
            // on this same playlist, nothing plays, yet autoPlayTrack still drops to -1 and the
            // request is not retried.
            if (audioService.isStopped() || audioService.isPaused() && !playlistsAreEqual) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            resumeFromStart = false;
         } else if (resumeFromStart) {
            playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !playlistsAreEqual) {
               playTrack(0);
            }
            resumeFromStart = false;
         }
      }
   }

   @Override
   public final void onItemClicked(int index) {
      if (index < 0) {
         return;
      }
      playTrack(index);
   }

   /**
    * Moves the local index first, then starts the service on that index with retryCount 0 and
    * auto-resume off. Without a connected service, only the local index moves. If the service is
    * not bound, the same intent is used to bind it.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      // A null track means the adapter has no item at that index. Then nothing is sent, even
      // though the local index has already moved.
      final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
      AudioItem track = adapter != null ? adapter.getItem(index) : null;
      if (track != null && audioService != null) {
         audioService.setPlaylist(playlist);
         AudioService audioService = this.audioService;
         audioService.retryCount = 0;
         audioService.setAutoResume(false);
         Intent service = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         service.putExtra("com.mivorio.dev794332.app945861.extra.TRACK_INDEX", index);
         startService(service);
         // Dropping the title view reference makes the next setTrackTitle look it up again.
         trackTitleView = null;
         // When the binding is gone, the same play intent rebinds and onServiceConnected refreshes
         // the UI; when bound, the UI is refreshed here.
         if (!serviceBound) {
            serviceBinding = true;
            bindService(service, playerConnection, BIND_AUTO_CREATE);
         } else {
            refreshPlayerUi();
         }
      }
   }

   /**
    * Preferences file for the player modes, with keys REPEAT_MODE and PLAYLIST_MODE. Scroll
    * position and state use the activity's own getPreferences file instead.
    */
   private SharedPreferences getPlayerPrefs() {
      return getSharedPreferences("com.mivorio.dev794332.app945861.AudioActivity",
         MODE_PRIVATE);
   }

   /**
    * Applies a repeat mode to the service, the local list and the button, then stores its enum
    * name; commit writes it before returning. A null or empty toastText shows no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatButton(mode);
      SharedPreferences prefs = getPlayerPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   /**
    * Applies a shuffle mode to both the local list and the service's list and stores its enum name
    * under PLAYLIST_MODE. Choosing SHUFFLE reshuffles the local list.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      final Playlist thisPlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (thisPlaylist != null) {
         thisPlaylist.shuffleMode = mode;
         // The service's list is reshuffled only when hasSameOrder says its order differs from the
         // local list, or when there is no local list. SEQUENTIAL only sets the mode and calls no
         // shuffle.
         if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !thisPlaylist.hasSameOrder(playlist) : true)) {
            thisPlaylist.shuffle();
         }
      }
      updateShuffleButton(mode);
      SharedPreferences prefs = getPlayerPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   /**
    * Reads the stored repeat mode, OFF when unset. valueOf throws IllegalArgumentException for a
    * stored name that is not a RepeatMode constant. The fallback to the list or the service
    * applies only when the preferences object is null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getPlayerPrefs();
      if (prefs != null) {
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
         Playlist.RepeatMode.OFF.name()));
      }
      if (mode == null) {
         mode = playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
      }
      return mode;
   }

   /**
    * Same scheme as getRepeatMode, with SEQUENTIAL as the default and the same valueOf exception
    * for an unknown stored name.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getPlayerPrefs();
      if (prefs != null) {
         mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
         Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (mode == null) {
         mode = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
      }
      return mode;
   }

   /**
    * Stores the first fully visible row as "listIndex". With a playlist, it also stores the player
    * state name and the current index. Nothing is written without a layout manager.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         // NO_POSITION, as with an empty list, is stored as 0, so refreshTrackList scrolls to the
         // top.
         if (firstVisibleIndex == RecyclerView.NO_POSITION) {
            firstVisibleIndex = 0;
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstVisibleIndex);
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
    * Share is pinned to the toolbar while showShareAction holds and removed otherwise. The refresh
    * item is kept, and remembered in refreshMenuItem for the spinner, only while needsRefresh is
    * set.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (showShareAction) {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null) {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      if (needsRefresh) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         // A spinner request made before the menu existed is applied now.
         if (refreshSpinning) {
            startRefreshAnimation();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the submenu items that match the stored shuffle and repeat modes each time the menu is
    * prepared, so changes made with the toolbar buttons show here too.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      final MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
      if (shuffleModeMenu != null) {
         final SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
         if (shuffleModeSubMenu != null) {
            final MenuItem currentModeItem = shuffleModeSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (currentModeItem != null) {
               currentModeItem.setChecked(true);
            }
         }
      }
      final MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
      if (repeatModeMenu != null) {
         final SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
         if (repeatModeSubMenu != null) {
            int repeatModeItemId = R.id.repeat_mode_off;
            switch (getRepeatMode()) {
               case OFF:
                  repeatModeItemId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  repeatModeItemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  repeatModeItemId = R.id.repeat_mode_all;
                  break;
            }
            final MenuItem currentModeItem = repeatModeSubMenu.findItem(repeatModeItemId);
            if (currentModeItem != null) {
               currentModeItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Cases that set handled return true; the rest go to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
         // This item only shows the no_current_track toast.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         case R.id.refresh:
            // The scroll position is saved before expanding, so the rebuilt list can scroll back
            // to it.
            savePlaybackState();
            expandPlaylist();
            handled = true;
            break;

         case R.id.repeat_mode_all:
            // Without a playlist the repeat items stay unhandled and reach the superclass.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;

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

         case R.id.share:
            // The share text prefers the service's now-playing text, skipping the no_track
            // placeholder, and appends the uri of a remote current item. Example: text "Song" with
            // a remote item gives listening_to filled with "Song", then a space and the uri.
            // Without a prepared service the local current track is used. An empty result falls
            // back to the app name.
            String shareText = "";
            if (audioService != null && audioService.isPrepared()) {
               String nowPlayingText = audioService.getNowPlayingText();
               if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                  shareText = getString(R.string.listening_to, nowPlayingText);
               }
               AudioItem currentTrack = audioService.getCurrentItem();
               if (currentTrack != null && currentTrack.isRemote()) {
                  if (shareText.length() > 0) {
                     shareText += " ";
                  }
                  shareText += currentTrack.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               shareText = getNowPlayingText(playlist.getCurrentTrack());
            }
            if (shareText.length() == 0) {
               shareText = getString(R.string.listening_to, AppUtils.getAppName(
               this, appNameRes));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
            break;

         // The shuffle items change the mode but leave handled false, so the superclass also
         // receives them.
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         // Stop goes to the service as its stop action, and counts as handled even with no
         // service.
         case R.id.stop:
            if (audioService != null) {
               Intent base = new Intent(audioService.getStopAction(), null, this, this.audioService.getClass());
               startService(base);
            }
            handled = true;
            break;
      }
      if (handled) {
         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   /**
    * True only when a service is connected, a local list exists, and isSamePlaylist matches them.
    * Receivers and buttons use it to skip a service that plays another list.
    */
   private boolean isPlayingThisPlaylist() {
      if (audioService != null && playlist != null) {
         Playlist audioPlaylist = audioService.getPlaylist();
         return playlist.isSamePlaylist(audioPlaylist);
      } else {
         return false;
      }
   }

   /**
    * From API 23, writing system settings needs a grant checked with Settings.System.canWrite;
    * earlier versions have no such check.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= 23) {
         return Settings.System.canWrite(this);
      } else {
         return true;
      }
   }

   /**
    * Every entry's item id is the row index, and its group id selects the action that
    * onContextItemSelected reads back. Nothing is added for an invalid index or without a
    * playlist. Ringtone appears only on devices with telephony, and each sound or share entry only
    * while its enabled flag is set.
    */
   @Override
   public final void onBuildContextMenu(ContextMenu menu, int selectedIndex) {
      if (playlist != null && playlist.isValidIndex(selectedIndex)) {
         AudioItem audioItem = playlist.getTrack(selectedIndex);
         if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(GROUP_ITEM_INFO, selectedIndex, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneEnabled) {
            if (hasTelephony()) {
               menu.add(GROUP_RINGTONE, selectedIndex, 0, R.string.audio_context_menu_ringtone);
            }
         }
         if (notificationEnabled) {
            menu.add(GROUP_NOTIFICATION, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(GROUP_ALARM, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(GROUP_SHARE, selectedIndex, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Dispatches on the group id; the item id is the playlist index set in onBuildContextMenu. Every
    * known group returns true, even when a guard skipped the action, so the event is not passed
    * on.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      final int menuItemIndex = item.getItemId();
      final int menuGroupId = item.getGroupId();
      Intent intent = null;
      // An item id of -1 carries no row, so the event goes to the superclass.
      if (menuItemIndex != -1) {
         switch (menuGroupId) {
            case GROUP_ITEM_INFO:
               if (playlist != null) {
                  final AudioItem audioItem = playlist.getTrack(menuItemIndex);
                  if (audioItem != null) {
                     // pendingTrack must be set before showDialog, because onPrepareDialog reads
                     // it to start the fetch.
                     pendingTrack = audioItem;
                     showDialog(DIALOG_TRACK_PROGRESS);
                  }
               }
               break;
            case GROUP_RINGTONE:
               if (ringtoneEnabled) {
                  // Write-settings permission is sought first; after the settings screen returns,
                  // onActivityResult continues with the storage permission.
                  if (canWriteSettings()) {
                     requestStoragePermission(REQUEST_TYPE_RINGTONE, menuItemIndex);
                  } else {
                     requestWriteSettingsPermission(REQUEST_TYPE_RINGTONE, menuItemIndex);
                  }
               }
               break;
            case GROUP_NOTIFICATION:
               if (notificationEnabled) {
                  if (canWriteSettings()) {
                     requestStoragePermission(REQUEST_TYPE_NOTIFICATION, menuItemIndex);
                  } else {
                     requestWriteSettingsPermission(REQUEST_TYPE_NOTIFICATION, menuItemIndex);
                  }
               }
               break;
            case GROUP_ALARM:
               if (alarmEnabled) {
                  if (canWriteSettings()) {
                     requestStoragePermission(REQUEST_TYPE_ALARM, menuItemIndex);
                  } else {
                     requestWriteSettingsPermission(REQUEST_TYPE_ALARM, menuItemIndex);
                  }
               }
               break;
            case GROUP_SHARE:
               if (shareEnabled) {
                  if (playlist != null) {
                     final AudioItem audioItem = playlist.getTrack(menuItemIndex);
                     if (audioItem != null) {
                        String shareText = getNowPlayingText(audioItem);
                        if (shareText.length() == 0) {
                           shareText = getString(R.string.listening_to, AppUtils.getAppName(
                           this, appNameRes));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                     } else {
                        Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
                  }
                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               break;
            case GROUP_DOWNLOAD:
               if (playlist != null) {
                  final AudioItem audioItem = playlist.getTrack(menuItemIndex);
                  // Only remote items that are not live streams are offered for download.
                  if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                     // Fresh request codes from RequestCodes.next keep these PendingIntents from
                     // matching earlier ones made from an equal intent.
                     final int requestCode = RequestCodes.next();
                     final Playlist requestPlaylist = playlist;
                     final String requestTitle = audioItem.title;
                     intent = new Intent("com.mivorio.dev794332.app945861.audio.action.PLAY", null, this, AudioService.class);
                     intent.putExtra("com.mivorio.dev794332.app945861.extra.TRACK_INDEX", menuItemIndex);
                     intent.putExtra("com.mivorio.dev794332.app945861.extra.PLAYER_TYPE", 0);
                     if (requestPlaylist != null) {
                        intent.putExtra("com.mivorio.dev794332.app945861.extra.PLAYLIST_ID", requestPlaylist.id);
                     }
                     intent.putExtra("com.mivorio.dev794332.app945861.extra.PLAYLIST_MANAGER_PREFIX", Audio505109_PlaylistManager.getActionPrefix());
                     if (requestTitle != null && !requestTitle.isEmpty()) {
                        intent.putExtra("com.mivorio.dev794332.app945861.extra.TITLE", requestTitle);
                     }
                     // The play intent carries the row index, the playlist id, the manager's
                     // action prefix, the title when it is not empty, and a PendingIntent that
                     // loads the saved playlist file.
                     final Intent loadIntent = Audio505109_PlaylistManager.createLoadIntent(this, "Audio505109_playlist.json");
                     intent.putExtra("com.mivorio.dev794332.app945861.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(
                     this,
                     RequestCodes.next(),
                     loadIntent, 0));
                     PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
                     if (pending != null) {
                        // With a bound cache service the download is enqueued directly. Otherwise
                        // a DOWNLOAD intent with AUTOPLAY true and the same PendingIntent starts
                        // the service.
                        if (cacheService != null) {
                           cacheService.enqueueDownload(audioItem.uri,
                           false,
                           true,
                           pending);
                        } else {
                           intent = new Intent("com.mivorio.dev794332.app945861.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.mivorio.dev794332.app945861.extra.FROM_URI", audioItem.uri);
                           intent.putExtra("com.mivorio.dev794332.app945861.extra.AUTOPLAY", true);
                           intent.putExtra("com.mivorio.dev794332.app945861.extra.AUTOPLAY_INTENT", pending);
                           startService(intent);
                        }
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;
            // Queues a download without auto-play, by a direct call or by a DOWNLOAD intent with
            // AUTOPLAY false.
            case GROUP_QUEUE:
               if (playlist != null) {
                  final AudioItem audioItem = playlist.getTrack(menuItemIndex);
                  if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                     if (cacheService != null) {
                        cacheService.download(audioItem.uri);
                     } else {
                        intent = new Intent("com.mivorio.dev794332.app945861.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev794332.app945861.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev794332.app945861.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
               break;
            // Cancelling needs a bound cache service; without one this entry does nothing.
            case GROUP_CANCEL_DOWNLOAD:
               if (playlist != null && cacheService != null) {
                  final AudioItem audioItem = playlist.getTrack(menuItemIndex);
                  if (audioItem != null) {
                     cacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;
            case GROUP_DELETE:
               if (playlist != null) {
                  final AudioItem audioItem = playlist.getTrack(menuItemIndex);
                  if (audioItem != null) {
                     if (cacheService != null) {
                        cacheService.deleteCache(audioItem.uri);
                     } else {
                        intent = new Intent("com.mivorio.dev794332.app945861.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev794332.app945861.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                     }
                  }
               }
               break;
            // Play now and play next both start the chosen row at once through playTrack.
            case GROUP_PLAY_NOW:
               playTrack(menuItemIndex);
               break;
            case GROUP_PLAY_NEXT:
               playTrack(menuItemIndex);
               break;
            case GROUP_PAUSE:
               if (audioService != null && playlist != null) {
                  // Pause and stop act only on the row that is current in the very playlist the
                  // service plays; other rows are ignored.
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                     AudioService audioService = this.audioService;
                     audioService.retryCount = 0;
                     audioService.setAutoResume(false);
                     intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            case GROUP_STOP:
               if (audioService != null && playlist != null) {
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                     AudioService audioService = this.audioService;
                     audioService.retryCount = 0;
                     audioService.setAutoResume(false);
                     intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            // For the row the service is playing, rewind seeks to 0 and resets the row's cache
            // count. For other rows only the count is reset, which needs a bound cache service.
            // The rows are redrawn when either happened.
            case GROUP_REWIND:
               boolean changedCurrentTrack = false;
               if (audioService != null && playlist != null) {
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                     AudioService audioService = this.audioService;
                     audioService.retryCount = 0;
                     audioService.setAutoResume(false);
                     this.audioService.seekTo(0);
                     if (cacheService != null) {
                        cacheService.setItemCount(playlist.getCacheKey(menuItemIndex), 0);
                     }
                     changedCurrentTrack = true;
                  } else if (cacheService != null) {
                     cacheService.setItemCount(playlist.getCacheKey(menuItemIndex), 0);
                     changedCurrentTrack = true;
                  }
                  if (changedCurrentTrack) {
                     RecyclerView.Adapter adapter = trackList.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            default:
               return super.onContextItemSelected(item);
         }
      } else {
         return super.onContextItemSelected(item);
      }
      return true;
   }

   /**
    * Sets a system sound once storage permission is granted. Type and row are stored first,
    * because the grant may only arrive later in onRequestPermissionsResult. When permission is
    * already held, the sound is set at once and the pending pair is cleared.
    */
   private void requestStoragePermission(final int type, final int selectedIndex) {
      this.pendingRequestType = type;
      this.pendingRequestIndex = selectedIndex;
      final int permissionCheckResult = ContextCompat.checkSelfPermission(
      this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionCheckResult != PackageManager.PERMISSION_GRANTED) {
         final boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
         this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE);
         // When the system advises a rationale, the confirm dialog explains first; OK requests the
         // permission, and cancel or back clears the pending pair.
         if (shouldShowRationale) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(
                        Audio505109.this,
                        new String[]{
                              Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestType);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRequestType = -1;
                  pendingRequestIndex = -1;
               }
            });
         } else {
            // The request type doubles as the permission request code, so
            // onRequestPermissionsResult can tell ringtone, notification and alarm apart.
            ActivityCompat.requestPermissions(
            this,
            new String[
                  ]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  type);
         }
      } else {
         switch (type) {
            case REQUEST_TYPE_RINGTONE:
               setSystemSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case REQUEST_TYPE_NOTIFICATION:
               setSystemSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case REQUEST_TYPE_ALARM:
               setSystemSound(selectedIndex, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         pendingRequestType = -1;
         pendingRequestIndex = -1;
      }
   }

   /**
    * Both buttons share okListener, which tells them apart by its which argument; cancelListener
    * covers a dialog cancelled without a button.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, okListener)
         .setNegativeButton(android.R.string.cancel, okListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * Maps the request code back to a sound type, and sets that sound for the stored row only when
    * the first result is a grant. An empty grantResults, as for an interrupted request, counts as
    * a denial. The pending pair is cleared on every path, including codes handed to the
    * superclass.
    */
   @Override
   public void onRequestPermissionsResult(final int requestCode,
   final String[] permissions,
   final int[] grantResults) {
      switch (requestCode) {
         case REQUEST_TYPE_RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setSystemSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case REQUEST_TYPE_NOTIFICATION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setSystemSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case REQUEST_TYPE_ALARM:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setSystemSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingRequestType = -1;
      pendingRequestIndex = -1;
   }

   /**
    * On OK, opens the system write-settings screen for this package with request code 50, which
    * onActivityResult checks. Negative or cancel clears the pending type and row.
    */
   private void requestWriteSettingsPermission(final int type, final int selectedIndex) {
      this.pendingRequestType = type;
      this.pendingRequestIndex = selectedIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.mivorio.dev794332.app945861"));
                  startActivityForResult(intent, 50);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRequestType = -1;
                  pendingRequestIndex = -1;
                  break;
            }
         }
      },
      new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingRequestIndex = -1;
         }
      });
   }

   /**
    * The task and pendingTrack are cleared at once, so a recreation does not restart a finished
    * fetch. The dialog work is posted to the handler created with the activity. There, the
    * progress dialog is removed before the info dialog shows, and the scroll is reset to 0 for the
    * new text.
    */
   private void onTrackInfoReady(final AudioItem item,
   final StreamInfo info, final AudioItem tags) {
      trackInfoTask = null;
      this.pendingTrack = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_TRACK_PROGRESS);
               fillTrackInfo(item, info, tags);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
            }
         });
      }
   }

   // Fills the track info fields from the item and, for live streams, the server statistics.
   private void fillTrackInfo(AudioItem item, StreamInfo info, AudioItem tags) {
      // StreamInfo.empty() serves as the no-info marker and is compared by reference. File items,
      // and streams that failed before, arrive with it.
      if (info != null && info != StreamInfo.empty()) {
         String newline = System.getProperty("line.separator");
         // Example: item title "Radio" and stream title "News" give "Radio", a blank line, then
         // "News", using the platform line separator.
         if (info.getStreamTitle().length() > 0) {
            trackInfoTitle = item.title + newline + newline + info.getStreamTitle();
         } else {
            trackInfoTitle = item.title;
         }
         // The server block has five lines: online or offline from a non-zero status, then current
         // and unique listeners, peak, maximum and bitrate.
         trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + getString(R.string.metadata_max_listeners, info.maxListeners) + newline + getString(R.string.metadata_bitrate, info.bitrate);
      } else {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }
      // Artist, album and year are the tags read from an asset or remote file. A live stream has
      // none, so they are emptied and onPrepareDialog hides those three sections.
      trackInfoArtist = tags != null ? tags.artist : "";
      trackInfoAlbum = tags != null ? tags.album : "";
      trackInfoYear = tags != null ? tags.year : "";
      trackInfoDescription = item.description;
   }

   /**
    * False for a null URL. A URL equal to lastFailedStreamUrl is not fetched again; onPrepareDialog
    * shows empty info for it instead.
    */
   private boolean isNewTrack(String url) {
      return url != null && !url.equals(lastFailedStreamUrl);
   }

   /**
    * Creates the two managed dialogs; other ids go to the superclass. The info dialog's view is
    * kept in trackInfoView, so onPrepareDialog can fill it and onSaveInstanceState can read its
    * scroll position.
    */
   @Override
   protected Dialog onCreateDialog(final int id) {
      ProgressDialog trackProgress;
      Dialog dialog;
      switch (id) {
         case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
               .setTitle(R.string.audio_context_menu_track_info)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     // OK and cancel both clear the flag, so a recreation does not show the dialog
                     // content again.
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
            break;
         case DIALOG_TRACK_PROGRESS:
            trackProgress = new ProgressDialog(this);
            dialog = trackProgress;
            trackProgress.setMessage(getString(R.string.getting_track_info));
            trackProgress.setIndeterminate(true);
            // Cancelling stops a running fetch and removes the dialog, so the next showDialog
            // builds and prepares a fresh one.
            trackProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrack = null;
                     removeDialog(DIALOG_TRACK_PROGRESS);
                  }
               }
            });
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case DIALOG_TRACK_INFO:
            // Each section, with its heading and divider, shows only when its text is non-empty;
            // the title falls back to track_has_no_title. Nothing is filled while showingTrackInfo
            // is false.
            if (showingTrackInfo && trackInfoView != null) {
               TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (textView != null) {
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                     textView.setText(trackInfoTitle);
                  } else {
                     textView.setText(getString(R.string.track_has_no_title));
                  }
               }
               View view = trackInfoView.findViewById(R.id.artist_heading);
               View div = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (view != null) {
                     view.setVisibility(View.VISIBLE);
                  }
                  if (div != null) {
                     div.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
                  if (div != null) {
                     div.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
               view = trackInfoView.findViewById(R.id.album_heading);
               div = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (view != null) {
                     view.setVisibility(View.VISIBLE);
                  }
                  if (div != null) {
                     div.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
                  if (div != null) {
                     div.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
               view = trackInfoView.findViewById(R.id.year_heading);
               div = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (view != null) {
                     view.setVisibility(View.VISIBLE);
                  }
                  if (div != null) {
                     div.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
                  if (div != null) {
                     div.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
               view = trackInfoView.findViewById(R.id.shoutcast_heading);
               div = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (view != null) {
                     view.setVisibility(View.VISIBLE);
                  }
                  if (div != null) {
                     div.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
                  if (div != null) {
                     div.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
               view = trackInfoView.findViewById(R.id.description_heading);
               div = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (view != null) {
                     view.setVisibility(View.VISIBLE);
                  }
                  if (div != null) {
                     div.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // The restore is posted so it runs after layout, when the scroll view can
                        // scroll. It only runs when the description section shows.
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               } else {
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
                  if (div != null) {
                     div.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
            }
            break;
         case DIALOG_TRACK_PROGRESS:
            // Runs on every showDialog of the progress dialog, including after recreation, and
            // starts the fetch for pendingTrack. Live streams use StreamInfoLoader unless the URL
            // equals lastFailedStreamUrl. Assets are read through an asset file descriptor, and other
            // URLs use MetadataLoader.
            final AudioItem item = pendingTrack;
            // A fetch restored before the playlist is back waits for it; syncServicePlaylist
            // starts it.
            if (item != null && playlist == null) {
               break;
            }
            if (item != null) {
               if (item.trackType.isLiveStream()) {
                  // A stream URL that failed before skips the request, and the item's own data
                  // shows at once.
                  if (isNewTrack(item.uri)) {
                     this.pendingTrack = item;
                     final StreamInfoLoader.LoadStreamInfoListener callback = new StreamInfoLoader.LoadStreamInfoListener() {
                        @Override
                        public void onStreamInfoLoaded(String url, final StreamInfo info) {
                           onTrackInfoReady(item, info, null);
                        }

                        @Override
                        public void onStreamInfoFailed(String url) {
                           // The failed stream is recorded, so the next request opens the dialog
                           // without fetching; this one ends with a toast.
                           lastFailedStreamUrl = url;
                           trackInfoTask = null;
                           pendingTrack = null;
                           handler.post(new Audio505109UnableToGetTrackInfoRunnable(Audio505109.this));
                        }
                     };
                     // The loader becomes trackInfoTask, so cancel and onDestroy can reach it.
                     StreamInfoLoader audioLoader = new StreamInfoLoader(callback);
                     trackInfoTask = audioLoader;
                     final String[] urls = new String[1];
                     urls[0] = item.uri;
                     audioLoader.execute(urls);
                  } else {
                     onTrackInfoReady(item, StreamInfo.empty(), null);
                  }
               } else {
                  this.pendingTrack = item;
                  final AudioLoaderListener callback = new AudioLoaderListener() {
                     @Override
                     public void onLoaded(String url, AudioItem loadedItem) {
                        onTrackInfoReady(item, StreamInfo.empty(), loadedItem);
                     }

                     @Override
                     public void onLoadFailed(String url) {
                        // The item's own title and description are shown.
                        trackInfoTask = null;
                        pendingTrack = null;
                        handler.post(new Audio505109TrackInfoFallbackRunnable(Audio505109.this, item));
                     }
                  };
                  // Assets are opened relative to the playlist folder when one is set. Example:
                  // folder "Audio505109/playlist_945861_794332_505109" and uri "a.mp3" open
                  // "Audio505109/playlist_945861_794332_505109/a.mp3". An empty folder opens the
                  // uri as it is.
                  if (item.isAsset()) {
                     AssetInfoLoader assetInfoLoader = new AssetInfoLoader(callback);
                     trackInfoTask = assetInfoLoader;
                     try {
                        String streamUrl = item.uri;
                        String folder = playlist.folder;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + streamUrl : streamUrl;
                        AssetFileDescriptor fd = getAssets().openFd(assetPath);
                        final AssetFileDescriptor[] fds = new AssetFileDescriptor[1];
                        fds[0] = fd;
                        assetInfoLoader.execute(fds);
                     } catch (IOException ioe) {
                        // An asset that cannot be opened ends the same way as onLoadFailed,
                        // through the fallback runnable.
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                           handler.post(new Audio505109TrackInfoFallbackRunnable(Audio505109.this, item));
                        }
                     }
                  } else {
                     // Items that are not assets go to MetadataLoader with their uri.
                     MetadataLoader streamInfoLoader = new MetadataLoader(callback);
                     trackInfoTask = streamInfoLoader;
                     final String[] streamMetadata = new String[1];
                     streamMetadata[0] = item.uri;
                     streamInfoLoader.execute(streamMetadata);
                  }
               }
            } else if (handler != null) {
               // With no pending track, as after the fetch ended or was cancelled, the restored
               // progress dialog is removed on the handler's next turn.
               handler.post(new Runnable() {
                  @Override
                  public void run() {
                     removeDialog(DIALOG_TRACK_PROGRESS);
                  }
               });
            }
            break;
      }
   }

   /**
    * Request code 50 is the write-settings screen. If writing is now allowed and a request is
    * pending, the flow continues with storage permission; if not, the pending pair is cleared. The
    * superclass sees every result.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent result) {
      switch (requestCode) {
         case 50:
            if (canWriteSettings()) {
               if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                  requestStoragePermission(pendingRequestType, pendingRequestIndex);
               }
            } else {
               pendingRequestType = -1;
               pendingRequestIndex = -1;
            }
            break;
      }
      super.onActivityResult(requestCode, resultCode, result);
   }

   /**
    * A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
    */
   private boolean hasTelephony() {
      final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Hands one track to SetRingtoneService after checks in this order: mounted external storage, a
    * playlist, a valid row, not a live stream, and telephony when a ringtone is asked for. Each
    * failed check shows its own toast. The service gets the item, the playlist folder and the
    * RingtoneManager type.
    */
   private void setSystemSound(int selectedIndex, final int ringtoneType) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(selectedIndex)) {
               audioItem = playlist.getTrack(selectedIndex);
            }
            if (audioItem != null) {
               final boolean isLiveStream = audioItem.trackType.isLiveStream();
               if (!isLiveStream) {
                  if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.mivorio.dev794332.app945861.SetRingtoneService.AUDIO_ITEM", audioItem);
                     intent.putExtra("com.mivorio.dev794332.app945861.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.mivorio.dev794332.app945861.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  } else {
                     Toast.makeText(
                     this,
                     R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG)
                        .show();
                  }
               } else {
                  Toast.makeText(
                  this,
                  getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                  Toast.LENGTH_LONG)
                     .show();
               }
            } else {
               Toast.makeText(
               this,
               R.string.error_could_not_get_selected_item,
               Toast.LENGTH_LONG)
                  .show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(
         this,
         getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
         Toast.LENGTH_LONG)
            .show();
      }
   }

   /**
    * Display name for the three RingtoneManager types used here; any other value throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int ringtoneType) {
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
         case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
         case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
   }

   /**
    * A title gets artist, album and year in parentheses, joined with ", " and skipping empty
    * parts; a remote item then gets a space and its uri. Example: title "T", artist "A", no album
    * and year "Y" give "T (A, Y)". A missing title uses the uri alone. The result is wrapped in
    * the listening_to string.
    */
   private String getNowPlayingText(AudioItem audioItem) {
      String nowPlayingText = "";
      if (audioItem != null) {
         String title = audioItem.title;
         if (title != null && title.length() > 0) {
            String artist, album, year;
            boolean hasArtist, hasAlbum, hasYear;
            artist = audioItem.artist;
            album = audioItem.album;
            year = audioItem.year;
            hasArtist = artist != null && artist.length() > 0;
            hasAlbum = album != null && album.length() > 0;
            hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
               String nowPlayingMetadata = title + " (";
               if (hasArtist) {
                  nowPlayingMetadata += artist;
                  if (hasAlbum) {
                     nowPlayingMetadata += ", " + album;
                  }
                  if (hasYear) {
                     nowPlayingMetadata += ", " + year;
                  }
               } else if (hasAlbum) {
                  nowPlayingMetadata += album;
                  if (hasYear) {
                     nowPlayingMetadata += ", " + year;
                  }
               } else if (hasYear) {
                  nowPlayingMetadata += year;
               }
               title = nowPlayingMetadata + ")";
            }
            if (audioItem.isRemote()) {
               if (title.length() > 0) {
                  title += " ";
               }
               title += audioItem.uri;
            }
            nowPlayingText = title;
         } else {
            String url = audioItem.uri;
            if (url != null && url.length() > 0) {
               nowPlayingText = audioItem.uri;
            }
         }
      }
      return getString(R.string.listening_to, nowPlayingText);
   }

   @Override
   public void onClick(View view) {
      if (view == null) {
         return;
      }
      int id = view.getId();
      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            AudioService audioService = this.audioService;
            audioService.retryCount = 0;
            Intent startServiceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            // Play starts the local current index, or 0 without a list. retryCount is reset, but
            // auto-resume is not touched, as it is in playTrack.
            startServiceIntent.putExtra("com.mivorio.dev794332.app945861.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            startServiceIntent.putExtra("com.mivorio.dev794332.app945861.extra.PLAYER_TYPE", 0);
            startService(startServiceIntent);
         }
      } else if (id == R.id.pause) {
         if (this.audioService != null) {
            Intent pauseTrackIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            startService(pauseTrackIntent);
         }
      } else if (id == R.id.stop) {
         if (this.audioService != null) {
            Intent stopTrackIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(stopTrackIntent);
         }
      } else if (id == R.id.prev) {
         // When the service plays this list, prev and next go to it. Otherwise only the local
         // index moves and the rows redraw, without starting playback.
         if (isPlayingThisPlaylist()) {
            Intent prevTrackIntent = new Intent(audioService.getPreviousAction(), null, this, this.audioService.getClass());
            startService(prevTrackIntent);
         } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.next) {
         if (isPlayingThisPlaylist()) {
            Intent nextTrackIntent = new Intent(audioService.getNextAction(), null, this, this.audioService.getClass());
            startService(nextTrackIntent);
         } else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.indicator_shuffle) {
         // The toggle reads the stored mode, flips it and toasts the new state.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      } else if (id == R.id.indicator_repeat) {
         // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each new
         // mode.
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

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Registered in onStart for the ringtone service's success and error broadcasts.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev794332.app945861.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.mivorio.dev794332.app945861.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Managed dialog ids, matched in onCreateDialog and onPrepareDialog.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_TRACK_PROGRESS = 3;

   // Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // A track info fetch restored before the list was back starts now, in a new progress
      // dialog.
      if (pendingTrack != null && trackInfoTask == null) {
         removeDialog(DIALOG_TRACK_PROGRESS);
         showDialog(DIALOG_TRACK_PROGRESS);
      }
      // Without a service or a new list, nothing is handed over.
      if (audioService != null && newPlaylist != null) {
         final Playlist audioServicePlaylist = audioService.getPlaylist();
         if (audioServicePlaylist != null) {
            Playlist.synchronize();
            // When the service's list does not match the incoming one but isSamePlaylist holds,
            // its current track is carried over. A different playlist returns early and the
            // service keeps its own list.
            if (!audioServicePlaylist.matches(playlist)) {
               if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // The service's index is used only if it points at the service's current item.
               // Otherwise the item is looked up in the new list with indexOf, then indexOfUri.
               // Example: if the service plays a track at 3 whose entry sits at 5 in the new list,
               // 5 is selected.
               int audioServiceCurrentTrackIndex = audioServicePlaylist.getCurrentIndex();
               if (audioServiceCurrentTrackIndex == -1 || !AudioItem.isSame(audioServicePlaylist.getTrack(audioServiceCurrentTrackIndex), audioService.getCurrentItem())) {
                  AudioItem currentTrack = audioService.getCurrentItem();
                  if (currentTrack != null) {
                     audioServiceCurrentTrackIndex = newPlaylist.indexOf(currentTrack);
                     if (audioServiceCurrentTrackIndex == -1) {
                        audioServiceCurrentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                     }
                  } else {
                     audioServiceCurrentTrackIndex = -1;
                  }
               }
               // An index of -1 or out of range leaves the new list's own current index.
               if (newPlaylist.isValidIndex(audioServiceCurrentTrackIndex)) {
                  newPlaylist.setCurrentIndex(audioServiceCurrentTrackIndex);
               }
            }
            // The new list takes the service's playback state even when the index could not be
            // mapped. As in playTrack, retryCount is reset to 0 on every handover.
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.retryCount = 0;
      }
   }

   /**
    * Reacts to the playlist manager. LOADED and EXPANDED install the manager's current playlist
    * with the stored modes, hand it to the service and redraw; LOADED also saves it. NOT_LOADED
    * starts an expansion.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean selectFirst = false;
         // selectFirst is computed against the old local list before it is replaced: true when the
         // service has no list or holds the same playlist. It stays false without a service.
         if ("com.mivorio.dev794332.app945861.Audio505109.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            if (audioService != null) {
               final Playlist audioServicePlaylist = audioService.getPlaylist();
               if (audioServicePlaylist != null) {
                  selectFirst = audioServicePlaylist.isSamePlaylist(playlist);
               } else {
                  selectFirst = true;
               }
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio505109_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshTrackList();
               updateShuffleButton(getShuffleMode());
               updateRepeatButton(getRepeatMode());
               // The loaded list, now carrying the stored modes, is written back through
               // savePlaylist.
               savePlaylist();
               // selectFirst can only be true when audioService was non-null above.
               if (selectFirst) {
                  audioService.setPlaylist(playlist);
                  AudioService audioService = Audio505109.this.audioService;
                  audioService.retryCount = 0;
               }
               refreshPlayerUi();
               // A service paused on this list starts the time blinking, as after a connection.
               if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
         } else if ("com.mivorio.dev794332.app945861.Audio505109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         } else if ("com.mivorio.dev794332.app945861.Audio505109.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (audioService != null) {
               final Playlist audioServicePlaylist = audioService.getPlaylist();
               if (audioServicePlaylist != null) {
                  selectFirst = audioServicePlaylist.isSamePlaylist(playlist);
               } else {
                  selectFirst = true;
               }
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio505109_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshTrackList();
               updateShuffleButton(getShuffleMode());
               updateRepeatButton(getRepeatMode());
               if (selectFirst) {
                  audioService.setPlaylist(playlist);
                  AudioService audioService = Audio505109.this.audioService;
                  audioService.retryCount = 0;
               }
            }
            // The spinner stops after any expansion report, even when no list came back.
            stopRefreshAnimation();
         } else if ("com.mivorio.dev794332.app945861.Audio505109.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.mivorio.dev794332.app945861.Audio505109.PlaylistManager.broadcast.ERROR".equals(action)) {
            String errorCode = intent.getStringExtra("com.mivorio.dev794332.app945861.PlaylistManager.extra.STATUS");
            if (errorCode != null) {
               // STATUS names a PlaylistStatus constant, and valueOf throws for an unknown name.
               // Only ERROR_EXPANDING acts, by stopping the spinner.
               final PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
               switch (status) {
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
                  case ERROR_LOADING:
                     break;
                  case ERROR_SAVING:
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }
   /**
    * Starts a new cache pass on every cache broadcast; AudioServiceReceiver also calls it directly
    * on state changes.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // A cache change redraws the rows at once and brings their cache states up to date.
         if (trackList.getAdapter() != null) {
            trackList.getAdapter().notifyDataSetChanged();
         }
         // A running pass is cancelled and replaced, so only the newest pass redraws:
         // onPostExecute checks isCancelled.
         if (cacheTask != null) {
            cacheTask.cancel(true);
         }
         cacheTask = new PlaylistCacheTask();
         cacheTask.activity = Audio505109.this;
         cacheTask.execute();
      }
   }
   /**
    * Updates the controls from player broadcasts, ignoring all of them while the service plays
    * another list or none.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlayingThisPlaylist()) {
            return;
         }
         if ("com.mivorio.dev794332.app945861.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.STATE");
            // STATE holds a PlaybackState name; valueOf throws for an unknown one.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
            switch (state) {
               // Preparing resets the position to 0:00, already shows the pause button and stops
               // the paused-state blinking.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;

               case Playing:
                  refreshPlayerUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;

               // Paused shows play and blinks the current time.
               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;

               // The seek bar may have been dropped in onStop, so it is looked up again. A real
               // title is cleared on stop, while the no_track text stays.
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               default:
                  break;
            }

            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            // The rows' playing and paused marks follow the player through the cache sync.
            cacheReceiver.onReceive(context, intent);
         } else if ("com.mivorio.dev794332.app945861.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates need the seek bar; the same value sets the progress and, formatted,
            // the time text.
            if (seekBar != null) {
               int seekPosition = intent.getIntExtra("com.mivorio.dev794332.app945861.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
         } else if ("com.mivorio.dev794332.app945861.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track. While the service is stopped and a real title shows,
            // incoming text becomes empty. Example: stopped with "Song" shown gives "", while a
            // shown no_track takes the new text.
            if (nowPlayingText != null && nowPlayingText.length() != 0) {
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                     && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
            } else {
               nowPlayingText = getString(R.string.no_track);
            }
            setTrackTitle(nowPlayingText);
         } else if ("com.mivorio.dev794332.app945861.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.mivorio.dev794332.app945861.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }
   /**
    * Request types double as permission request codes. Group ids select the context action; they
    * share the values 1 to 3 with the request types but are used in different places.
    */
   private static final int REQUEST_TYPE_RINGTONE = 1;
   private static final int REQUEST_TYPE_NOTIFICATION = 2;
   private static final int REQUEST_TYPE_ALARM = 3;
   private static final int GROUP_ITEM_INFO = 6;
   private static final int GROUP_RINGTONE = 1;
   private static final int GROUP_NOTIFICATION = 2;
   private static final int GROUP_ALARM = 3;
   private static final int GROUP_SHARE = 4;
   private static final int GROUP_DOWNLOAD = 11;
   private static final int GROUP_QUEUE = 12;
   private static final int GROUP_CANCEL_DOWNLOAD = 13;
   private static final int GROUP_PLAY_NOW = 14;
   private static final int GROUP_PLAY_NEXT = 15;
   private static final int GROUP_PAUSE = 16;
   private static final int GROUP_STOP = 17;
   private static final int GROUP_REWIND = 18;
   private static final int GROUP_DELETE = 19;

   /**
    * Background pass that reconciles cache records with files on disk and with playback. activity
    * must be set before execute. The result is Boolean true when any record changed, and
    * onPostExecute redraws then.
    */
   final class PlaylistCacheTask extends AsyncTask {
      Audio505109 activity;

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         final boolean playlistModified = (Boolean) result;
         // Redraws only for a pass that was not cancelled, changed something and still has a list
         // view.
         if (!isCancelled() && playlistModified && activity.trackList != null) {
            RecyclerView.Adapter adapter = activity.trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean playlistModified = false;
         if (activity.playlist != null && activity.cacheService != null) {
            // Both cache settings are read once per pass.
            final boolean streamingAudioCacheEnabled = CacheSettings.isCachingEnabled();
            final boolean queuedAudioCacheEnabled = CacheSettings.isQueuingEnabled();
            if (activity.audioService != null) {
               boolean audioServiceTrackMatchesThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               AudioItem audioServiceCurrentTrack;
               // When the service is on another list, AudioItem.empty() stands in as the current
               // item for comparisons.
               if (audioServiceTrackMatchesThisPlaylist) {
                  audioServiceCurrentTrack = activity.audioService.getCurrentItem();
               } else {
                  audioServiceCurrentTrack = AudioItem.empty();
               }
               final int numTracks = activity.playlist.getTrackCount();
               for (int i = 0; i < numTracks; i++) {
                  // Cancellation is checked before each track, so a replaced pass stops early.
                  if (isCancelled()) {
                     break;
                  }
                  final AudioItem audioItem = activity.playlist.getTrack(i);
                  if (audioItem != null) {
                     final String audioItemUrl = audioItem.uri;
                     final boolean audioItemIsCurrentTrack = audioItem.isSameTrack(audioServiceCurrentTrack);
                     if (activity.cacheService.isCached(audioItemUrl)) {
                        boolean keepCurrentTrackCache = false;
                        final CacheItem cacheItem = activity.cacheService.getItem(audioItemUrl);
                        // A record flagged cached keeps its flag only while streaming caching is
                        // enabled and its non-empty file name names an existing file. With caching
                        // off the flag is always cleared. Example: caching on and the file deleted
                        // give flag false and modified true.
                        if (cacheItem.cached) {
                           if (streamingAudioCacheEnabled) {
                              keepCurrentTrackCache = true;
                              if (activity.cacheService != null) {
                                 if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    final String targetFilename = activity.cacheService.getCacheFilePath(cacheItem.fileName);
                                    final File data = new File(targetFilename);
                                    if (data.exists()) {
                                       keepCurrentTrackCache = true;
                                    } else {
                                       keepCurrentTrackCache = false;
                                    }
                                 } else {
                                    keepCurrentTrackCache = false;
                                 }
                              } else {
                                 keepCurrentTrackCache = false;
                              }
                           }
                           if (!keepCurrentTrackCache) {
                              activity.cacheService.setItemFlag(audioItemUrl, false);
                              playlistModified = true;
                           }
                        } else {
                           // An unflagged DOWNLOADED record is flagged when caching is on and its
                           // file exists, or reset to NONE otherwise; either way the pass counts
                           // as modified.
                           if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                              keepCurrentTrackCache = false;
                              if (streamingAudioCacheEnabled) {
                                 keepCurrentTrackCache = true;
                                 if (activity.cacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                       final String targetFilename = activity.cacheService.getCacheFilePath(cacheItem.fileName);
                                       final File data = new File(targetFilename);
                                       if (data.exists()) {
                                          keepCurrentTrackCache = true;
                                       } else {
                                          keepCurrentTrackCache = false;
                                       }
                                    } else {
                                       keepCurrentTrackCache = false;
                                    }
                                 } else {
                                    keepCurrentTrackCache = false;
                                 }
                              }
                              if (keepCurrentTrackCache) {
                                 activity.cacheService.setItemFlag(audioItemUrl, true);
                              } else {
                                 activity.cacheService.setItemState(audioItemUrl, CacheItem.CacheItemState.NONE);
                              }
                              playlistModified = true;
                           }
                        }
                        final CacheItem.CacheItemState cacheItemState = cacheItem.state;
                        // Queued downloads resume only with queuing enabled, and only for remote
                        // items that are not live streams.
                        if (queuedAudioCacheEnabled && cacheItemState == CacheItem.CacheItemState.QUEUED) {
                           final boolean isDownloadable = audioItem.isRemote() && !audioItem.trackType.isLiveStream();
                           if (isDownloadable) {
                              activity.cacheService.download(audioItem.uri);
                           }
                        } else if (cacheItemState == CacheItem.CacheItemState.PLAYING || cacheItemState == CacheItem.CacheItemState.STREAMING) {
                           // Playing or streaming marks left on rows that are not the service's
                           // current track become STOPPED.
                           if (!audioServiceTrackMatchesThisPlaylist || !audioItemIsCurrentTrack) {
                              activity.cacheService.setItemState(audioItemUrl, CacheItem.CacheItemState.STOPPED);
                              playlistModified = true;
                           }
                        }
                     }
                     // The current row's mark follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused, and nothing otherwise. This runs even when
                     // the url has no cache record.
                     if (audioServiceTrackMatchesThisPlaylist && audioItemIsCurrentTrack) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.cacheService.setItemState(audioItemUrl, CacheItem.CacheItemState.STREAMING);
                           } else {
                              activity.cacheService.setItemState(audioItemUrl, CacheItem.CacheItemState.PLAYING);
                           }
                           playlistModified = true;
                        } else {
                           if (activity.audioService.isPaused()) {
                              activity.cacheService.setItemState(audioItemUrl, CacheItem.CacheItemState.PAUSED);
                              playlistModified = true;
                           }
                        }
                     }
                  }
               }
            } else {
               // Without a service only the file checks run, and no playback marks are set.
               final int numTracks = activity.playlist.getTrackCount();
               for (int i = 0; i < numTracks; i++) {
                  if (isCancelled()) {
                     break;
                  }
                  final AudioItem audioItem = activity.playlist.getTrack(i);
                  if (audioItem != null) {
                     final String audioItemUrl = audioItem.uri;
                     if (activity.cacheService.isCached(audioItemUrl)) {
                        boolean keepCurrentTrackCache = false;
                        final CacheItem cacheItem = activity.cacheService.getItem(audioItemUrl);
                        if (cacheItem.cached) {
                           if (streamingAudioCacheEnabled) {
                              keepCurrentTrackCache = true;
                              if (activity.cacheService != null) {
                                 if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    final String targetFilename = activity.cacheService.getCacheFilePath(cacheItem.fileName);
                                    final File data = new File(targetFilename);
                                    if (data.exists()) {
                                       keepCurrentTrackCache = true;
                                    } else {
                                       keepCurrentTrackCache = false;
                                    }
                                 } else {
                                    keepCurrentTrackCache = false;
                                 }
                              } else {
                                 keepCurrentTrackCache = false;
                              }
                           }
                           if (!keepCurrentTrackCache) {
                              activity.cacheService.setItemFlag(audioItemUrl, false);
                              playlistModified = true;
                           }
                        } else {
                           if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                              keepCurrentTrackCache = false;
                              if (streamingAudioCacheEnabled) {
                                 keepCurrentTrackCache = true;
                                 if (activity.cacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                       final String targetFilename = activity.cacheService.getCacheFilePath(cacheItem.fileName);
                                       final File data = new File(targetFilename);
                                       if (data.exists()) {
                                          keepCurrentTrackCache = true;
                                       } else {
                                          keepCurrentTrackCache = false;
                                       }
                                    } else {
                                       keepCurrentTrackCache = false;
                                    }
                                 } else {
                                    keepCurrentTrackCache = false;
                                 }
                              }
                              if (keepCurrentTrackCache) {
                                 activity.cacheService.setItemFlag(audioItemUrl, true);
                              } else {
                                 activity.cacheService.setItemState(audioItemUrl, CacheItem.CacheItemState.NONE);
                              }
                              playlistModified = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         return playlistModified;
      }

   }

   /**
    * The single running cache pass, or null.
    */
   private PlaylistCacheTask cacheTask = null;

   private android.content.ServiceConnection playerConnection = new android.content.ServiceConnection() {
      @Override
      public void onServiceConnected(final ComponentName className, final IBinder service) {
         // The binder exposes the service through serviceReference.
         ServiceBinder binder = (ServiceBinder) service;
         audioService = (AudioService) binder.serviceReference.get();
         serviceBound = true;
         refreshPlayerUi();
         if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }
         // Without a list or a service nothing is reconciled; the mode buttons still refresh
         // below.
         if (playlist != null && audioService != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            // A non-empty service list for the same playlist is adopted, so activity, adapter and
            // service share one object. An empty or missing service list is replaced by the local
            // one. A non-empty list of another playlist is left in the service.
            if (audioServicePlaylist != null && audioServicePlaylist.getTrackCount() != 0) {
               if (playlist.isSamePlaylist(audioServicePlaylist)) {
                  playlist = audioServicePlaylist;
                  audioService.retryCount = 0;
                  audioService.setAutoResume(false);
                  final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(audioServicePlaylist);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;
               audioService.setAutoResume(false);
            }
            // As in the list refresh, a playing service, or one paused on this same playlist, is
            // left alone.
            if (autoPlayTrack >= 0) {
               boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
               if (audioService.isStopped() || audioService.isPaused() && !playlistsAreEqual) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               resumeFromStart = false;
            } else if (resumeFromStart) {
               playTrack(0);
               resumeFromStart = false;
            }
         }
         // Mode buttons are set from preferences whether or not a list exists.
         updateShuffleButton(getShuffleMode());
         updateRepeatButton(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(final ComponentName className) {
         // Only the bound flag drops; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(final ComponentName className, final IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         cacheService = (AudioCacheService) binder.serviceReference.get();
         cacheBound = true;
         cacheService.startMergeLoad("audio_cache.dat");
         cacheService.selectCache("Audio505109_cache.dat");
      }

      @Override
      public void onServiceDisconnected(final ComponentName className) {
         cacheBound = false;
         cacheStatusSource = null;
      }
   };

   private TimeBlinker blinker;
   /**
    * Null until the player connection reports; cleared in onDestroy.
    */
   private AudioService audioService;
   /**
    * Null until the cache connection reports, and again after onStop.
    */
   private AudioCacheService cacheService;
   private boolean cacheBound;
   private boolean serviceBound = false;
   /**
    * Set before bindService and cleared in onStop, so onStart does not bind again while a bind is
    * in flight.
    */
   private boolean serviceBinding = false;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Switches read by onBuildContextMenu and onContextItemSelected; all of them start true.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean showShareAction = true;
   private int toolbarSwatchColor;

   /**
    * Prepares the blink runnable: each tick flips currentTimeView between visible and invisible
    * while the view exists. The tints get a fixed default until applyThemeColors runs.
    */
   public Audio505109() {
      blinker = new TimeBlinker(new Runnable() {
         @Override
         public void run() {
            if (currentTimeView != null) {
               if (blinkState) {
                  currentTimeView.setVisibility(View.VISIBLE);
               } else {
                  currentTimeView.setVisibility(View.INVISIBLE);
               }
               blinkState = !blinkState;
            }
         }
      });
      activeTint = 0xDfffffff;
      inactiveTint = 0xDfffffff;
   }

   private boolean blinkState = false;
   /**
    * Created during construction, so it posts to the thread that built the activity.
    */
   private final Handler handler = new Handler();
   private int rotation = -1;
   /**
    * -1 means no auto-play request.
    */
   private int autoPlayTrack = -1;

   /**
    * Moves the seek bar and the time each second while the service plays, reposting itself through
    * the seek bar. It stops once the service is not playing or the seek bar reference is null.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar == null) {
               return;
            }
            int position = audioService.getCurrentPosition();
            // For -1 from the service, the text shows 0:00 while the progress gets -1 as it is.
            if (position != -1) {
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            } else {
               seekBar.setProgress(position);
               setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000L);
            }
         }
      }
   };

   /**
    * Syncs seek bar, times, title and buttons with the service. When the service plays this list
    * and is prepared, the duration sets the maximum and the position sets the progress, and the
    * updater is scheduled while playing. Otherwise the controls reset to the no_track state and
    * the rows redraw. Nothing changes without a seek bar view.
    */
   private void refreshPlayerUi() {
      int position;
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
               final int max = audioService.getDuration();
               seekBar.setMax(max);
               // The service's title replaces the shown one only when there is no view yet or no
               // real title, so an error text set by a broadcast stays.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  String nowPlayingText = audioService.getNowPlayingText();
                  setTrackTitle(nowPlayingText);
               }
               position = audioService.getCurrentPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
               position = audioService.getDuration();
               if (position != -1) {
                  setTotalTimeText(TimeFormatter.format(position));
               } else {
                  setTotalTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags seek, and only when this list is playing; the time text
                  // follows the drag whenever a service exists.
                  if (fromUser && audioService != null) {
                     if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
         } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Asks the manager to load the saved playlist file with the given maximum age; its answers
    * arrive in PlaylistManagerReceiver.
    */
   private void loadPlaylist(long maxAgeMillis) {
      final Intent intent = new Intent(
      "com.mivorio.dev794332.app945861.Audio505109.PlaylistManager.action.LOAD",
      null,
      this,
      Audio505109_PlaylistManager.class);
      intent.putExtra(
      "com.mivorio.dev794332.app945861.PlaylistManager.extra.FILENAME",
      "Audio505109_playlist.json");
      intent.putExtra(
      "com.mivorio.dev794332.app945861.PlaylistManager.extra.MAX_AGE_MILLISECS",
      maxAgeMillis);
      startService(intent);
   }

   /**
    * The manager's static current playlist is set before the intent is sent, because the intent
    * names only the file.
    */
   private void savePlaylist() {
      final Intent intent = new Intent(
      "com.mivorio.dev794332.app945861.Audio505109.PlaylistManager.action.SAVE",
      null,
      this,
      Audio505109_PlaylistManager.class);
      intent.putExtra(
      "com.mivorio.dev794332.app945861.PlaylistManager.extra.FILENAME",
      "Audio505109_playlist.json");
      Audio505109_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * If the refresh item exists, its action view becomes the progress layout and the request is
    * consumed; otherwise refreshSpinning keeps the request for onCreateOptionsMenu.
    */
   private void startRefreshAnimation() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         refreshSpinning = false;
         return;
      }
      refreshSpinning = true;
   }

   /**
    * Clears the progress view and any pending spinner request.
    */
   private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      }
      refreshSpinning = false;
   }

   /**
    * Pause shows only while playing and while this list is the service's; play shows otherwise.
    * The buttons are looked up when their fields are null.
    */
   private void updatePlayPauseButtons(boolean playing) {
      final boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playingThisPlaylist) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (playingThisPlaylist) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * SHUFFLE keeps the current icon in the active tint; SEQUENTIAL and other modes show the
    * shuffle icon in the inactive tint.
    */
   private void updateShuffleButton(Playlist.ShuffleMode mode) {
      final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         switch (mode) {
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * ONE_TRACK uses the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon, ALL_TRACKS
    * in the active tint and OFF in the inactive one.
    */
   private void updateRepeatButton(Playlist.RepeatMode mode) {
      final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         switch (mode) {
            case OFF:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
               repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * One Toast is created and then reused with the new text.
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

   /**
    * The view is found once and cached; onStop does not clear this reference.
    */
   private void setTotalTimeText(String text) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   private void setCurrentTimeText(String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   /**
    * statusText is updated even when no view is found, so the no_track checks and the saved state
    * see the latest text.
    */
   private void setTrackTitle(String newTitle) {
      statusText = newTitle;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(newTitle);
      }
   }

   private void startBlinking() {
      if (blinker != null) {
         blinker.start();
      }
   }

   /**
    * Stops the blinker only when the time view exists, and then leaves that view visible.
    */
   private void stopBlinking() {
      if (blinker != null) {
         if (currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
         }
      }
   }
}
