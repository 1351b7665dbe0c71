package com.mivorio.dev794332.app945861;

/**
 * Listener bound to a single item; it forwards a finished download to loadTrackInfo for that item.
 */
final class Audio505107$16
implements AudioLoader.DownloadListener2 {
	final Audio505107 audio;
	final AudioItem val$item;

	Audio505107$16(Audio505107 audio505107, AudioItem audioItem) {
		this.audio = audio505107;
		this.val$item = audioItem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		this.audio.loadTrackInfo(this.val$item, result);
	}

	@Override
	public final void onDownloadError(String content, int code) {
		// Only codes -3 and -1 keep the content in lastBadHtml; other codes are ignored.
		if (code == -3 || code == -1) {
			this.audio.lastBadHtml = content;
		}
	}
}
