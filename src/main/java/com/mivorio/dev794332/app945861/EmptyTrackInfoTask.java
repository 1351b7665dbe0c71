package com.mivorio.dev794332.app945861;

/**
 * Shows the same dialog as TrackInfoLoadedCallback with only the item's title and description
 * filled in.
 */
final class EmptyTrackInfoTask implements Runnable
  {
      final Audio505108 owner;
      final AudioItem audioItem;

      EmptyTrackInfoTask(Audio505108 owner, AudioItem audioItem)
      {
          this.owner = owner;
          this.audioItem = audioItem;
      }

      @Override
      public final void run()
      {
          owner.removeDialog(3);
          Audio505108.access$4500(owner);
          // Unlike TrackInfoLoadedCallback, this call runs before the fields are set.
          Audio505108.access$4700(owner);
          owner.trackInfoTitle = audioItem.title;
          owner.trackInfoArtist = "";
          owner.trackInfoAlbum = "";
          owner.trackInfoYear = "";
          owner.trackInfoShoutcast = "";
          owner.trackInfoDescription = audioItem.description;
          Audio505108.access$4300(owner);
          owner.showingTrackInfo = true;
          owner.showDialog(2);
      }
  }
