/*
 * Drives one player for the current playlist from start commands and reports through local
 * broadcasts. playCurrent resets the player and prepares the current track asynchronously;
 * onPrepared starts it, while onCompletion and onError advance, retry or stop. Each state change
 * is mirrored into the playlist and broadcast, and shows as a foreground notification while
 * playing or a separate one otherwise. Focus is requested before each start and given up on stop,
 * and focus changes pause, duck or resume through the autoResume flag. A static instance lets
 * playlist managers hand a loaded list to a PLAY that is waiting for it.
 */
package com.mivorio.dev794332.app945861;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: bundled assets from the playlist's folder,
 * remote files and live streams. Pages bind it and start it with the actions below; it reports
 * through local broadcasts. A PLAY for a playlist it does not hold fires the intent that loads it
 * and plays once the playlist manager hands the list over through onPlaylistLoaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public enum AudioFocus { Focused, NoFocusNoDuck, NoFocusCanDuck }

    /**
     * Prefixes for start actions, outgoing broadcasts and extras; full names are built by
     * appending, for example ACTION + "PLAY".
     */
    static final String ACTION = "com.mivorio.dev794332.app945861.audio.action.";
    static final String BROADCAST = "com.mivorio.dev794332.app945861.broadcast.";
    static final String EXTRA = "com.mivorio.dev794332.app945861.extra.";
    private static final String CHANNEL = "audio_playback";
    /** A stream that fails is prepared again this many times before the error is reported. */
    private static final int MAX_RETRIES = 3;

    /**
     * The live service for handOver. It is set in onCreate and cleared in onDestroy only while it
     * still points at this instance, so an older instance's teardown cannot clear a newer one.
     */
    private static AudioService instance;

    PlaybackState playbackState = PlaybackState.Stopped;
    PlayerController player;
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;
    /** Failed preparations of the current stream so far; pages reset it when they hand over a track. */
    public int retryCount;

    private Playlist playlist;
    /** The track the player was last prepared with. */
    private AudioItem preparedItem;
    /**
     * Set by a pause the user did not make; a focus gain resumes only while it is set, and
     * startMediaPlayer clears it.
     */
    private boolean autoResume;
    /**
     * A PLAY waiting for its playlist to load. Only one is held, a newer one replaces it, and stop
     * drops it.
     */
    private Intent pendingPlay;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 1000 ms only while Playing, so it ends by itself once the state
     * changes.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                int position = getCurrentPosition();
                broadcastManager.sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
                onProgressUpdate(playlist.getCacheKey(playlist.getCurrentIndex()), position);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Asks for and gives up audio focus, and follows its changes.
     */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Fetched when the helper is built, which onCreate does after super.onCreate.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int gain) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, gain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * A short loss pauses, to resume when focus returns; a loss that allows ducking lowers the
         * volume; a lasting loss pauses for good.
         */
        @Override
        public void onAudioFocusChange(int change) {
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocus = AudioFocus.Focused;
                player.setVolume(1f, 1f);
                if (autoResume && playbackState == PlaybackState.Paused) {
                    startMediaPlayer();
                }
            } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                audioFocus = AudioFocus.NoFocusCanDuck;
                // Ducking keeps playback running at a fifth of full volume until a gain restores
                // 1.
                player.setVolume(0.2f, 0.2f);
            } else {
                audioFocus = AudioFocus.NoFocusNoDuck;
                if (playbackState == PlaybackState.Playing) {
                    // A transient loss calls pause(false), which sets autoResume, so the later
                    // gain restarts playback; a lasting loss calls pause(true), so a gain only
                    // restores the volume.
                    pause(change != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper();
        player = new PlayerController();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Notification channels exist only from API 26; on earlier versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // The ticker is removed before the player is released, so it does not run again
        // afterwards.
        handler.removeCallbacks(positionTicker);
        player.release();
        onPlaybackReleased();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            if (!(playbackState == PlaybackState.Stopped && intent.getBooleanExtra(EXTRA + "IGNORE_PAUSE_IF_STOPPED", false))) {
                pause(true);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
            skip();
        } else if (getPreviousAction().equals(action)) {
            // Unlike skip, a step back does not call onPlaybackSkipped.
            if (playlist != null) {
                playlist.previous();
                playCurrent();
            }
        } else if (getRewindAction().equals(action)) {
            rewind();
        } else if ((ACTION + "URL").equals(action)) {
            processUrlRequest(intent);
        } else if ((ACTION + "PAUSE_IF_PLAYING").equals(action)) {
            pauseIfPlaying();
        } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
            playIfPaused(intent);
        }
        // The system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Being instance methods, the action getters can be overridden; the three actions handled
     * after them use fixed names.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Called from a playlist manager's worker thread: a deferred PLAY waiting for this list plays
     * it on the main thread.
     */
    private static void handOver(final Playlist list) {
        // Posted to the main looper, so the check and playback run on the main thread rather than
        // the manager's worker.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the waiting PLAY whose PLAYLIST_ID matches the list's id is served; any
                // other list is ignored and the PLAY keeps waiting.
                if (service != null && list != null && service.pendingPlay != null
                        && TextUtils.equals(list.id, service.pendingPlay.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
                    Intent intent = service.pendingPlay;
                    // Cleared before play so the same PLAY is never served twice.
                    service.pendingPlay = null;
                    service.setPlaylist(list);
                    service.play(intent);
                }
            }
        });
    }

    /**
     * Plays the TRACK_INDEX of the playlist, or its current track when none is given; with no
     * current track the list starts at its first. A paused track given again resumes.
     */
    void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A PLAY that names a playlist other than the one held, or arrives while none is held, is
        // parked until handOver delivers that list, with its TITLE extra shown as now-playing text
        // meanwhile.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlay = intent;
            setNowPlayingText(intent.getStringExtra(EXTRA + "TITLE"));
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            try {
                // With no load intent the PLAY stays parked; a cancelled one is dropped.
                if (load != null) {
                    load.send();
                }
            } catch (PendingIntent.CanceledException e) {
                pendingPlay = null;
            }
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        // With no index and no current track, one manual advance picks the track the list starts
        // at.
        if (playlist != null && index == -1 && playlist.getCurrentIndex() == -1) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        // Example: paused on track 2, a PLAY with no TRACK_INDEX or with 2 resumes the prepared
        // player, while a PLAY with 3 sets index 3 and prepares it from the start.
        if (playbackState == PlaybackState.Paused && AudioItem.isSame(getCurrentItem(), preparedItem)
                && (index == -1 || playlist.isCurrentIndex(index))) {
            startMediaPlayer();
        } else if (playlist != null) {
            if (index != -1) {
                playlist.setCurrentIndex(index);
            }
            playCurrent();
        }
    }

    private void playCurrent() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        player.reset();
        // Remembered so play can tell whether a paused player still holds the current track.
        preparedItem = item;
        player.liveStream = item.trackType.isLiveStream();
        try {
            if (item.isAsset()) {
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3" from the assets; an
                // empty folder opens "a.mp3".
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                // When AudioCacheService has a kept download for the playlist's owner and this
                // URL, that copy plays instead of the remote address.
                String kept = AudioCacheService.getKeptPath(playlist.ownerClassName, item.uri);
                player.setDataSource(kept != null ? kept : item.uri);
            }
            player.setAudioAttributes(getAudioAttributes());
            setNowPlayingText(getNowPlayingText(item));
            broadcastManager.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            // Preparing is set before prepareAsync, so pause can act while preparation runs;
            // onPrepared or onError follows later.
            setPlaybackState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure to open or set the source is reported at once and never retried.
            reportError(item);
        }
    }

    void pause(boolean byUser) {
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            if (playbackState == PlaybackState.Playing) {
                // A player still preparing is not paused; only the state changes.
                player.pause();
            }
            autoResume = !byUser;
            setPlaybackState(PlaybackState.Paused);
            updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    void stop() {
        if (playbackState != PlaybackState.Stopped) {
            player.reset();
            setPlaybackState(PlaybackState.Stopped);
        }
        // These run even when already stopped, so a STOP also drops a parked PLAY and gives up
        // focus.
        pendingPlay = null;
        abandonAudioFocus();
    }

    void skip() {
        if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            // The hook runs after the index advances and before the new track is prepared.
            onPlaybackSkipped();
            playCurrent();
        }
    }

    void rewind() {
        if (isPrepared() && player.isActionSupported(PlayerController.Action.SEEK_TO)) {
            seekTo(0);
        }
    }

    /**
     * Plays the URL in the intent's data as a one-track list.
     */
    void processUrlRequest(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            String url = uri.toString();
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(url, intent.getStringExtra(EXTRA + "TITLE"));
            // The URL becomes a one-track remote list, titled by the TITLE extra with an empty
            // description, which replaces the held playlist.
            setPlaylist(expander.addTracks(new String[]{url}, new String[]{expander.title}, new String[]{""}, new String[]{"remote"}).build());
            playlist.setCurrentIndex(0);
            onUrlChanged(url);
            playCurrent();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playing is set first, so startMediaPlayer finds the state unchanged and does not build
        // the notification a second time.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startMediaPlayer();
    }

    /**
     * The next track by the playlist's repeat and shuffle modes, or a stop at the end of the list.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        // The retry count starts again for each new track; a current index of -1 after next marks
        // the end of the list.
        retryCount = 0;
        if (playlist.getCurrentIndex() == -1) {
            stop();
        } else {
            playCurrent();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AudioItem item = getCurrentItem();
        // Remote files and streams are prepared again after an error. With MAX_RETRIES 3, errors
        // at counts 0, 1 and 2 retry and the fourth is reported, while assets are reported at
        // once.
        if (item != null && item.isRemote() && retryCount < MAX_RETRIES) {
            retryCount++;
            playCurrent();
        } else {
            reportError(item);
        }
        return true;
    }

    private void reportError(AudioItem item) {
        // Reset and Stopped come before the broadcast, so pages reacting to ERROR see a stopped
        // service.
        player.reset();
        setPlaybackState(PlaybackState.Stopped);
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.audio_error_playing, item != null ? item.title : "")));
    }

    void startMediaPlayer() {
        // Focus is requested before every start, including a resume.
        requestAudioFocus();
        player.start();
        autoResume = false;
        if (playbackState != PlaybackState.Playing) {
            setPlaybackState(PlaybackState.Playing);
            updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        }
        // Removing before posting keeps a single ticker chain however often playback starts.
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        if (state == PlaybackState.Stopped) {
            // stopForeground(true) drops the playing notification, and cancel drops the paused
            // one.
            stopForeground(true);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getPauseNotificationId());
            onPlaybackStopped();
        } else if (state == PlaybackState.Paused) {
            onPlaybackPaused();
        }
        // Broadcast on every call, even when the state is unchanged.
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    /**
     * While playing, the service runs in the foreground under getNotificationId(); a paused track
     * leaves the foreground and shows under getPauseNotificationId().
     */
    void updateNotification(String text) {
        // Tapping opens the playlist owner's activity by class name, with fromNotification set;
        // with no owner, tapping opens nothing.
        android.app.Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(playbackState == PlaybackState.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getString(R.string.app_name)).setContentText(text)
                .setContentIntent(playlist == null || playlist.ownerClassName == null ? null : PendingIntent.getActivity(this, 0,
                        new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true), 0))
                .build();
        // After each call only one of the two notifications shows: id 1 as the foreground
        // notification while playing, and id 2 after leaving the foreground otherwise.
        if (playbackState == PlaybackState.Playing) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getPauseNotificationId());
            startForeground(getNotificationId(), notification);
        } else {
            stopForeground(true);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(getPauseNotificationId(), notification);
        }
    }

    int getNotificationId() {
        return 1;
    }

    int getPauseNotificationId() {
        return 2;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    /**
     * This service asks for focus by stream type, so it has no focus request of its own.
     */
    AudioFocusRequest getFocusRequest() {
        return null;
    }

    void requestAudioFocus() {
        // Focus is asked for only when not already held, and the state becomes Focused only when
        // the request is granted.
        if (audioFocus != AudioFocus.Focused && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    void abandonAudioFocus() {
        // A refused abandon leaves the state Focused.
        if (audioFocus == AudioFocus.Focused && audioFocusHelper.abandonFocus()) {
            audioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    /**
     * Empty here. This class calls the hooks on URL playback, on each position tick, on release,
     * stop, pause and skip.
     */
    protected void onUrlChanged(String url) {
    }

    protected void onProgressUpdate(String key, long position) {
    }

    protected void onPlaybackReleased() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackSkipped() {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentTrack() : null;
    }

    public boolean hasCurrentTrack() {
        return getCurrentItem() != null;
    }

    String getCurrentTitle() {
        AudioItem item = getCurrentItem();
        return item != null ? item.title : "";
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True once the player holds a prepared track.
     */
    public boolean isPrepared() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // True from preparation onward for a live stream, not only while sound plays.
        return item != null && item.trackType.isLiveStream() && playbackState != PlaybackState.Stopped;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public int getDuration() {
        // Returns 0 while Stopped or Preparing, when there is no prepared track to measure.
        return isPrepared() ? player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : 0;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    private static String getNowPlayingText(AudioItem item) {
        // Example: artist "A" and title "T" give "A - T"; an empty artist gives "T".
        return TextUtils.isEmpty(item.artist) ? item.title : item.artist + " - " + item.title;
    }

    private void setNowPlayingText(String text) {
        // Null becomes empty text, which is broadcast as well.
        nowPlayingText = text != null ? text : "";
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, repeat reads as OFF and shuffle as SEQUENTIAL, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
