package com.mivorio.dev794332.app945861;

import android.widget.Toast;

final class Audio505107$19 implements Runnable {
	final Audio505107 audio;

	Audio505107$19(Audio505107 audio505107) {
		this.audio = audio505107;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
