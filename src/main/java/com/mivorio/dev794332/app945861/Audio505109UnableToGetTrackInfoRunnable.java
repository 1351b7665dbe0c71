/*
 * Closes the activity's dialog with id 3, then shows a long toast saying the track info could not
 * be got.
 */
package com.mivorio.dev794332.app945861;

import android.widget.Toast;

final class Audio505109UnableToGetTrackInfoRunnable implements Runnable {
    final Audio505109 activity;

    Audio505109UnableToGetTrackInfoRunnable(Audio505109 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
