package com.mivorio.dev794332.app945861;

/**
 * Shows the track info dialog for an item from a loaded TrackInfo result.
 */
final class TrackInfoLoadedCallback
  implements TrackInfoCallback
{
    final Audio505108 owner;
    final AudioItem audioItem;

    TrackInfoLoadedCallback(Audio505108 owner, AudioItem audioItem)
    {
   	      this.owner = owner;
          this.audioItem = audioItem;
  }


  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
      owner.removeDialog(3);
      Audio505108.access$4500(owner);
      owner.trackInfoTitle = audioItem.title;
      // A null result blanks artist, album and year so values from a previous item are not shown.
      if (trackInfo != null)
      {
          owner.trackInfoArtist = trackInfo.artist;
          owner.trackInfoAlbum = trackInfo.album;
          owner.trackInfoYear = trackInfo.year;
      }
      else
      {
          owner.trackInfoArtist = "";
          owner.trackInfoAlbum = "";
          owner.trackInfoYear = "";
      }
      // The shoutcast field is always cleared on this path.
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = audioItem.description;
      Audio505108.access$4300(owner);
      owner.showingTrackInfo = true;
      Audio505108.access$4700(owner);
      owner.showDialog(2);
  }
}
