/*
 * Plays soundboard audio on top of AudioService, taking each command as an intent action string
 * through onStartCommand. onStartCommand maps the action to the matching playback method of the
 * base class. A noisy-output receiver is registered in onCreate and removed in onDestroy. It turns
 * an audio-becoming-noisy broadcast into a pause intent that it passes straight to onStartCommand.
 * Audio focus uses transient, duck-capable gain, through a cached AudioFocusRequest on Android O
 * and later or the older helper call below O, and the audioFocus field is updated only when the
 * helper reports success.
 */
package com.mivorio.dev794332.app945861;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * An {@link AudioService} that plays soundboard audio through a {@link MediaPlayer}.
 */
public class SoundboardService extends AudioService {
    // Focus request used on Android O and later
    protected AudioFocusRequest focusRequest = null;
    // Pauses playback when the audio output is about to become noisy
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The intent is never sent through the system; it goes directly to this instance's
                // onStartCommand, so only its action and extra matter here. The action comes from
                // getPauseAction, so it matches the PAUSE branch.
                Intent pauseIntent = new Intent(SoundboardService.this.getPauseAction(), null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev794332.app945861.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }

        }
    };

    /**
     * URL changes trigger no soundboard-specific work.
     */
    @Override
    protected final void onUrlChanged(String newUrl) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Register noisy receiver, failures are ignored
        try {
            // Registered on the application context, so onDestroy must unregister on that same
            // context.
            getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister noisy receiver, failures are ignored
        try {
            // If registration failed in onCreate, this throws because the receiver is not
            // registered, and the catch absorbs it.
            getApplicationContext().unregisterReceiver(this.noisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action that matches none of these strings, leaves the service
        // unchanged.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev794332.app945861.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev794332.app945861.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev794332.app945861.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev794332.app945861.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev794332.app945861.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev794332.app945861.soundboard.action.URL".equals(action)) {
                processUrlRequest(intent);
            } else if ("com.mivorio.dev794332.app945861.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev794332.app945861.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // The system does not restart a killed service until a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Start playback. If audio is already playing, it is first sought back to the start when the
     * player supports seeking.
     *
     * @param intent the {@link Intent} to start playback for
     */
    @Override
    final void play(Intent intent) {
        // Replaying while already Playing restarts from position 0 when the player can seek. If
        // the player is null or cannot seek, super.play runs with no seek.
        if (this.playbackState == AudioService.PlaybackState.Playing) {
            if (this.player != null && this.player.isActionSupported(PlayerController.Action.SEEK_TO)) {
                this.player.seekTo(0);
            }
        }

        super.play(intent);
    }

    @Override
    final AudioFocusRequest getFocusRequest() {
        // Built once and cached, so requestAudioFocus and abandonAudioFocus on Android O and later
        // pass the same request object.
        if (this.focusRequest == null) {
            // This class exists only on API 26 and later, so it is called only under the version
            // checks.
            this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(this.getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(this.audioFocusHelper).build();
        }

        return this.focusRequest;
    }

    /**
     * Request audio focus, using an {@link AudioFocusRequest} on Android O and later
     */
    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Skipped while already Focused, so repeated play calls do not request focus again;
            // the state changes only if the helper reports success.
            if (this.audioFocus != AudioService.AudioFocus.Focused && this.audioFocusHelper != null && this.audioFocusHelper.requestFocus(this.getFocusRequest())) {
                this.audioFocus = AudioService.AudioFocus.Focused;
            }
        } else if (this.audioFocus != AudioService.AudioFocus.Focused && this.audioFocusHelper != null && this.audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            this.audioFocus = AudioService.AudioFocus.Focused;
        }

    }

    /**
     * Abandon audio focus, using an {@link AudioFocusRequest} on Android O and later
     */
    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is abandoned only when it is held; on success the state becomes NoFocusNoDuck.
            if (this.audioFocus == AudioService.AudioFocus.Focused && this.audioFocusHelper != null && this.audioFocusHelper.abandonFocus(this.getFocusRequest())) {
                this.audioFocus = AudioService.AudioFocus.NoFocusNoDuck;
            }
        } else if (this.audioFocus == AudioService.AudioFocus.Focused && this.audioFocusHelper != null && this.audioFocusHelper.abandonFocus()) {
            this.audioFocus = AudioService.AudioFocus.NoFocusNoDuck;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.setPlaybackState(AudioService.PlaybackState.Playing);
        // The text is the title plus the localized "playing" label in parentheses; for example,
        // title "Horn" gives "Horn (<label>)".
        updateNotification(getCurrentTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        startMediaPlayer();
    }

    /**
     * Progress updates are ignored by the soundboard.
     */
    @Override
    protected final void onProgressUpdate(String key, long progress) {
    }

    @Override
    final int getNotificationId() {
        // This ID differs from the pause notification's ID 2, so one notification does not replace
        // the other.
        return 1;
    }

    @Override
    final int getPauseNotificationId() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        // Each action string returned here must match the literal tested in onStartCommand, or the
        // intents built from it would be ignored.
        return "com.mivorio.dev794332.app945861.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev794332.app945861.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev794332.app945861.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev794332.app945861.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev794332.app945861.soundboard.action.REWIND";
    }

    /**
     * Release, stop, pause and skip need no soundboard step beyond what the base class does.
     */
    @Override
    protected final void onPlaybackReleased() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackSkipped() {
    }

}
