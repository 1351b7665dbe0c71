/*
 * Fills the given Audio505106 activity's track-info fields from the item, leaving artist, album,
 * year and Shoutcast blank, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev794332.app945861;

/**
 * Shows the item's title and description with every metadata field empty, after a failed lookup.
 */
final class TrackInfoFallbackRunnable
    implements Runnable
{
    final Audio505106 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio505106 audio505106, AudioItem audioitem)
    {
        activity = audio505106;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        // Called last, so every track-info field and showingTrackInfo already hold their new
        // values when dialog 2 opens.
        activity.showDialog(2);
    }
}
