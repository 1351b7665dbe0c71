package com.mivorio.dev794332.app945861;

import android.content.Context;

/**
 * The audio pages' shared settings.
 */
public final class PodcastPreferences {

    /**
     * The player type chosen in the audio pages' preferences, STREAM unless another is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("com.mivorio.dev794332.app945861.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
