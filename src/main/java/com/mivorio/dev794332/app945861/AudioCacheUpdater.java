/*
 * Handles only the SET_DOWNLOADED action. It takes the map for the AUDIO_CACHE_FILENAME extra from
 * AudioCacheService, or loads and registers it, marks KEY downloaded at PATH, writes the file and
 * broadcasts SAVED or ERROR locally. Like AudioCacheSaver, it runs in the foreground with the
 * saving notification.
 */
package com.mivorio.dev794332.app945861;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download done in a cache file other than the one AudioCacheService has selected.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.mivorio.dev794332.app945861.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns with no write and no broadcast.
        if (!"com.mivorio.dev794332.app945861.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            // With no registered map, the file is read, or a fresh empty map is used when the file
            // does not exist. The map is then registered so later requests reuse it. Other read
            // errors skip to ERROR without registering.
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
                AudioCacheService.registerMap(filename, map);
            }
            // Each setter sends its own status notice, and the map is written only after all
            // three.
            map.setDownloaded(key, true);
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            // Written on every request, so the file holds the change even if no later save runs.
            map.write(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev794332.app945861.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
