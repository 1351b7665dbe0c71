package com.mivorio.dev794332.app945861;

/**
 * Fills the track info fields from the metadata and shows dialog 2. TrackInfoFallbackRunnable does
 * the same with no metadata.
 */
final class TrackInfoMetadataCallback
    implements MetadataCallback
{
    final Audio505106 activity;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio505106 audio505106, AudioItem audioitem)
    {
        activity = audio505106;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed first, as in the fallback and the unable-to-get paths.
        activity.removeDialog(3);
        Audio505106.clearTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        if (trackmetadata != null)
        {
            // Only artist, album and year come from the metadata; title and description always
            // come from the item.
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else
        {
            // Empty strings rather than null are stored when no metadata arrived.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always emptied in this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio505106.updateTrackInfoDisplay(activity);
        // The flag is set and the dialog prepared before showDialog(2) runs.
        activity.showingTrackInfo = true;
        Audio505106.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
