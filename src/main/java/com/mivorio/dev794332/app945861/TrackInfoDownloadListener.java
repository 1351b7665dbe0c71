package com.mivorio.dev794332.app945861;

/**
 * Sends the downloaded result for one item back to Audio505106.loadTrackInfo() with the activity
 * it came from.
 */
final class TrackInfoDownloadListener implements Downloader.DownloadListener2
{
    final Audio505106 activity;
    final AudioItem item;

    TrackInfoDownloadListener(Audio505106 audio505106, AudioItem audioitem)
    {
        activity = audio505106;
        item = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        Audio505106.loadTrackInfo(activity, item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 store the message; all other codes leave lastStatusHtml
        // unchanged.
        if (i == -3 || i == -1)
        {
            activity.lastStatusHtml = s;
        }
    }
}
