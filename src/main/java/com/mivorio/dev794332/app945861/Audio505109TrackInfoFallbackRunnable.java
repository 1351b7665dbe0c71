/*
 * Fills the activity's track-info fields from the item's title and description, closes dialog 3
 * and shows dialog 2.
 */
package com.mivorio.dev794332.app945861;

final class Audio505109TrackInfoFallbackRunnable implements Runnable {
    final Audio505109 activity;
    final AudioItem item;

    Audio505109TrackInfoFallbackRunnable(Audio505109 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are cleared, so no values from an earlier track
        // remain.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
