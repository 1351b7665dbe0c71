package com.mivorio.dev794332.app945861;

final class Audio519407$17
    implements MetadataCallback
{

    final AudioItem item;
    final Audio519407 outer;

    Audio519407$17(Audio519407 audio, AudioItem audioItem)
    {
        this.outer = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata data)
    {
        outer.removeDialog(3);
        Audio519407.access$4500(outer);
        outer.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so values from an earlier track are not
        // shown.
        if(data != null)
        {
            outer.trackInfoArtist = data.artist;
            outer.trackInfoAlbum = data.album;
            outer.trackInfoYear = data.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // This path has no shoutcast data, so the field is always cleared.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio519407.access$4300(outer);
        outer.showingTrackInfo = true;
        Audio519407.access$4700(outer);
        outer.showDialog(2);
    }
}
