package com.mivorio.dev794332.app945861;

final class Audio505107$17
implements MetadataCallback {
	final Audio505107 audio;
	final AudioItem val$item;

	Audio505107$17(Audio505107 audio505107, AudioItem audioItem) {
		this.audio = audio505107;
		this.val$item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		this.audio.removeDialog(3);
		this.audio.resetBlink();
		this.audio.trackInfoTitle = this.val$item.title;
		// Without metadata, the fields are blanked so values from the previous track do not carry
		// over.
		if (trackMetadata != null) {
			this.audio.trackInfoArtist = trackMetadata.artist;
			this.audio.trackInfoAlbum = trackMetadata.album;
			this.audio.trackInfoYear = trackMetadata.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.val$item.description;
		// The fields are persisted before the dialog is shown from them.
		this.audio.savePreferences();
		this.audio.showingTrackInfo = true;
		this.audio.startRefreshAction();
		this.audio.showDialog(2);
	}
}
