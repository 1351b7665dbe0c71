package com.mivorio.dev794332.app945861;

final class Audio519407$18
    implements Runnable
{

    final AudioItem item;
    final Audio519407 outer;

    Audio519407$18(Audio519407 audio, AudioItem audioItem)
    {
        this.outer = audio;
        item = audioItem;
    }

    /**
     * Shows track info built from the item alone. Artist, album, year and shoutcast are blanked so
     * no earlier track's values remain.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio519407.access$4500(outer);
        Audio519407.access$4700(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio519407.access$4300(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
