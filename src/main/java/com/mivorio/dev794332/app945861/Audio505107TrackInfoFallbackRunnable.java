package com.mivorio.dev794332.app945861;

/**
 * Shows the item's title and description after a failed lookup. Artist, album and year are always blank.
 */
final class Audio505107TrackInfoFallbackRunnable implements Runnable {
	final Audio505107 activity;
	final AudioItem item;

	Audio505107TrackInfoFallbackRunnable(Audio505107 audio505107, AudioItem audioItem) {
		this.activity = audio505107;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
