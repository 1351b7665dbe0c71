package com.mivorio.dev794332.app945861;

/**
 * A source of cache item states, which tells its listener of each change.
 */
public interface CacheStatusSource {

    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemState state);
    }
}
