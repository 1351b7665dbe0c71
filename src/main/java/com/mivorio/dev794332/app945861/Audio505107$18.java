package com.mivorio.dev794332.app945861;

/**
 * Shows the item's title and description after a failed lookup. Artist, album and year are always blank.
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
		this.audio.trackInfoTitle = this.val$item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.val$item.description;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
