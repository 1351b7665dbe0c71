package com.mivorio.dev794332.app945861;

/**
 * Hears whether the tags of a track could be read.
 */
public interface AudioLoaderListener {
    void onLoadFailed(String url);

    void onLoaded(String url, AudioItem loadedItem);
}
