package com.mivorio.dev794332.app945861;

final class Audio505109$17 implements TrackInfoCallback {
	final Audio505109 activity;
	final AudioItem item;
  
	Audio505109$17(Audio505109 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * A null trackInfo leaves artist, album and year empty. The text views are filled before
	 * dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.initializeTrackInfoTextViews();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Cleared on every call, whatever trackInfo holds.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showTrackInfoInTextViews();
		activity.showingTrackInfo = true;
		activity.restoreShowDetailsButton();
		activity.showDialog(2);
	}
}
