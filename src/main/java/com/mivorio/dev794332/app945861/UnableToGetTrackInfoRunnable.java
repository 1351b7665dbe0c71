/*
 * Dismisses dialog 3 on the given Audio505106 activity, then shows a long toast with the
 * unable_to_get_track_info string resource.
 */
package com.mivorio.dev794332.app945861;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
    implements Runnable
{
    final Audio505106 activity;

    UnableToGetTrackInfoRunnable(Audio505106 audio505106)
    {
        activity = audio505106;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
