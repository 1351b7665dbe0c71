package com.mivorio.dev794332.app945861;

/**
 * Passes fetched stream info for one audio item back to its owner.
 */
final class TrackInfoLoadListener implements StreamInfoFetcher.Listener
  {
      final Audio505108 owner;
      final AudioItem audioItem;

      TrackInfoLoadListener(Audio505108 owner, AudioItem audioItem)
      {
          this.owner = owner;
          this.audioItem = audioItem;
      }

      @Override
      public final void onStreamInfo(StreamInfo streamInfo)
      {
          Audio505108.access$2900(owner, audioItem, streamInfo);
      }

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message in lastBadHtml. Other errors are ignored.
		if ((code == -3) || (code == -1))
			this.owner.lastBadHtml = message;
	}
  }
