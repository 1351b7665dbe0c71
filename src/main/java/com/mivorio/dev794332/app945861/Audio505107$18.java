package com.mivorio.dev794332.app945861;

/**
 * Same as the metadata callback but with no metadata. Artist, album and year are always blank.
 */
final class Audio505107$18 implements Runnable {
	final Audio505107 audio;
	final AudioItem val$item;

	Audio505107$18(Audio505107 audio505107, AudioItem audioItem) {
		this.audio = audio505107;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.resetBlink();
		// Here the refresh starts before the fields are set, unlike the metadata callback.
		this.audio.startRefreshAction();
		this.audio.trackInfoTitle = this.val$item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.val$item.description;
		this.audio.savePreferences();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
