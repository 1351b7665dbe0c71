package com.mivorio.dev794332.app945861;

final class Audio505109$16 implements AudioLoader.Listener {
	final Audio505109 activity;
	final AudioItem item;
  
	Audio505109$16(Audio505109 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		activity.onTrackInfoReady(item, info);
	}

	@Override
	public final void onError(String url, int errorType) {
		// Only error types -3 and -1 record the url. Every other type is ignored.
		if (errorType == -3 || errorType == -1) {
			activity.lastBadHtml = url;
		}
	} 
}
