package com.mivorio.dev794332.app945861;

final class Audio519407$16
    implements Downloader.DownloadListener2
{

    final AudioItem item;
    final Audio519407 outer;

    Audio519407$16(Audio519407 audio, AudioItem audioItem)
    {
        this.outer = audio;
        item = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult dnldResult)
    {
        Audio519407.access$2900(outer, item, dnldResult);
    }

    @Override
    public final void onDownloadError(String source, int responseCode)
    {
        // Only codes -3 and -1 store the source in lastBadHtml; any other error code is ignored
        // here.
        if (responseCode == -3 || responseCode == -1)
            outer.lastBadHtml = source;
    }
}
