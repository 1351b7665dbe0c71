/*
 * Closes the activity's dialog with id 3 and shows a long toast saying the track info could not be
 * got.
 */
package com.mivorio.dev794332.app945861;

import android.widget.Toast;

final class Audio505107UnableToGetTrackInfoRunnable implements Runnable {
	final Audio505107 activity;

	Audio505107UnableToGetTrackInfoRunnable(Audio505107 audio505107) {
		this.activity = audio505107;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
