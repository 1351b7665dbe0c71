package com.mivorio.dev794332.app945861;

/**
 * What the audio cache knows of one track, keyed by its URI.
 */
public class CacheItem {

    public enum CacheItemState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheItemState state = CacheItemState.NONE;
    /** True while the downloaded file is kept in the cache. */
    public boolean cached;
    /** The file's name in the cache directory. */
    public String fileName;
    public int count;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.cached = cached;
        item.fileName = fileName;
        item.count = count;
        return item;
    }
}
