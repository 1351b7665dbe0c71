package com.mivorio.dev794332.app945861;

import android.media.MediaPlayer;

/**
 * The media player of the playback service, which knows what the current track allows.
 */
public class PlayerController extends MediaPlayer {

    public enum Action { SEEK_TO }

    /** A live stream has no position to seek to. */
    boolean liveStream;

    public boolean isActionSupported(Action action) {
        return !liveStream;
    }
}
