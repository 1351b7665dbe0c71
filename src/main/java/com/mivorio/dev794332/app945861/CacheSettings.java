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
}
