package com.mivorio.dev794332.app945861;

import android.os.Environment;

/**
 * Where downloaded tracks are kept.
 */
public final class CacheSettings {

    /**
     * True while the shared storage that holds the cache directory is mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloaded tracks are kept for playing offline.
     */
    public static boolean isCachingEnabled() {
        return true;
    }

    /**
     * Downloads still queued when a page opens again are started again.
     */
    public static boolean isQueuingEnabled() {
        return true;
    }
}
